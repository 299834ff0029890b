/*
 * Static helpers that pass input to HashUtils for SHA-256 or SHA-512; receiver is ignored.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class HashUtilKt {
    public static final String hashSHA256(String receiver, String input) {
        return HashUtils.INSTANCE.sha256(input);
    }

    public static final String hashSHA512(String receiver, String input) {
        return HashUtils.INSTANCE.sha512(input);
    }
}
