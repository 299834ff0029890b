/*
 * Performs one HTTP GET or POST and writes a zip response body to a file, decrypting it on the fly
 * when built with a key and IV. fetch and post configure the connection and both hand it to
 * downloadToFile, which streams the body into a temporary file and renames it into place on
 * success. Any other response is read as text into result, which callers read with getResult after
 * a false return. A cancel call from another thread raises a flag that stops the copy loop.
 */
package app.downloader;

import app.log.Logger2;

import v4.CipherHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.CipherInputStream;

public class UrlDownloader
{
    public interface ProgressListener {
        void onProgress(int downloaded, int total);
    }

    ProgressListener progressListener = null;
    String key;
    String iv;
    String result = null;
    boolean decrypt = true;         // false: unencrypted,  true: encrypted

    /**
     * Leaves decrypt true, so responses pass through a cipher built from this key and IV; no
     * progress listener is set until setProgressListener is called.
     */
    public UrlDownloader(String _key, String _iv) {
        key = _key;
        iv = _iv;
    }

    public UrlDownloader(ProgressListener plistener) {
        decrypt = false;
        progressListener = plistener;
    }

    boolean cancelled = false;
    /**
     * Only raises a flag; downloadToFile checks it before the copy and after each chunk, and a
     * cancelled download returns false without renaming the .tmp file.
     */
    public synchronized void cancel() {
        cancelled = true;
    }

    private boolean downloadToFile(HttpURLConnection conn, String fname) {
        InputStream in = null;
        FileOutputStream out = null;
        int downloaded = 0;
        // Data goes to fname plus .tmp and becomes fname only after a complete copy, so a failed
        // or cancelled download does not overwrite an existing target file.
        String tmpfname = fname + ".tmp";
        File fout;

        try {
            conn.connect();
            int httpResponse = conn.getResponseCode();

            if (httpResponse == HttpURLConnection.HTTP_OK) {
                String contentType = conn.getContentType();
                int contentLength = 0;

                // Only an exact application/zip content type is treated as file data; a type with
                // parameters such as a charset falls to the text branch.
                if ("application/zip".equals(contentType)) {        // zip data
                    // May be -1 when the server sends no length, and that value is then passed as
                    // total to the progress listener.
                    contentLength = conn.getContentLength();
                    in = conn.getInputStream();
                    if (decrypt) {
                        CipherHelper cp = new CipherHelper(key, iv);
                        in = new CipherInputStream(in, cp.getCipher());
                    }

                    fout = new File(tmpfname);
                    File pg = fout.getParentFile();
                    if (!pg.exists())
                        pg.mkdirs();
                    else if (fout.exists())
                        fout.delete();

                    out = new FileOutputStream(fout,false);

                    if (cancelled) {
                        conn.disconnect();
                        return false;
                    }

                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;

                    // read returns -1 at end of stream; with full 4096-byte reads, a 10000-byte
                    // body reports progress 4096, 8192 and 10000.
                    while ((bytesRead = in.read(buffer)) > 0) {
                        if (cancelled) {
                            conn.disconnect();
                            return false;
                        }
                        out.write(buffer, 0 , bytesRead);
                        downloaded += bytesRead;
                        if (progressListener != null) {
                            progressListener.onProgress(downloaded, contentLength);
                        }
                    }
                }
                else {  // get data by text format
                    in = conn.getInputStream();
                    // A 200 response that is not a zip, such as a JSON error body, is kept in
                    // result and counted as a failure.
                    readResponse(in);
                    return false;
                }
            } else {    // http connection error
                Logger2.log("!!!! httpResponse=" + httpResponse + ",[" + conn.getResponseMessage() + "] !!!!");
                in = conn.getErrorStream();
                if (in != null)
                    readResponse(in);
                return false;
            }
        }
        catch (IOException e) {
            Logger2.logException(e);
            return false;
        }
        finally {
            // The streams are closed here, before the rename below, so the temp file is complete
            // when it is moved into place.
            if (conn != null)
                conn.disconnect();
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {}
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {}
        }

        File f = new File(tmpfname);
        f.renameTo(new File(fname));
        return true;
    }

    public boolean fetch(String url, String fname, HashMap<String,String> headers) {
        if (url == null || url.length() == 0 || fname == null || fname.length() == 0)
            return false;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx reply goes down the HTTP error branch of
            // downloadToFile and returns false.
            conn.setInstanceFollowRedirects(false);

            // setup headers
            if (headers != null) {
                for (Map.Entry set : headers.entrySet()) {
                    conn.setRequestProperty((String)set.getKey(), (String)set.getValue());
                }
            }

            return downloadToFile(conn, fname);
        }
        catch (IOException e) {
            Logger2.logException(e);
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }

        return false;
    }

    public boolean post(String url, String urlParameters, String fname, HashMap<String,String> headers) {
        if (url == null || url.length() == 0 || fname == null || fname.length() == 0)
            return false;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);

            // setup headers
            if (headers != null) {
                for (Map.Entry set : headers.entrySet()) {
                    conn.setRequestProperty((String)set.getKey(), (String)set.getValue());
                }
            }

            // setup body
            if (urlParameters != null) {
                // The body is written and the stream closed before downloadToFile connects and
                // reads the response; PrintStream encodes it with the platform default charset.
                PrintStream ps = new PrintStream(conn.getOutputStream());
                ps.print(urlParameters);
                ps.close();
            }

            return downloadToFile(conn, fname);
        }
        catch (IOException e) {
            Logger2.logException(e);
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
        return false;
    }

    public String getResult() { return result; }

    /**
     * Lines are joined without separators, so a body of a, newline, b becomes ab; the joined text
     * replaces any earlier result.
     */
    void readResponse(InputStream in) throws IOException
    {
        BufferedReader in2 = new BufferedReader(
                new InputStreamReader(in));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in2.readLine()) != null) {
            response.append(inputLine);
        }
        result = response.toString();
        Logger2.log(result);
        in2.close();
    }

    public void setProgressListener(ProgressListener plistener) {
        this.progressListener = plistener;
    }
}
