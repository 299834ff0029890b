/*
 * Asks the server for the release status of one release type. For movie_comics it reads the menu's
 * movie_comics_is_release flag. Other types succeed without parsing anything, so
 * getMovieComicsRelease stays null for them.
 */
package app.api.portal;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.sylalio.conanportal.android.app.R;

import app.api.ApiResultLoader;
import app.util.RequestParam;
import app.log.Logger2;

public class ReleaseStatusApi extends ApiResultLoader {

    /**
     * Stays null until a movie_comics response is parsed.
     */
    private Boolean movieComicsRelease;
    private String releaseType;

    public ReleaseStatusApi(Context context, String releaseType) {
        super(context, context.getString(R.string.api_release_status), null);
        setReleaseType(releaseType);
    }

    private void setReleaseType(String releaseType) {
        this.releaseType = releaseType;
        params = new ArrayList();
        params.add(new RequestParam("release_type", this.releaseType));
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            // releaseType must be non-null, because equals is called on it here.
            if (releaseType.equals("movie_comics")) {
                // A missing menu object or flag throws JSONException, and the call fails with the
                // generic message.
                JSONObject menuJson = json.getJSONObject("menu");
                movieComicsRelease = menuJson.getBoolean("movie_comics_is_release");
            }
        } catch (JSONException e) {
            Logger2.logException(e);
            setErrorMessage(R.string.api_failure);
            return false;
        }
        return true;
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean handleFailure() {
        return false;
    }

    public Boolean getMovieComicsRelease() {
        return movieComicsRelease;
    }

}
