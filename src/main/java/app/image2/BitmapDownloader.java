/*
 * Fetches an image over HTTP with a GET or a POST and decodes it into a Bitmap. Both entry points
 * open an HttpURLConnection, configure the request, pass it to readBitmapResponse, and disconnect
 * it in a finally block. readBitmapResponse buffers the whole body in memory through copyStream
 * and decodes it with options from BitmapUtils.createDecodeOptions. It also picks a file extension
 * from the content type. I/O errors, a non-200 status, a non-image content type and an undecodable
 * body all end in null rather than an exception.
 */
package app.image2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import app.log.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownloader {
    /**
     * Sends a GET whose Referer holds only the URL's protocol and host, with no path. Returns null
     * on an IOException, including a malformed URL, or when readBitmapResponse finds no bitmap.
     */
    public static BitmapResult downloadBitmap(String urlText, int sampleSize) {
        BitmapResult bitmapResult = null;
        Logger2.log("BitmapDownload:url=" + urlText);
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlText);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Referer", url.getProtocol() + "://" + url.getHost());

            bitmapResult = readBitmapResponse(connection, sampleSize);
            return bitmapResult;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Writes postData as the request body before the response is read. Redirects are not followed,
     * so a 3xx reply reaches readBitmapResponse as a non-200 status and gives null.
     */
    public static BitmapResult postBitmap(String urlText, String postData, int sampleSize) {
        BitmapResult jsonData = null;
        Logger2.log("BitmapDownload:url=" + urlText);
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlText);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");

            // Output must be enabled before getOutputStream is called, or the connection rejects
            // the write.
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            // PrintStream encodes postData with the platform default charset, and closing it ends
            // the body before connect and getResponseCode are reached.
            PrintStream ps = new PrintStream(connection.getOutputStream());
            ps.print(postData);
            ps.flush();
            ps.close();

            jsonData = readBitmapResponse(connection, sampleSize);
            return jsonData;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Expects a configured connection whose response has not been read yet. The extension defaults
     * to .jpg and becomes .png only when the content type ends in png, so an image/gif body is
     * still labelled .jpg. The method returns null whenever no bitmap was set.
     */
    static BitmapResult readBitmapResponse(HttpURLConnection connection, int sampleSize) {
        BitmapResult bitmapResult = new BitmapResult();
        InputStream inputStream = null;
        BufferedOutputStream bos = null;
        
        try {
            connection.connect();
            int httpResponse = connection.getResponseCode();
            connection.getResponseMessage();
            
            bitmapResult.extension = ".jpg";
            if (httpResponse != HttpURLConnection.HTTP_OK) {
                Logger2.log("!!!! httpResponse=" + httpResponse
                        + ",[" + connection.getResponseMessage() + "] !!!!");
                // On an error status the error body is read line by line only so it can be logged.
                // No bitmap is set, so the check after the finally block returns null.
                inputStream = connection.getErrorStream();
                if (inputStream == null) {
                    return null;
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                StringBuffer txt = new StringBuffer();
                while((line = br.readLine())!=null)
                    txt.append(line);

                Logger2.log(txt.toString());
                br.close();
            } else {
                String contentType = connection.getContentType();
                Logger2.log("contentType = " + contentType);
                if (contentType != null && contentType.startsWith("image")) {
                    if (contentType.endsWith("png")) {
                        bitmapResult.extension = ".png";
                    }
                    inputStream = new BufferedInputStream(connection.getInputStream(), 4096);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    bos = new BufferedOutputStream(os, 4096);
                    copyStream(inputStream, bos);
                    // The flush is needed before toByteArray, because up to 4096 trailing bytes
                    // can still sit in bos's buffer.
                    bos.flush();
                    byte[] imageBytes = os.toByteArray();

                    BitmapFactory.Options opts = BitmapUtils.createDecodeOptions();
                    // A sample size of 2 decodes a 1000x800 image as 500x400. BitmapFactory treats
                    // values below 1 as 1.
                    opts.inSampleSize = sampleSize;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opts);
                    bitmapResult.bitmap = bitmap;
                    if (bitmap != null) {
                        // Tagging the bitmap xhigh matches the inDensity set by
                        // createDecodeOptions.
                        bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path. Closing bos also closes the underlying
            // ByteArrayOutputStream, which has no effect.
            closeQuietly(inputStream);
            closeQuietly(bos);
        }

        if (bitmapResult.bitmap == null) {
            return null;
        }
        return bitmapResult;
    }

    /**
     * Copies in 4 KB chunks until read returns -1. Neither stream is flushed or closed here; that
     * is left to the caller.
     */
    private static void copyStream(InputStream inputStream, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        while ((n = inputStream.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
    }

    /**
     * Skips null and only logs close failures, so cleanup in a finally block cannot replace a
     * result already computed.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
