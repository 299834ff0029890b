/*
 * Shows one stamp, read by the id in its arguments, and lets the user either register it into My
 * Stamp or go to buying its set. onCreateView loads the stamp and binds the views, and updateState
 * picks the state text and the button from the stamp's state. A tap on the button either runs
 * StampRegisterTask through the loader manager or asks a hosting BuyActivity to show the set. When
 * the task finishes, the state is redrawn and a host that implements StampDetailListener is told.
 */
package app.stamp2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.db.ConanStore;
import app.stamp.StampDataManager;
import app.stamp.StampThumbnailItem;
import app.stamp.task.StampRegisterTask;
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

/**
 * One stamp in the buy screen: its picture, its set and whether it is in My Stamp. A stamp of
 * a free or bought set is added to My Stamp here; any other opens its set for purchase.
 */
public class StampDetailFragment2 extends Fragment implements LoaderManager.LoaderCallbacks<Boolean> {

    /** Told when the stamp was added to My Stamp. */
    public interface StampDetailListener {
        void onStampUpdated();
    }

    private StampThumbnailItem item;
    private TextView stateView;
    private Button actionButton;

    /**
     * The stamp id travels in the arguments, so a recreated fragment reads the same stamp in
     * onCreateView.
     */
    public static StampDetailFragment2 newInstance(int stampId, int tabIndex) {
        StampDetailFragment2 fragment = new StampDetailFragment2();
        Bundle args = new Bundle();
        args.putInt("id", stampId);
        args.putInt("tab_index", tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stamp_detail_single, container, false);
        // The stamp is loaded on the main thread before any view is bound. Null means neither the
        // data manager nor the store knows the id.
        item = loadStamp(getArguments().getInt("id"));
        stateView = view.findViewById(R.id.stamp_state);
        actionButton = view.findViewById(R.id.stamp_action);
        // With no stamp, item stays null and nothing below may touch it. The button is hidden and
        // gets no click listener, so no action or loader can run.
        if (item == null) {
            stateView.setText(R.string.stamp_not_found);
            actionButton.setVisibility(View.GONE);
            return view;
        }
        if (item.stampSetItem != null) {
            ((TextView) view.findViewById(R.id.stamp_set_title)).setText(item.stampSetItem.title_name);
        }
        item.bindThumbnail((AsyncUrlImageView) view.findViewById(R.id.stamp_image),
                (ImageView) view.findViewById(R.id.stamp_no_image), view.findViewById(R.id.stamp_loading));
        actionButton.setOnClickListener(v -> onAction());
        updateState();
        return view;
    }

    /**
     * Looks first in the StampDataManager's memory and falls back to the store. The set comes from
     * the same source as the stamp and is null when that source lacks it.
     */
    private StampThumbnailItem loadStamp(int id) {
        StampDataManager manager = StampDataManager.getInstance();
        StampItem stamp = manager.findStamp(id);
        if (stamp != null) {
            return new StampThumbnailItem(stamp, manager.findStampSet(stamp.parent_id));
        }
        ConanStore store = new ConanStore(getContext()).openReadable();
        stamp = store.getStamp(id);
        StampSetItem set = stamp == null ? null : store.getStampSet(stamp.parent_id);
        store.close();
        return stamp == null ? null : new StampThumbnailItem(stamp, set);
    }

    /**
     * A stamp whose set is unknown counts as not owned, so it gets the buy button rather than the
     * register button.
     */
    private boolean isOwned() {
        return item.stampSetItem != null && (item.isFree() || item.isPurchased());
    }

    private void updateState() {
        // Registered is checked first, so a stamp already in My Stamp hides the button even when
        // its set is owned.
        if (item.isRegistered()) {
            stateView.setText(R.string.stamp_state_registered);
            actionButton.setVisibility(View.GONE);
        } else if (isOwned()) {
            stateView.setText(R.string.stamp_state_owned);
            actionButton.setText(R.string.stamp_action_register);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            stateView.setText(R.string.stamp_state_not_owned);
            actionButton.setText(R.string.stamp_action_buy_set);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button is disabled while the register task runs, so a second tap cannot start it again;
     * onLoadFinished enables it. restartLoader replaces any earlier loader with id 41, so each tap
     * registers anew. With a host other than BuyActivity, the buy tap does nothing.
     */
    private void onAction() {
        if (isOwned()) {
            actionButton.setEnabled(false);
            LoaderManager.getInstance(this).restartLoader(41, null, this);
        } else if (getActivity() instanceof BuyActivity) {
            ((BuyActivity) getActivity()).showStampBuySet(item.getParentId());
        }
    }

    @NonNull
    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // item is non-null here, because only a found stamp gets the click listener that starts
        // this loader.
        return new StampRegisterTask(getContext(), item.stampItem);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean success) {
        actionButton.setEnabled(true);
        // On failure, the state text is replaced by the task's error message, and the button keeps
        // its earlier label.
        if (success) {
            updateState();
            if (getActivity() instanceof StampDetailListener) {
                ((StampDetailListener) getActivity()).onStampUpdated();
            }
        } else {
            stateView.setText(((StampRegisterTask) loader).getErrorMessage());
        }
        // The loader is destroyed once its result is handled, so the same result is not delivered
        // again.
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Boolean> loader) {
    }
}
