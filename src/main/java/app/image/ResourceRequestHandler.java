/*
 * Loads bitmaps from app resources for the image loader. supports accepts requests with a nonzero
 * resourceId or an android.resource URI. load resolves the Resources and id through ResourceUtils,
 * then decodes the bitmap and reports it as loaded from disk.
 */
package app.image;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

class ResourceRequestHandler extends RequestHandler {
    private final Context context;

    ResourceRequestHandler(Context context) {
        this.context = context;
    }

    @Override public boolean supports(Request data) {
        if (data.resourceId != 0) {
            return true;
        }
        return ContentResolver.SCHEME_ANDROID_RESOURCE.equals(data.uri.getScheme());
    }

    @Override public Result load(Request data, int networkPolicy) throws FileNotFoundException {
        Resources res = ResourceUtils.getResources(context, data);
        int id = ResourceUtils.getResourceId(res, data);
        return new Result(decodeBitmap(res, id, data), Picasso.LoadedFrom.DISK);
    }

    private static Bitmap decodeBitmap(Resources res, int id, Request data) {
        final BitmapFactory.Options options = createBitmapOptions(data);

        // When sizing is needed, a first decode fills options so calculateInSampleSize can match
        // targetWidth and targetHeight; the second call then produces the bitmap.
        if (requiresInSampleSize(options)) {
            BitmapFactory.decodeResource(res, id, options);
            calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
        }
        return BitmapFactory.decodeResource(res, id, options);
    }
}
