/*
 * Loads the comics of one title from the server or from the local store, splitting the response
 * into sets and single comics. When isMultiple is true, performRequest goes straight to the
 * network. Otherwise it first tries the stored list and makes a request only when nothing is
 * stored. parseComics rebuilds and migrates the series and comic tables for the title and saves
 * purchase flags in one batch. loadComics then reads sets followed by single comics and attaches
 * thumbnails. handleFailure uses the same stored list unless errorCode is 99.
 */
package app.api2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.ConanStore;
import app.log.Logger2;
import cache.ComicCache;
import app.util.RequestParam;
import app.api.ApiResultLoader;

/**
 * コミックス一覧
 */
public class ComicIndexApi extends ApiResultLoader {

    private final String titleIdKey = "comic_title_id";
    private final String releaseTypeKey = "release_type";
    private final String multipleComicsKey = "multiple_comics";
    private final String multipleComicsReleaseKey = "multiple_comics_is_release";

    int titleId;
    /**
     * Result list, set by parseResponse, performRequest or handleFailure; null means nothing was
     * loaded.
     */
    List comics = null;

    boolean isMultiple = true;
    /**
     * Taken only from the first comic of the response, so it stays false when the list is empty or
     * parsing never ran.
     */
    boolean releaseFlag= false;

    public ComicIndexApi(Context con, int id, boolean isMultiple) {
        super(con, con.getString(R.string.progress_dialog_message_comic_index), null);
        setRequestParams(id);
        titleId = id;
        this.isMultiple = isMultiple;
    }

    /**
     * json解析
     */
    @Override
    public boolean parseResponse() {
        long start = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject(response);
            JSONArray comics_json = json.getJSONArray("comics");
            // An empty comics array leaves comics null, so parseResponse reports failure.
            if (comics_json != null && comics_json.length() > 0) {
                comics = parseComics(getContext(), comics_json);
            }
            Logger2.log("ComicIndexApi doParse duration = " + (System.currentTimeMillis() - start));
            return comics != null;
        } catch (JSONException e) {
            e.printStackTrace();
            setErrorMessage(R.string.error_request_failed);
            return false;
        }
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    public Boolean performRequest() {
        // When isMultiple is false, a non-null stored list returns Boolean.TRUE without calling
        // super.performRequest.
        if (isMultiple) {
            return super.performRequest();
        } else {
            comics = loadComics();
            return (comics == null) ? super.performRequest() : Boolean.TRUE;
        }
    }

    @Override
    protected boolean handleFailure() {
        // When errorCode is 99 the stored comics are not used and the load reports failure.
        if (errorCode == 99) {
            return false;
        }
        comics = loadComics();
        return comics != null;
    }

    public List getComics() {
        return comics;
    }

    public boolean isRelease() {
        return releaseFlag;
    }

    /**
     * コミックス用のRequestParamsのセット
     *
     * @param id コミックタイトルId
     */
    private void setRequestParams(int id) {
        params = new ArrayList<>();
        params.add(new RequestParam(titleIdKey, id));
        // release_type is always sent as multiple_comics. isMultiple only decides whether the
        // store is tried first; it does not change the request.
        String type = multipleComicsKey;
        params.add(new RequestParam(releaseTypeKey, type));
    }

    /**
     * Holds this instance's lock, so two parses on one loader don't interleave their table writes
     * or releaseFlag updates.
     */
    private synchronized List parseComics(Context con, JSONArray comics_json) throws JSONException {
        ConanStore db = new ConanStore(con);
        db.openWritable();

        List<ComicItem> list = new ArrayList<ComicItem>();
        List<ComicItem> series = new ArrayList<ComicItem>();
        List<PurchaseItem> purchases = new ArrayList<PurchaseItem>();
        boolean err = false;
        int max = comics_json.length();
        for (int i = 0; i < max; i++) {

            // A cancel stops the loop, but the tables are still rebuilt and the purchases saved
            // from the items gathered so far; the isCancelled check at the end then returns null.
            if (isCancelled()) {
                break;
            }
            JSONObject json = comics_json.getJSONObject(i);
            // For example, a response of three comics takes releaseFlag from comics[0] only.
            if (i == 0) {
                releaseFlag = json.optBoolean(multipleComicsReleaseKey, false);
            }
            // The loop position is passed as the item's index.
            ComicItem item = new ComicItem(json, i);
            if (item.isSet) {
                series.add(item);
            } else {
                list.add(item);
            }

            PurchaseItem saved_purchase = db.getPurchase(item.sku);
            PurchaseItem purchase = (saved_purchase == null) ? new PurchaseItem(item.sku) : saved_purchase;
            boolean isPurchased = item.isPurchased;
            if (isPurchased != purchase.isPurchased) {
                purchase.isPurchased = isPurchased;
            }
            purchases.add(purchase);
        }

        if (series.size() > 0) {
            // A rebuild counts only when it reports exactly as many rows as items given. For
            // example, 5 sets and a count of 4 set err, which skips the migration and the whole
            // comic-table step.
            int cnt = db.rebuildComicSeriesTable(series);
            if (cnt == series.size()) {
                err = !db.migrateComicSeriesTable(titleId);
            } else {
                err = true;
            }
        }

        // Single comics are handled only when the series step did not fail.
        if (!err && list.size() > 0) {
            int cnt = db.rebuildComicTable(list);
            if (cnt == list.size()) {
                err = !db.migrateComicTable(titleId);
            } else {
                err = true;
            }
        }

        // Purchases are saved even when a table step failed.
        db.savePurchases(purchases);
        db.close();

        // Any table failure returns null instead of reading back partly updated data.
        if (err) {
            return null;
        }
        if (isCancelled()) {
            return null;
        }
        return loadComics();
    }

    private List loadComics() {
        ConanStore db = new ConanStore(getContext());
        db.openReadable();

        // Sets come first, then single comics. For example, 2 sets and 10 singles give a list of
        // 12 with the sets at positions 0 and 1.
        List sets = db.getSeriesItemsOf(titleId);
        List single = db.getComicsBySeries(titleId);
        List result = null;
        if (single != null) {
            // When there are no sets but there are singles, a new list gives addAll a target;
            // otherwise the singles are appended to the list the store returned.
            result = (sets != null) ? sets : new ArrayList<>();
            result.addAll(single);
        } else {
            result = sets;
        }
        if (result != null) {
            ComicCache cache = new ComicCache(getContext());
            cache.openReadable();
            Iterator it = result.iterator();
            while (it.hasNext()) {
                ComicItem item = (ComicItem)it.next();
                // Set thumbnails come from ConanStore and single-comic thumbnails from ComicCache.
                if (item.isSet) {
                    item.thumbnail = db.getComicSetThumbnail(item.id);
                } else {
                    item.thumbnail = cache.getThumbnail(item.id);
                }
            }
            cache.close();
            db.close();
        }
        return result;
    }
}
