/*
 * Color and text helpers: resource color lookup, conversion of a packed RGB int to an opaque
 * color, and cutting a string to a weighted byte budget.
 */
package app.util2;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import java.nio.charset.Charset;

public abstract class ColorUtils {
    public static final int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * Non-negative input is read as RGB hex padded to six digits. 0xFF8000 gives "ff8000" and
     * argb(255,255,128,0); 0xFF gives "0000ff", opaque blue. Digits past six are ignored, so
     * 0x1ABCDEF uses "1abcde". Negative input, such as 0xFF112233 as an int, is returned
     * unchanged.
     */
    public static int hexToColor(int hexColorCode) {
        int color;

        color = hexColorCode;
        if (hexColorCode >= 0) {
            String colorHex = Integer.toHexString(hexColorCode);
            int i = 0;
            if (colorHex.length() < 6) {
                StringBuilder sb = new StringBuilder(colorHex);
                while (i < 6 - colorHex.length()) {
                    sb.insert(0, "0");
                    i++;
                }
                colorHex = sb.toString();
            }
            color = Color.argb(255, Integer.parseInt(colorHex.substring(0, 2), 16), Integer.parseInt(colorHex.substring(2, 4), 16), Integer.parseInt(colorHex.substring(4, 6), 16));
        }
        return color;
    }

    /**
     * Three-byte UTF-8 characters weigh 2, and others weigh their byte count. At the first
     * character that pushes the sum past maxLength, the rest of the string becomes "...". Example:
     * "abcあい" with maxLength 6 sums to 1, 2, 3, 5, 7, giving "abcあ...". The ellipsis is not
     * counted, and a null str throws.
     */
    public static String truncateBytes(String str, int maxLength) {
        int i = 0;
        int[] charBytesArray = new int[str.length()];
        for (int i2 = 0; i2 < str.length(); i2++) {
            int charByteSize = str.substring(i2, i2 + 1).getBytes(Charset.forName("UTF-8")).length;
            if (charByteSize == 3) {
                charBytesArray[i2] = 2;
            } else {
                charBytesArray[i2] = charByteSize;
            }
        }
        int byteLength = 0;
        while (i < str.length()) {
            byteLength += charBytesArray[i];
            if (byteLength > maxLength) {
                StringBuilder sb = new StringBuilder(str);
                sb.replace(i, str.length(), "...");
                return sb.toString();
            }
            i++;
        }
        return str;
    }
}
