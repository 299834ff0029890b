package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.ContextCompat;

/**
 * Looks resources up by name. A name that does not exist gives 0.
 */
public abstract class ResourceUtil {

    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, "string", name);
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, "drawable", name);
    }

    public static int getMenuId(Context context, String name) {
        return getIdentifier(context, "menu", name);
    }

    /**
     * The drawable whose name is {@code String.format(format, base, number)}.
     */
    public static int getFormattedResourceId(Context context, String format, String base, int number) {
        return getDrawableId(context, String.format(format, base, number));
    }

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * The app's icon as a bitmap, or null when it cannot be decoded.
     */
    public static Bitmap getLargeIconBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
    }
}
