package comicloader;

import android.content.Context;

import app.api.error.ApiSchemeException;
import app.downloader.DownloadTask;
import util.ResourceUtil;
import jp.co.obraria.android.comicviewer.model.ComicData;

/**
 * Fetches a bought, campaign or trial comic's zip from its binary_url into comicData.cashPath.
 * The zip itself is protected by its password; the transfer is not encrypted.
 */
public class FileComicTask extends DownloadTask implements FileComicJob {

    public FileComicTask(Context context) {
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
    public void start(ComicData comic, boolean temp) throws ApiSchemeException {
        // The Referer is built from these settings.
        if (ResourceUtil.getStringId(context, "api_scheme") <= 0
                || ResourceUtil.getStringId(context, "api_domain") <= 0) {
            throw new ApiSchemeException();
        }
        startDownload(comic.binary_url, comic.cashPath, null);
    }
}
