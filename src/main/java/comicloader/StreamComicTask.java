/*
 * Sends a plain GET for an episode's zip: start first checks that the api_scheme and api_domain
 * string resources resolve, throwing ApiSchemeException otherwise, and only then passes binary_url
 * and cashPath to the inherited startDownload.
 */
package comicloader;

import android.content.Context;

import app.api.error.ApiSchemeException;
import app.downloader.DownloadTask;
import util.ResourceUtil;
import jp.co.obraria.android.comicviewer.model.ComicData;

/**
 * Fetches an episode's zip from its binary_url into comicData.cashPath.
 */
public class StreamComicTask extends DownloadTask implements StreamComicJob {

    public StreamComicTask(Context context) {
        super(context);
    }

    @Override
    protected boolean usesPost() {
        return false;
    }

    @Override
    protected boolean isEncrypted() {
        return false;
    }

    @Override
    public void start(ComicData comic) throws ApiSchemeException {
        // The Referer is built from these settings.
        if (ResourceUtil.getStringId(context, "api_scheme") <= 0
                || ResourceUtil.getStringId(context, "api_domain") <= 0) {
            // A non-positive id for either name counts as a missing setting, so no download
            // starts.
            throw new ApiSchemeException();
        }
        startDownload(comic.binary_url, comic.cashPath, null);
    }
}
