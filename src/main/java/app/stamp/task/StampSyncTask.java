/*
 * Synchronizes the stamp catalogue. The response's "contents" object holds stamps, sets and scenes
 * arrays, which are saved to the database in that order, and then can_get_free goes into
 * AppSettings. refreshThumbnails then reads all sets, scenes and stamps back, attaches their
 * thumbnails and hands the three lists to the StampDataManager singleton. A non-silent task tries
 * to fill the manager from the database first and only calls the API if that fails. After a failed
 * request it falls back to the database unless the account was deleted. One ConanStore instance is
 * shared by every method and is opened and closed around each use.
 */
package app.stamp.task;

import app.api.ApiResultLoader;
import app.db.ConanStore;
import app.log.Logger2;
import app.pref.AppSettings;
import app.stamp.StampDataManager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSceneItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampSyncTask extends ApiResultLoader {
    ConanStore db;
    /**
     * When true the API is always called; when false, stored data is used if the database yields
     * all three lists.
     */
    boolean silent;

    public StampSyncTask(Context context, boolean silent) {
        super(context, context.getString(2131886914), null);
        this.silent = silent;
        db = new ConanStore(context);
    }

    /**
     * The save methods are synchronized on the task, so no two of them open and close the shared
     * db at the same time.
     */
    private synchronized void saveScenes(JSONArray items) throws JSONException {
        db.openWritable();
        List items2 = new ArrayList();
        int length = items.length();
        for (int ii = 0; ii < length; ii++) {
            JSONObject jsonItem = items.getJSONObject(ii);
            StampSceneItem item = new StampSceneItem(jsonItem);
            items2.add(item);
        }
        // All items are built before the single batch save, so a malformed element throws before
        // anything from this array is saved.
        db.saveStampScenes(items2);
        db.close();
    }

    private synchronized void saveSets(JSONArray items) throws JSONException {
        db.openWritable();
        List items2 = new ArrayList();
        List purchaseList = new ArrayList();
        int length = items.length();
        for (int ii = 0; ii < length; ii ++) {
            JSONObject jsonItem= items.getJSONObject(ii);
            StampSetItem item = new StampSetItem(jsonItem);
            items2.add(item);
            // A set with an sku also updates its purchase record: a stored record takes the set's
            // isPurchased flag, otherwise a new record is created.
            if(item.sku != null) {
                PurchaseItem purchase = db.getPurchase(item.sku);
                if(purchase == null) {
                    purchase = new PurchaseItem(item.sku);
                }
                purchase.isPurchased = item.isPurchased;
                purchaseList.add(purchase);
            }
        }
        db.savePurchases(purchaseList);
        db.saveStampSets(items2);
        db.close();
    }

    private synchronized void saveStamps(JSONArray items) throws JSONException {
        db.openWritable();
        int length = items.length();
        List items2 = new ArrayList();
        for (int ii = 0; ii < length; ii ++) {
            JSONObject jsonItem = items.getJSONObject(ii);
            StampItem item = new StampItem(jsonItem);
            items2.add(item);
        }
        db.saveStampItems(items2);
        db.close();
    }

    private boolean parseAndSave() {
        long startTime = System.currentTimeMillis();
        Logger2.log("start time = " + startTime);
        // Cleared so that the check after the try block sees only errors raised by this parse.
        errorMessage = null;
        try {
            JSONObject json =  new JSONObject(this.response);
            JSONObject contents = json.getJSONObject("contents");

            // Cancellation is checked before each stage, and a cancelled task returns false with
            // the earlier stages already saved.
            if (isCancelled()) return false;
            JSONArray stamps = contents.getJSONArray("stamps");
            // An empty array skips its save step, leaving the stored rows of that kind as they
            // were.
            if (stamps != null && stamps.length() > 0) {
                saveStamps(stamps);
            }

            if (isCancelled()) return false;
            JSONArray sets = contents.getJSONArray("sets");
            if (sets != null && sets.length() > 0) {
                saveSets(sets);
            }

            if (isCancelled()) return false;
            JSONArray scenes = contents.getJSONArray("scenes");
            if (scenes != null && scenes.length() > 0) {
                saveScenes(scenes);
            }

            if (isCancelled()) return false;
            // The key is optional: a missing value reads as 0 and clears the free-stamp setting,
            // and only 1 enables it.
            boolean can_get_free = json.optInt("can_get_free", 0) == 1;
            AppSettings settings = new AppSettings(getContext());
            settings.setFreeGetStamp(can_get_free);

        } catch (JSONException e) {
            e.printStackTrace();
            setErrorMessage(2131886314);
        }

        // Any JSONException set an error message, so the task fails without refreshing thumbnails
        // or the data manager.
        if(getErrorMessage() != null) {
            return false;
        }

        long apiEndTime = System.currentTimeMillis();
        Logger2.log("apiEndTime time = " + apiEndTime + "/duration = " + (apiEndTime - startTime));

        // The parse succeeds only if the stored data can be read back and handed to the manager.
        boolean result = refreshThumbnails();

        long finishTime = System.currentTimeMillis();
        Logger2.log("finishTime time = " + finishTime + "/duration = " + (finishTime - apiEndTime));
        Logger2.log("total duration = " + (finishTime - startTime));
        return result;
    }

    private boolean refreshThumbnails() {
        db.openReadable();
        List stampSets = db.getAllStampSets(false);
        List stampScenes = db.getStampSceneList(false);
        List stamps = db.getStampsList();
        // If any of the three lists is null, the task returns false and the data manager is not
        // initialized.
        if(stampSets == null || stampScenes == null || stamps == null) {
            return false;
        }

        Iterator<StampSetItem> setIt = stampSets.iterator();
        while (setIt.hasNext()) {
            StampSetItem item = setIt.next();
            // Thumbnails are looked up per item by id; for example, a set with id 5 gets
            // getStampSetThumb(5).
            item.thumbnail = db.getStampSetThumb(item.id);
        }

        Iterator<StampSceneItem> sceneIt = stampScenes.iterator();
        while (sceneIt.hasNext()) {
            StampSceneItem item = sceneIt.next();
            item.thumbnail = db.getStampSceneThumb(item.id);
        }

        Iterator<StampItem> stampIt = stamps.iterator();
        while (stampIt.hasNext()) {
            StampItem item = stampIt.next();
            item.thumbnail = db.getStampItemThumb(item.id);
        }

        db.close();

        // The manager receives the lists only after every thumbnail is attached and the database
        // is closed.
        StampDataManager dataManager = StampDataManager.getInstance();
        dataManager.initialize(stampSets, stampScenes, stamps);
        return true;
    }

    @Override
    public boolean parseResponse() {
        return parseAndSave();
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    public Boolean performRequest() {
        if(silent) {
            return super.performRequest();
        } else {
            // Non-silent: a database that yields all three lists answers without using the
            // network.
            if(refreshThumbnails()) {
                return true;
            }
            return super.performRequest();
        }
    }

    @Override
    protected boolean handleFailure() {
        // A deleted account fails without the fallback; any other failure counts as success if the
        // stored data can be loaded.
        if(errorCode == STATUS_ACCOUNT_DELETED) {
            return false;
        }

        if(!refreshThumbnails()) {
            return false;
        }
        return true;
    }
}
