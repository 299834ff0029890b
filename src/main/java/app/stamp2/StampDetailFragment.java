/*
 * Shows one stamp set: title, price, thumbnail, a grid of its stamps, a terms link and action
 * buttons. At start it takes the set from memory or the local store, or fetches it with loader 43.
 * It may check membership with loader 5, then either renders the screen or starts a purchase flow
 * to fetch product details. Taps start a purchase, a free redeem (loader 45) or a registration
 * (loader 41). Every loader result passes through onLoaderResult, which dispatches by id onto the
 * handler. stampModel, loaderId and redeeming are shared across these steps.
 */
package app.stamp2;

import androidx.loader.content.Loader;

import app.stamp.StampSetThumbnail;
import app.stamp.StampDataManager;
import app.stamp.StampThumbnailItem;
import app.stamp.task.StampRegisterTask;
import app.stamp.task.StampSetPurchaseTask;
import app.api.portal.MembershipStatusApi;
import app.api2.StampSetDetailApi;
import app.db.ConanStore;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;

import app.api.ApiResultLoader;
import util.DateUtil;
import app.util.NetworkUtils;
import list.ListItem;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.R;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.StampItem;
import jp.co.sylalio.conanportal.android.app.model.StampSetItem;

/**
 * Implements View.OnClickListener so the favorite, purchase, retry and terms views all route
 * through the single onClick switch.
 */
public class StampDetailFragment extends StampFragment
        implements View.OnClickListener {

    /**
     * Optional callback for the host activity; the grid's onItemClick calls it with the tapped
     * stamp's id, and nothing happens if the activity does not implement it.
     */
    public interface OnStampSelectedListener {
        void onStampSelected(int stampId);
    }

    /**
     * Read from the "id" argument in initView; loader 43 and loadStampModel both look the set up
     * by it.
     */
    int stampId;
    /**
     * Stays null until loaded and is reset to null when loader 43 or 5 fails; the dialog callbacks
     * test it for null, while most other methods dereference it directly.
     */
    StampSetThumbnail stampModel = null;
    /**
     * Built inside the delayed runnable in onPurchaseFinished(), so it is still null right after
     * that method returns.
     */
    StampGridAdapter stampAdapter = null;

    /**
     * Vertical scroll offset: restored from saved state, captured again in onPause, and reapplied
     * after the grid is attached.
     */
    int scrollState;
    ScrollView scrollView;
    ImageButton favoriteButton;
    TextView termsLink;
    TextView descriptionView;
    /**
     * Id of the most recent loader started through startLoader(int); getLoaderId reports it, and
     * onLoaderResult resets it to 0.
     */
    int loaderId;

    /**
     * True while a product lookup runs from startPurchaseFlow, false after the user taps buy;
     * onPurchasesUpdated uses it to choose between a read-only refresh and marking the set as
     * bought.
     */
    boolean redeeming;

    /**
     * Stores the stamp id under "id", which initView reads back, plus the tab index through
     * putTabIndex.
     */
    public static StampDetailFragment newInstance(int stampId, int tabIndex) {
        StampDetailFragment fragment = new StampDetailFragment();
        Bundle args = new Bundle();
        args.putInt("id", stampId);
        putTabIndex(args, tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Records the id first so getLoaderId matches the running loader, then delegates to the
     * inherited two-argument startLoader with no bundle.
     */
    private void startLoader(int loaderId) {
        this.loaderId = loaderId;
        startLoader(loaderId, null);
    }

    // Looks up the product details before the set can be shown
    private void startPurchaseFlow() {
        // Set before launching so that onPurchasesUpdated refreshes the purchase and renders,
        // instead of marking the set as purchased and registering it.
        redeeming = true;
        ArrayList productIds = new ArrayList<>();
        productIds.add(stampModel.getProductId());
        launchPurchaseFlow(productIds);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_stamp_detail2;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // The arguments come from newInstance; a fragment created without them would fail here.
        stampId = getArguments().getInt("id");
        // A scroll offset exists only when the fragment is being recreated; otherwise scrollState
        // keeps its default of 0.
        if (savedInstanceState != null) {
            scrollState = savedInstanceState.getInt("scroll_state");
        }

        scrollView = (ScrollView) rootView.findViewById(R.id.stamp_detail_scroll_view);

        ImageButton favorite = (ImageButton) rootView.findViewById(R.id.favorite_button);
        favorite.setOnClickListener(this);
        favoriteButton = favorite;

        final View parentLoading = rootView.findViewById(R.id.stamp_detail_loading_container);
        rootView.findViewById(R.id.purchase_button).setOnClickListener(this);
        rootView.findViewById(R.id.retry_button).setOnClickListener(this);
        parentLoading.setVisibility(View.GONE);

        //Terms
        TextView terms = rootView.findViewById(R.id.detail_terms);
        termsLink = terms;
        // OR-ing in the underline flag keeps every paint flag already set on the view.
        terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsLink.setOnClickListener(this);

        //注意
        descriptionView = rootView.findViewById(R.id.detail_notice);
        // The notice string holds HTML markup, so it is parsed rather than set as plain text.
        descriptionView.setText(Html.fromHtml(getString(R.string.stamp_notice_description_msg)));

        // Hide the loading indicator when offline
        if (!NetworkUtils.isConnected(getContext())) {
            rootView.findViewById(R.id.loading_container).setVisibility(View.INVISIBLE);
        }

        // Chooses the startup path. With no model, loader 43 fetches the set and onStampLoaded
        // continues. If redeemable, loader 5 checks membership first. A set that is free or has a
        // price string is rendered at once. Otherwise the purchase flow fetches product details.
        stampModel = loadStampModel();
        if (stampModel == null) {
            startLoader(43);
            return;
        }

        if (isRedeemable()) {
            startLoader(5);
        } else if (stampModel.isFree() || !TextUtils.isEmpty(stampModel.getPrice())) {
            // Marks the content as present, because this path renders without any loader
            // finishing.
            loaded = true;
            onPurchaseFinished();
        } else {
            startPurchaseFlow();
        }
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.s_screen_stamp_detail);
    }

    /**
     * Returns 0 once a result has been handled, since onLoaderResult clears the field.
     */
    @Override
    protected int getLoaderId() {
        return loaderId;
    }

    /**
     * Reloads this product's purchase record from the local store into the model before the
     * superclass handles the result; stampModel must already be set.
     */
    @Override
    protected void onPurchaseHistoryRetrieved(boolean success) {
        ConanStore store = new ConanStore(getContext());
        store.openReadable();
        PurchaseItem purchase = store.getPurchase(stampModel.getProductId());
        store.close();

        stampModel.setPurchase(purchase);

        super.onPurchaseHistoryRetrieved(success);
    }

    @Override
    protected void onPurchasesUpdated(boolean success) {
        super.onPurchasesUpdated(success);

        // On failure, nothing beyond the superclass handling happens.
        if (!success) {
            return;
        }

        ConanStore store = new ConanStore(getContext());
        // In a lookup started by startPurchaseFlow, only the purchase record is refreshed and the
        // screen rendered. After a user purchase, the set is flagged as purchased both in memory
        // and in the store, within the same writable session, before registration starts.
        if (redeeming) {
            store.openReadable();
            PurchaseItem purchase = store.getPurchase(stampModel.getProductId());
            store.close();

            stampModel.setPurchase(purchase);
            onPurchaseFinished();
        }else {
            store.openWritable();
            PurchaseItem purchase = store.getPurchase(stampModel.getProductId());
            StampSetItem stampSet = stampModel.stampSet;
            stampSet.isPurchased = true;
            store.updateStampSetPurchased(stampSet.id, true);
            store.close();

            stampModel.setPurchase(purchase);
            this.updateButtons();

            /* Register the purchased stamp set */
            startLoader(41);
        }
    }

    /**
     * Fills the detail views from stampModel. Price rule: a free set shows the withdrawn-price
     * message; otherwise an empty price shows the "free" string, else the price text itself. For
     * example, isFree false with price "120" shows "120", and isFree false with an empty price
     * shows the free label.
     */
    @Override
    protected void onPurchaseFinished() {
        TextView titleView         = rootView.findViewById(R.id.detail_title);
        TextView priceView         = rootView.findViewById(R.id.detail_price);
        TextView detailView        = rootView.findViewById(R.id.detail_description);
        AsyncUrlImageView imageView = rootView.findViewById(R.id.list_item_thumbnail);
        ImageView lockImageView    = rootView.findViewById(R.id.lock_image);
        View loadingContainer      = rootView.findViewById(R.id.loading_container);

        titleView.setText(stampModel.getTitle());
        detailView.setText(stampModel.getDetail());

        String iapPrice = stampModel.getPrice();
        if (stampModel.isFree()) {
            priceView.setText(getString(R.string.withdrawn_price_message));
        } else {
            priceView.setText(TextUtils.isEmpty(iapPrice) ? getString(R.string.free):iapPrice);
        }

        stampModel.bindThumbnail(imageView, lockImageView, loadingContainer);

        // The grid is built on the handler 5 ms later. The scroll restore is queued from inside
        // that runnable, so it runs only after the adapter is attached and the content can reach
        // the saved offset.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stampAdapter = new StampGridAdapter();
                GridView stampList = rootView.findViewById(R.id.stamp_gallery);
                stampList.setAdapter(stampAdapter);
                stampList.setOnItemClickListener(stampAdapter);

                // Restore the saved scroll position
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.invalidate();
                        scrollView.setScrollY(scrollState);
                    }
                }, 1);
            }
        }, 5);

        // Runs right away, before the delayed grid setup.
        this.updateButtons();
    }

    /**
     * Retrying re-runs registration (loader 41) only for a purchased set; otherwise the tap does
     * nothing.
     */
    protected void onRetryClicked() {
        if (stampModel.isPurchased()) {
            this.startLoader(41);
        }
    }

    /**
     * The free check comes first, so a free set is always registered. An already purchased set
     * ignores the tap. When the free-get setting is on, a dialog is shown and its positive button
     * starts loader 45 in onDialogButton. Otherwise a normal purchase starts with redeeming
     * cleared.
     */
    protected void onFavoriteClicked() {

        if (stampModel.isFree()) {
            startLoader(41);
            return;
        }else if (stampModel.isPurchased()) {
            return;
        }
        // 購入
        if (new AppSettings(getContext()).isFreeGetStamp()) {
            // 無料引換え
            showStampFreeGetDialog();
            return;
        }

        redeeming = false;
        startPurchase(stampModel.getProductId());
    }

    /**
     * The purchase button goes straight to the inherited onPurchasesReady; the other cases call
     * this class's handlers.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.favorite_button:
                /* Favorite button clicked */
                this.onFavoriteClicked();
                break;
            case R.id.purchase_button:
                onPurchasesReady();
                break;
            case R.id.retry_button:
                /* Retry button clicked */
                this.onRetryClicked();
                break;
            case R.id.detail_terms:
                /* 注意事項webview */
                this.showTermsDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling a dialog aborts the pending purchase only when no set was ever loaded.
     */
    @Override
    public void onDialogCancel(DialogInterface dialog) {
        if (stampModel == null) {
            cancelPurchase();
        }
    }


    /**
     * Runs for any dialog button. A missing model cancels the purchase. Loader 45 starts only if
     * the free-get dialog is still attached under its tag and the positive button was pressed.
     * Always reports the click as handled.
     */
    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        if (stampModel == null) {
            cancelPurchase();
        }

        if (getParentFragmentManager().findFragmentByTag("StampFreeGetDialog") != null) {
            if (which == Dialog.BUTTON_POSITIVE) {
                this.startLoader(45);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps the offset in memory so it can be reapplied when the grid is rebuilt without a
        // saved-state bundle.
        scrollState = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved under the same key that initView reads.
        savedInstanceState.putInt("scroll_state", scrollView.getScrollY());
    }

    /**
     * Free takes priority over purchased: a free set shows the favorite icon, a purchased one
     * shows the chevron, and both hide the terms link. Otherwise the terms link is shown and the
     * icon is left as it was. INVISIBLE keeps the link's layout space.
     */
    protected void updateButtons() {
        if (stampModel.isFree()) {
            favoriteButton.setImageResource(R.drawable.favorite_selector_off);
            termsLink.setVisibility(View.INVISIBLE);
        }else if(stampModel.isPurchased()) {
            favoriteButton.setImageResource(R.drawable.chevron_selector_off);
            termsLink.setVisibility(View.INVISIBLE);
        }else {
            termsLink.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefers the in-memory set from StampDataManager, combined with its purchase record, and
     * otherwise loads the set by id. A null result makes initView fetch it with loader 43.
     */
    protected StampSetThumbnail loadStampModel() {
        StampSetItem stampSet = StampDataManager.getInstance().findStampSet(stampId);
        if (stampSet != null) {
            return StampSetThumbnail.loadStampSetWithPurchase(getContext(), stampSet);
        }

        return StampSetThumbnail.loadStampSet(getContext(), stampId);
    }

    /**
     * Handles loader 43. On success it builds the model from the API's set and purchase and
     * branches like initView. The purchase-flow branch leaves the loading state to that flow. On
     * failure it clears the model and shows the API's error message.
     */
    private void onStampLoaded(Loader result, Boolean success) {
        StampSetDetailApi stampsApi = (StampSetDetailApi) result;

        if (success) {
            // Retrieve the stamp information from API.
            stampModel = new StampSetThumbnail(stampsApi.getStampSet(), stampsApi.getPurchase());

            if (isRedeemable()) {
                setLoading(false);
                startLoader(5);
            } else if (stampModel.isFree() || !TextUtils.isEmpty(stampModel.getPrice())) {
                onPurchaseFinished();
                setLoading(false);
            } else {
                startPurchaseFlow();
            }
        }else {
            stampModel = null;
            setLoading(false);
            showMessage(stampsApi.getErrorMessage());
        }
    }

    /**
     * Handles loader 5. On success it applies the same render-or-lookup choice as initView,
     * without the redeem check. On failure it clears the model and shows the error.
     */
    private void onAccountChecked(Loader result, Boolean success) {
        ApiResultLoader accountApi = (MembershipStatusApi) result;

        if (success) {
            if (stampModel.isFree() || !TextUtils.isEmpty(stampModel.getPrice())) {
                onPurchaseFinished();
                setLoading(false);
            } else {
                startPurchaseFlow();
            }
        }else {
            stampModel = null;
            setLoading(false);
            showMessage(accountApi.getErrorMessage());
        }
    }

    /**
     * Handles the registration result (loader 41). On success it shows a toast and notifies the
     * activity if it implements StampDetailFragment2.StampDetailListener; otherwise it shows the
     * task's error message.
     */
    private void onPurchaseFinished(Boolean success, Loader result) {
        setLoading(false);
        if (success) {
            Toast.makeText(getContext(), R.string.stamp_set_add_same_stamps_msg, Toast.LENGTH_SHORT).show();

            if (getActivity() instanceof StampDetailFragment2.StampDetailListener) {
                ((StampDetailFragment2.StampDetailListener) getActivity()).onStampUpdated();
            }
        }else {
            ApiResultLoader loader = (ApiResultLoader) result;
            showMessage(loader.getErrorMessage());
        }
    }

    /**
     * After a free grant the set counts as purchased, so registration follows and the buttons
     * switch to the chevron state.
     */
    private void onFreeStampGranted() {
        setLoading(false);
        startLoader(41);
        this.updateButtons();
    }

    /**
     * Handles a failed free grant (loader 45) by showing the task's error.
     */
    private void onPurchaseFailed(Loader result) {
        ApiResultLoader loader = (StampSetPurchaseTask) result;

        setLoading(false);
        showMessage(loader.getErrorMessage());
    }

    /**
     * Handles a result only while purchasing is set, then clears it, so a second delivery is
     * dropped. The early returns also skip destroying the loader at the end.
     */
    public void onLoaderResult(final Loader result, Boolean success) {
        if (!purchasing) {
            // Already handled
            return;
        }

        purchasing = false;
        loaded = true;
        this.loaderId = 0;

        // The local variable shadows the field, which was just reset to 0; it carries the finished
        // loader's real id.
        final int loaderId = result.getId();

        if (this.handleLoaderResult(result)) {
            return;
        }

        // A deleted-account status from any API loader shows a non-cancelable close dialog and
        // stops before dispatch.
        if (result instanceof ApiResultLoader) {
            int status = ((ApiResultLoader) result).getStatusCode();
            // 退会済の場合
            if (status == ApiResultLoader.STATUS_ACCOUNT_DELETED) {
                MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
                builder.setTitle(R.string.s_error_title)
                        .setMessage(getContext().getString(R.string.error_message_already_account_delete))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setType(DialogButtonType.TYPE_CLOSE)
                        .setCancelable(false);
                builder.build().show(getParentFragmentManager(), "already_account_delete");
                return;
            }
        }


        // UI work is posted to the handler. For loader 45, the model's purchase flag is set here,
        // before the post, so later checks already see it as purchased.
        switch (loaderId) {
            case 43:
                handler.post(() -> {
                    onStampLoaded(result, success);
                });
                break;
            case 5:
                handler.post(() -> {
                    onAccountChecked(result, success);
                });
                break;
            case 41:
                handler.post(() -> {
                    onPurchaseFinished(success, result);
                });
                break;
            case 45:
                if (success) {
                    // Mark the purchase as done; a set bought for the first time has no purchase yet.
                    if (stampModel.purchase == null) {
                        stampModel.purchase = new PurchaseItem(stampModel.getProductId());
                    }
                    stampModel.purchase.isPurchased = true;
                    handler.post(() -> {
                        onFreeStampGranted();
                    });
                }else {
                    handler.post(() -> {
                        onPurchaseFailed(result);
                    });
                }
                break;
            default:
                break;
        }

        // Drops the finished loader so a later start with the same id is not tied to this result.
        LoaderManager.getInstance(this).destroyLoader(loaderId);
    }

    /**
     * Loader data is cast to Boolean; any other type would throw ClassCastException here.
     */
    @Override
    public void onLoadFinished(Loader result, Object data) {
        onLoaderResult(result, (Boolean) data);
    }

    /**
     * Maps ids to loaders: 43 fetches set details by stampId, 5 checks membership, 41 registers
     * the set, and 45 redeems it for free. 41 and 45 need a non-null stampModel. Unknown ids give
     * null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case 43:
                return new StampSetDetailApi(getContext(), stampId);
            case 5:
                return new MembershipStatusApi(getContext());
            case 41:
                return new StampRegisterTask(getContext(), stampModel.stampSet);
            case 45:
                return new StampSetPurchaseTask(getContext(), stampModel.stampSet);
            default:
                return null;
        }
    }

    /**
     * Takes a snapshot of the model's stamps when it is built; later changes to the model do not
     * reach the grid. Null contents leave the list null, which reads as an empty grid.
     */
    class StampGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater = null;
        List<StampThumbnailItem> stamps;

        public StampGridAdapter() {
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ConanStore store = new ConanStore(getContext());
            // The local store is open only around the call to getContents.
            store.openReadable();

            List<StampItem> contents = stampModel.getContents();
            store.close();

            if (contents != null) {
                stamps = new ArrayList<StampThumbnailItem>(contents.size());
                for (StampItem stamp: contents) {
                    stamps.add(new StampThumbnailItem(stamp));
                }
            }
        }

        @Override
        public int getCount() {
            return stamps == null ? 0 : stamps.size();
        }

        @Override
        public StampThumbnailItem getItem(int position) {
            // Out-of-range positions, or a null list, return null instead of throwing.
            return (stamps != null && position < stamps.size()) ? stamps.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled row views are reused, and only a new row is inflated.
            if (view == null) {
                view = this.inflater.inflate(R.layout.row_stamp, viewGroup, false);
            }

            ListItem item = getItem(position);

            AsyncUrlImageView imageNormal = view.findViewById(R.id.list_item_thumbnail);
            ImageView imageLock = view.findViewById(R.id.lock_image);
            View loading = view.findViewById(R.id.loading_container);
            // The spinner is hidden before binding; the item's bindThumbnail receives it along
            // with the image views.
            loading.setVisibility(View.INVISIBLE);

            item.bindThumbnail(imageNormal, imageLock, loading);

            return view;
        }

        /**
         * The bounds check mirrors getItem; the selected stamp's id goes to the activity only if
         * it implements OnStampSelectedListener.
         */
        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            if (this.stamps != null && position < this.stamps.size()) {
                StampThumbnailItem selected = this.stamps.get(position);
                FragmentActivity activity = getActivity();
                if (activity instanceof OnStampSelectedListener) {
                    ((OnStampSelectedListener) activity).onStampSelected(selected.getId());
                }
            }
        }
    }

    /**
     * Shows the terms page in a non-cancelable dialog with a WebView. Links are handed to an
     * external viewer. The continue button needs connectivity, and then it records the terms as
     * accepted in AppSettings and closes the dialog.
     */
    protected void showTermsDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.fragment_chrome_cache_dialog);
        dialog.setCancelable(false);

        WebView webView = dialog.findViewById(R.id.chrome_cache_webView);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            // Both the String and the WebResourceRequest overloads route to openInBrowser, so
            // older and newer WebView versions behave the same.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return openInBrowser(uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return openInBrowser(uri);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // WebViewClient load-error codes are negative, so only connection-level failures
                // show the message.
                if (errorCode < 0) {
                    showMessage(getString(R.string.http_connection_error_message));
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (error.getErrorCode() < 0) {
                    showMessage(getString(R.string.http_connection_error_message));
                }
            }

            // Only http and https links open through an ACTION_VIEW intent; other schemes are
            // dropped. It always returns true, so the WebView never navigates away from the terms
            // page.
            private boolean openInBrowser(Uri uri) {
                if ("http".equals(uri.getScheme())
                        || "https".equals(uri.getScheme())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    StampDetailFragment.this.startActivity(intent);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        View btn = dialog.findViewById(R.id.chrome_cache_button_continue);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, the dialog stays open and the terms stay unaccepted.
                if (!NetworkUtils.isConnected(requireContext())) {
                    showMessage(getString(R.string.http_connection_error_message));
                }else {
                    AppSettings settings = new AppSettings(requireContext());
                    settings.setTerm(true);
                    dialog.dismiss();
                }
            }
        });
        // The URL comes from a string resource passed through AppUtils.buildUri.
        final String url = AppUtils.buildUri(getActivity(), getString(R.string.setting_term_url));
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        dialog.show();
    }

    /**
     * Reads the stored free-get time in milliseconds; a negative value means no date, giving
     * false. Otherwise it adds one calendar month and returns true only when today is strictly
     * later. For example, a time stored 45 days ago gives a cutoff about two weeks ago, so true;
     * one stored 10 days ago gives false.
     */
    public boolean isRedeemable() {
        AppSettings settings = new AppSettings(getContext());

        Calendar today = DateUtil.getCalendar();

        long diff = settings.getFreeGetStampDate();
        if (diff >= 0) {
            Calendar c = (Calendar) today.clone();
            c.setTimeInMillis(diff);
            c.add(Calendar.MONTH, 1);

            // Calendar.compareTo returns 1 only when today is after c; equal instants return 0 and
            // give false.
            return today.compareTo(c) >= 1;
        }
        return false;
    }
}
