/*
 * Loads the full anime index, either from the server or from the store. After ApiResultLoader
 * accepts a reply, parseResponse reads the display and viewing flags and parses the seasons and
 * episodes through AnimIndexParser. It then saves them along with any missing purchase rows and
 * puts both lists into AnimCacheManager before the getters expose them. prepareData fills the same
 * fields and cache from the store without a request. SeasonIndexApi reuses AnimIndexParser for a
 * single season.
 */
package app.api;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.db.ConanStore;
import app.stamp.AnimCacheManager;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.AnimItem;
import jp.co.sylalio.conanportal.android.app.model.AnimSeasonItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

/**
 * アニメ一覧: every season and episode with the viewing flags. The lists are saved to the store
 * and put into AnimCacheManager.
 */
public class AnimPurchaseIndexApi extends ApiResultLoader {

    /**
     * Set by parseResponse or prepareData, and null until one of them succeeds.
     */
    List animes = null;
    List seasons = null;
    int purchaseDisplayFlag = 0;
    boolean season1Viewable = false;
    boolean season2Viewable = false;

    public AnimPurchaseIndexApi(Context con) {
        super(con, con.getString(R.string.url_anime_purchase_index), null);
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            // Missing fields default to 0, so an absent viewable flag reads as false; only the
            // exact value 1 counts as viewable.
            purchaseDisplayFlag = json.optInt("purchase_display_flag", 0);
            season1Viewable = json.optInt("season1_viewable_flag", 0) == 1;
            season2Viewable = json.optInt("season2_viewable_flag", 0) == 1;
            // getJSONArray throws when "seasons" or "animes" is missing, which leads to the catch
            // with the earlier lists and cache untouched, though the flags above are already
            // updated.
            List<AnimSeasonItem> seasonList = AnimIndexParser.parseSeasons(json.getJSONArray("seasons"));
            List<AnimItem> animList = AnimIndexParser.parseAnimes(json.getJSONArray("animes"));
            // The lists are saved before they are cached, so the cache is filled only once the
            // store holds the same lists.
            AnimIndexParser.save(getContext(), seasonList, animList);
            AnimCacheManager.getInstance().setAll(animList, seasonList);
            animes = animList;
            seasons = seasonList;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            setErrorMessage(R.string.api_failure);
            return false;
        }
    }

    /**
     * Reads the lists saved by an earlier load into the cache; false when none were saved.
     */
    public boolean prepareData() {
        ConanStore db = new ConanStore(getContext());
        db.openReadable();
        List animList = db.getAnimList();
        List seasonList = db.getAnimSeasonList();
        db.close();
        // A null from either store read means nothing usable was saved, and then neither the cache
        // nor the fields change.
        if (animList == null || seasonList == null) {
            return false;
        }
        AnimCacheManager.getInstance().setAll(animList, seasonList);
        animes = animList;
        seasons = seasonList;
        return true;
    }

    public List getAnimes() {
        return animes;
    }

    public List getSeasons() {
        return seasons;
    }

    public int getPurchaseDisplayFlag() {
        return purchaseDisplayFlag;
    }

    public boolean isSeason1Viewable() {
        return season1Viewable;
    }

    public boolean isSeason2Viewable() {
        return season2Viewable;
    }

    /**
     * Parsing and saving shared by the anime loaders.
     */
    static class AnimIndexParser {

        static List<AnimSeasonItem> parseSeasons(JSONArray array) throws JSONException {
            List<AnimSeasonItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new AnimSeasonItem(array.getJSONObject(i)));
            }
            return list;
        }

        static List<AnimItem> parseAnimes(JSONArray array) throws JSONException {
            List<AnimItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new AnimItem(array.getJSONObject(i)));
            }
            return list;
        }

        /**
         * Saves seasons and episodes, and a purchase row for each product id that has none, so
         * that the store's prices can be kept on it.
         */
        static void save(Context context, List<AnimSeasonItem> seasons, List<AnimItem> animes) {
            // Product ids are gathered from the seasons (sku) and the episodes (product_id), so
            // that one pass can add missing purchase rows after every item is saved.
            ConanStore db = new ConanStore(context);
            db.openWritable();
            List<String> productIds = new ArrayList<>();
            for (AnimSeasonItem season : seasons) {
                db.saveAnimSeason(season);
                productIds.add(season.sku);
            }
            for (AnimItem anim : animes) {
                db.saveAnim(anim);
                productIds.add(anim.product_id);
            }
            for (String productId : productIds) {
                // Null ids are skipped, and a product that already has a row keeps it unchanged,
                // so repeated loads don't overwrite stored purchase state.
                if (productId != null && db.getPurchase(productId) == null) {
                    db.savePurchase(new PurchaseItem(productId));
                }
            }
            db.close();
        }
    }
}
