/*
 * Fetches one URL into filePath, relative to the files directory, either on the Loader's
 * background thread or directly through runInBackground. Subclasses choose POST by returning a
 * body from buildParams and check the saved file in parseResponse. parseResponse also gives the
 * result when a cached copy is reused.
 */
package app.api.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a URL into a file under the app's files directory. With a body from
 * {@link #buildParams()} it POSTs it, else it GETs. A cacheable download keeps a file that is
 * already there.
 */
public class FileDownloadLoader extends AsyncTaskLoader<Boolean> {

    protected final String url;
    protected final String filePath;
    protected final boolean isCacheable;
    protected final boolean isScheme;

    public FileDownloadLoader(Context context, String url, String filePath, boolean isCacheable,
                              boolean isScheme) {
        super(context);
        this.url = url;
        this.filePath = filePath;
        this.isCacheable = isCacheable;
        this.isScheme = isScheme;
    }

    /** The POST body, or null for a GET. */
    protected String buildParams() {
        return null;
    }

    /** Called once the file is in place. */
    protected boolean parseResponse() {
        return true;
    }

    public File getFile() {
        return new File(getContext().getFilesDir(), filePath);
    }

    @Override
    public Boolean loadInBackground() {
        return runInBackground();
    }

    public Boolean runInBackground() {
        // A missing url or path fails at once, before any network access.
        if (url == null || filePath == null) {
            return false;
        }
        File file = getFile();
        // An existing file of a cacheable download is never fetched again; it goes straight to
        // parseResponse.
        if (isCacheable && file.exists()) {
            return parseResponse();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String body = buildParams();
            // The method and the body must be set before getResponseCode, which sends the request.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 fails before a file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            // The data goes to a .part file that is renamed afterwards, so a half-written download
            // never sits at the final path, where the cache check above would accept it.
            File tmp = new File(file.getPath() + ".part");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            // A failed rename counts as a failed download, and parseResponse is not called.
            if (!tmp.renameTo(file)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a good download and rename; parseResponse gives the final result.
        return parseResponse();
    }
}
