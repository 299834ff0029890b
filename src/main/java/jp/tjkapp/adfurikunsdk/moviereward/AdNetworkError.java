/*
 * Holds one ad network failure as an immutable record: the network's key plus an optional error
 * code and message. The shorter constructors delegate to the full one and pass null for each value
 * left out, so either of the last two getters may return null.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class AdNetworkError {
    private final String adNetworkKey;
    private final Integer errorCode;
    private final String errorMessage;

    public final String getAdNetworkKey() {
        return adNetworkKey;
    }

    public final Integer getErrorCode() {
        return errorCode;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public AdNetworkError(String adNetworkKey){
        this(adNetworkKey, null, null);
    }

    public AdNetworkError(String adNetworkKey, Integer errorCode){
        this(adNetworkKey, errorCode, null);
    }

    public AdNetworkError(String adNetworkKey, Integer errorCode, String errorMessage){
        this.adNetworkKey = adNetworkKey;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
