/*
 * Fetches one stamp set with its stamps, saves both, then reads the set back by id with thumbnails
 * for the set and for each stamp. parseStamps and parseStampSet each open and close their own
 * writable store. loadStampSet opens a readable one and fills stampSet; both parseResponse and
 * handleFailure use it. The purchase row is filled only when the set is parsed and has a sku, so
 * getPurchase returns null after a fallback load.
 */
package app.api2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.ConanStore;
import app.pref.AppSettings;
import app.util.RequestParam;
import app.api.ApiResultLoader;

/**
 * スタンプセット詳細の取得
 *
 */
public class StampSetDetailApi extends ApiResultLoader {

    /**
     * Filled by loadStampSet; null when the store has no set with stampSetId.
     */
    StampSetItem stampSet = null;
    /**
     * Set only by parseStampSet, never by the fallback.
     */
    PurchaseItem purchase = null;
    int stampSetId;

    public StampSetDetailApi(Context con, int id) {
        super(con, con.getString(R.string.progress_dialog_message_stamp_detail), null);
        this.stampSetId = id;
        setRequestParams(stampSetId);
    }

    private void setRequestParams(int setId) {
        params = new ArrayList<>();
        params.add(new RequestParam("stamp_set_id", setId));
    }

    /**
     * json解析
     */
    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray contents = json.getJSONArray("stamps");
            // An empty stamps array writes no stamps.
            if (contents != null && contents.length() > 0) {
                parseStamps(getContext(), contents);
            }
            // The set object must be present even when there are no stamps, or JSONException ends
            // the parse.
            JSONObject setJson = json.getJSONObject("set");
            // The set is saved only when the response has stamps. With none, success depends on a
            // set already in the store.
            if (contents != null && contents.length() > 0) {
                parseStampSet(getContext(), setJson);
            }
            // Only the value 1 sets the free-stamp flag; a missing key clears it.
            int can_get_free = json.optInt("can_get_free", 0);
            AppSettings pref = new AppSettings(getContext());
            pref.setFreeGetStamp(can_get_free == 1);

            // Success means the set can be read back from the store, not just that parsing worked.
            return loadStampSet();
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
        // When errorCode is 99 the stored set is not used and the load reports failure.
        if (errorCode == 99) {
            return false;
        }
        // The fallback succeeds only when the store already holds this set.
        if (!loadStampSet()) {
            return false;
        }
        return true;
    }

    public PurchaseItem getPurchase() {
        return purchase;
    }

    public StampSetItem getStampSet() {
        return stampSet;
    }

    private void parseStampSet(Context con, JSONObject json) throws JSONException {
        ConanStore db = new ConanStore(con);
        db.openWritable();
        try {
            StampSetItem set = new StampSetItem(json);
            db.saveStampSet(set);
            if (set.sku != null) {
                purchase = db.getPurchase(set.sku);
                // Reuses the stored purchase for the sku or makes a new one, then takes the
                // server's flag.
                purchase = (purchase == null) ? new PurchaseItem(set.sku) : purchase;
                purchase.isPurchased = set.isPurchased;
                db.savePurchase(purchase);
            }
        } finally {
            db.close();
        }
    }

    private void parseStamps(Context con, JSONArray array) throws JSONException {
        ConanStore db = new ConanStore(con);
        db.openWritable();
        try {
            int max = array.length();
            for (int i = 0; i < max; i++) {
                JSONObject json = array.getJSONObject(i);
                StampItem item = new StampItem(json);
                db.saveStampItem(item);
            }
        } finally {
            db.close();
        }
    }

    private boolean loadStampSet() {
        ConanStore db = new ConanStore(getContext());
        db.openReadable();
        stampSet = db.getStampSet(stampSetId);
        if (stampSet == null) {
            // The store is closed before the early return, so a missing set does not leave it
            // open.
            db.close();
            return false;
        }
        stampSet.thumbnail = db.getStampSetThumb(stampSetId);
        // When contents is null, only the set thumbnail is filled.
        List items = stampSet.contents;
        if (items != null) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                StampItem item = (StampItem)it.next();
                item.thumbnail = db.getStampItemThumb(item.id);
            }
        }
        db.close();
        return true;
    }
}
