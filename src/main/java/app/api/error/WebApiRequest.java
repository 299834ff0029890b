/*
 * Download task that encodes params into a body with WebApi.buildBody and passes it, with the
 * domain and path, to startDownload; the WebApi here only builds that body.
 */
package app.api.error;

import app.downloader.DownloadTask;

import android.content.Context;

import java.util.ArrayList;

public abstract class WebApiRequest extends DownloadTask {

    WebApi webApi;
    protected String key = null;
    protected ArrayList params;

    public WebApiRequest(final Context context, final String key) {
        super(context);
        webApi = new WebApi(context);
        this.key = key;
    }

    public void send(final String domain, final String path, final ArrayList params) {

        this.params = params;
        startDownload(domain, path, webApi.buildBody(params));
    }
}
