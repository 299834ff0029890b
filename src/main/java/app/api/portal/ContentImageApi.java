/*
 * Downloads one content image to a local file whose path is built from a genre id and a content
 * id, on top of FileDownloadLoader. The main constructor points the loader at the content-image
 * endpoint and stores both ids. buildParams later packs those ids into a JSON request body.
 * parseResponse accepts every response.
 */
package app.api.portal;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.loader.FileDownloadLoader;
import app.util.PostBodyBuilder;
import app.util.RequestParam;
import app.log.Logger2;
import app.pref.AppUtils;

public class ContentImageApi extends FileDownloadLoader {

    String contentId;
    String genreId;


    public ContentImageApi(Context context, String genreId, String contentId, boolean isCacheable) {
        super(context, AppUtils.buildUri(context, context.getString(R.string.api_content_image)),
                buildImagePath(genreId, contentId), isCacheable, false);
        this.contentId = contentId;
        this.genreId = genreId;
    }

    public ContentImageApi(Context context, String url, String filePath, boolean isCacheable, boolean isScheme) {
        super(context, url, filePath, isCacheable, isScheme);
    }


    /**
     * Joins the fixed root folder, "images_" plus the genre id, and the content id with the
     * platform separator. For example, genre "3" and content "100" give root/images_3/100 on
     * Android.
     */
    public static String buildImagePath(String genreId, String contentId) {
        return "ConanPortal" + File.separator + "images_" + genreId + File.separator + contentId;
    }


    @Override
    protected String buildParams() {
        ArrayList params = new ArrayList();
        params.add(new RequestParam("content_genre_id", genreId));
        params.add(new RequestParam("content_id", contentId));
        PostBodyBuilder builder = new PostBodyBuilder(getContext());

        // A JSONException while encoding is logged and yields a null body instead of propagating.
        try {
            return builder.buildJsonBody(params);
        } catch (JSONException e) {
            Logger2.logException(e);
            return null;
        }
    }

    @Override
    protected boolean parseResponse() {
        return true;
    }
}
