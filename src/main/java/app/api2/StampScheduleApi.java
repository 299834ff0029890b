/*
 * Fetches the scheduled stamps, saves each one and its purchase flag to the store, and returns the
 * list the store then holds. The is_member flag from the response goes into AppSettings.
 * handleFailure returns the stored list unless errorCode is 99.
 */
package app.api2;

import android.content.Context;

import java.util.List;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.ScheduleStampItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.error.ApiSchemeException;
import app.db.ConanStore;
import app.pref.AppSettings;
import app.api.ApiResultLoader;

/**
 * <pre>
 * スケジュールスタンプ一覧の取得
 *
 * </pre>
 */
public class StampScheduleApi extends ApiResultLoader {

    /**
     * Null until a non-empty contents array is parsed or the fallback finds stored stamps.
     */
    List items = null;

    public StampScheduleApi(Context con) {
        super(con, con.getString(R.string.progress_dialog_message_stamp_current), null);
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray stamps = json.getJSONArray("contents");
            if (stamps != null && stamps.length() > 0) {
                items = parseStamps(getContext(), stamps);
            }
            int isMember = json.optInt("is_member", 0);
            // A missing is_member key counts as 0 and clears the member flag; only 1 sets it.
            AppSettings pref = new AppSettings(getContext());
            pref.setMember(isMember == 1);
            return items != null;
        } catch (JSONException e) {
            e.printStackTrace();
            setErrorMessage(R.string.error_request_failed);
            return false;
        }
    }

    @Override
    protected boolean prepareRequest() throws ApiSchemeException {
        // Adds nothing to the inherited preparation and only passes its result on.
        return super.prepareRequest();
    }

    @Override
    protected boolean handleFailure() {
        // When errorCode is 99 the stored list is not used and the load reports failure.
        if (errorCode == 99) {
            return false;
        }
        items = loadPurchases();
        return items != null;
    }

    public List getItems() {
        return items;
    }

    private List parseStamps(Context con, JSONArray array) throws JSONException {
        ConanStore db = new ConanStore(con);
        db.openWritable();
        try {

        int max = array.length();
        for (int i = 0; i < max; i++) {
            JSONObject json = array.getJSONObject(i);
            ScheduleStampItem item = new ScheduleStampItem(json);
            db.saveScheduleStamp(item);
            // Purchases are keyed here by the item's productId.
            PurchaseItem saved = db.getPurchase(item.productId);
            // A stored purchase row is reused, otherwise a new one is made; either way it takes
            // the server's flag before it is saved.
            PurchaseItem purchase = (saved == null) ? new PurchaseItem(item.productId) : saved;
            boolean isPurchased = item.isPurchased;
            if (isPurchased != purchase.isPurchased) {
                purchase.isPurchased = isPurchased;
            }
            db.savePurchase(purchase);
        }
        } finally {
            // The finally block closes the writable store even if a later element throws
            // JSONException.
            db.close();
        }
        // The result is read back through getScheduleStampList, not built from the parsed items.
        return loadPurchases();
    }

    public List loadPurchases() {
        ConanStore db = new ConanStore(getContext());
        db.openReadable();
        List contents = db.getScheduleStampList();
        db.close();
        return contents;
    }
}
