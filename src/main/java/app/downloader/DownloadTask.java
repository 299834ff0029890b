/*
 * Runs one HTTP download off the main thread and reports its outcome to an ApiCallback.
 * startDownload launches an AsyncDownloadTask on the shared thread pool; its background step
 * builds a UrlDownloader into the downloader field, and downloadUrl sends a GET or POST as the
 * subclass's usesPost decides. On failure the server text is parsed into errorCode, errorMessage
 * and blocked, which the main-thread result step reads to choose between onSessionExpired and
 * onResult.
 */
package app.downloader;

import util.ResourceUtil;

import app.api.error.ApiCallback;
import app.log.CipherStrings;
import app.log.Logger2;
import app.log.ResourceKeys;

import app.downloader.UrlDownloader.ProgressListener;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class DownloadTask {
    protected int errorCode;
    protected String errorMessage;
    protected final Context context;

    protected ApiCallback callback = null;
    protected AsyncDownloadTask task = null;
    protected ProgressListener progressListener = null;
    UrlDownloader downloader = null;
    /**
     * Set by parseResponse when the server reports status 8; once true, notifyResult calls
     * onSessionExpired instead of onResult.
     */
    boolean blocked = false;

    public DownloadTask(Context ctx)
    {
        context = ctx;
    }

    public void cancel() {
        if (task == null)
            return;

        // Acts only on a running task: the downloader's flag is raised first so its read loop
        // stops, then task.cancel(true) interrupts the worker and makes AsyncTask deliver
        // onCancelled instead of onPostExecute.
        if (!task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) {
            if (downloader != null) {
                downloader.cancel();
                downloader = null;
            }

            task.cancel(true);
            task = null;
        }
    }

    /**
     * Expects urlconfig to hold the URL, the target file name and the POST body in that order, as
     * startDownload passes them.
     */
    protected boolean downloadUrl(String...urlconfig) {
        String url = urlconfig[0];
        String fname = urlconfig[1];
        String urlParameters = urlconfig[2];
        Logger2.log("url = " + url);
        long startTime = System.currentTimeMillis();
        Logger2.log("DownloaderTask:doMain start=" + startTime);
        String scheme = context.getString(ResourceUtil.getStringId(context, "api_scheme"));
        String domain = context.getString(ResourceUtil.getStringId(context, "api_domain"));

        String host = scheme + "://" + domain;

        HashMap<String,String> headers = new HashMap<>();
        headers.put("Referer", host);
        boolean success = false;
        // The field is read once into a local; it is null here if cancel cleared it after the
        // background step created it, which ends the download as a failure.
        UrlDownloader dl = downloader;
        if (dl == null)
            return false;

        if (usesPost()) {
            success = dl.post(url, urlParameters, fname, headers);
        }
        else {
            success = dl.fetch(url, fname, headers);
        }

        // Only failures are parsed, because getResult holds the server's text body only when the
        // response was not a zip file or was an HTTP error.
        if (!success) {
            parseResponse(dl.getResult());
        }

        long finishTime = System.currentTimeMillis();
        Logger2.log("Downloader:downloadUrl finish=" + finishTime);
        // Milliseconds to seconds, e.g. a 1500 ms download logs 1.5.
        float elapsetimes = (finishTime - startTime) / 1000.0f;
        Logger2.log("Downloader:downloadUrl elapse time=" + elapsetimes);
        return success;
    }

    public void startDownload(String target_url, String fname, String urlParameters) {
        task = new AsyncDownloadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target_url, fname, urlParameters);
    }

    protected abstract boolean usesPost();
    protected abstract boolean isEncrypted();
    /**
     * Starts from errorCode -1 and the default message, so a null result, invalid JSON or a body
     * without a nonzero status keeps those defaults; for example {"status":8,"error_msg":"x"}
     * gives errorCode 8, errorMessage x and sets blocked.
     */
    protected void parseResponse (String result) {
        errorCode = -1;
        errorMessage = context.getString(ResourceKeys.defaultError);

        if (result == null)
            return;

        JSONObject body=null;
        try {
            body = new JSONObject(result);
            if (body.has("status") && body.getInt("status") != 0) {
                errorCode = body.getInt("status");
                errorMessage = body.getString("error_msg");
                if (errorCode == 8)
                    blocked = true;
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    public void setProgressListener(ProgressListener _progressListener) {
        progressListener = _progressListener;
    }

    public void setCallback(ApiCallback callback) {
        this.callback = callback;
    }


    public class AsyncDownloadTask extends AsyncTask<String,Integer,Boolean> implements ProgressListener {
        /**
         * Runs on the worker thread; encrypted tasks get a decrypting downloader with key and IV
         * from CipherStrings, plain ones a non-decrypting one, and both report progress back to
         * this task.
         */
        protected Boolean downloadInBackground(String...config) {
            if (isEncrypted()) {
                downloader = new UrlDownloader(CipherStrings.getFourthString(), CipherStrings.getThirdString());
                downloader.setProgressListener(this);
            } else {
                downloader = new UrlDownloader(this);
            }

            if (downloadUrl(config)) {
                return true;
            }
            else {
                return false;
            }
        }

        protected void notifyResult(Boolean result) {
            if (callback != null) {
                if(blocked)
                    callback.onSessionExpired();
                else
                    callback.onResult(result);
            }
        }

        protected void notifyProgress(Integer...progress) {
            if (progressListener != null) {
                progressListener.onProgress(progress[0], progress[1]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        @Override
        protected Boolean doInBackground(String... config) {
            return downloadInBackground(config);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            notifyProgress(progress);
        }

        @Override
        protected void onCancelled() {
            if (callback != null)
                callback.onCancelled();
        }

        @Override
        public void onProgress(int downloaded, int total) {
            // Called from UrlDownloader on the worker thread; publishProgress hands the pair to
            // onProgressUpdate on the main thread, where notifyProgress passes progress[0] as
            // downloaded and progress[1] as total.
            publishProgress(downloaded, total);
        }
    }// AsyncDownloadTask
}
