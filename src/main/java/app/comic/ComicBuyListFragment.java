/*
 * Shows the comics of one group in the buy screen. initView starts a ComicIndexApi loader with the
 * fragment's arguments. onLoadFinished first lets BuyActivity handle an update-required reply,
 * shows a message on failure, and otherwise pairs each comic with a purchase record from
 * ConanStore for ComicRowAdapter. Taps go to the hosting BuyActivity, so the fragment has to be
 * placed in one.
 */
package app.comic;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.api2.ComicIndexApi;
import app.comic.list.ComicRowAdapter;
import app.db.ConanStore;
import app.stamp.ComicBuyItem;
import app.web.BaseFragment;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.model.ComicItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

/**
 * The comics of one title (group) in the buy screen, from ComicIndexApi. A tap opens the comic's
 * purchase screen, or the set's grid, through BuyActivity.showComicBuyDetailFromItem.
 */
public class ComicBuyListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Boolean> {

    /**
     * Loader ids are scoped to this fragment's LoaderManager, and initLoader reuses a loader that
     * already has this id instead of creating a new one.
     */
    private static final int LOADER_ID = 11;

    private RecyclerView listView;

    /**
     * A fresh list, read from the server.
     */
    public static ComicBuyListFragment newInstance(int groupId) {
        return newInstance(groupId, true);
    }

    /**
     * isNew false (the same group shown again) serves the stored comics when there are any.
     */
    public static ComicBuyListFragment newInstance(int groupId, boolean isNew) {
        ComicBuyListFragment fragment = new ComicBuyListFragment();
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putBoolean("is_new", isNew);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The group (title) id that this list shows.
     */
    public int getComicId() {
        return getArguments().getInt("group_id");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_comic_buy_list;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_comic_buy_list);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        listView = rootView.findViewById(R.id.comic_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The progress stays visible until onLoadFinished, which hides it before any other step,
        // even when the activity is gone.
        setProgressVisible(true);
        LoaderManager.getInstance(this).initLoader(LOADER_ID, getArguments(), this);
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // args are the fragment's arguments, passed on by initLoader; is_new defaults to true when
        // it is absent.
        return new ComicIndexApi(getContext(), args.getInt("group_id"), args.getBoolean("is_new", true));
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
        setProgressVisible(false);
        // The host has to be a BuyActivity. The method returns early when the activity is gone or
        // finishing, or when showUpdateIfRequired reports that it handled the loader.
        BuyActivity activity = (BuyActivity) getActivity();
        if (activity == null || activity.isFinishing() || activity.showUpdateIfRequired(loader)) {
            return;
        }
        ComicIndexApi api = (ComicIndexApi) loader;
        if (result == null || !result) {
            String message = api.getErrorMessage();
            // An empty server message falls back to the generic server error text.
            showMessage(TextUtils.isEmpty(message) ? getString(R.string.error_server_error) : message);
            return;
        }
        // The method reference passes each tapped item to the activity.
        listView.setAdapter(new ComicRowAdapter(buildItems(api.getComics()), activity::showComicBuyDetailFromItem));
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

    /**
     * Each comic with its stored purchase record; a comic without a sku keeps its own flag.
     */
    private List<ComicBuyItem> buildItems(List comics) {
        List<ComicBuyItem> items = new ArrayList<>();
        if (comics == null) {
            return items;
        }
        ConanStore store = new ConanStore(getContext());
        store.openReadable();
        for (Object o : comics) {
            ComicItem comic = (ComicItem) o;
            PurchaseItem purchase = null;
            // Only a non-empty sku is looked up in the store.
            if (!TextUtils.isEmpty(comic.sku)) {
                purchase = store.getPurchase(comic.sku);
            }
            // With no stored row, or no sku, a new PurchaseItem carries the comic's own
            // isPurchased flag, so the list shows the server's value for that comic.
            if (purchase == null) {
                purchase = new PurchaseItem(comic.sku);
                purchase.isPurchased = comic.isPurchased;
            }
            items.add(new ComicBuyItem(comic, purchase));
        }
        // The store is opened once for the whole list and closed after the last lookup.
        store.close();
        return items;
    }
}
