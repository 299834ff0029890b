/*
 * Shows the anime episode list: all season rows, then all episode rows, each with title, release
 * date, marker and price. initView first tries data already stored. If that fails, a loader with
 * id 84 fetches the index, and a successful load posts handleLoadResult. That copies the display
 * mode and season flags into AnimActivity and starts a purchase lookup for the collected product
 * ids. onPurchaseFinished then rebuilds the adapter from AnimCacheManager and reapplies
 * scrollState, which onPause, onSaveInstanceState, onCreate and initView share.
 */
package app.anim;

import app.comics.InflatingAdapter;
import app.stamp.AnimCacheManager;
import app.stamp.AnimDataBinder;
import app.api.AnimPurchaseIndexApi;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import androidx.loader.content.Loader;
import app.log.Logger2;
import app.api.ApiResultLoader;
import app.web.PurchaseFragment;
import app.util.DateUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.AnimActivity;
import jp.co.sylalio.conanportal.android.app.model.AnimData;
import jp.co.sylalio.conanportal.android.app.model.AnimItem;
import jp.co.sylalio.conanportal.android.app.model.AnimSeasonItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

/**
 * アニメリスト.
 * エピソード一覧を表示する。
 *
 */
public class AnimListFragment extends PurchaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, AnimActivity.Refreshable {
    /**
     * Bundle key for the list's scroll position. It is read back in both initView and onCreate.
     */
    private static final String SCROLL_STATE = "scroll_state";

    protected ListView listView = null;
    protected ImageButton topButton = null;
    protected Parcelable scrollState = null;

    /**
     * Flat AnimData list in the same order as the adapter rows. onItemClick reads it by row
     * position, so buildItems rebuilds it together with the adapter data.
     */
    protected List animDataList;

    /**
     * Raw episode and season lists, filled from the cache or from a prepared index. A null in
     * either makes initView start a load.
     */
    protected List animItems;
    protected List seasonItems;


    /**
     * Captures the list's current scroll state, and does nothing before initView has found the
     * list.
     */
    private void saveScrollState() {
        if (listView != null) {
            scrollState = listView.onSaveInstanceState();
        }
    }

    /**
     * Runs on the handler after a finished load. On success it copies the display mode and the
     * viewability of seasons 1 and 2 into AnimActivity, where the adapter reads them to decide
     * price visibility, then gathers product ids. On failure it clears the purchasing and loading
     * state and shows the loader's error message.
     */
    private void handleLoadResult(Loader result, Boolean success) {
        AnimPurchaseIndexApi animApi = (AnimPurchaseIndexApi) result;
        if (success) {
            if (getActivity() instanceof AnimActivity) {
                AnimActivity animActivity = (AnimActivity) getActivity();
                if (animApi != null) {
                    animActivity.setDisplayMode(animApi.getPurchaseDisplayFlag());
                    animActivity.setFlag(1, animApi.isSeason1Viewable());
                    animActivity.setFlag(2, animApi.isSeason2Viewable());
                }
            }
            collectProductIds();
        } else {
            purchasing = false;
            setLoading(false);
            showMessage(animApi.getErrorMessage());
        }
    }

    /**
     * Id 84 must match getLoaderId and onCreateLoader. initLoader reuses an existing loader with
     * the same id, which is why handleLoadFinished destroys it after use.
     */
    private void startLoader() {
        LoaderManager.getInstance(this).initLoader(84, null, this);
        setLoading(true);
        purchasing = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // loaded is false while a fetch is pending, so only data that has already loaded is
        // rebuilt on return.
        if (loaded) {
            onPurchaseFinished();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A state already captured, for example by onPause, is kept; the current list state is captured
        // only when none exists. Nothing is written if the list view was never created.
        if (scrollState == null) {
            saveScrollState();
        }
        if (scrollState != null) {
            outState.putParcelable(SCROLL_STATE, scrollState);
        }
    }

    @Override
    public boolean onDialogButton(DialogInterface dialog, int button) {
        return false;
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_anime_list;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_anime_list);
    }

    @Override
    protected void initView(final Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        listView = (ListView) rootView.findViewById(R.id.list);
        topButton = (ImageButton) rootView.findViewById(R.id.button_top);
        topButton.setOnClickListener(this);
        if (savedInstanceState != null) {
            scrollState = savedInstanceState.getParcelable(SCROLL_STATE);
        }
        if (animItems == null && loaded) {
            AnimPurchaseIndexApi animPurchaseIndexApi = new AnimPurchaseIndexApi(getContext());
            if (animPurchaseIndexApi.prepareData()) {
                animItems = animPurchaseIndexApi.getAnimes();
                seasonItems = animPurchaseIndexApi.getSeasons();
            }
        }
        if (animItems == null || seasonItems == null) {
            loaded = false;
            startLoader();
        }
    }

    @Override
    protected int getLoaderId() {
        return 84;
    }

    @Override
    protected boolean handleLoaderResult(Loader result) {
        if ((result instanceof ApiResultLoader) && ((ApiResultLoader) result).isUpdateRequired()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    purchasing = false;
                    setLoading(false);
                    showUpdateDialog();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    protected void onPurchasesUpdated(boolean success) {
        super.onPurchasesUpdated(success);
        purchasing = false;
        setLoading(false);
        onPurchaseFinished();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            scrollState = savedInstanceState.getParcelable(SCROLL_STATE);
        }
    }

    @Override
    protected void onPurchaseFinished() {
        animItems = AnimCacheManager.getInstance().getAnimItems();
        seasonItems = AnimCacheManager.getInstance().getSeasons();
        final AnimListAdapter animListAdapter = new AnimListAdapter(getContext(), buildItems());
        listView.setAdapter(animListAdapter);
        listView.setOnItemClickListener(this);
        if (listView != null && scrollState != null) {
            listView.onRestoreInstanceState(scrollState);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_top) {
            // Scrolls back to the first row.
            listView.setSelection(0);
        }
    }

    @Override
    public void refresh() {
        onPurchaseFinished();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes animDataList directly, so season rows open with their own itemType
        // and id just as episode rows do.
        AnimActivity animActivity = (AnimActivity) getActivity();
        AnimData animData = (AnimData) animDataList.get(position);
        animActivity.addAnimDetailFragment(animData.itemType, animData.id);
    }

    /**
     * Puts all seasons first, then all episodes, and wraps each in an AnimDataBinder. With 2
     * seasons and 3 episodes, positions 0 and 1 are seasons and 2 to 4 are episodes, and
     * animDataList holds the same five entries in that order.
     */
    List buildItems() {
        List items = new ArrayList();
        animDataList = new ArrayList();
        for (final AnimSeasonItem item : (List<AnimSeasonItem>) seasonItems) {
            animDataList.add(new AnimData(item));
        }
        for (final AnimItem item : (List<AnimItem>) animItems) {
            animDataList.add(new AnimData(item));

        }
        for (final AnimData animData : (List<AnimData>) animDataList) {
            items.add(new AnimDataBinder(animData));
        }
        return items;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle param) {
        // Only id 84 is served; any other id gets null.
        if (id == 84) {
            return new AnimPurchaseIndexApi(getContext());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader result, Object data) {
        handleLoadFinished(result, (Boolean) data);
    }

    /**
     * Checks run in order. An update-required result stops here first. Error code 99 then shows a
     * non-cancelable close dialog and returns. Any other result is handed to handleLoadResult on
     * the handler, and the loader is destroyed so the next startLoader creates a new one instead
     * of redelivering this result.
     */
    public void handleLoadFinished(Loader result, Boolean success) {
        if (success) {
            Logger2.log("TaskLoader Succeed.");
        } else {
            Logger2.log("TaskLoader Failed.");
        }
        if (handleLoaderResult(result)) {
            return;
        }
        if ((result instanceof ApiResultLoader) && (((ApiResultLoader) result).getErrorCode() == 99)) {
            // 既にアカウントが削除済みの場合
            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            builder.setTitle(R.string.info)
                    .setMessage(getContext().getString(R.string.error_message_for_alreadAccountDeleted))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setType(DialogButtonType.TYPE_CLOSE)
                    .setCancelable(false);
            builder.build().show(getParentFragmentManager(), "already_account_delete");
            return;
        }

        handler.post(() -> handleLoadResult(result, success));
        LoaderManager.getInstance(this).destroyLoader(result.getId());
    }

    @Override
    public void onLoaderReset(Loader result) {
    }

    /**
     * Rereads both lists from the cache and gathers ids for the purchase lookup. Empty episode ids
     * are skipped and each is added once; the size check only skips contains on an empty list.
     * Season skus are appended as found without that check. Episode ids a, a, b with season sku s
     * give a, b, s. No purchase flow starts when nothing was collected.
     */
    protected void collectProductIds() {
        animItems = AnimCacheManager.getInstance().getAnimItems();
        seasonItems = AnimCacheManager.getInstance().getSeasons();
        ArrayList productIds = new ArrayList();
        if (animItems != null) {
            for (AnimItem animItem : (List<AnimItem>) animItems) {
                if (!TextUtils.isEmpty(animItem.product_id)) {
                    if (productIds.size() > 0) {
                        if (!productIds.contains(animItem.product_id)) {
                            productIds.add(animItem.product_id);
                        }
                    } else {
                        productIds.add(animItem.product_id);
                    }
                }
            }
        }
        if (seasonItems != null) {
            for (AnimSeasonItem seasonItem : (List<AnimSeasonItem>) seasonItems) {
                if (!TextUtils.isEmpty(seasonItem.sku)) {
                    productIds.add(seasonItem.sku);
                }
            }
        }
        if (productIds.size() > 0) {
            launchPurchaseFlow(productIds);
        }
    }

    /**
     * Row adapter over AnimDataBinder items, inflating listitem_item for each row.
     */
    public class AnimListAdapter extends InflatingAdapter {
        public AnimListAdapter(Context context, List data) {
            super(context, data);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.listitem_item;
        }

        @Override
        protected void bindView(View view, Object data) {
            bindView(view, (AnimDataBinder) data);
        }

        protected void bindView(View view, AnimDataBinder animDataBinder) {
            // purchaseItem may be null; the price branch below checks for that.
            PurchaseItem purchaseItem = findPurchaseItem(animDataBinder.getKey());
            TextView topTitle, bottomTitle;
            AsyncUrlImageView coverImage;
            ImageView badgeImage;
            View progress;
            topTitle = view.findViewById(R.id.title_top);
            bottomTitle = view.findViewById(R.id.title_bottom);
            coverImage = view.findViewById(R.id.cover_image);
            badgeImage = view.findViewById(R.id.badge_image);
            progress = view.findViewById(R.id.progress_bar);
            topTitle.setText(animDataBinder.getTitle());
            if (animDataBinder.getSubtitle() != null) {
                bottomTitle.setText(animDataBinder.getSubtitle());
                bottomTitle.setVisibility(View.VISIBLE);
            } else {
                // GONE lets the bottom title's space collapse when there is no subtitle.
                bottomTitle.setVisibility(View.GONE);
            }

            View dispNew = view.findViewById(R.id.disp_new);
            TextView release = view.findViewById(R.id.release);
            TextView price = view.findViewById(R.id.price);
            // The marker shows for new, purchased or free rows. INVISIBLE otherwise keeps the row
            // layout the same.
            if (animDataBinder.isNew() || animDataBinder.isPurchased() || animDataBinder.isFree()) {
                dispNew.setVisibility(View.VISIBLE);
            } else {
                dispNew.setVisibility(View.INVISIBLE);
            }

            // A date of zero or less means no release date is shown.
            if (animDataBinder.getDate() > 0) {
                release.setText(DateUtil.format(animDataBinder.getDate()));
                release.setVisibility(View.VISIBLE);
            } else {
                release.setVisibility(View.INVISIBLE);
            }

            // Only the price text is set here; the block below decides its final visibility.
            if (animDataBinder.isPurchased()) {
                price.setText(getString(R.string.already_purchased));
            } else if (purchaseItem != null && !TextUtils.isEmpty(purchaseItem.price)) {
                price.setText(purchaseItem.price);
            } else {
                price.setVisibility(View.INVISIBLE);
            }

            AnimActivity animActivity = (AnimActivity) getActivity();
            // The price shows only for rows that are not new, purchased or free, and only while
            // the activity is in display mode 1. Even then, a season row hides it when the flag
            // for its id is set. For example, a season with id 2 hides its price after the index
            // reported isSeason2Viewable. Every other case hides it, overriding the visibility set
            // above.
            if (!animDataBinder.isNew() && !animDataBinder.isPurchased() && !animDataBinder.isFree()
                    && animActivity != null && animActivity.getDisplayMode() == 1) {
                if (animDataBinder.getKey().contains("animeseason") && animActivity.getFlag(animDataBinder.getId())) {
                    price.setVisibility(View.INVISIBLE);
                } else {
                    price.setVisibility(View.VISIBLE);
                }
            } else {
                price.setVisibility(View.INVISIBLE);
            }

            // Reset before bindImages receives the progress view, so a reused row starts with it
            // hidden.
            progress.setVisibility(View.INVISIBLE);
            animDataBinder.bindImages(coverImage, badgeImage, progress);
            // The binder is kept on the row view as its tag.
            view.setTag(animDataBinder);
        }
    }
}
