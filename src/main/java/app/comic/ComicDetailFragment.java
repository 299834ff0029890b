/*
 * Base screen for one comic or stamp-set detail page. It reads the id and set flag from its
 * arguments, loads details with loader 12 and a version check with loader 2, and fills the views
 * once data and a price are present. initView starts the detail loader unless the data is already
 * present; results go through deliverLoadResult, which posts handling to the handler and then
 * destroys the loader. A price-less item triggers a price query, and pressing buy runs the version
 * check first, so only a passing check starts the purchase. Subclasses supply populateViews and
 * onReadClicked.
 */
package app.comic;

import app.api.portal.VersionCheckApi;
import app.api2.ComicDetailApi;
import app.billing.BaseActivity;
import app.db.ConanStore;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import app.log.Logger2;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.stamp.ComicBuyItem;
import app.web.PurchaseFragment;

import app.util.NetworkUtils;
import app.callback.ResultCallback;
import app.api.ApiResultLoader;
import androidx.loader.content.Loader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.ComicLoadingActivity;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;
import jp.co.sylalio.conanportal.android.app.gui.ShelfActivity;
import jp.co.sylalio.conanportal.android.app.gui.StampActivity;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

/**
 * Also serves as the SD-card permission callback for the preview path: onPreviewClicked registers
 * this fragment with the host, and onSdPermissionAgreed opens the temporary preview.
 */
public abstract class ComicDetailFragment extends PurchaseFragment implements View.OnClickListener, ResultCallback
{
    protected abstract void populateViews();

    /** コミックのリソースID */
    int comicId;
    /** スタンプセットの情報 **/
    boolean setFlag;
    /** CTA: 購入 **/
    ImageButton buyButton;
    /** CTA: 読む, ダウンロード */
    ImageButton readButton;
    /**
     * Preview-terms link; updateBuyButtons shows it only while the item is unpurchased.
     */
    TextView detailLinkText;
    /** 現在のスクロールビューのスクロール位置 */
    int scrollPosition;

    /**
     * Null until initView builds it from comicId and setFlag; isDataLoaded treats null as not
     * loaded.
     */
    ComicBuyItem comicInfo = null;

    /**
     * Contents from the last successful detail load. Stays null when the page was drawn without a
     * load, which ComicGridFragment uses to choose its grid source.
     */
    List comicItems = null;

    public ComicDetailFragment() {
        scrollPosition = 0;
    }

    /**
     * Opens the shelf with ShelfActivity.maintenanceKey set to true. The host class is dispatched the same way
     * as elsewhere; any other host is cast to StampActivity.
     */
    private void openShelf() {
        Intent intent = new Intent(getActivity(), ShelfActivity.class);
        intent.putExtra(ShelfActivity.maintenanceKey, true);

        // The host is told apart by its simple class name. Each branch stores request code 102 on
        // the host before launching through that host's own launcher.
        if (getActivity().getClass().getSimpleName().equals("MainActivity")) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.pendingRequestCode = 102;
                mainActivity.activityLauncher.launch(intent);
            }
        } else if (getActivity().getClass().getSimpleName().equals("BuyActivity")) {
            BuyActivity buyActivity = (BuyActivity) getActivity();
            if (buyActivity != null) {
                buyActivity.pendingRequestCode = 102;
                buyActivity.launcher.launch(intent);
            }
        } else {
            StampActivity stampActivity = (StampActivity) getActivity();
            if (stampActivity != null) {
                stampActivity.pendingRequestCode = 102;
                stampActivity.buyResultLauncher.launch(intent);
            }
        }
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_comic_page);
    }

    /**
     * Shows a non-cancellable alert whose only button sends the user to the shelf. A null or empty
     * message is replaced by the generic maintenance text.
     */
    private void showMaintenanceError(String message) {
        Logger2.log("showMaintenanceErrorDialog.");
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.version_check_maintenance);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.maintenance_title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        openShelf();
                        break;
                }
            }

        });
        builder.create().show();
    }

    /**
     * Wraps this item's SKU in a one-element list for launchPurchaseFlow.
     */
    private void loadPurchaseItems() {
        ArrayList items = new ArrayList();
        items.add(comicInfo.getSku());
        launchPurchaseFlow(items);
    }

    /**
     * "id" and "set_flag" are the keys initView reads; for example, createArguments(7, true) makes
     * a stamp-set page for id 7.
     */
    public static Bundle createArguments(int id, boolean isSet) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putBoolean("set_flag", isSet);
        return args;
    }

    /**
     * Runs on the handler after deliverLoadResult. On success, the detail loader keeps the API
     * contents and either asks for a price or draws the view. For the version check, a pending
     * update shows the update dialog, no update starts the purchase, error code 100 shows the
     * maintenance dialog and any other failure shows the API message.
     */
    private void handleLoadResult(Loader loader, Boolean isSuccess) {
        if (loader instanceof ComicDetailApi) {
            ComicDetailApi api = (ComicDetailApi) loader;
            if (isSuccess) {
                // comicInfo is created afresh after the load rather than reusing the one built in
                // initView.
                comicInfo = ComicBuyItem.create(getAppContext(), comicId, setFlag);
                comicItems = api.getContents();
                // Loading stays on while the price is missing; it ends only when the price query
                // finishes.
                if (TextUtils.isEmpty(comicInfo.getPrice())) {
                    loadPurchaseItems();
                }
                else {
                    // ロードが終了した
                    setLoading(false);
                    updateView();
                }
            }
            else {
                setLoading(false);
                showMessage(api.getMessage());
            }
        }
        else if (loader instanceof VersionCheckApi) {
            setLoading(false);
            VersionCheckApi api = (VersionCheckApi) loader;
            if (isSuccess) {
                if (api.isUpdateAvailable()) {
                    showUpdateDialog();
                }
                else {
                    startPurchaseFlow();
                }
            } else {
                if (api.getErrorCode() == 100) {
                    // メンテナンス中エラー
                    showMaintenanceError(api.getMessage());
                }
                else {
                    // その他のエラー
                    showMessage(api.getMessage());
                }
            }
        }
    }

    /**
     * Loader id 12 maps to ComicDetailApi in onCreateLoader and matches getLoaderId.
     */
    protected void startDetailTask() {
        super.startLoader(12, null);
    }

    /**
     * Loader id 2 maps to VersionCheckApi; the buy button runs this check before startPurchaseFlow
     * can be reached.
     */
    protected void startPurchaseTask() {
        super.startLoader(2, new Bundle());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so initView can restore scrollPosition after recreation; populateViews applies it
        // later.
        savedInstanceState.putInt("scroll_state", rootView.getScrollY());
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        super.initView(savedInstanceState);

        // 受け渡しパラメーターを取得する
        Bundle args = getArguments();
        // Requires arguments set through createArguments; a missing bundle fails here.
        comicId = args.getInt("id");
        setFlag = args.getBoolean("set_flag", false);
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scroll_state");
        }

        // 購入ボタンを設定します。
        ImageButton buyButton = rootView.findViewById(R.id.detail_buy_btn);
        buyButton.setOnClickListener(this);
        this.buyButton = buyButton;

        ImageButton readButton = rootView.findViewById(R.id.detail_read_btn);
        readButton.setOnClickListener(this);
        if (setFlag) {
            // スタンプセット用
            readButton.setImageResource(R.drawable.btn_download);
        }
        this.readButton = readButton;

        // プレビューボタンを設定します。
        TextView previewButton = rootView.findViewById(R.id.detail_link_text);
        this.detailLinkText = previewButton;
        previewButton.setPaintFlags(previewButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        previewButton.setOnClickListener(this);

        ImageButton previewLandscapeLink = rootView.findViewById(R.id.detail_preview_link_btn);
        // Stamp sets hide the landscape preview button but keep its space (INVISIBLE). For comics,
        // the link text is placed centred below that button.
        if (setFlag) {
            previewLandscapeLink.setVisibility(View.INVISIBLE);
        } else {
            previewLandscapeLink.setVisibility(View.VISIBLE);
            previewLandscapeLink.setOnClickListener(this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.detail_preview_link_btn);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            previewButton.setLayoutParams(params);
        }

        // 読み込み中ウィンドウを非表示
        if (!NetworkUtils.isConnected(getAppContext())) {
            rootView.findViewById(R.id.progress_panel).setVisibility(View.INVISIBLE);
        }

        comicInfo = ComicBuyItem.create(getAppContext(), comicId, setFlag);

        // With nothing present, the detail loader starts. Data present but no price starts the
        // price query. Otherwise loaded is set and the view is drawn at once.
        if (!isDataLoaded()) {
            Logger2.log("next startAPI");
            startDetailTask();
        }
        else {
            if (TextUtils.isEmpty(comicInfo.getPrice())) {
                // 購入データが未取得の場合
                // 購入データを取得する
                loadPurchaseItems();
            }
            else {
                // すべてのデータがロード済み
                loaded = true;
                updateView();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader data, Object result) {
        // The loader result must be a Boolean success flag; any other type fails the cast.
        deliverLoadResult(data, (Boolean) result);
    }

    @Override
    protected int getLoaderId() {
        // Same id as the detail loader started by startDetailTask.
        return 12;
    }

    @Override
    protected void onPurchasesUpdated(boolean isSubscription) {
        super.onPurchasesUpdated(isSubscription);

        // Only subscription updates refresh the buttons here; other updates run just the
        // superclass handling.
        if (!isSubscription) {
            return;
        }

        // Let's reflect the current state of this purchase to the button states.
        ConanStore store = new ConanStore(getAppContext());
        // The store is opened, read for this SKU and closed before updateView, so the buttons
        // follow the stored purchase state.
        store.openWritable();
        PurchaseItem item = store.getPurchase(comicInfo.getSku());
        comicInfo.setPurchaseItem(item);
        store.close();
        updateView();
    }

    @Override
    protected void onPurchaseHistoryRetrieved(boolean isSubscription) {
        // The purchase row is attached to comicInfo before super runs, so the superclass handling
        // sees the stored state.
        ConanStore store = new ConanStore(getAppContext());
        store.openWritable();
        PurchaseItem item = store.getPurchase(comicInfo.getSku());
        store.close();
        comicInfo.setPurchaseItem(item);
        super.onPurchaseHistoryRetrieved(isSubscription);
    }

    /**
     * The price query that loadPurchaseItems started has answered: the detail shows.
     */
    @Override
    protected void onPurchaseFinished() {
        setLoading(false);
        updateView();
    }

    @Override
    public void onSdPermissionAgreed() {
        // The host must be a BuyActivity. This fragment is unregistered as the SD callback, then
        // the loader activity opens with temp set and the temporary binary URL, under request code
        // 100.
        BuyActivity buyActivity = (BuyActivity) getActivity();

        buyActivity.setSdCardCallback(null);

        Intent intent = new Intent(getAppContext(), ComicLoadingActivity.class);
        intent.putExtra("comic_id", Integer.valueOf(comicInfo.getComicId()));
        intent.putExtra("spread_flag", comicInfo.isSpreadFlag());
        intent.putExtra("temp", true);
        intent.putExtra("group_id", comicInfo.getGroupId());
        intent.putExtra("binary_url", comicInfo.getComicItem().temp_url);
        buyActivity.pendingRequestCode = 100;
        buyActivity.launcher.launch(intent);
    }

    protected void updateView()
    {
        // The title goes to the comic-name view and the author to the article-name view. The
        // description view shows the price, or a fixed no-description string when the price is
        // empty. populateViews and updateBuyButtons run last, after the shared fields are set.
        Logger2.log("detailBase: updateview");
        TextView txvTitle = rootView.findViewById(R.id.detail_article_name);
        TextView txvSummary = rootView.findViewById(R.id.detail_description);
        TextView txvName = rootView.findViewById(R.id.detail_comic_name);
        AsyncUrlImageView url = rootView.findViewById(R.id.detail_thum_url);
        ImageView img = rootView.findViewById(R.id.detail_thum_img);
        View progressPanel = rootView.findViewById(R.id.progress_panel);

        // 作品名
        txvName.setText(comicInfo.getTitle());
        txvTitle.setText(comicInfo.getAuthor());
        String summary = comicInfo.getPrice();
        if (TextUtils.isEmpty(summary)) {
            summary = getString(R.string.stamp_no_description);
        }
        txvSummary.setText(summary);

        comicInfo.bindThumbnail(url, img, progressPanel);

        Logger2.log("detailBase: updateview:" + comicInfo.getTitle() + "," + comicInfo.getAuthor() + "," + comicInfo.getPrice());
        populateViews();
        updateBuyButtons();
    }

    @Override
    public void onClick(View v) {
        // Buy starts the version check, not the purchase itself. The read button goes to the
        // subclass, the landscape button to the preview path, and the link text opens the terms
        // dialog.
        switch (v.getId()) {
            case R.id.detail_buy_btn:
                startPurchaseTask();
                break;
            case R.id.detail_read_btn:
                onReadClicked();
                break;
            case R.id.detail_preview_link_btn:
                onPreviewClicked();
                break;
            case R.id.detail_link_text:
                showPreviewDialog();
                break;
        }
    }

    protected void updateBuyButtons() {
        // When purchased, only the read button shows; otherwise the buy button and preview link
        // show. INVISIBLE keeps layout space in both cases.
        if (comicInfo.isPurchased()) {
            buyButton.setVisibility(View.INVISIBLE);
            readButton.setVisibility(View.VISIBLE);
            detailLinkText.setVisibility(View.INVISIBLE);
        }
        else {
            buyButton.setVisibility(View.VISIBLE);
            readButton.setVisibility(View.INVISIBLE);
            detailLinkText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        // Ids other than 12 and 2 get null.
        if (loaderId == 12) {
            return new ComicDetailApi(getAppContext(), comicId, setFlag);
        } else if (loaderId == 2) {
            return new VersionCheckApi(getAppContext());
        }
        return null;
    }

    /**
     * True once comicInfo exists; ComicGridFragment adds a stricter store check.
     */
    protected boolean isDataLoaded() {
        if (comicInfo == null) {
            return false;
        }
        return true;
    }

    protected void startPurchaseFlow()
    {
        startPurchase(comicInfo.getSku());
    }

    protected void onPreviewClicked() {
        // The host must be a BuyActivity. The fragment registers itself as the SD callback before
        // the check. If storage passes, it calls onSdPermissionAgreed directly; otherwise it
        // returns with the callback left registered.
        BaseActivity buyActivity = (BuyActivity) getActivity();

        // Storageチェックは必要です。
        buyActivity.setSdCardCallback(this);

        if (!buyActivity.checkStorageForMode(false)) {
            return;
        }
        onSdPermissionAgreed();
    }

    protected abstract void onReadClicked();

    @Override
    public void onPause() {
        super.onPause();
        // Kept on pause so a later populateViews restores the same offset.
        scrollPosition = rootView.getScrollY();
    }

    protected void showPreviewDialog() {
        // Non-cancellable, so the only exit is the OK button, which closes the dialog only while
        // online.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_preview_term);
        dialog.setCancelable(false);

        final WebView webView = dialog.findViewById(R.id.dialog_preview_term_web_view);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads route through openUri, covering the string-based and
                // request-based WebView callbacks.
                return openUri(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openUri(request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // WebViewClient error constants are negative, so only WebView-level failures, not
                // HTTP statuses, show the no-connectivity message.
                if (error.getErrorCode() < 0) {
                    showMessage(getString(R.string.no_connectivity));
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (errorCode < 0) {
                    showMessage(getString(R.string.no_connectivity));
                }
            }

            private boolean openUri(Uri uri) {
                // http and https links open in an external activity, and every other scheme is
                // dropped. Returning true always keeps the WebView itself from navigating.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    Intent externalBrowserIntent = new Intent();
                    externalBrowserIntent.setAction(Intent.ACTION_VIEW);
                    externalBrowserIntent.setData(uri);
                    startActivity(externalBrowserIntent);
                }

                return true;
            }
        });

        View okBtn = dialog.findViewById(R.id.dialog_preview_term_ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance of the terms is stored and the dialog closes only when online.
                // Offline, the user sees the connectivity message and the dialog stays open.
                if (NetworkUtils.isConnected(getContext())) {
                    AppSettings settings = new AppSettings(getContext());
                    settings.setTerm(true);
                    dialog.dismiss();
                }
                else {
                    showMessage(getString(R.string.no_connectivity));
                }
            }
        });

        webView.loadUrl(AppUtils.buildUri(getActivity(), getString(R.string.preview_help_url)));

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        dialog.show();
    }

    /**
     * Logs the outcome and gives the superclass handleLoaderResult first refusal. It then handles
     * error code 99 with a close-only dialog. Either of those ends the call without posting the
     * result or destroying the loader.
     */
    public void deliverLoadResult(Loader loader, Boolean isSuccess) {
        if (isSuccess) {
            Logger2.log("TaskLoader Succeed.");
        } else {
            Logger2.log("TaskLoader Failed.");
        }

        if (handleLoaderResult(loader)) {
            return;
        } else if (loader instanceof ApiResultLoader) {
            ApiResultLoader result = (ApiResultLoader) loader;
            if (result.getErrorCode() == 99) {
                // ユーザーアカウントが削除された時に発生する可能性がある。
                MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
                builder.setTitle(R.string.error)
                    .setMessage(getAppContext().getString(R.string.login_in_another_device))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setType(DialogButtonType.TYPE_CLOSE)
                    .setCancelable(false);
                builder.build().show(getFragmentManager(), "already_account_delete");
                return;
            }
        }

        // Handling is posted to the handler and the loader is then destroyed by id; for example,
        // loader 12 reaching here runs handleLoadResult's detail branch.
        handler.post(() -> handleLoadResult(loader, isSuccess));

        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }
}
