package jp.co.sylalio.conanportal.android.app.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import app.billing.BillingActivity;
import app.stamp.task.StampSyncTask;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.StampSceneItem;
import stamp.StampSetDetailFragment;
import stamp.StampTabFragment;

/**
 * The stamp collection: all stamps, sets, scenes and My Stamp in tabs. It brings the stamp
 * catalogue up to date at its start and tells the tabs when it changed; stamps and sets are
 * shown, and bought, in the buy screen.
 */
public class StampActivity extends BillingActivity implements LoaderManager.LoaderCallbacks<Boolean> {

    private static final int LOADER_SYNC = 40;

    /** A tab that shows the stamp catalogue. */
    public interface RefreshListener {
        void onStampDataRefresh();
    }

    /** Set before each launch so the result can tell which screen returned. */
    public int pendingRequestCode;
    public int requestCode;
    public ActivityResultLauncher<Intent> buyResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBuyResult);
    public ActivityResultLauncher<Intent> activityLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBuyResult);

    private final List<RefreshListener> listeners = new ArrayList<>();
    private boolean finishOnCancel = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new StampTabFragment(), "StampMainFragment")
                    .commit();
        }
        LoaderManager.getInstance(this).initLoader(LOADER_SYNC, null, this);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.screen_name_stamp);
    }

    @Override
    protected boolean canQueryPurchases() {
        return false;
    }

    public void addListener(RefreshListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RefreshListener listener) {
        listeners.remove(listener);
    }

    /** Whether cancelling a dialog closes the screen. */
    public void setFinishOnCancel(boolean finishOnCancel) {
        this.finishOnCancel = finishOnCancel;
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
        super.onDialogCancel(dialog);
        if (finishOnCancel) {
            finish();
        }
    }

    /** A stamp of the collection: shown in the buy screen. */
    public void onStampSelected(int stampId) {
        Intent intent = new Intent(this, BuyActivity.class);
        intent.putExtra("stamp_id", stampId);
        pendingRequestCode = 109;
        buyResultLauncher.launch(intent);
    }

    /** A stamp that is not owned: its set in the buy screen. */
    public void openBuy(int setId) {
        Intent intent = new Intent(this, BuyActivity.class);
        intent.putExtra("stamp_set_id", setId);
        pendingRequestCode = 109;
        buyResultLauncher.launch(intent);
    }

    public void showStampScene(StampSceneItem scene) {
        Fragment fragment = new StampSetDetailFragment();
        Bundle args = new Bundle();
        args.putInt("id", scene.id);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, "StampSetDetailFragment")
                .addToBackStack(null)
                .commit();
    }

    /** After the buy screen a changed My Stamp or a bought set reloads the catalogue. */
    private void onBuyResult(ActivityResult result) {
        if (result.getResultCode() == 108) {
            finish();
            return;
        }
        Intent data = result.getData();
        if (data != null && (data.getBooleanExtra("mystamp_update", false) || result.getResultCode() == RESULT_OK)) {
            LoaderManager.getInstance(this).restartLoader(LOADER_SYNC, null, this);
        }
    }

    @NonNull
    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        return new StampSyncTask(this, false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean success) {
        for (RefreshListener listener : new ArrayList<>(listeners)) {
            listener.onStampDataRefresh();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Boolean> loader) {
    }
}
