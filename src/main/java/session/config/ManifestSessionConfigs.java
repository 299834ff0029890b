/*
 * Reads session settings from the application's manifest meta-data bundle once, at construction.
 * Each setting is answered as null when its key is absent, so callers can tell an unset value from
 * a stored one. The restart timeout is stored in whole seconds and returned as a Kotlin Duration.
 * loadDefaults has nothing to fetch and returns the shared empty result.
 */
package session.config;

import android.content.Context;
import android.os.Bundle;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class ManifestSessionConfigs implements SessionConfigSource {
    private static final Marker DEFAULTS_MARKER = new Marker(null);
    private final Bundle metaData;

    public ManifestSessionConfigs(Context context) {
    	super();
        try {
            Bundle bundle = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 128)
                    .metaData;
            // A missing bundle becomes Bundle.EMPTY, so every getter below answers null instead of
            // failing.
            if (bundle == null) {
                bundle = Bundle.EMPTY;
            }
            this.metaData = bundle;
        } catch (Throwable thrown) {
            // rethrow without declaring the checked exception
            throw rethrow(thrown);
        }
    }

    @Override
    public Object loadDefaults(Continuation continuation) {
        return DefaultsHelper.emptyDefaults(this, continuation);
    }

    @Override
    public Boolean isSessionEnabled() {
        // getBoolean runs only after containsKey succeeds, so a stored false comes back as false,
        // not null.
        return this.metaData.containsKey("firebase_sessions_enabled")
                ? this.metaData.getBoolean("firebase_sessions_enabled")
                : null;
    }

    @Override
    public Duration getSessionRestartTimeout() {
        // A stored 30 becomes a 30-second Duration.
        return this.metaData.containsKey("firebase_sessions_sessions_restart_timeout")
                ? Duration.box(DurationKt.toDuration(this.metaData.getInt("firebase_sessions_sessions_restart_timeout"), DurationUnit.SECONDS))
                : null;
    }

    @Override
    public Double getSamplingRate() {
        return this.metaData.containsKey("firebase_sessions_sampling_rate")
                ? Double.valueOf(this.metaData.getDouble("firebase_sessions_sampling_rate"))
                : null;
    }

    /**
     * T is inferred as an unchecked type at the call site, so the cast only satisfies the type
     * rules and the original Throwable, checked or not, is thrown unchanged; the RuntimeException
     * return type lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class Marker {
    	private Marker() {
    		super();
		}
    	
    	public Marker(DefaultConstructorMarker constructorMarker) {
    		this();
		}
	}
}
