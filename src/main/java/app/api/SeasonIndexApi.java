/*
 * Loads one season and its episodes, either from the server or from the stored full index.
 * parseResponse parses the reply with AnimPurchaseIndexApi's AnimIndexParser, saves it along with
 * any missing purchase rows and registers it in AnimCacheManager. applyData rebuilds the same pair
 * from the store by filtering on seasonId. Both paths set the fields that getSeason and
 * getEpisodes return.
 */
package app.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.db.ConanStore;
import app.stamp.AnimCacheManager;
import app.util.RequestParam;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.AnimItem;
import jp.co.sylalio.conanportal.android.app.model.AnimSeasonItem;

/**
 * シーズン: one season and its episodes. They are saved to the store and put into
 * AnimCacheManager.
 */
public class SeasonIndexApi extends ApiResultLoader {

    /**
     * Sent as season_id, and also used by applyData to pick rows from the stored lists.
     */
    final int seasonId;
    AnimSeasonItem season = null;
    List episodes = null;

    public SeasonIndexApi(Context con, int seasonId) {
        super(con, con.getString(R.string.url_anime_season_index),
                new ArrayList<>(Collections.singletonList(new RequestParam("season_id", String.valueOf(seasonId)))));
        this.seasonId = seasonId;
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            // getJSONObject and getJSONArray throw when "season" or "animes" is missing, and then
            // nothing is saved or cached.
            AnimSeasonItem seasonItem = new AnimSeasonItem(json.getJSONObject("season"));
            List<AnimItem> animList = AnimPurchaseIndexApi.AnimIndexParser.parseAnimes(json.getJSONArray("animes"));
            // The season goes in a one-element list, so the shared save adds a purchase row for
            // its sku along with those of the episodes.
            AnimPurchaseIndexApi.AnimIndexParser.save(getContext(), Collections.singletonList(seasonItem), animList);
            AnimCacheManager.getInstance().putSeason(seasonItem, animList);
            season = seasonItem;
            episodes = animList;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            setErrorMessage(R.string.api_failure);
            return false;
        }
    }

    /**
     * Reads this season and its episodes as saved by an earlier load; false when they were not
     * saved.
     */
    public boolean applyData() {
        ConanStore db = new ConanStore(getContext());
        db.openReadable();
        List<AnimSeasonItem> seasons = db.getAnimSeasonList();
        List<AnimItem> animes = db.getAnimList();
        db.close();
        if (seasons == null || animes == null) {
            return false;
        }
        // The episodes are filtered before the season is looked up; when no season matches, this
        // list is dropped and nothing is cached. A season with no stored episodes still succeeds,
        // with an empty list.
        List<AnimItem> animList = new ArrayList<>();
        for (AnimItem anim : animes) {
            if (anim.season_id == seasonId) {
                animList.add(anim);
            }
        }
        for (AnimSeasonItem seasonItem : seasons) {
            if (seasonItem.id == seasonId) {
                AnimCacheManager.getInstance().putSeason(seasonItem, animList);
                season = seasonItem;
                episodes = animList;
                return true;
            }
        }
        return false;
    }

    public AnimSeasonItem getSeason() {
        return season;
    }

    public List getEpisodes() {
        return episodes;
    }
}
