/*
 * Fetches the challenge list from the server, saves each challenge and its purchase flag into the
 * local ConanStore, and returns the list read back from that store. parseResponse also records the
 * is_member flag in AppSettings, and it succeeds only when a list was built. handleFailure falls
 * back to the stored list unless errorCode is 99. Callers read the outcome through getItems.
 */
package app.api2;

import android.content.Context;

import java.util.List;

import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.ChallengeItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.ConanStore;
import app.pref.AppSettings;
import app.api.ApiResultLoader;

/**
 * <pre>
 * お題一覧の取得
 *
 * </pre>
 */
public class ChallengeListApi extends ApiResultLoader {

    /**
     * Result list. It stays null when the contents array is empty, and that makes parseResponse
     * report failure.
     */
    List items = null;

    public ChallengeListApi(Context con) {
        super(con, con.getString(R.string.progress_dialog_message_challenge_list), null);
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean parseResponse() {
        try {
            JSONObject json = new JSONObject(response);
            // A response without a contents array throws JSONException, which ends in the
            // request-failed message.
            JSONArray comics = json.getJSONArray("contents");
            if (comics != null && comics.length() > 0) {
                items = parseChallenges(getContext(), comics);
            }
            // A missing is_member key counts as 0 and clears the member flag; only the value 1
            // sets it.
            int isMember = json.optInt("is_member", 0);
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

    private List parseChallenges(Context con, JSONArray array) throws JSONException {
        ConanStore db = new ConanStore(con);
        db.openWritable();
        try {

        int max = array.length();
        for (int i = 0; i < max; i++) {
            JSONObject json = array.getJSONObject(i);
            ChallengeItem item = new ChallengeItem(json);
            db.saveChallenge(item);
            PurchaseItem saved = db.getPurchase(item.sku);
            // A purchase row already stored for this sku is reused so its other fields are kept,
            // otherwise a new one is made; either way the server's flag ends up in it.
            PurchaseItem purchase = (saved == null) ? new PurchaseItem(item.sku) : saved;
            boolean isPurchased = item.isPurchased;
            if (isPurchased != purchase.isPurchased) {
                purchase.isPurchased = isPurchased;
            }
            db.savePurchase(purchase);
        }
        } finally {
            // Closing in finally releases the writable store even when a later array element
            // throws JSONException.
            db.close();
        }
        // The result is read back from the store rather than built from the parsed items, so it is
        // whatever getChallengeList returns after the writes.
        return loadPurchases();
    }

    public List loadPurchases() {
        ConanStore db = new ConanStore(getContext());
        db.openReadable();
        List contents = db.getChallengeList();
        db.close();
        return contents;
    }


}
