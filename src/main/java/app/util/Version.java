package app.util;

/**
 * A dotted version number such as "2.10.1", compared part by part as numbers. A missing part
 * counts as 0, and a part's leading digits are its number.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String version) {
        String[] texts = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            int n = 0;
            for (char c : texts[i].toCharArray()) {
                if (c < '0' || c > '9') {
                    break;
                }
                n = n * 10 + (c - '0');
            }
            parts[i] = n;
        }
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
