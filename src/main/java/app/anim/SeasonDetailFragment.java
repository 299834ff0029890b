/*
 * Shows one season: a header with the season's cover and badge, then a list whose first row is the
 * season itself, followed by its episodes. onCreate reads seasonId from the fragment arguments. It
 * selects what the loader with id 81 fetches and what AnimCacheManager returns. A successful load
 * posts handleLoadResult, which collects the episode and season product ids and launches the
 * purchase flow. onPurchasesUpdated, onResume and refresh call onPurchaseFinished to rebuild the
 * header and list from the cache, and scrollState carries the position across pauses and
 * recreation.
 */
package app.anim;

import app.comics.InflatingAdapter;
import app.stamp.AnimCacheManager;
import app.stamp.AnimDataBinder;
import anim.AnimSeasonBinder;
import app.api.SeasonIndexApi;
import app.billing.BillingActivity;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import androidx.loader.content.Loader;
import app.log.Logger2;
import app.api.ApiResultLoader;
import app.web.PurchaseFragment;
import app.util.DateUtil;
import app.util.NetworkUtils;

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

import androidx.fragment.app.Fragment;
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
 * シーズンのアニメリスト.
 * エピソード一覧を表示する。
 *
 */
public class SeasonDetailFragment extends PurchaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, AnimActivity.Refreshable {
    private static final String SCROLL_STATE = "scroll_state";
    /**
     * Argument key read in onCreate. startLoader writes the same literal.
     */
    private static final String ARG_SEASON_ID = "season_id";

    protected ListView listView = null;
    protected ImageButton topButton = null;
    protected Parcelable scrollState = null;
    /**
     * Stays 0 when no arguments are set. It is the key for every cache lookup and for the loader.
     */
    protected int seasonId;

    /**
     * Mirrors the adapter rows: index 0 is the season, then one entry per episode.
     */
    protected List animDataList;

    /**
     * Episodes of this season. A null here, or in seasonItem, makes initView start a load.
     */
    protected List items;
    protected AnimSeasonItem seasonItem;

    private void saveScrollState() {
        if (listView != null) {
            scrollState = listView.onSaveInstanceState();
        }
    }

    /**
     * On success it reads this season's data from the cache and starts the purchase lookup. On
     * failure it clears purchasing and loading and shows the loader's error message.
     */
    private void handleLoadResult(Loader result, Boolean success) {
        ApiResultLoader seasonApi = (SeasonIndexApi) result;
        if (success) {
            loadSeasonData();
        } else {
            purchasing = false;
            setLoading(false);
            showMessage(seasonApi.getErrorMessage());
        }
    }

    /**
     * The season id goes into the args bundle, but onCreateLoader builds the loader from the
     * seasonId field, so onCreate must have set that field first. Id 81 must match getLoaderId and
     * onCreateLoader.
     */
    private void startLoader() {
        Bundle args = new Bundle();
        args.putInt("season_id", seasonId);
        LoaderManager.getInstance(this).initLoader(81, args, this);
        setLoading(true);
        purchasing = true;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from the cache only when a load has already finished.
        if (loaded) {
            onPurchaseFinished();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A state already captured, for example by onPause, is kept. Nothing is written if the list
        // view was never created.
        if (scrollState == null) {
            saveScrollState();
        }
        if (scrollState != null) {
            outState.putParcelable(SCROLL_STATE, scrollState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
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
        return R.layout.fragment_season_detail;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_season);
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
        if (items == null && loaded) {
            SeasonIndexApi api = new SeasonIndexApi(getContext(), seasonId);
            if (api.applyData()) {
                items = api.getEpisodes();
                seasonItem = api.getSeason();
            }
        }
        if (!NetworkUtils.isConnected(getContext())) {
            rootView.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        }
        if (items == null || seasonItem == null) {
            loaded = false;
            startLoader();
        }
    }

    @Override
    protected int getLoaderId() {
        return 81;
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
        Bundle args = getArguments();
        if (args != null) {
            seasonId = args.getInt(ARG_SEASON_ID);
        }
    }

    @Override
    protected void setLoading(boolean loading) {
        BillingActivity activity = (AnimActivity) getActivity();
        activity.setLoading(loading);
        if (!loading) {
            return;
        }
        Fragment loadingDialog = activity.getLoadingDialog();
        if (loadingDialog != null) {
            loadingDialog.setTargetFragment(this, 104);
        }
    }

    @Override
    protected void onPurchaseFinished() {
        items = AnimCacheManager.getInstance().getSeasonAnims(seasonId);
        seasonItem = AnimCacheManager.getInstance().getSeason(seasonId);
        // シーズンのカバー画像とバッジ
        AsyncUrlImageView coverImage = rootView.findViewById(2131362350);
        ImageView badgeImage = rootView.findViewById(2131362351);
        View progress = rootView.findViewById(R.id.progress_bar);
        progress.setVisibility(View.INVISIBLE);
        AnimSeasonBinder seasonBinder = new AnimSeasonBinder(seasonItem);
        seasonBinder.bindImages(coverImage, badgeImage, progress);
        final SeasonItemAdapter animListAdapter = new SeasonItemAdapter(getContext(), buildItems());
        listView.setAdapter(animListAdapter);
        listView.setOnItemClickListener(this);
        if (listView != null && scrollState != null) {
            listView.onRestoreInstanceState(scrollState);
        }
    }


    @Override
    public void onClick(View v) {
        // Jumps to the first row, which is the season row.
        int id = v.getId();
        if (id == R.id.button_top) {
            listView.setSelection(0);
        }
    }

    @Override
    public void refresh() {
        onPurchaseFinished();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // animDataList has one more entry than items because the season leads it, so positions 0
        // to items.size() are accepted. With 3 episodes, positions 0 to 3 pass and 4 returns
        // early.
        if (items == null || position > items.size()) {
            return;
        }
        AnimActivity animActivity = (AnimActivity) getActivity();
        AnimData animData = (AnimData) animDataList.get(position);
        animActivity.addAnimDetailFragment(animData.itemType, animData.id);
    }

    /**
     * The season row always comes first, then the episodes in cache order. Each AnimData is
     * wrapped in an AnimDataBinder, so adapter rows and animDataList share indexes.
     */
    List buildItems() {
        List itemList = new ArrayList();
        animDataList = new ArrayList();
        animDataList.add(new AnimData(seasonItem));
        for (final AnimItem item : (List<AnimItem>) items) {
            animDataList.add(new AnimData(item));
        }
        for (final AnimData animData : (List<AnimData>) animDataList) {
            itemList.add(new AnimDataBinder(animData));
        }
        return itemList;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle param) {
        // Builds the loader from the seasonId field; the param bundle is not read.
        if (id == 81) {
            return new SeasonIndexApi(getContext(), seasonId);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader result, Object data) {
        handleLoadFinished(result, (Boolean) data);
    }

    /**
     * Checks run in order. An update-required result stops first, then error code 99 shows a
     * non-cancelable close dialog and returns. Any other result, success or failure, is posted to
     * handleLoadResult, and the loader is destroyed so a later initLoader with id 81 starts fresh.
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
     * Collects every non-empty episode product id, then the season sku, without removing
     * duplicates. Episodes with ids a and b plus sku s give a, b, s. The purchase flow starts only
     * when at least one id was found.
     */
    protected void loadSeasonData() {
        items = AnimCacheManager.getInstance().getSeasonAnims(seasonId);
        seasonItem = AnimCacheManager.getInstance().getSeason(seasonId);
        ArrayList productIds = new ArrayList();
        if (items != null) {
            for (AnimItem animItem : (List<AnimItem>) items) {
                if (!TextUtils.isEmpty(animItem.product_id)) {
                    productIds.add(animItem.product_id);
                }
            }
        }
        if (seasonItem != null && !TextUtils.isEmpty(seasonItem.sku)) {
            productIds.add(seasonItem.sku);
        }
        if (productIds.size() > 0) {
            launchPurchaseFlow(productIds);
        }
    }

    /**
     * Adapter for the season list, using the same row layout as the episode list.
     */
    public class SeasonItemAdapter extends InflatingAdapter {
        public SeasonItemAdapter(Context context, List data) {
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
            PurchaseItem purchaseItem = null;
            // Keys can be null here, so the lookup runs only when a key exists.
            if (animDataBinder.getKey() != null) {
                purchaseItem = findPurchaseItem(animDataBinder.getKey());
            }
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
                bottomTitle.setVisibility(View.GONE);
            }

            View dispNew = view.findViewById(R.id.disp_new);
            TextView release = view.findViewById(R.id.release);
            TextView price = view.findViewById(R.id.price);
            // The marker shows for new, purchased or free rows; INVISIBLE keeps its space.
            if (animDataBinder.isNew() || animDataBinder.isPurchased() || animDataBinder.isFree()) {
                dispNew.setVisibility(View.VISIBLE);
            } else {
                dispNew.setVisibility(View.INVISIBLE);
            }

            // Only positive dates are formatted and shown.
            if (animDataBinder.getDate() > 0) {
                release.setText(DateUtil.format(animDataBinder.getDate()));
                release.setVisibility(View.VISIBLE);
            } else {
                release.setVisibility(View.INVISIBLE);
            }

            // Unlike the episode list, the price label is always visible. It shows the purchased
            // label, the store price when one is known, or otherwise the free label. A row with no
            // price entry and no purchase shows free.
            if (animDataBinder.isPurchased()) {
                price.setText(getString(R.string.already_purchased));
                price.setVisibility(View.VISIBLE);
            } else if (purchaseItem != null && !TextUtils.isEmpty(purchaseItem.price)) {
                price.setText(purchaseItem.price);
                price.setVisibility(View.VISIBLE);
            } else {
                price.setText(getString(R.string.free));
                price.setVisibility(View.VISIBLE);
            }
            // Hidden before bindImages receives it, so a reused row starts with it hidden.
            progress.setVisibility(View.INVISIBLE);
            animDataBinder.bindImages(coverImage, badgeImage, progress);
            view.setTag(animDataBinder);
        }
    }
}
