/*
 * HTTP client for the app's API: URLs come from the api_scheme and api_domain string resources,
 * loaded once into static fields, and every request carries a Referer plus the headers
 * PostBodyBuilder adds. doGet puts parameters in the query string, while doPost writes them as a
 * JSON or form body chosen by useJsonBody(). Both hand the connection to readResponse, which
 * returns the body as one string. Network errors are printed and yield null, while missing
 * resources throw ApiSchemeException.
 */
package app.api.error;

import app.util.PostBodyBuilder;
import app.util.RequestParam;
import util.ResourceUtil;

import app.log.Logger2;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class WebApi {

    protected final String tag = "WebApiBase";

    // コンテキスト
    protected final Context context;

    // 通信成否
    protected Boolean succeeded = false;

    // URL
    protected static String apiScheme;
    /**
     * Both parts are static, so one successful load serves every instance for the rest of the
     * process.
     */
    protected static String apiDomain;

    // リクエストビルダー
    private PostBodyBuilder requestBodyBuilder = null;

    // コンストラクタ
    public WebApi(Context context) {
        this.context = context;

        // リクエストビルダー
        requestBodyBuilder = new PostBodyBuilder(context);
    }

    /**
     * レスポンスを読み出す
     *
     * @param connection HTTP通信用のコネクション
     * @return レスポンスボディ
     */
    private String readResponse(final HttpURLConnection connection) {

        InputStream in = null;
        String responseBody = null;

        try {
            // 通信を実行する
            connection.connect();

            // The connect() call above does nothing if doPost's getOutputStream has already opened
            // the connection.
            final int httpResponse = connection.getResponseCode();

            // Non-200 replies are read from the error stream, so an error body can still reach
            // parseJson; getErrorStream may return null, which leaves the result null.
            if (httpResponse == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            } else {
                Logger2.log("===============");
                Logger2.log("===============");
                Logger2.log("httpResponse=" + httpResponse + "," + "[" + connection.getResponseMessage() + "]");
                Logger2.log("===============");
                Logger2.log("===============");

                // Error時のデータを取得
                in = connection.getErrorStream();
            }

            // レスポンスを読み出し
            if (in != null) {
            try {
                // readLine drops line breaks, so a body of "a\nb" comes back as "ab"; bytes are
                // decoded with the platform default charset.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                final StringBuffer response = new StringBuffer();

                String str;
                while ((str = reader.readLine()) != null) {
                    response.append(str);
                }
                responseBody = response.toString();
                if (httpResponse == HttpURLConnection.HTTP_OK) {
                    // 通信成功
                    succeeded = true;
                }

            } catch (final IOException e) {
                e.printStackTrace();
            }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (connection != null) {
                connection.disconnect();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when no stream was available or reading failed; otherwise the body, which may be an
        // error page.
        return responseBody;
    }


    /**
     * Looks up the scheme first, then the domain. An id of 0 or less counts as missing and throws
     * ApiSchemeException, possibly after apiScheme has already been stored.
     */
    private static void loadApiConfig(final Context context) throws ApiSchemeException {
        final int apiSchemeId = ResourceUtil.getStringId(context, "api_scheme");
        if (apiSchemeId > 0) {
            apiScheme = context.getString(apiSchemeId);
        } else {
            throw new ApiSchemeException();
        }
        final int apiDomainId = ResourceUtil.getStringId(context, "api_domain");
        if (apiDomainId > 0) {
            apiDomain = context.getString(apiDomainId);
        } else {
            throw new ApiSchemeException();
        }
    }

    protected String buildUrl(final String apiName) throws ApiSchemeException {
        return buildUrlWithParams(apiName, null);
    }

    protected String buildUrlWithParams(final String apiName, final ArrayList query_params) throws ApiSchemeException {

        // URI構築
        final Uri.Builder builder = new Uri.Builder();

        // A null in either field triggers a full reload, so a failed earlier load is retried on
        // the next request.
        if (apiScheme == null || apiDomain == null) {
            loadApiConfig(context);
        }

        builder.scheme(apiScheme);
        // encodedAuthority keeps the domain as written, so a value such as host:8080 keeps its
        // port.
        builder.encodedAuthority(apiDomain);
        builder.path(apiName);

        // URLにパラメータを追加する
        if (query_params != null) {
            //noinspection unchecked
            for (final RequestParam param : (ArrayList<RequestParam>) query_params) {
                // Each value is sent as its toString(), encoded by the builder; for example, a
                // param named id with value 5 adds id=5.
                builder.appendQueryParameter(param.getName(), param.getValue().toString());
            }
        }

        try {
            return builder.build().toString();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // A null URL makes the caller's new URL(null) throw MalformedURLException, which its
        // IOException handler turns into a null response.
        return null;
    }

    public String doGet(final String apiName, final ArrayList query_params) throws ApiSchemeException {

        String url = buildUrlWithParams(apiName, query_params);

        Logger2.log("doGet url = " + url);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx reply reaches readResponse as a non-200 answer.
            connection.setInstanceFollowRedirects(false);

            final HashMap<String, String> reqHeader = new HashMap<>();
            if (apiScheme != null && apiDomain != null) {
                reqHeader.put("Referer", apiScheme + "://" + apiDomain);
            }

            // The Referer map goes through buildHeaders; a null result means no extra headers are
            // set.
            final HashMap<String, String> requestProps = requestBodyBuilder.buildHeaders(reqHeader);
            if (requestProps != null) {

                //noinspection unchecked
                for (final String key : (Set<String>) requestProps.keySet()) {
                    connection.setRequestProperty(key, requestProps.get(key));
                }
            }
            return readResponse(connection);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    protected String buildBody(final ArrayList reqParams) {
        try {

            // Subclasses switch to a form body by overriding useJsonBody().
            if (useJsonBody()) {
                return requestBodyBuilder.buildJsonBody(reqParams);
            } else {
                return requestBodyBuilder.buildFormBody(reqParams);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // POSTメソッドによる送信
    public String doPost(final String apiName, final ArrayList reqParams) throws ApiSchemeException {

        // 送信データ作成
        final String postBody = buildBody(reqParams);
        // URL作成
        String url = buildUrl(apiName);
        Logger2.log("doPost url = " + url);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setRequestMethod("POST");
            // setDoOutput must be true before getOutputStream is called, or writing the body
            // throws.
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);

            final HashMap<String, String> reqHeader = new HashMap<>();
            if (apiScheme != null && apiDomain != null) {
                reqHeader.put("Referer", apiScheme + "://" + apiDomain);
            }

            final HashMap<String, String> requestProps = requestBodyBuilder.buildHeaders(reqHeader);
            if (requestProps != null) {

                //noinspection unchecked
                for (final String key : (Set<String>) requestProps.keySet()) {
                    connection.setRequestProperty(key, requestProps.get(key));
                }
            }

            // Opening the output stream connects and sends the headers, so all properties must be
            // set above. The body is written with the default charset and closed before the reply
            // is read.
            final PrintStream out = new PrintStream(connection.getOutputStream());
            out.print(postBody);
            out.flush();
            out.close();

            return readResponse(connection);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    protected boolean useJsonBody() {
        return true;
    }

    /**
     * Reflects the last value written by readResponse or a subclass; it starts as false.
     */
    public Boolean getSucceeded() {
        return succeeded;
    }
}
