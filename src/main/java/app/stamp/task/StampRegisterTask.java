/*
 * Registers stamps with the server. performRequest first has buildParams turn the held stamps into
 * an "ids" parameter, then the base loader runs the request. parseResponse marks each id in the
 * response as registered, both in the ConanStore database and on the matching in-memory StampItem.
 * The stamps come from one item or from a set's contents. When a set's contents are null or empty,
 * buildParams reads the set's stamps from the database just before the request.
 */
package app.stamp.task;

import app.api.ApiResultLoader;
import app.util.RequestParam;
import app.db.ConanStore;
import app.log.Logger2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampRegisterTask extends ApiResultLoader {
    /**
     * Raw list of StampItem. It is null for a null single item, and buildParams may replace it
     * with the database list for a set.
     */
    List stamps;
    StampSetItem stampSet;

    public StampRegisterTask(Context context, StampItem item) {
        super(context, context.getString(2131886895), null);
        this.stamps = null;
        if(item != null) {
            stamps = new ArrayList();
            stamps.add(item);
        }
    }

    public StampRegisterTask(Context context, StampSetItem set) {
        super(context, context.getString(2131886895), null);
        this.stampSet = set;
        this.stamps = set.getContents();
    }

    /**
     * Linear search by id that returns null when no held stamp matches, so parseResponse relies on
     * every returned id being in stamps.
     */
    private StampItem findItem(int id) {
        Iterator<StampItem> itemIt = stamps.iterator();
        while(itemIt.hasNext()) {
            StampItem item = itemIt.next();
            if(item.id == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    protected boolean parseResponse() {
        ConanStore db = new ConanStore(getContext());
        try {
            db.openWritable();

            // Expected shape is {"ids":[{"id":3,"registered":"..."},...]}; a missing key or a
            // wrong type throws JSONException, which is handled below.
            JSONObject json = new JSONObject(this.response);
            JSONArray ids = json.getJSONArray("ids");
            int length = ids.length();
            for (int ii = 0; ii < length; ii ++) {
                JSONObject item = ids.getJSONObject(ii);
                int id = item.getInt("id");
                String timestamp = item.getString("registered");
                // A failed database update is only logged, and the in-memory stamp is still marked
                // registered below.
                boolean success = db.updateStampState(id, true, timestamp);
                if(!success) {
                    Logger2.log("MyStamp DB登録エラー:id=" + id + ",timestamp=" + timestamp);
                }
                StampItem stamp = findItem(id);
                stamp.is_registered = true;
                stamp.registered_date = timestamp;
            }

            db.close();

        } catch (JSONException e) {
            // On malformed JSON the database is closed, an error message is set from a resource,
            // and the task reports failure.
            db.close();
            e.printStackTrace();
            setErrorMessage(2131886314);
            return false;
        }

        return true;
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    public Boolean performRequest() {
        // Parameters are built at request time rather than in the constructor, so a set with empty
        // contents gets its database lookup here.
        buildParams();
        return super.performRequest();
    }

    @Override
    protected boolean handleFailure() {
        return false;
    }

    protected void buildParams() {
        // A lone null item with no set leaves stamps null, and the method returns without touching
        // params.
        if((stamps == null || stamps.size() == 0) && stampSet != null) {
            ConanStore db = new ConanStore(getContext());
            db.openReadable();
            stamps = db.getStampsInSet(stampSet.id);
            db.close();
        }

        if(stamps == null) {
            return;
        }

        params = new ArrayList<RequestParam>();

        JSONArray ids = new JSONArray();
        // One integer per stamp, in list order; for example, stamps with ids 3 and 7 give "ids" =
        // [3,7].
        for (int ii = 0; ii < stamps.size(); ii++) {
            StampItem item = (StampItem) stamps.get(ii);
            ids.put(item.id);
        }

        params.add(new RequestParam("ids", ids));
    }

}
