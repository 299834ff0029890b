/*
 * Loads all stamp sets with their thumbnails from the store or the server, and records their
 * purchase state and the free-stamp flag. One ConanStore instance lives as long as the loader and
 * is opened and closed around each use. When useCache is true, performRequest goes to the network;
 * otherwise it tries the stored sets first. parseStamps writes the response in two batches and
 * reads the sets back through loadStamps, which handleFailure also uses unless errorCode is 99.
 */
package app.api2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.ConanStore;
import app.log.Logger2;
import app.pref.AppSettings;
import app.api.ApiResultLoader;

/**
 * スタンプ一覧
 */
public class StampPurchaseIndexApi extends ApiResultLoader {

    /**
     * Shared by parseStamps and loadStamps. Each opens it and closes it again, so parseStamps
     * closes its writable handle before loadStamps reopens it for reading.
     */
    ConanStore database;
    List items = null;
    boolean useCache;

    public StampPurchaseIndexApi(Context con, boolean cache) {
        super(con, con.getString(2131886915), null);
        useCache = cache;
        database = new ConanStore(con);
    }

    /**
     * json解析
     */
    @Override
    public boolean parseResponse() {
        long start = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject(response);
            JSONArray stamps = json.getJSONArray("contents");
            if (stamps != null && stamps.length() > 0) {
                items = parseStamps(stamps);
            }
            // Only the value 1 sets the free-stamp flag; a missing key counts as 0 and clears it.
            // This happens even when no stamps were parsed.
            int can_get_free = json.optInt("can_get_free", 0);
            AppSettings pref = new AppSettings(getContext());
            pref.setFreeGetStamp(can_get_free == 1);
            Logger2.log("StampPurchaseIndexApi doParse duration = " + (System.currentTimeMillis() - start));
            return items != null;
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
        // When useCache is false, a non-null stored list returns Boolean.TRUE without any request.
        if (useCache) {
            return super.performRequest();
        } else {
            items = loadStamps();
            return (items == null) ? super.performRequest() : Boolean.TRUE;
        }
    }

    @Override
    protected boolean handleFailure() {
        // When errorCode is 99 the stored sets are not used and the load reports failure.
        if (errorCode == 99) {
            return false;
        }
        items = loadStamps();
        return items != null;
    }

    public List getItems() {
        return items;
    }

    private synchronized List parseStamps(JSONArray array) throws JSONException {
        database.openWritable();

        List<StampSetItem> stamps = new ArrayList<>();
        List<PurchaseItem> purchases = new ArrayList<>();
        int max = array.length();
        for (int i = 0; i < max; i++) {
            if (isCancelled()) {
                break;
            }
            JSONObject json = array.getJSONObject(i);
            StampSetItem stamp = new StampSetItem(json);
            stamps.add(stamp);
            String sku = stamp.sku;
            // Sets without a sku are still saved but get no purchase row.
            if (sku != null) {
                PurchaseItem saved = database.getPurchase(sku);
                PurchaseItem purchase = (saved == null) ? new PurchaseItem(stamp.sku) : saved;
                // The server's flag replaces the stored one without comparing the two first.
                purchase.isPurchased = stamp.isPurchased;
                purchases.add(purchase);
            }
        }
        // Both batches are written even after a cancel, holding only the sets parsed so far.
        database.saveStampSets(stamps);
        database.savePurchases(purchases);
        database.close();
        if (isCancelled()) {
            return null;
        }
        // Reads back from the store, so the result is whatever getAllStampSets(false) returns,
        // with thumbnails attached.
        return loadStamps();
    }

    private List loadStamps() {
        database.openReadable();
        List sets = database.getAllStampSets(false);
        if (sets != null) {
            Iterator it = sets.iterator();
            while (it.hasNext()) {
                StampSetItem set = (StampSetItem)it.next();
                // Each set costs one extra store query for its thumbnail.
                set.thumbnail = database.getStampSetThumb(set.id);
            }
        }
        database.close();
        return sets;
    }
}
