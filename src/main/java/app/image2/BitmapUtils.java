/*
 * Converts between Bitmap objects and encoded bytes, and writes bitmaps to storage. Decoding goes
 * through createDecodeOptions, which marks sources as xhigh density, and decoded bitmaps are
 * tagged with the same density, as BitmapDownloader also does. The save methods choose JPEG or PNG
 * from the destination file name's suffix. The MediaStore variant writes a plain file below API 29
 * and inserts a pending gallery entry from API 29 on.
 */
package app.image2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import app.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class BitmapUtils {
    /**
     * Returns null for a null bitmap or when compression fails. The quality value 100 is ignored
     * for PNG, which is lossless.
     */
    public static byte[] toPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        if (result) {
            return bos.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Returns null for null input and also when the bytes cannot be decoded as an image.
     */
    public static Bitmap decodeBitmap(byte[] buff) {
        if (buff == null) return null;
        BitmapFactory.Options opts = createDecodeOptions();
        Bitmap bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, opts);
        if (bitmap != null) {
            bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        }
        return bitmap;
    }

    /**
     * Builds a fresh Options object on each call, so a caller such as readBitmapResponse can set
     * inSampleSize without affecting other callers.
     */
    public static BitmapFactory.Options createDecodeOptions() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDensity = DisplayMetrics.DENSITY_XHIGH;
        return opts;
    }

    /**
     * Androidのギャラリー(MediaStore)にbitmapを保存する。
     * Android10以降とAndroid10未満では処理が異なる。
     */
    public static boolean saveBitmapToMediaStore(File dstFile, Bitmap saveBitmap, String displayName, Context context) {
        boolean bResult = false;
        // Below API 29 the bitmap is written straight to dstFile through a FileOutputStream.
        if (Build.VERSION.SDK_INT < 29) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(dstFile);
                if (dstFile.getName().endsWith(".jpg")) {
                    saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } else if (dstFile.getName().endsWith(".png")) {
                    saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }
                // The stream is closed here and again in finally. A second close on a closed
                // FileOutputStream has no effect, so the finally close matters only when an
                // exception skipped this one.
                outputStream.flush();
                outputStream.close();
                bResult = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            // From API 29 the image is inserted into the primary external images collection with
            // IS_PENDING 1, which hides it from other apps until the flag is cleared. Here dstFile
            // supplies only its name's suffix, and displayName becomes the entry's name.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            if (dstFile.getName().endsWith(".jpg")) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            } else if (dstFile.getName().endsWith(".png")) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            }
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver resolver = context.getContentResolver();
            Uri contentUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            OutputStream outputStream = null;
            try {
                outputStream = context.getContentResolver().openOutputStream(contentUri);
                if (dstFile.getName().endsWith(".jpg")) {
                    saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } else if (dstFile.getName().endsWith(".png")) {
                    saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                }
                bResult = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The pending flag is cleared even when opening the stream failed, so the entry
                // becomes visible whatever was written.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(contentUri, values, null, null);
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failing close returns false and overrides the result computed earlier.
                    return false;
                }
            }
        }
        return bResult;
    }

    /**
     * Null arguments are rejected up front. Unlike the pre-29 MediaStore path, the result follows
     * compress's return value, so a failed JPEG encode can leave a file behind but return false.
     */
    public static boolean saveBitmapToFile(File dstFile, Bitmap saveBitmap, Context context) {
        if (dstFile == null || saveBitmap == null) {
            Logger2.log("illegalArgument. dstFile or saveBitmap is null.");
            return false;
        }
        boolean bResult = false;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(dstFile);
            boolean compressed = true;
            if (dstFile.getName().endsWith(".jpg")) {
                compressed = saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } else if (dstFile.getName().endsWith(".png")) {
                compressed = saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }
            outputStream.flush();
            outputStream.close();
            bResult = compressed;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // As in the MediaStore method, an IOException on the final close returns false
                // regardless of whether compression succeeded.
                return false;
            }
        }
        return bResult;
    }
}
