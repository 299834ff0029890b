/*
 * Unregisters the selected entries of a StampSelectItem list. The constructor collects the
 * selected ids into an "ids" parameter, and prepareRequest refuses the request when there are
 * none. A successful response clears the registered state in the database and on each selected
 * stamp. Those entries are then removed from the same list object the caller passed in.
 */
package app.stamp.task;

import app.api.ApiResultLoader;
import app.util.RequestParam;
import app.api.error.ApiSchemeException;
import app.stamp.StampSelectItem;
import app.db.ConanStore;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class StampUnregisterTask extends ApiResultLoader {
    List stamps;

    public StampUnregisterTask(Context context, List<StampSelectItem> stamps) {
        super(context, context.getString(2131886894), null);
        this.stamps = stamps;
        buildParams();
    }

    @Override
    protected boolean parseResponse() {
        ConanStore db = new ConanStore(getContext());
        db.openWritable();

        Iterator<StampSelectItem> iterator = stamps.iterator();
        while(iterator.hasNext()) {
            StampSelectItem item = iterator.next();
            if (item.selected) {
                // The database result is not checked; the in-memory stamp is cleared either way.
                db.updateStampState(item.getId(), false, null);
                item.stampItem.is_registered = false;
                item.stampItem.registered_date = null;
                // Removing through the iterator lets the loop drop entries from the list it is
                // walking, leaving only the unselected ones.
                iterator.remove();
            }
        }
        db.close();
        return true;
    }

    @Override
    protected boolean prepareRequest() throws ApiSchemeException {
        // buildParams leaves params null when the list is null or nothing is selected. Such a task
        // is refused here, with the message again, since the request start clears it.
        if(params == null) {
            setErrorMessage(2131886320);
            return false;
        }

        return super.prepareRequest();
    }

    @Override
    protected boolean isNetworkRequired() {
        return true;
    }

    @Override
    protected boolean handleFailure() {
        return false;
    }

    protected void buildParams() {
        // A null list leaves params unset, so prepareRequest refuses the task before parseResponse
        // could iterate it.
        if(stamps == null) {
            return;
        }

        params = new ArrayList<RequestParam>();

        JSONArray ids = new JSONArray();
        // Only selected entries count; for example, entries with ids 4 and 9 where only 9 is
        // selected give "ids" = [9].
        for (int ii = 0; ii < stamps.size(); ii++) {
            StampSelectItem item = (StampSelectItem) stamps.get(ii);
            if (item.selected) {
                ids.put(item.getId());
            }
        }

        if(ids.length() == 0) {
            params = null;
            setErrorMessage(2131886320);
            return;
        }

        params.add(new RequestParam("ids", ids));
    }
}
