package app.api;

import android.content.Context;

import app.downloader.DownloadTask;

/**
 * A download task started for one content id: the file at url is saved to destPath.
 */
public abstract class ApiTaskBase extends DownloadTask {

    protected int contentId;

    public ApiTaskBase(Context context) {
        super(context);
    }

    public void dispatch(int id, String url, String destPath) {
        contentId = id;
        startDownload(url, destPath, null);
    }
}
