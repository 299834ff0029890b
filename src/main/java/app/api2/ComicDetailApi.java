/*
 * Requests one comic, or one comic set when the constructor flag is set, and stores it locally
 * along with its purchase state. The id is sent as comic_set_id or comic_id. parseComic writes the
 * item, keeps the index already stored, and attaches a thumbnail; for a set it also builds the
 * contents list that getContents returns. When the request fails, handleFailure reads the same
 * comic from the store instead, except when errorCode is 99.
 */
package app.api2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.ConanStore;
import cache.ComicCache;
import app.util.RequestParam;
import app.api.ApiResultLoader;

/**
 * コミックス詳細
 */
public class ComicDetailApi extends ApiResultLoader {

    private final String comicIdKey = "comic_id";
    private final String comicSetIdKey = "comic_set_id";

    int comicId;
    boolean byComicSet = false;

    ComicItem comic = null;
    /**
     * Filled only when the parsed comic is a set; for a single comic it stays null.
     */
    List contents = null;

    public ComicDetailApi(Context con, int id, boolean isSet) {
        super(con, con.getString(R.string.progress_dialog_message_comic_detail), null);
        params = new ArrayList<>();
        byComicSet = isSet;
        comicId = id;
        if (isSet) {
            // コミックスセットの場合はcomic_set_idを指定
            params.add(new RequestParam(comicSetIdKey, comicId));
        } else {
            params.add(new RequestParam(comicIdKey, comicId));
        }
    }

    /**
     * json解析
     */
    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            // A response without a comic object throws JSONException and ends in the
            // request-failed message.
            JSONObject comicJSON = json.getJSONObject("comic");
            comic = parseComic(getContext(), comicJSON);
            return (comic != null);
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
    protected boolean handleFailure() {
        // When errorCode is 99 the stored comic is not used and the load reports failure.
        if (errorCode == 99) {
            return false;
        }
        // The fallback uses the same set-or-single choice as the request, so it returns null, and
        // the load fails, when that comic was never saved.
        ConanStore db = new ConanStore(getContext());
        db.openReadable();
        if (byComicSet) {
            comic = db.getComicSeries(comicId);
        } else {
            comic = db.getComic(comicId);
        }
        db.close();
        return (comic != null);
    }

    public List getContents() {
        return contents;
    }

    private ComicItem parseComic(Context con, JSONObject json) throws JSONException {
        ConanStore db = new ConanStore(con);
        ComicCache cache = new ComicCache(con);
        db.openWritable();

        cache.openWritable();

        // The second argument is -1 here. When a stored copy exists, its index replaces that value
        // below, so saving the detail keeps the index the store already had.
        ComicItem item = new ComicItem(json, -1);
        ComicItem saved = null;
        // The stored copy is looked up by the kind requested in the constructor, while the save
        // below is chosen by the parsed item's isSet.
        if (byComicSet) {
            saved = db.getComicSeries(comicId);
        } else {
            saved = db.getComic(comicId);
        }
        if (saved != null) {
            item.index = saved.index;
        }
        if (item.isSet) {
            db.saveComicSeries(item);
            contents = item.createContentsListFromJson(json);
        } else {
            db.saveComic(item);
        }

        // Set thumbnails come from ConanStore and single-comic thumbnails come from ComicCache.
        if (item.isSet) {
            item.thumbnail = db.getComicSetThumbnail(item.id);
        } else {
            item.thumbnail = cache.getThumbnail(item.id);
        }

        PurchaseItem saved_purchase = db.getPurchase(item.sku);
        // A purchase row already stored for this sku is reused, otherwise a new one is made;
        // either way it takes the server's flag and is saved.
        PurchaseItem purchase = (saved_purchase == null) ? new PurchaseItem(item.sku) : saved_purchase;
        boolean isPurchased = item.isPurchased;
        if (isPurchased != purchase.isPurchased) {
            purchase.isPurchased = isPurchased;
        }
        db.savePurchase(purchase);
        cache.close();
        db.close();
        return item;
    }
}
