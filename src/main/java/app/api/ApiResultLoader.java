/*
 * Runs one portal API call, either as a Loader or synchronously through execute. performRequest
 * resets the error state, builds the URL in prepareRequest, checks connectivity, POSTs the params
 * through post and then reads the reply's status. Each exit passes through finish, so the last
 * result is kept and onStartLoading can deliver it again. Subclasses supply parseResponse and may
 * override prepareRequest, isNetworkRequired and handleFailure. The error code, the message and
 * the success flag stay readable through the getters after the call.
 */
package app.api;

import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.api.error.ApiSchemeException;
import app.util.NetworkUtils;
import app.util.PostBodyBuilder;
import jp.co.sylalio.conanportal.android.app.R;

/**
 * Base of the portal API loaders. It POSTs the params as a JSON body to
 * api_scheme://api_domain/path (the string settings), keeps the body in {@link #response},
 * reads the reply's "status" and "error_msg", and hands a good body to {@link #parseResponse()}.
 * A nonzero status is kept as the error code and goes to {@link #handleFailure()}.
 */
public abstract class ApiResultLoader extends AsyncTaskLoader<Boolean> {

    /** Server status: the client must be updated. */
    public static final int STATUS_UPDATE_REQUIRED = 8;
    /** Server status: the account was deleted, or maintenance. */
    public static final int STATUS_ACCOUNT_DELETED = 99;
    /** Server status: maintenance. */
    public static final int STATUS_MAINTENANCE = 100;

    protected final String path;
    /**
     * Handed unchanged to PostBodyBuilder.buildJsonBody; AnimPurchaseIndexApi passes null here.
     */
    protected ArrayList params;
    protected String url;
    protected String response;
    protected int errorCode = 0;
    protected String errorMessage;
    protected String resultText;
    /**
     * The last outcome, null until a request finishes; onStartLoading uses it to redeliver without
     * posting again, and isSuccess reads it.
     */
    private Boolean result;

    public ApiResultLoader(Context context, String path, ArrayList params) {
        super(context);
        this.path = path;
        this.params = params;
    }

    /** Reads {@link #response} after a reply with status 0. */
    protected abstract boolean parseResponse();

    /** Builds the URL; false or an exception stops the request. */
    protected boolean prepareRequest() throws ApiSchemeException {
        Context context = getContext();
        String scheme = context.getString(R.string.api_scheme);
        String domain = context.getString(R.string.api_domain);
        // Without a scheme or a domain no URL can be built, so the request ends with the generic
        // api_failure message.
        if (scheme.isEmpty() || domain.isEmpty()) {
            throw new ApiSchemeException();
        }
        // encodedAuthority takes the domain as already encoded, so a host:port value passes
        // through unchanged.
        url = new Uri.Builder().scheme(scheme).encodedAuthority(domain).path(path).build().toString();
        return true;
    }

    /** When true, the request is not sent without a network connection. */
    protected boolean isNetworkRequired() {
        return true;
    }

    /** Called when the server answers a nonzero status or no usable body; its return is the result. */
    protected boolean handleFailure() {
        return false;
    }

    @Override
    protected void onStartLoading() {
        // A loader that has finished hands back its kept result when it starts again, for example
        // after a configuration change, instead of sending a new request.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public Boolean loadInBackground() {
        return performRequest();
    }

    /** Runs the request on the calling thread. */
    public Boolean execute() {
        return performRequest();
    }

    public Boolean performRequest() {
        // The state is cleared first because execute may be called again on the same object, and
        // an old code or message would otherwise carry over into the new result.
        errorCode = 0;
        errorMessage = null;
        response = null;
        try {
            if (!prepareRequest()) {
                // A subclass that returns false may set its own message first; the generic message
                // is used only when it set none.
                if (errorMessage == null) {
                    setErrorMessage(R.string.api_failure);
                }
                return finish(false);
            }
        } catch (ApiSchemeException e) {
            setErrorMessage(R.string.api_failure);
            return finish(false);
        }
        // Without a network the post is skipped, but the result still goes through handleFailure,
        // so an override decides the outcome.
        if (isNetworkRequired() && !NetworkUtils.isConnected(getContext())) {
            setErrorMessage(R.string.error_network_connection);
            return finish(handleFailure());
        }
        response = post();
        // post returns null on an I/O error, a missing stream or a failure to build the body; an
        // empty body is treated the same way.
        if (response == null || response.length() == 0) {
            setErrorMessage(R.string.api_failure);
            return finish(handleFailure());
        }
        try {
            JSONObject json = new JSONObject(response);
            // A reply without a status field counts as 0, meaning success. For
            // {"status":8,"error_msg":""} the code becomes 8, isUpdateRequired turns true and the
            // message falls back to api_failure.
            int status = json.optInt("status", 0);
            if (status != 0) {
                errorCode = status;
                errorMessage = json.optString("error_msg", "");
                if (errorMessage.length() == 0) {
                    setErrorMessage(R.string.api_failure);
                }
                return finish(handleFailure());
            }
        } catch (JSONException e) {
            setErrorMessage(R.string.api_failure);
            return finish(handleFailure());
        }
        // Only a reply with status 0 gets here, and parseResponse reads response again on its own.
        return finish(parseResponse());
    }

    /**
     * Every return in performRequest passes through here, so result always matches the value that
     * was returned.
     */
    private Boolean finish(boolean ok) {
        result = ok;
        return result;
    }

    private String post() {
        HttpURLConnection connection = null;
        try {
            PostBodyBuilder builder = new PostBodyBuilder(getContext());
            String body = builder.buildJsonBody(params);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Any reply other than 200 is read from the error stream, and when that stream is
            // null, post returns null.
            connection.setInstanceFollowRedirects(false);
            HashMap<String, String> headers = new HashMap<>();
            // The Referer is the API origin, built from the same two strings as the URL; the map
            // that buildHeaders returns supplies every header set on the connection.
            headers.put("Referer", getContext().getString(R.string.api_scheme) + "://"
                    + getContext().getString(R.string.api_domain));
            for (Map.Entry<String, String> e : builder.buildHeaders(headers).entrySet()) {
                connection.setRequestProperty(e.getKey(), e.getValue());
            }
            // The body must be written before getResponseCode, which sends the request and waits
            // for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            try (InputStream input = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = input.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                // The bytes are gathered first and decoded once as UTF-8, so a multibyte character
                // split across two reads stays whole.
                return bytes.toString("UTF-8");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tells whether the Loader's background load was cancelled, so subclasses can check it during
     * long work.
     */
    protected boolean isCancelled() {
        return isLoadInBackgroundCanceled();
    }

    protected void setErrorMessage(int resourceId) {
        errorMessage = getContext().getString(resourceId);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return errorMessage;
    }

    public String getResultText() {
        return resultText;
    }

    /**
     * getErrorCode, getResultCode and getStatusCode all return the last nonzero server status, or
     * 0 after a success or a local failure.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public int getResultCode() {
        return errorCode;
    }

    public int getStatusCode() {
        return errorCode;
    }

    public boolean hasError() {
        return errorCode != 0;
    }

    /**
     * False before any request has finished, because result is still null then.
     */
    public boolean isSuccess() {
        return result != null && result;
    }

    public boolean isUpdateRequired() {
        return errorCode == STATUS_UPDATE_REQUIRED;
    }
}
