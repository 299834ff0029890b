/*
 * Asks the server whether one episode may be viewed, sending its id as the anime_id param;
 * ApiResultLoader sends the request and checks the status, and parseResponse keeps the answer for
 * isViewing.
 */
package app.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import app.util.RequestParam;
import jp.co.sylalio.conanportal.android.app.R;

/**
 * アニメ: the viewing right of one episode, asked before it is downloaded or played.
 */
public class AnimeIndexApi extends ApiResultLoader {

    boolean viewing = false;

    public AnimeIndexApi(Context con, int animId) {
        super(con, con.getString(R.string.url_anime_index),
                new ArrayList<>(Collections.singletonList(new RequestParam("anime_id", String.valueOf(animId)))));
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            // getInt throws when is_viewing is missing, so the load fails instead of reading as
            // not viewable; only 1 means viewable.
            viewing = json.getInt("is_viewing") == 1;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            setErrorMessage(R.string.api_failure);
            return false;
        }
    }

    public boolean isViewing() {
        return viewing;
    }
}
