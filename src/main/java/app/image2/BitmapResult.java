/*
 * Pairs a decoded bitmap with the file extension chosen for it.
 */
package app.image2;

import android.graphics.Bitmap;

public class BitmapResult {
    public Bitmap bitmap;
    public String extension;
}
