package app.log;

/**
 * The app's key material: host keys, download key and iv. None of it is kept in the app; each
 * value comes at run time from the Java system property {@code cipher.<n>} (cipher.first ...
 * cipher.fifth), set by whoever runs the app for this run.
 */
public abstract class CipherStrings {

    public static String getFirstString() {
        return get("first");
    }

    public static String getSecondString() {
        return get("second");
    }

    public static String getThirdString() {
        return get("third");
    }

    public static String getFourthString() {
        return get("fourth");
    }

    public static String getFifthString() {
        return get("fifth");
    }

    private static String get(String name) {
        String value = System.getProperty("cipher." + name);
        if (value == null) {
            throw new IllegalStateException("cipher." + name + " is not set");
        }
        return value;
    }
}
