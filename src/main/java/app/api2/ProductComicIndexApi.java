/*
 * Fetches the inner volumes of a multi-volume product for one title and keeps the product itself
 * as a ComicItem. When preferCache is true, performRequest asks the server directly; when it is
 * false, the comics stored for the title are tried first. parseResponse builds the product from
 * the comics object and passes its inner_contents array to parseComics. parseComics merges each
 * entry's thumbnail URL and purchase flag into a stored or new ComicItem and returns that list as
 * built. On failure the stored comics are used, unless errorCode is 99, which sets the no-comics
 * message.
 */
package app.api2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;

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
 * 多巻本（Release Type Multiple Comics）のTitleIdを指定し、コミックス情報を取得する
 *
 */
public final class ProductComicIndexApi extends ApiResultLoader {

    private final String titleIdKey = "comic_title_id";
    private final String releaseTypeKey = "release_type";
    private final String multipleComicsValue = "multiple_comics";
    private final String comicsKey = "comics";
    private final String innerContentsKey = "inner_contents";
    private final String productIdKey = "product_id";
    private final String idKey = "id";
    private final String thumbnailUrlKey = "thumbnail_url";
    private final String isPurchaseKey = "is_purchase";

    private int titleId;
    private boolean preferCache = true;
    private List comics = null;
    private ComicItem product = null;


    public ProductComicIndexApi(Context con, int id, boolean preferCache) {
        // With a null context, no progress message string is looked up.
        super(con, (con != null) ? con.getString(R.string.progress_dialog_message_product_comic_index) : null, null);
        setRequestParams(id);
        this.titleId = id;
        this.preferCache = preferCache;
    }

    /**
     * json解析
     */
    @Override
    protected boolean parseResponse() {
        long start = System.currentTimeMillis();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Here comics is an object holding product_id and an inner_contents array. A missing
            // key throws and ends in the request-failed message.
            JSONObject comics_json = jsonObject.getJSONObject(comicsKey);
            JSONArray comicsJsonArray = comics_json.getJSONArray(innerContentsKey);
            String productId = comics_json.getString(productIdKey);
            // product is set before the volumes are parsed, so getProduct can return it even when
            // parseComics then returns null.
            product = new ComicItem(comics_json);
            comics_json.optString(titleIdKey);
            // The check counts the keys of the comics object, not the volume array. An empty
            // inner_contents therefore still reaches parseComics and yields an empty, non-null
            // list, which counts as success.
            if (comics_json.length() > 0) {
                comics = parseComics(getContext(), comicsJsonArray, productId);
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
        if (preferCache) {
            return super.performRequest();
        } else {
            comics = loadComics();
            return (comics == null) ? super.performRequest() : Boolean.TRUE;
        }
    }

    @Override
    protected boolean handleFailure() {
        if (errorCode == 99) {
            // Besides reporting failure, errorCode 99 here replaces errorMessage with the
            // no-comics text.
            errorMessage = getContext().getString(R.string.error_comics_none);
            return false;
        }
        comics = loadComics();
        return comics != null;
    }

    public List getComics() {
        return comics;
    }

    public ComicItem getProduct() {
        return product;
    }

    /**
     * コミックス用のRequestParamsのセット
     *
     * @param id コミックタイトルId
     */
    private void setRequestParams(int id) {
        params = new ArrayList<>();
        params.add(new RequestParam(titleIdKey, id));
        params.add(new RequestParam(releaseTypeKey, multipleComicsValue));
    }

    /**
     * Returns the list it built instead of reading the store again, so the items carry the URL and
     * purchase flag from the response even though they are not saved here.
     */
    private synchronized List parseComics(Context con, JSONArray comics_json, String productId) throws JSONException {
        ConanStore db = new ConanStore(con);
        db.openWritable();

        List<ComicItem> list = new ArrayList<ComicItem>();
        List<ComicItem> series = new ArrayList<ComicItem>();

        boolean err = false;
        int max = comics_json.length();
        for (int i = 0; i < max; i++) {

            if (isCancelled()) {
                break;
            }
            JSONObject json = comics_json.getJSONObject(i);
            int comicId = json.getInt(idKey);
            // A comic already in the store keeps its other fields; a new one gets only its id
            // before the response fields are applied.
            ComicItem item = db.getComic(comicId);
            if (item == null) {
                item = new ComicItem();
                item.id = comicId;
            }
            item.thumbnailUrl = json.getString(thumbnailUrlKey);
            // Any non-zero is_purchase counts as purchased; for example, both 1 and 2 give true.
            item.isPurchased = json.getInt(isPurchaseKey) != 0;
            list.add(item);
            if (i == max - 1) {
                break;
            }
        }

        if (series.size() > 0) {
            int cnt = db.rebuildComicSeriesTable(series);
            if (cnt == series.size()) {
                err = !db.migrateComicSeriesTable(titleId);
            } else {
                err = true;
            }
        }

        db.close();

        if (err) {
            return null;
        }
        // A cancelled parse returns null, so no partial list reaches getComics.
        if (isCancelled()) {
            return null;
        }
        return list;
    }

    private List loadComics() {
        ConanStore db = new ConanStore(getContext());
        db.openReadable();

        // Only single comics of the title are read, and every thumbnail comes from ComicCache.
        List result = db.getComicsBySeries(titleId);
        if (result != null) {
            ComicCache cache = new ComicCache(getContext());
            cache.openReadable();
            Iterator it = result.iterator();
            while (it.hasNext()) {
                ComicItem item = (ComicItem)it.next();
                item.thumbnail = cache.getThumbnail(item.id);
            }
            cache.close();
        }

        db.close();
        return result;
    }
}
