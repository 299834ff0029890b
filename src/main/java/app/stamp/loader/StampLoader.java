package app.stamp.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import app.db.ConanStore;
import app.stamp.StampDataManager;

/**
 * Loads the ids of the registered stamps ("My Stamp") from the store and builds the editor list
 * of the stamp data cache from them.
 */
public class StampLoader extends AsyncTaskLoader<Boolean> {

    public StampLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        ConanStore store = new ConanStore(getContext());
        store.openReadable();
        List ids = store.getStampsAll();
        store.close();
        StampDataManager.getInstance().createMyStampEditorList(ids);
        return true;
    }
}
