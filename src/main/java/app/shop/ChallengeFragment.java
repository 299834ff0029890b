/*
 * Lists challenge items in a two-column grid and starts a purchase when an unpurchased one is
 * tapped. On first show it starts loader 15, a ChallengeListApi. handleLoadResult screens the
 * result, onChallengesLoaded stores the items, and collectSkus passes their SKUs to
 * launchPurchaseFlow from PurchaseFragment. When purchases are updated, onPurchaseFinished pairs
 * each item with its ConanStore purchase record and fills the grid. If loaded is already true,
 * initView reads the saved list from ChallengeListApi.loadPurchases and skips the request when
 * that list is non-empty.
 */
package app.shop;

import jp.co.sylalio.conanportal.android.R;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.api.ApiResultLoader;
import app.api2.ChallengeListApi;
import app.comic.list.ComicListAdapter;
import app.db.ConanStore;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import androidx.loader.content.Loader;
import app.log.Logger2;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.stamp.ChallengeItemView;
import app.util.NetworkUtils;
import app.web.PurchaseFragment;

import jp.co.sylalio.conanportal.android.app.model.ChallengeItem;
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;

public class ChallengeFragment extends PurchaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    GridView gridView;
    TextView noDataView;
    /**
     * Items from the last successful load or from the cached list; collectSkus and
     * onPurchaseFinished read them.
     */
    List<ChallengeItem> challenges;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_challenge;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_challenge);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        super.initView(savedInstanceState);
        gridView = rootView.findViewById(R.id.gridview);

        rootView.findViewById(R.id.go_shelf).setOnClickListener(this);
        // text_link starts invisible and is shown only in onChallengesLoaded for non-members, so
        // the cached path leaves it hidden. A tap on it opens the terms dialog.
        noDataView = rootView.findViewById(R.id.text_link);
        noDataView.setPaintFlags(noDataView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        noDataView.setOnClickListener(this);
        noDataView.setVisibility(View.INVISIBLE);

        // An empty or null cached list falls through to a fresh request. loaded is reset first so
        // that handleLoadResult does not drop the coming result.
        if (loaded) {
            challenges = new ChallengeListApi(getContext()).loadPurchases();
            if (null != challenges && 0 < challenges.size()) {
                onPurchaseFinished();
                return;
            }
        }
        loaded = false;
        loadChallenges();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Boolean) data);
    }

    @Override
    protected int getLoaderId() {
        return LOAD_CHALLENGE_LOADER_ID;
    }

    protected void loadChallenges() {
        startLoader(LOAD_CHALLENGE_LOADER_ID, null);
    }

    @Override
    protected void onPurchasesUpdated(boolean success) {
        super.onPurchasesUpdated(success);
        onPurchaseFinished();
    }

    /**
     * challenges must be non-null, because buildChallengeItems iterates it. The adapter and click
     * listener are replaced on each call.
     */
    @Override
    protected void onPurchaseFinished() {
        gridView.setNumColumns(2);
        gridView.setOnItemClickListener(this);

        gridView.setAdapter(new ComicListAdapter(getContext(), buildChallengeItems(challenges)));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.go_shelf) {
            Intent intent = new Intent();
            intent.putExtra("tab_index", 0);
            String challengeBuyurl = getResources().getStringArray(R.array.buy_urls)[4];
            String uri = AppUtils.buildUri(getContext(), challengeBuyurl);
            try {
                intent.setData(Uri.parse(URLEncoder.encode(uri, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            getActivity().setResult(107, intent);
            getActivity().finish();
        } else if (view.getId() == R.id.text_link) {
            showWebDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The cell's tag, not its position, identifies the item, so the adapter's views must carry
        // a ChallengeItemView tag to react.
        Object tag = view.getTag();
        if (tag instanceof ChallengeItemView) {
            ChallengeItemView challengeItemView = (ChallengeItemView) tag;
            if (challengeItemView.isPurchased()) {
                return;
            }

            startPurchase(challengeItemView.getSku());
        }
    }

    /**
     * Opens the store for reading once for the whole loop and closes it afterwards. The result
     * keeps the order of items: one ChallengeItemView per ChallengeItem, paired with the purchase
     * record found for its SKU.
     */
    List buildChallengeItems(List<ChallengeItem> items) {
        ConanStore store = new ConanStore(getContext());
        store.openReadable();

        List challenges = new ArrayList();
        for (ChallengeItem item : items) {
            PurchaseItem purchase = store.getPurchase(item.sku);
            ChallengeItemView view = new ChallengeItemView(item, purchase);
            challenges.add(view);
        }

        store.close();

        return challenges;
    }

    /**
     * Only id 15 is known; any other id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case LOAD_CHALLENGE_LOADER_ID:
                loader = new ChallengeListApi(getContext());
                break;
            default:
                break;
        }
        return loader;
    }

    /**
     * Skipped entirely when loaded is already true, and nothing more happens when
     * handleLoaderResult returns true. A deleted account shows a non-cancelable notice and stops.
     * Otherwise the item update is posted to handler and the loader is destroyed at once; the
     * posted code still reads the captured loader.
     */
    public void handleLoadResult(Loader loader, Boolean resultCode) {
        if (loaded) {
            return;
        }

        if (resultCode) {
            Logger2.log("TaskLoader Succeed.");
        } else {
            Logger2.log("TaskLoader Failed.");
        }

        if (handleLoaderResult(loader)) {
            return;
        }

        if (loader instanceof ApiResultLoader && ((ApiResultLoader) loader).getResultCode() == ApiResultLoader.STATUS_ACCOUNT_DELETED) {
            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
            builder.setTitle(R.string.notice_title)
                    .setMessage(getContext().getString(R.string.notice_already_account_delete))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setType(DialogButtonType.TYPE_CLOSE)
                    .setCancelable(false);
            builder.build().show(getParentFragmentManager(), "already_account_delete");
            return;
        }
        handler.post(() -> onChallengesLoaded(loader, resultCode));
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    /**
     * On success, stores the items and sets ChallengeItemView's member flag through a static call,
     * so the flag applies class-wide. It then continues into collectSkus without filling the grid
     * here. On failure, clears purchasing and loading and shows the loader's error message.
     */
    private void onChallengesLoaded(Loader loader, Boolean resultCode) {
        ChallengeListApi api = (ChallengeListApi) loader;

        if (resultCode) {
            challenges = (List<ChallengeItem>) api.getItems();

            AppSettings settings = new AppSettings(getContext());
            ChallengeItemView.setMember(settings.isMember());
            if (!settings.isMember()) {
                noDataView.setVisibility(View.VISIBLE);
            }
            collectSkus();

        } else {
            purchasing = false;
            setLoading(false);
            showMessage(api.getErrorMessage());
        }
    }

    /**
     * A null list still calls launchPurchaseFlow, with an empty SKU list.
     */
    private void collectSkus() {

        ArrayList<String> skuList = new ArrayList<String>();
        if (null != this.challenges) {
            for (ChallengeItem item : challenges) {
                skuList.add(item.sku);
            }
        }
        launchPurchaseFlow(skuList);
    }

    private void openInBrowser(Uri uri) {
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Shows the terms page in a non-cancelable dialog, so the close button is the only way out. It
     * works only while the network is connected, recording agreement with setTerm(true) before
     * dismissing.
     */
    protected void showWebDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_web);
        dialog.setCancelable(false);

        WebView webView = (WebView) dialog.findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // WebViewClient's ERROR_* codes are negative, so each load failure shows the
                // network-connection message. The four-argument overload below covers older
                // platform versions.
                if (error.getErrorCode() < 0) {
                    showMessage(getString(R.string.error_network_connection));
                }
            }

            // Both overloads return true, so tapped links are handed to openInBrowser instead of
            // loading inside the dialog.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openInBrowser(Uri.parse(url));
                return true;
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                openInBrowser(request.getUrl());
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (errorCode < 0) {
                    showMessage(getString(R.string.error_network_connection));
                }
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isConnected(getAppContext())) {
                    new AppSettings(getAppContext()).setTerm(true);
                    dialog.dismiss();
                } else {
                    showMessage(getString(R.string.error_network_connection));
                }
            }
        });

        webView.loadUrl(AppUtils.buildUri(getActivity(), getString(R.string.term_url)));
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        dialog.show();
    }

    /**
     * Must match the case in onCreateLoader; getLoaderId also returns it.
     */
    static final int LOAD_CHALLENGE_LOADER_ID = 15;

}
