/*
 * Immutable holder of optional session settings plus cache bookkeeping, with every field nullable.
 * Equality and hashing cover all five fields with null-aware comparison, so two instances with the
 * same values, nulls included, are equal and hash alike.
 */
package session.config;

import kotlin.jvm.internal.Intrinsics;

public final class SessionConfigs {

    private final Boolean sessionEnabled;

    private final Double samplingRate;

    /**
     * Plain seconds, unlike the Duration form in ManifestSessionConfigs; getRestartTimeout returns
     * this number as is.
     */
    private final Integer restartTimeoutSeconds;

    private final Integer cacheDuration;

    private final Long cacheUpdatedTime;

    public SessionConfigs(Boolean sessionEnabled, Double samplingRate, Integer restartTimeoutSeconds, Integer cacheDuration, Long cacheUpdatedTime) {
        super();

        this.sessionEnabled = sessionEnabled;
        this.samplingRate = samplingRate;
        this.restartTimeoutSeconds = restartTimeoutSeconds;
        this.cacheDuration = cacheDuration;
        this.cacheUpdatedTime = cacheUpdatedTime;
    }

    public final Integer getCacheDuration() {
        return cacheDuration;
    }

    public final Long getCacheUpdatedTime() {
        return cacheUpdatedTime;
    }

    public final Boolean getSessionEnabled() {
        return sessionEnabled;
    }

    public final Integer getRestartTimeout() {
        return restartTimeoutSeconds;
    }

    public final Double getSamplingRate() {
        return samplingRate;
    }

    public boolean equals(Object other) {
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals on the first
        // value.
        return this == other || (other instanceof SessionConfigs
                && Intrinsics.areEqual(this.sessionEnabled, ((SessionConfigs) other).sessionEnabled)
                && Intrinsics.areEqual(this.samplingRate, ((SessionConfigs) other).samplingRate)
                && Intrinsics.areEqual(this.restartTimeoutSeconds, ((SessionConfigs) other).restartTimeoutSeconds)
                && Intrinsics.areEqual(this.cacheDuration, ((SessionConfigs) other).cacheDuration)
                && Intrinsics.areEqual(this.cacheUpdatedTime, ((SessionConfigs) other).cacheUpdatedTime));
    }

    public int hashCode() {
        int result = 0;
        // Combines the fields with a multiplier of 31 and counts null as 0, so an instance with
        // every field null hashes to 0.
        result = (sessionEnabled == null ? 0 : sessionEnabled.hashCode());
        result = 31 * result + (samplingRate == null ? 0 : samplingRate.hashCode());
        result = 31 * result + (restartTimeoutSeconds == null ? 0 : restartTimeoutSeconds.hashCode());
        result = 31 * result + (cacheDuration == null ? 0 : cacheDuration.hashCode());
        return 31 * result + (cacheUpdatedTime == null ? 0 : cacheUpdatedTime.hashCode());
    }

    public String toString() {
        // The sampling rate and restart timeout are labelled sessionSamplingRate and
        // sessionRestartTimeout, which differ from their getter names.
        return "SessionConfigs(sessionEnabled=" + sessionEnabled + ", sessionSamplingRate=" + samplingRate + ", sessionRestartTimeout=" + restartTimeoutSeconds + ", cacheDuration=" + cacheDuration + ", cacheUpdatedTime=" + cacheUpdatedTime + ")";
    }
}
