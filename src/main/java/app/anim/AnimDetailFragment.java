/*
 * Shows the detail screen for one anime episode or one season, and drives its purchase, streaming,
 * download playback and recommendation list. onCreate reads the item from the arguments or saved
 * state. initView wires the buttons and calls refreshPurchaseState, which either starts the season
 * loader or reads cached data through loadItemData and asks billing for prices through
 * collectProductIds. Loader results return through onLoadFinished and onLoaderResult and are
 * handled on the handler. onPurchaseFinished then redraws every view from the shared fields
 * animItem, seasonItem, recommendItems, downloaded and the purchasing and loaded flags. Most
 * methods cast the host to AnimActivity, so the fragment needs that host.
 */
package app.anim;

import app.api.ApiResultLoader;

import app.stamp.ComicBuyItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comics.ComicAdapter;
import androidx.loader.content.Loader;
import app.decoration.DrawableDivider;
import app.stamp.AnimCacheManager;
import app.stamp.AnimDataBinder;
import app.stamp.AnimThumbBinder;
import app.api.AnimeIndexApi;
import app.api.SeasonIndexApi;
import app.billing.BillingActivity;
import app.callback.ResultCallback;
import app.db.ConanStore;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.log.Logger2;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.util.DateUtil;
import app.util.NetworkUtils;
import app.web.PurchaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.AnimActivity;
import jp.co.sylalio.conanportal.android.app.gui.AnimLoadingActivity;
import jp.co.sylalio.conanportal.android.app.gui.AnimZipLoadingActivity;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;
import jp.co.sylalio.conanportal.android.app.model.AnimData;
import jp.co.sylalio.conanportal.android.app.model.AnimItem;
import jp.co.sylalio.conanportal.android.app.model.AnimSeasonItem;
import jp.co.sylalio.conanportal.android.app.model.ExpireItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.ThumbItem;

/**
 * The type Anim detail fragment.
 */
public class AnimDetailFragment extends PurchaseFragment implements View.OnClickListener, ResultCallback, ComicAdapter.ItemClickListener {

    /**
     * Season whose data is loaded and passed to SeasonIndexApi; when it is 0, loadItemData fills
     * it from the episode or season it finds.
     */
    private int seasonId;
    /**
     * Episode id used for cache and expire-table lookups; onItemClick sets it to 0 when a season
     * row is chosen.
     */
    private int itemId;

    /**
     * 0 selects the episode branch of loadItemData and any other value the season branch;
     * refreshPurchaseState rewrites 3 to 0.
     */
    private int itemType;
    /**
     * Binders produced by buildRecommendList, handed to a new ComicAdapter on each redraw.
     */
    protected List listItems;
    /**
     * Episode on screen, null in season mode; most handlers test it first to choose between
     * episode and season behaviour.
     */
    private AnimItem animItem;
    protected AnimSeasonItem seasonItem;
    /**
     * Every cached season, listed after the episode rows and added to the billing price query.
     */
    protected List seasonItems;
    /**
     * In episode mode, the recommended episodes; in season mode, the season's episodes. It starts
     * as an empty list so the casts and loops work before any load.
     */
    protected List recommendItems;

    /**
     * Tells onPurchaseFinished to open the recommendation panel; saved in instance state so a
     * recreated fragment reopens it.
     */
    private boolean showRecommend = false;

    protected RecyclerView recyclerView = null;
    /**
     * Vertical scroll of scrollView, restored 50 ms after each redraw and saved across recreation.
     */
    protected int scrollState = 0;

    /**
     * Set by showRecommends so that a redraw of an owned episode does not hide the panel that was
     * just opened.
     */
    private boolean recommendShown = false;

    /**
     * True when the expire record has a dlPath. It picks loader 83 over 82 and chooses which play
     * buttons are visible.
     */
    private boolean downloaded = false;

    /**
     * Stored purchase record for the shown item; an empty price makes refreshPurchaseState query
     * billing.
     */
    private PurchaseItem purchaseItem;
    protected ScrollView scrollView;

    /**
     * Set just before the season reload that follows a successful purchase, so
     * handlePurchaseResult finishes the purchase instead of reloading data.
     */
    boolean awaitingPurchase = false;

    /**
     * Reads the outer ScrollView. The guard skips it until recyclerView exists and
     * onPurchaseFinished has given it a layout manager.
     */
    private void saveScrollState() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            scrollState = scrollView.getScrollY();
        }
    }

    /**
     * Runs on the handler for loader 81. After a purchase, success ends loading, redraws and has
     * AnimActivity refresh its detail fragments. Otherwise, success rereads the cache and starts
     * the price query; purchasing stays true so onPurchaseHistoryRetrieved redraws later. Failure
     * shows the loader's message.
     */
    private void handlePurchaseResult(Loader loader, Boolean result) {
        SeasonIndexApi seasonResult = (SeasonIndexApi) loader;
        if (result) {
            if (awaitingPurchase) {
                setLoading(false);
                onPurchaseFinished();
                ((AnimActivity) getActivity()).refreshDetailFragments();
                // Cleared after the refresh so the next season load takes the normal reload path.
                awaitingPurchase = false;
            } else {
                loadItemData();
                collectProductIds();
            }
        } else {
            purchasing = false;
            setLoading(false);
            showMessage(seasonResult.getErrorMessage());
        }
    }

    /**
     * Starts the intent through the result launcher of the hosting activity,
     * storing the request code there.
     */
    private void startResultActivity(Activity hostActivity, int requestCode, Intent intent) {
        // Matches on the simple class name. Any host other than the first three is cast to
        // StampActivity, so another host type would throw ClassCastException.
        String activityName = hostActivity.getClass().getSimpleName();
        if (activityName.equals("MainActivity")) {
            MainActivity act = (MainActivity) hostActivity;
            act.pendingRequestCode = requestCode;
            act.activityLauncher.launch(intent);
        } else if (activityName.equals("BuyActivity")) {
            BuyActivity act = (BuyActivity) hostActivity;
            act.pendingRequestCode = requestCode;
            act.launcher.launch(intent);
        } else if (activityName.equals("AnimActivity")) {
            AnimActivity act = (AnimActivity) hostActivity;
            act.requestCode = requestCode;
            act.launcher.launch(intent);
        } else {
            StampActivity act = (StampActivity) hostActivity;
            act.pendingRequestCode = requestCode;
            act.buyResultLauncher.launch(intent);
        }
    }

    /**
     * Opens the panel shown after playback and hides detailLayout with INVISIBLE, which keeps its
     * space. The comic row and the next-episode row are each filled only when their ids are
     * positive.
     */
    private void showRecommendPanel() {
        LinearLayout recommendPanel = rootView.findViewById(R.id.recommendPanel);
        LinearLayout nextLayout = recommendPanel.findViewById(R.id.anim_next_item);
        LinearLayout recommendAnimLayout = recommendPanel.findViewById(R.id.comic_recommend_item);
        FrameLayout detailDescLayout = rootView.findViewById(R.id.detailLayout);

        recommendPanel.setVisibility(View.VISIBLE);
        detailDescLayout.setVisibility(View.INVISIBLE);

        // A recommended comic needs both an object and an id above 0; otherwise its row is removed
        // from the layout.
        if (animItem.recommend_comic != null && animItem.recommend_comic.id > 0) {
            recommendAnimLayout.setVisibility(View.VISIBLE);
            AsyncUrlImageView thumbView = recommendAnimLayout.findViewById(R.id.itemImage);
            ImageView thumbIcon = recommendAnimLayout.findViewById(R.id.freeIcon);
            View comingSoonMsg = recommendAnimLayout.findViewById(R.id.comingSoonMsg);

            ComicBuyItem buyItem = new ComicBuyItem(animItem.recommend_comic, null);
            buyItem.bind(thumbView, thumbIcon, comingSoonMsg);
        } else {
            // コミックの推薦が無い場合
            recommendAnimLayout.setVisibility(View.GONE);
        }

        if (animItem.next_anim_id > 0) {
            // Next episode
            AsyncUrlImageView thumbView = nextLayout.findViewById(R.id.itemImage);
            ImageView thumbIcon = nextLayout.findViewById(R.id.freeIcon);
            View comingSoonMsg = nextLayout.findViewById(R.id.comingSoonMsg);

            // The next episode is built from the ids and URL stored on the current episode, not
            // fetched from the network.
            AnimItem anim = new AnimItem(animItem.next_anim_id, animItem.season_id, animItem.next_thumbnail_url);
            ThumbItem item = AnimCacheManager.getInstance().getAnim(animItem.next_anim_id);
            // The cached bitmap is reused only when the cache entry has the same thumbnail URL, so
            // an image for an older URL is not shown.
            if (anim.thumbnailUrl != null && anim.thumbnailUrl.equals(item.thumbnailUrl)) {
                anim.thumbnail = item.thumbnail;
            }

            // The start button is only shown for content level 1
            if (getActivity() instanceof AnimActivity) {
                // Read on each call, so a display mode change shows up the next time the panel is
                // built.
                int contentLevel = ((AnimActivity) getActivity()).getDisplayMode();
                if (contentLevel == 1) {
                    nextLayout.findViewById(R.id.startButton).setVisibility(View.VISIBLE);
                } else {
                    nextLayout.findViewById(R.id.startButton).setVisibility(View.INVISIBLE);
                }
            }

            AnimThumbBinder thumbBinder = new AnimThumbBinder(anim);
            thumbBinder.bind(thumbView, thumbIcon, comingSoonMsg);
        } else {
            // No next episode: hide its message and start button
            nextLayout.findViewById(R.id.comingSoonMsg).setVisibility(View.INVISIBLE);
            nextLayout.findViewById(R.id.startButton).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses what to load. For example, itemType 3 becomes 0 and, if nothing has loaded yet, the
     * season loader starts and the cache read waits for its result. With itemType 0, a cached
     * season and a stored price "300", the method only sets loaded; drawing is left to onResume or
     * a later onPurchaseFinished.
     */
    private void refreshPurchaseState() {
        // Type 3 is shown as type 0; loads the season list first when it has not been loaded yet
        if (itemType == 3 || (itemId == 1 && seasonId == 1)) {
            if (itemType == 3) {
                itemType = 0;
            }
            // loaded is false until a full load has finished, so the first call always fetches the
            // season.
            if (!loaded) {
                startSeasonLoader();
                return;
            }
        }

        loadItemData();
        // The cache lacks the season, possibly because the episode itself is missing, so it is
        // fetched again.
        if (seasonItem == null) {
            loaded = false;
            startSeasonLoader();
        } else if (purchaseItem == null || TextUtils.isEmpty(purchaseItem.price)) {
            loaded = false;
            collectProductIds();
        } else {
            // All data is present, so onResume may redraw from the cache.
            loaded = true;
        }
    }

    /**
     * Deletes the downloaded file of the current item and clears its expire record.
     */
    protected void deleteExpiredDownload() {
        // The database record is cleared only when the file was found and deleted; a record whose
        // file is already gone is left as is.
        ExpireItem expire = findExpireItem(itemId);
        if (expire == null || expire.dlPath == null) {
            return;
        }
        File dlFile = new File(expire.dlPath);
        if (dlFile.exists()) {
            Logger2.log("deleteExpireFile:delete = "+expire.dlPath);
            dlFile.delete();

            ConanStore db = new ConanStore(getContext());
            db.openReadable();
            // With dlPath and expireDate null, a later loadItemData reads downloaded as false.
            expire.dlPath = null;
            expire.expireDate = null;
            db.saveExpire(expire);
            db.close();
        }
    }

    /**
     * Redraws at once so the downloaded-state buttons replace the streaming ones.
     */
    public void onDownloadFinished() {
        downloaded = true;
        onPurchaseFinished();
    }

    /**
     * Redraws only after a full load, because onPurchaseFinished reads animItem or seasonItem and
     * the stored prices.
     */
    @Override public void onResume() {
        super.onResume();
        if (loaded) {
            onPurchaseFinished();
        }
    }

    /**
     * インデックスのDataBinder作成
     */
    List buildRecommendList() {
        List adapterItems = new ArrayList<>();
        if (animItem != null && recommendItems != null) {
            for (AnimItem anim : (List<AnimItem>) recommendItems) {
                AnimData data = new AnimData(anim);
                PurchaseItem item = findPurchaseItem(data.product_id);
                if (item != null) {
                    data.price = item.price;
                }
                adapterItems.add(new AnimDataBinder(data));
            }
        }

        // Season rows are added whether or not an episode is shown.
        if (seasonItems != null) {
            for (AnimSeasonItem season : (List<AnimSeasonItem>) seasonItems) {
                AnimData data = new AnimData(season);
                adapterItems.add(new AnimDataBinder(data));
            }
        }
        return adapterItems;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs first so the saved value matches the current scroll position.
        saveScrollState();
        // These keys must match the ones read back in onCreate and initView.
        outState.putInt("scroll_state", scrollState);
        outState.putInt("itemType", itemType);
        outState.putInt("itemId", itemId);
        outState.putInt("seasonId", seasonId);
        outState.putBoolean("isShowRecommend", showRecommend);
    }

    /**
     * Opens, reads and closes the store on every call; callers treat a null result as having no
     * download record.
     */
    protected ExpireItem findExpireItem(int contentId) {
        ConanStore db = new ConanStore(getContext());
        db.openReadable();
        ExpireItem expire = db.getExpire(contentId);
        db.close();
        return expire;
    }

    /**
     * Fills the fields only from AnimCacheManager and ConanStore, without network access. An item
     * missing from the cache returns early with seasonItem null, which refreshPurchaseState
     * answers by starting the season loader.
     */
    protected void loadItemData() {
        if (itemType == 0) {
            // Animaciones
            animItem = AnimCacheManager.getInstance().getAnim(itemId);
            if (animItem == null) {
                seasonItem = null;
                return;
            }

            // Recommended episodes
            if (animItem.recommend_anim_ids != null) {
                recommendItems = new ArrayList<>();
                for (int i = 0; animItem.recommend_anim_ids.size() > i; i++) {
                    recommendItems.add(AnimCacheManager.getInstance().getAnim(animItem.recommend_anim_ids.get(i)));
                }
            }

            // The downloaded state comes from the expire record, so it survives fragment
            // recreation.
            ExpireItem expire = findExpireItem(itemId);
            if (expire == null || expire.dlPath == null) {
                downloaded = false;
            } else {
                downloaded = true;
            }

            seasonItem = AnimCacheManager.getInstance().getSeason(animItem.season_id);
            // Arguments without a season give 0 here, which is then taken from the episode.
            if (seasonId == 0) {
                seasonId = animItem.season_id;
            }

            // The stored purchase is looked up by the episode's product_id, matching the key used
            // for its billing price.
            ConanStore db = new ConanStore(getContext());
            db.openReadable();
            purchaseItem = db.getPurchase(animItem.product_id);
            db.close();

        } else {
            // Temporada
            animItem = null;
            // Season mode clears animItem so every later check takes the season branches.
            seasonItem = AnimCacheManager.getInstance().getSeason(seasonId);
            if (seasonItem == null) {
                animItem = null;
                return;
            }
            // The season's episodes become recommendItems, so collectProductIds asks for their
            // prices too.
            recommendItems = AnimCacheManager.getInstance().getSeasonAnims(seasonId);
            if (seasonId == 0) {
                seasonId = seasonItem.id;
            }

            ConanStore db = new ConanStore(getContext());
            db.openReadable();
            purchaseItem = db.getPurchase(seasonItem.sku);
            db.close();
        }
        // Skipped by both early returns, leaving the previous season list.
        seasonItems = AnimCacheManager.getInstance().getSeasons();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * 表示されている購入画面のアイテムを購入する
     */
    public void purchaseCurrent() {
        // An episode takes precedence; the season is bought only when no episode is shown.
        if (animItem != null) {
            purchaseContentItem(animItem.product_id, animItem.id);
        } else if (seasonItem != null) {
            purchaseContentItem(seasonItem.sku, seasonItem.id);
        }
    }

    /**
     * 確認ダイアログの表示
     */
    protected void showPurchaseDialog() {
        // The host must be AnimActivity. The dialog tag "buy_button" is handed to its
        // showInfoDialog.
        AnimActivity mainActivity = (AnimActivity) getActivity();
        String detail = null;
        // An episode still being viewed gets the extension text, which shows the term but no
        // price; the other two cases include the billing price.
        if (animItem != null && animItem.is_viewing) {
            PurchaseItem purchase = findPurchaseItem(animItem.product_id);
            purchase.setContentId(animItem.id);
            detail = animItem.sub_title + getString(R.string.extend_dialog_message_header) + getString(R.string.extend_base_dialog_message_element_prefix) + animItem.term + getString(R.string.extend_base_dialog_message_element_suffix);

        } else if (animItem != null) {

            PurchaseItem purchase = findPurchaseItem(animItem.product_id);
            purchase.setContentId(animItem.id);
            detail = animItem.sub_title + getString(R.string.anim_dialog_message_header) + purchase.price + getString(R.string.anim_dialog_message_middle1) + getString(R.string.extend_base_dialog_message_element_prefix) + animItem.term + getString(R.string.extend_base_dialog_message_element_suffix);

        } else if (seasonItem != null) {

            PurchaseItem purchase = findPurchaseItem(seasonItem.sku);
            purchase.setContentId(seasonItem.id);
            detail = seasonItem.title + getString(R.string.anim_dialog_message_header) + purchase.price + getString(R.string.anim_dialog_message_middle1) + getString(R.string.extend_base_dialog_message_element_prefix) + seasonItem.term + getString(R.string.extend_base_dialog_message_element_suffix);

        }
        // When neither item is set, detail stays null.
        mainActivity.showInfoDialog(R.string.anim_dialog_title, detail, DialogButtonType.TYPE_YESNO, "buy_button");
    }

    /**
     * Request code 111 is stored on the host before AnimLoadingActivity starts.
     */
    protected void openAnimLoading() {
        Intent intent = new Intent(getContext(), AnimLoadingActivity.class);
        intent.putExtra("anim_id", animItem.id);
        // animItem must be non-null here, since its id is read for the extra.
        startResultActivity(getActivity(), 111, intent);
    }

    /**
     * Checks run in order: an update requirement ends the call, then result code 99, then the
     * loader id. Each id's work is posted to the handler.
     */
    public void onLoaderResult(final Loader loader, final Boolean result) {

        // super method is in PurchaseFragment
        if (handleLoaderResult(loader)) {
            return;
        }

        int loaderId = loader.getId();

        // Result code 99 shows a close-only, non-cancelable dialog using the
        // already_delete_account message and stops further handling.
        if (loader instanceof ApiResultLoader) {
            int code = ((ApiResultLoader) loader).getResultCode();
            if (code == 99) {
                MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
                builder .setTitle(R.string.error_occurred)
                        .setMessage(getContext().getString(R.string.already_delete_account))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setType(DialogButtonType.TYPE_CLOSE)
                        .setCancelable(false);
                MessageDialogFragment dialog = builder.build();
                dialog.show(getParentFragmentManager(), "already_account_delete");
                return;
            }
        }

        // Ids 81, 82 and 83 are the season, streaming and downloaded-playback loaders created in
        // onCreateLoader.
        switch (loaderId) {
            case 81:
                // The season result goes to handlePurchaseResult.
                handler.post(() -> handlePurchaseResult(loader, result));
                break;
            // Streaming check: if the item is still viewable, the player opens. Otherwise the
            // local viewing flag is cleared, any download is deleted, the screen is redrawn and
            // the expire dialog is shown with tag "82". purchasing is cleared in both success
            // cases.
            case 82:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AnimeIndexApi animResult = (AnimeIndexApi) loader;
                        if (result) {
                            if (animResult.isViewing()) {
                                openAnimLoading();
                            } else if (animItem != null) {
                                animItem.is_viewing = false;
                                deleteExpiredDownload();
                                onPurchaseFinished();
                                AnimActivity mainActivity = (AnimActivity) getActivity();
                                mainActivity.showInfoDialog(R.string.anim_expire_title, getString(R.string.anim_expire_message), DialogButtonType.TYPE_CLOSE, Integer.toString(82));
                            }
                            purchasing = false;
                            setLoading(false);

                        } else {
                            purchasing = false;
                            setLoading(false);
                            showMessage(animResult.getErrorMessage());
                        }
                    }
                });
                break;
            // Same check for downloaded playback, except that openZipLoading clears purchasing and
            // loading itself on the viewable path.
            case 83:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AnimeIndexApi animResult = (AnimeIndexApi) loader;
                        if (result) {
                            if (animResult.isViewing()) {
                                openZipLoading();
                            } else if (animItem != null) {
                                animItem.is_viewing = false;
                                deleteExpiredDownload();
                                onPurchaseFinished();
                                purchasing = false;
                                setLoading(false);
                                AnimActivity mainActivity = (AnimActivity) getActivity();
                                mainActivity.showInfoDialog(R.string.anim_expire_title, getString(R.string.anim_expire_message), DialogButtonType.TYPE_CLOSE, Integer.toString(82));
                            }

                        } else {
                            purchasing = false;
                            setLoading(false);
                            showMessage(animResult.getErrorMessage());
                        }
                    }
                });
                break;
            default:
                break;
        }
        // initLoader reuses a live loader with the same id and redelivers its old result, so the
        // loader is destroyed here to make the next call load again.
        LoaderManager.getInstance(this).destroyLoader(loaderId);
    }

    @Override protected int getLayoutResId() {
        return R.layout.anim_detail_layout;
    }

    /**
     * 次のアニメを再生する
     */
    public void playNextAnim() {

        // Clearing showRecommend stops the panel from reopening when the next episode is drawn.
        if (animItem != null && animItem.next_anim_id > 0) {
            showRecommend = false;
            ((AnimActivity) getActivity()).addAnimDetailFragmentQuietly(0, animItem.next_anim_id);
        }
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.ga_anim);
    }

    /**
     * Three outcomes. No expire record ends the loading state. A dlPath whose file is missing
     * clears the record, shows a toast and redraws with the streaming buttons. Otherwise the zip
     * player opens with request code 112; a record with a null dlPath also takes this branch and
     * passes a null url.
     */
    protected void openZipLoading() {
        ExpireItem expire = findExpireItem(itemId);
        if (expire == null) {
            purchasing = false;
            setLoading(false);
            return;
        }

        // downloaded becomes false, so the next retry uses the streaming loader.
        if (expire.dlPath != null && !new File(expire.dlPath).exists()) {
            ConanStore db = new ConanStore(getContext());
            db.openReadable();
            expire.dlPath = null;
            expire.expireDate = null;
            db.saveExpire(expire);
            db.close();

            downloaded = false;
            purchasing = false;
            setLoading(false);
            Toast.makeText(getActivity(), R.string.download_error, Toast.LENGTH_LONG).show();
            onPurchaseFinished();

        } else {
            // The stored download path and the episode id are the only extras handed to the
            // player.
            Intent intent = new Intent(getContext(), AnimZipLoadingActivity.class);
            intent.putExtra("url", expire.dlPath);
            intent.putExtra("id", animItem.id);
            startResultActivity(getActivity(), 112, intent);
            // showRecommends ends the loading state and opens the panel 300 ms later.
            showRecommends();
        }
    }

    /**
     * Every button routes through onClick. The saved scroll value is read again here because
     * initView may run with a restored state. refreshPurchaseState then starts loading the data.
     */
    @Override protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        scrollView = rootView.findViewById(R.id.scrollView);
        recyclerView = rootView.findViewById(R.id.rview);
        rootView.findViewById(R.id.downloadedIcon).setOnClickListener(this);
        rootView.findViewById(R.id.start_purchase).setOnClickListener(this);
        rootView.findViewById(R.id.reloadButton).setOnClickListener(this);
        rootView.findViewById(R.id.reloadDownloadButton).setOnClickListener(this);
        rootView.findViewById(R.id.buyButton).setOnClickListener(this);
        rootView.findViewById(R.id.streamButton).setOnClickListener(this);
        rootView.findViewById(R.id.streamDownloadedButton).setOnClickListener(this);
        rootView.findViewById(R.id.anim_next_item).setOnClickListener(this);
        rootView.findViewById(R.id.comic_recommend_item).setOnClickListener(this);

        // UnderLine
        TextView aboutTerm = rootView.findViewById(R.id.aboutTerm);
        // OR adds the underline to the existing paint flags instead of replacing them.
        aboutTerm.setPaintFlags(aboutTerm.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        aboutTerm.setOnClickListener(this);

        // Restores the scroll value even when onCreate already did, so the latest saved position
        // is used.
        if (savedInstanceState != null) {
            scrollState = savedInstanceState.getInt("scroll_state");
        }

        // Offline, the coming-soon message is hidden.
        if (!NetworkUtils.isConnected(getContext())) {
            rootView.findViewById(R.id.comingSoonMsg).setVisibility(View.INVISIBLE);
        }
        // Called last, after every view it may touch has been found.
        refreshPurchaseState();
    }

    /**
     * 推薦コミックを表示する
     */
    public void openRecommendComic() {
        // The comic must exist and have a positive id, the same check showRecommendPanel uses
        // before showing its row.
        if (animItem != null && animItem.recommend_comic != null && animItem.recommend_comic.id > 0) {
            ((AnimActivity) getActivity()).launchBuyActivity(animItem.recommend_comic.id);
        }
    }

    /**
     * 購入結果通知用
     */
    public void attachHost() {
        // Registers the billing listener and this fragment as dialog callback; onPurchasesUpdated
        // and onPurchaseHistoryRetrieved reset the callback to null.
        BillingActivity activity = (BillingActivity) getActivity();
        activity.setBillingListener(purchaseListener);
        activity.setDialogCallback(this);
    }

    /**
     * 約款ダイアログの表示
     */
    protected void showWebDialog() {
        // Opens a non-cancelable dialog that loads the terms page. The only way out is the close
        // button, which works only while online.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.anim_webview_dialog);
        dialog.setCancelable(false);

        WebView mWebView = dialog.findViewById(R.id.wView);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // WebViewClient error constants are all negative, so every loading error shows the
                // no-network message.
                if (errorCode < 0) {
                    showMessage(getString(R.string.no_network_connection));
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (error.getErrorCode() < 0) {
                    showMessage(getString(R.string.no_network_connection));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            // http(s) links open in an external viewer; nothing is loaded in place
            private boolean handleUri(final Uri uri) {

                // http and https links open in an external viewer through ACTION_VIEW; other
                // schemes are ignored.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {

                    Intent linkIntent = new Intent();
                    linkIntent.setAction(Intent.ACTION_VIEW);
                    linkIntent.setData(uri);
                    startActivity(linkIntent);
                }
                // Always true, so the WebView never navigates away from the terms page.
                return true;
            }
        });

        dialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acceptance of the terms is recorded only when online; offline the dialog stays
                // open.
                if (NetworkUtils.isConnected(getAppContext())) {
                    AppSettings pref = new AppSettings(getAppContext());
                    pref.setTerm(true);
                    dialog.dismiss();

                } else {
                    showMessage(getString(R.string.no_network_connection));
                }
            }
        });

        mWebView.loadUrl(AppUtils.buildUri(getActivity(), getString(R.string.domain_anim_term)));
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Several buttons share one action. The download icon and the two downloaded buttons all
        // retry; the two stream and reload buttons retry too, and both retry methods choose the
        // loader by the downloaded flag.
        switch (view.getId()) {
            case R.id.downloadedIcon:
            case R.id.reloadDownloadButton:
            case R.id.streamDownloadedButton:
                retryLoadDownloaded();
                break;
            case R.id.buyButton:
            case R.id.start_purchase:
                showPurchaseDialog();
                break;
            case R.id.reloadButton:
            case R.id.streamButton:
                retryLoad();
                break;
            case R.id.anim_next_item:
                playNextAnim();
                break;
            case R.id.comic_recommend_item:
                openRecommendComic();
                break;
            case R.id.aboutTerm:
                showWebDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The 100 ms delay lets this run after the 50 ms scroll restore posted by onPurchaseFinished,
     * so a redraw followed by this call ends at the top.
     */
    void scrollToTop() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                scrollView.setScrollY(0);
            }
        }, 100);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoaderResult(loader, (Boolean) data);
    }

    /**
     * 現在表示されているアイテムのseasonを取得する
     */
    protected void startSeasonLoader() {
        // onCreateLoader reads the seasonId field, not this bundle.
        Bundle args = new Bundle();
        args.putInt("season_id", seasonId);
        LoaderManager.getInstance(this).initLoader(81, args, this);

        setLoading(true);
        purchasing = true;
        // Marks data as not loaded until the season result arrives, so onResume skips redrawing
        // meanwhile.
        loaded = false;
    }

    protected void startContentLoader() {
        // No arguments; onCreateLoader uses animItem.id, so an episode must be shown.
        LoaderManager.getInstance(this).initLoader(82, null, this);

        setLoading(true);
        purchasing = true;
    }

    protected void retryLoad() {
        // Retries by the downloaded flag, not by which button was pressed.
        onSdPermissionAgreed();
    }

    /**
     * Gives the base class the season loader id 81.
     */
    @Override protected int getLoaderId() {
        return 81;
    }

    protected void retryLoadDownloaded() {
        // Same path as retryLoad.
        onSdPermissionAgreed();
    }

    protected void startDownloadLoader() {
        // Same AnimeIndexApi check as loader 82; only the result handling differs.
        LoaderManager.getInstance(this).initLoader(83, null, this);

        setLoading(true);
        purchasing = true;
    }

    @Override protected boolean handleLoaderResult(Loader loader) {
        // When an update is required, loading stops, the update dialog is shown, and true makes
        // onLoaderResult stop.
        if (loader instanceof ApiResultLoader) {
            boolean updateRequired = ((ApiResultLoader) loader).isUpdateRequired();
            if (updateRequired) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        purchasing = false;
                        setLoading(false);
                        showUpdateDialog();
                    }
                });
                return true;
            }
        }

        return false;
    }

    protected void collectProductIds() {
        // Example: episode "a", recommendations "a", "b" and "", and seasons "s1" and "s2" give
        // ["a","b","s1","s2"]. An empty result sends no query.
        ArrayList<String> productIds = new ArrayList<>();
        // The episode shown is queried too: its own price is not among its recommendations.
        if (animItem != null && !TextUtils.isEmpty(animItem.product_id)) {
            productIds.add(animItem.product_id);
        }
        if (recommendItems != null) {
            for (AnimItem anim : (List<AnimItem>) recommendItems) {
                if (!TextUtils.isEmpty(anim.product_id)) {
                    // Duplicate episode ids are skipped; the size check only avoids a lookup in an
                    // empty list.
                    if (productIds.size() > 0) {
                        if (!productIds.contains(anim.product_id)) {
                            productIds.add(anim.product_id);
                        }
                    } else {
                        productIds.add(anim.product_id);
                    }
                }
            }
        }

        // Season skus are appended without the duplicate check.
        if (seasonItems != null) {
            for (AnimSeasonItem season : (List<AnimSeasonItem>) seasonItems) {
                if (!TextUtils.isEmpty(season.sku)) {
                    productIds.add(season.sku);
                }
            }
        }

        // launchPurchaseFlow is called only when at least one id exists.
        if (productIds.size() > 0) {
            launchPurchaseFlow(productIds);
        }
    }

    @Override
    protected void onConsumeFinished(boolean result) {
        // The episode is marked as viewing locally before the host is told, so a redraw shows the
        // owned controls.
        if (animItem != null) {
            animItem.is_viewing = true;
        }
        AnimActivity mainActivity = (AnimActivity) getActivity();
        String productId;
        if (animItem != null) {
            productId = animItem.product_id;
        } else if (seasonItem != null) {
            productId = seasonItem.sku;
        } else {
            productId = null;
        }
        // productId is null when neither item is set.
        mainActivity.removePurchase(productId);
    }

    public void showRecommends() {
        // recommendShown is set at once so that a redraw during the 300 ms wait does not hide the
        // panel; the delayed task then opens it and scrolls to the top.
        Logger2.log("AnimDetailFragment::setShowRecommends");
        recommendShown = true;
        purchasing = false;
        setLoading(false);

        handler.postDelayed(new Runnable() {
            @Override public void run() {
                showRecommend = true;
                showRecommendPanel();
                scrollToTop();
            }
        }, 300);
    }

    @Override
    protected void onPurchasesUpdated(boolean result) {
        // The dialog callback is cleared whether or not the purchase succeeded.
        BillingActivity activity = (BillingActivity) getActivity();
        activity.setDialogCallback(null);

        if (result) {

            if (animItem != null) {
                Logger2.log("selectedItem isn't null");
                animItem.is_purchase = true;
                ((AnimActivity) getActivity()).setFlag(animItem.season_id, true);
            } else if (seasonItem != null) {
                ((AnimActivity) getActivity()).setFlag(seasonItem.id, true);
            }
            // Success sets is_purchase and the AnimActivity flag for the season. After 100 ms,
            // awaitingPurchase is set and the season reloads, so handlePurchaseResult completes
            // the purchase.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    awaitingPurchase = true;
                    startSeasonLoader();
                }
            }, 100);
        }
    }

    @Override
    protected void onPurchaseHistoryRetrieved(boolean result) {
        // Ends the price query started by collectProductIds.
        Logger2.log("AnimDetailFragment::onQueryFinished: DONE");
        setLoading(false);

        BillingActivity activity = (BillingActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.setDialogCallback(null);
        // A fragment that is no longer attached, or that started no load, stops here without
        // redrawing.
        if (!purchasing) {
            return;
        }

        // loaded is set before the redraw, so onResume redraws from now on.
        loaded = true;
        purchasing = false;
        onPurchaseFinished();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must exist, because type, id and season_id are read without a check.
        Bundle args = getArguments();

        itemType = args.getInt("type");
        itemId = args.getInt("id");
        seasonId = args.getInt("season_id");

        // 前回の状態を取得する
        if (savedInstanceState != null) {
            scrollState = savedInstanceState.getInt("scroll_state");
            itemType = savedInstanceState.getInt("itemType");
            itemId = savedInstanceState.getInt("itemId");
            seasonId = savedInstanceState.getInt("seasonId");
            showRecommend = savedInstanceState.getBoolean("isShowRecommend");
        }

        // An empty list, so onItemClick and buildRecommendList can iterate before any load.
        recommendItems = new ArrayList<>();
    }

    @Override
    protected void setLoading(boolean flag) {
        // The host must be AnimActivity.
        AnimActivity activity = (AnimActivity) getActivity();
        activity.setLoading(flag);
        if (!flag) {
            return;
        }
        // アクティビティのローディングダイアログのターゲットをこのFragmentにする
        Fragment progressDialog = activity.getLoadingDialog();
        // When loading starts, the activity's loading dialog is targeted at this fragment with
        // request code 104.
        if (progressDialog != null) {
            progressDialog.setTargetFragment(this, 104);
        }
    }

    @Override public void onSdPermissionAgreed() {
        // A downloaded episode plays through loader 83, any other through loader 82.
        if (downloaded) {
            startDownloadLoader();
        } else {
            startContentLoader();
        }
    }

    @Override
    protected void onPurchaseFinished() {
        // Redraws the whole screen from the fields, without loading anything. Display mode 1 is
        // the only level that shows buy controls.
        AnimActivity mainActivity = (AnimActivity) getActivity();
        int contentLevel = mainActivity.getDisplayMode();
        // Bloque de animación
        FrameLayout thumbLayout = rootView.findViewById(R.id.thumbLayout);
        // Bloque de recomendación
        LinearLayout recommendPanel = rootView.findViewById(R.id.recommendPanel);
        // Bloque de datos principales
        LinearLayout dataPanel = rootView.findViewById(R.id.dataPanel);

        TextView expireDate = rootView.findViewById(R.id.expireDate);

        // Datos principales ↓
        TextView animTitle = rootView.findViewById(R.id.animTitle);
        TextView subTitle = rootView.findViewById(R.id.subTitle);
        TextView animInfo = rootView.findViewById(R.id.animInfo);
        TextView animPrice = rootView.findViewById(R.id.animPrice);
        TextView detail = rootView.findViewById(R.id.detail);

        ImageButton buyButton = rootView.findViewById(R.id.buyButton);
        TextView buyText = rootView.findViewById(R.id.aboutTerm);

        LinearLayout ownedItem = rootView.findViewById(R.id.owned_item);
        ImageButton startButton = rootView.findViewById(R.id.start_purchase);
        FrameLayout ownedIcon = rootView.findViewById(R.id.ownedIcon);
        ImageButton reloadButton = rootView.findViewById(R.id.reloadButton);
        ImageButton reloadDownloadButton = rootView.findViewById(R.id.reloadDownloadButton);
        FrameLayout freeIcon = rootView.findViewById(R.id.freeLayout);
        ImageButton streamButton = rootView.findViewById(R.id.streamButton);
        ImageButton streamDownloadedButton = rootView.findViewById(R.id.streamDownloadedButton);

        // Comienza a configurar la miniatura del panel de anim
        AsyncUrlImageView thumbView = thumbLayout.findViewById(R.id.itemImage);
        ImageView thumbIcon = thumbLayout.findViewById(R.id.freeIcon);
        ImageView downloadIcon = rootView.findViewById(R.id.downloadedIcon);

        View comingSoonMsg = thumbLayout.findViewById(R.id.comingSoonMsg);

        // Hidden before binding so that each bind decides again whether to show it.
        comingSoonMsg.setVisibility(View.INVISIBLE);

        dataPanel.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);

        // Episode mode. The stored price comes from findPurchaseItem, and a null product_id leaves
        // purchase null, which the price code handles.
        if (animItem != null) {
            PurchaseItem purchase = null;
            if (animItem.product_id != null) {
                purchase = findPurchaseItem(animItem.product_id);
            }

            AnimDataBinder binder = new AnimDataBinder(new AnimData(animItem));
            binder.bind(thumbView, thumbIcon, comingSoonMsg);

            // The download icon follows the downloaded flag on every redraw.
            if (downloaded) {
                downloadIcon.setVisibility(View.VISIBLE);
            } else {
                downloadIcon.setVisibility(View.INVISIBLE);
            }

            // Looks the title up by the season id, so a list holding only this season also works.
            animTitle.setText(AnimCacheManager.getInstance().getSeason(animItem.season_id).title);
            subTitle.setText(animItem.sub_title);
            animInfo.setText(animItem.play_time);
            detail.setText(animItem.detail);

            // Se muestra el panel de datos principales.
            subTitle.setVisibility(View.VISIBLE);
            animInfo.setVisibility(View.VISIBLE);
            detail.setVisibility(View.VISIBLE);
            // Reset on each redraw so a date from an earlier item never stays visible.
            expireDate.setVisibility(View.INVISIBLE);

            // Estado de la compra
            if (animItem.is_free) {
                // Free episodes hide the price and buy controls; the play button shown depends on
                // downloaded.
                animPrice.setText(getString(R.string.extend_anim_price_free));
                animPrice.setVisibility(View.INVISIBLE);
                ownedItem.setVisibility(View.INVISIBLE);
                buyButton.setVisibility(View.INVISIBLE);
                freeIcon.setVisibility(View.VISIBLE);
                buyText.setVisibility(View.INVISIBLE);

                // streamボタンの表示
                if (downloaded) {
                    streamDownloadedButton.setVisibility(View.VISIBLE);
                    streamButton.setVisibility(View.INVISIBLE);
                } else {
                    streamDownloadedButton.setVisibility(View.INVISIBLE);
                    streamButton.setVisibility(View.VISIBLE);
                }
            } else if (animItem.is_viewing || animItem.is_purchase) {
                // Owned or viewing: the price text is set but hidden. Reload buttons are chosen by
                // downloaded.
                if (purchase == null || TextUtils.isEmpty(purchase.price)) {
                    animPrice.setText(getString(R.string.extend_anim_price_undefined));
                } else {
                    animPrice.setText(getString(R.string.extend_anim_price_expire, purchase.price, animItem.term));
                }
                ownedItem.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                animPrice.setVisibility(View.GONE);

                ownedIcon.setVisibility(View.VISIBLE);
                freeIcon.setVisibility(View.INVISIBLE);
                buyButton.setVisibility(View.INVISIBLE);
                buyText.setVisibility(View.INVISIBLE);

                // The expiry date is shown only for a positive expired value.
                if (animItem.expired > 0) {
                    expireDate.setText(getString(R.string.anim_expire_date_prefix, DateUtil.formatDate(animItem.expired)));
                    expireDate.setVisibility(View.VISIBLE);
                }
                if (downloaded) {
                    reloadDownloadButton.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.INVISIBLE);
                } else {
                    reloadDownloadButton.setVisibility(View.INVISIBLE);
                    reloadButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Not owned: the price reads "undefined" until billing returns a non-empty price.
                // Below level 1, the buy controls are removed with GONE so they take no space.
                Logger2.log("purchaseItem = "+purchase);
                if (purchase != null) Logger2.log("purchaseItem.price = "+purchase.price);
                if (purchase != null && !TextUtils.isEmpty(purchase.price)) {
                    animPrice.setText(getString(R.string.extend_anim_price_expire, purchase.price, animItem.term));
                } else {
                    animPrice.setText(getString(R.string.extend_anim_price_undefined));

                }

                // Only display mode 1 offers the purchase.
                if (contentLevel == 1) {
                    buyButton.setVisibility(View.VISIBLE);
                    buyText.setVisibility(View.VISIBLE);
                    ownedItem.setVisibility(View.INVISIBLE);
                    freeIcon.setVisibility(View.INVISIBLE);
                    animPrice.setVisibility(View.VISIBLE);

                } else {
                    buyButton.setVisibility(View.GONE);
                    buyText.setVisibility(View.GONE);
                    ownedItem.setVisibility(View.GONE);
                    freeIcon.setVisibility(View.GONE);
                    animPrice.setVisibility(View.GONE);

                }
            }
        } else if (seasonItem != null) {

            // Season mode: the subtitle, info and detail are removed and no download icon is
            // shown.
            PurchaseItem purchase = null;
            if (seasonItem.sku != null) {
                purchase = findPurchaseItem(seasonItem.sku);
            }

            AnimDataBinder binder = new AnimDataBinder(new AnimData(seasonItem));
            binder.bind(thumbView, thumbIcon, comingSoonMsg);

            downloadIcon.setVisibility(View.INVISIBLE);

            animTitle.setText(seasonItem.title);

            subTitle.setVisibility(View.GONE);
            animInfo.setVisibility(View.GONE);

            // The price text uses the season's term, or the undefined text when no price is known.
            if (purchase == null || TextUtils.isEmpty(purchase.price)) {
                animPrice.setText(getString(R.string.extend_anim_price_undefined));
            } else {
                animPrice.setText(getString(R.string.extend_anim_price_expire, purchase.price, seasonItem.term));
            }

            detail.setVisibility(View.GONE);
            reloadButton.setVisibility(View.INVISIBLE);
            // Estado de la compra
            if (contentLevel == 1) {
                // After onPurchasesUpdated sets the season flag in AnimActivity, the buy controls
                // disappear.
                if (!mainActivity.getFlag(seasonItem.id)) {
                    buyButton.setVisibility(View.VISIBLE);
                    buyText.setVisibility(View.VISIBLE);
                    animPrice.setVisibility(View.VISIBLE);

                } else {
                    buyButton.setVisibility(View.GONE);
                    buyText.setVisibility(View.INVISIBLE);
                    animPrice.setVisibility(View.GONE);

                }
            } else {
                buyButton.setVisibility(View.GONE);
                buyText.setVisibility(View.INVISIBLE);
                animPrice.setVisibility(View.GONE);
            }
            ownedItem.setVisibility(View.GONE);
            freeIcon.setVisibility(View.GONE);
        }

        // DataBinder リストの構築
        listItems = buildRecommendList();

        // A new layout manager and adapter are set on each redraw. The divider is added only once,
        // because each addItemDecoration call would add another.
        if (recyclerView != null) {
            Drawable drawable = getResources().getDrawable(R.drawable.horizontal_divider, null);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setAutoMeasureEnabled(true);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            // A decoration count of 0 means this is the first redraw.
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(new DrawableDivider(drawable));
            }
            ComicAdapter adapter = new ComicAdapter(listItems, this);
            recyclerView.setAdapter(adapter);
        }

        // The panel is hidden for unowned episodes and for seasons; for owned episodes it stays
        // open only after showRecommends. showRecommend can then reopen it.
        if (animItem != null) {
            if (animItem.is_viewing || animItem.is_purchase) {
                if (!recommendShown) {
                    Logger2.log("RecommendLayout:GONE 1");
                    recommendPanel.setVisibility(View.GONE);
                }
            } else {
                Logger2.log("RecommendLayout:GONE 2");
                recommendPanel.setVisibility(View.GONE);
            }
        } else if (seasonItem != null) {
            Logger2.log("RecommendLayout:GONE 3");
            rootView.findViewById(R.id.recommendPanel).setVisibility(View.GONE);
        }

        // True after showRecommends' delayed task, or when restored from saved state.
        if (showRecommend) {
            Logger2.log("RecommendLayout:SHOW");
            showRecommendPanel();
        }

        // The 50 ms delay lets the rebuilt list lay out before the scroll position is applied.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                scrollView.setScrollY(scrollState);
            }
        }, 50);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The season loader uses the seasonId field; the args bundle is not read.
        if (id == 81) {
            return new SeasonIndexApi(getContext(), seasonId);
        }
        // Ids other than 81, 82 and 83 get no loader.
        if (id != 82 && id != 83) {
            return null;
        }
        return new AnimeIndexApi(getContext(), animItem.id);
    }

    @Override public void onItemClick(AnimDataBinder binder) {
        // The row's type and id replace the current item, and both recommendation flags reset so
        // the panel closes.
        itemType = binder.getType();
        itemId = binder.getId();
        recommendShown = false;
        showRecommend = false;

        // An episode row is looked up in recommendItems; if it is not found, animItem keeps the
        // previous episode. Its purchase record is not reread.
        if (binder.getType() == 0) {
            for (AnimItem item: (List<AnimItem>) recommendItems) {
                if (item.id == binder.getId()) {
                    animItem = item;
                }
            }
            // The downloaded state is taken from the expire table, as loadItemData reads it.
            ExpireItem expire = findExpireItem(itemId);
            downloaded = expire != null && expire.dlPath != null;
            onPurchaseFinished();
            scrollToTop();
        } else {
            // A season row clears the episode. refreshPurchaseState then takes the season branch
            // of loadItemData, because itemType is no longer 0.
            itemId = 0;
            seasonId = binder.getId();
            animItem = null;
            seasonItem = AnimCacheManager.getInstance().getSeason(seasonId);
            // May start the season loader. The redraw below still runs at once with the cached
            // season.
            refreshPurchaseState();
            onPurchaseFinished();
            scrollToTop();
        }
    }

    @Override public void onPause() {
        super.onPause();

        // Saves on pause so that returning to this fragment restores the position.
        saveScrollState();
    }
}
