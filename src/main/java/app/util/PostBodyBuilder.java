/*
 * Turns lists of RequestParam into a JSON body or a URL-encoded form body, and adds the JSON
 * content type to given headers. The lists are raw ArrayLists, so every element must be a
 * RequestParam or the cast throws ClassCastException.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds request bodies from {@link RequestParam} lists and the common request headers.
 */
public class PostBodyBuilder {

    private final Context context;

    public PostBodyBuilder(Context context) {
        this.context = context;
    }

    public HashMap<String, String> buildHeaders(HashMap<String, String> headers) {
        // Copies the caller's map, so the passed headers stay unchanged. A Content-Type already
        // present is overwritten.
        HashMap<String, String> result = new HashMap<>(headers);
        result.put("Content-Type", "application/json; charset=UTF-8");
        return result;
    }

    /** The params as one JSON object; null params give "{}". */
    public String buildJsonBody(ArrayList params) throws JSONException {
        JSONObject json = new JSONObject();
        if (params != null) {
            for (Object o : params) {
                RequestParam param = (RequestParam) o;
                json.put(param.getName(), param.getValue());
            }
        }
        return json.toString();
    }

    /** The params as a form body (name=value&amp;...). */
    public String buildFormBody(ArrayList params) {
        Uri.Builder builder = new Uri.Builder();
        if (params != null) {
            for (Object o : params) {
                RequestParam param = (RequestParam) o;
                // Values become text through String.valueOf, so a null value is sent as the text
                // "null".
                builder.appendQueryParameter(param.getName(), String.valueOf(param.getValue()));
            }
        }
        String query = builder.build().getEncodedQuery();
        // getEncodedQuery gives null when no parameter was appended, so a null or empty list
        // yields an empty body.
        return query == null ? "" : query;
    }
}
