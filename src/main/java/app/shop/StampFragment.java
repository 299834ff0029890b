/*
 * Offers stamp purchases: a fixed grid of stamp pictures plus one buy button bound to the first
 * scheduled stamp product. Loader 13, a StampScheduleApi, feeds handleStampLoadResult.
 * onStampsLoaded stores the items, and collectProductIds hands their product ids to
 * launchPurchaseFlow from PurchaseFragment. onPurchasesUpdated then calls onPurchaseFinished to
 * rebuild the grid and bind the button. When loaded is already true, initView uses
 * StampScheduleApi.loadPurchases and requests again only if that list is null or empty. A text
 * link opens the terms page in a dialog.
 */
package app.shop;

import jp.co.sylalio.conanportal.android.R;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiResultLoader;
import app.api2.StampScheduleApi;
import app.db.ConanStore;
import app.dialog.MessageDialogFragment;
import app.dialog.type.DialogButtonType;
import androidx.loader.content.Loader;
import app.log.Logger2;
import app.pref.AppSettings;
import app.pref.AppUtils;
import app.stamp.StampPurchaseBinder;
import app.util.NetworkUtils;
import util.ResourceUtil;
import app.web.PurchaseFragment;

import jp.co.sylalio.conanportal.android.app.model.PurchaseItem;
import jp.co.sylalio.conanportal.android.app.model.ScheduleStampItem;

public class StampFragment extends PurchaseFragment implements View.OnClickListener {

    GridView gridView;
    /**
     * Untyped list of ScheduleStampItem from the loader or the cache; collectProductIds and
     * buildStampItems cast its elements to that type.
     */
    List stamps;
    /**
     * One StampPurchaseBinder per stamp, rebuilt in onPurchaseFinished; only the first entry is
     * bound to a view.
     */
    List stampItems;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_stamp;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_stamp_buy);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        gridView = rootView.findViewById(R.id.gridview);
        rootView.findViewById(R.id.stamp_item_buy_button).setOnClickListener(this);
        TextView textLink;
        textLink = rootView.findViewById(R.id.text_link);

        // This link is never hidden here, so it is visible from the start.
        textLink.setPaintFlags(textLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textLink.setOnClickListener(view -> onLinkClicked(view));
        if (loaded) {
            stamps = new StampScheduleApi(getContext()).loadPurchases();
            if (null != stamps && 0 < stamps.size()) {
                onPurchaseFinished();
                return;
            }
        }
        // Resetting loaded lets handleStampLoadResult accept the coming result instead of
        // returning early.
        loaded = false;
        loadStamps();
    }
    private void onLinkClicked(View view) {
        showWebDialog();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleStampLoadResult(loader, (Boolean) data);
    }

    @Override
    protected int getLoaderId() {
        return LOAD_STAMP_LOADER_ID;
    }

    @Override
    protected void onPurchasesUpdated(boolean success) {
        super.onPurchasesUpdated(success);
        onPurchaseFinished();
    }

    /**
     * The grid adapter ignores stamps and always shows the same fixed cells. stamps must hold at
     * least one item, because only the first binder is bound to rootView and get(0) throws on an
     * empty list.
     */
    @Override
    protected void onPurchaseFinished() {
        StampAdapter adapter = new StampAdapter();
        gridView.setAdapter(adapter);
        stampItems = buildStampItems(stamps);
        ((StampPurchaseBinder) stampItems.get(0)).bindView(rootView);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.stamp_item_buy_button) {
            // The tag must already be a StampPurchaseBinder when the button is tapped; a null tag
            // throws at isPurchased. Taps on purchased products are ignored.
            StampPurchaseBinder item = (StampPurchaseBinder) view.getTag();
            if (!item.isPurchased()) {
                startPurchase(item.getProductId());
            }
        }
    }

    /**
     * One readable ConanStore session covers the loop. The list keeps input order: one
     * StampPurchaseBinder per item, paired with the purchase record found for its productId.
     */
    List buildStampItems(List<ScheduleStampItem> items) {
        ConanStore store = new ConanStore(getContext());
        store.openReadable();
        List list = new ArrayList();
        for (ScheduleStampItem item : items) {
            PurchaseItem purchase = store.getPurchase(item.productId);
            StampPurchaseBinder view = new StampPurchaseBinder(item, purchase);
            list.add(view);
        }
        store.close();

        return list;
    }


    /**
     * Only id 13 is known; any other id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case LOAD_STAMP_LOADER_ID:
                loader = new StampScheduleApi(getContext());
                break;
            default:
                break;
        }
        return loader;
    }

    /**
     * Skipped when loaded is true. It also stops when handleLoaderResult returns true or the
     * account is deleted. Otherwise it posts onStampsLoaded to handler and destroys the loader
     * right away, while the posted code still reads the captured loader.
     */
    public void handleStampLoadResult(Loader loader, Boolean resultCode) {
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

        handler.post(() -> onStampsLoaded(loader, resultCode));
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
    }

    /**
     * On success, stores the items and moves on to product-id collection without touching the
     * grid. On failure, clears purchasing and loading and shows the loader's error message.
     */
    private void onStampsLoaded(Loader loader, Boolean resultCode) {
        StampScheduleApi api = (StampScheduleApi) loader;
        if (resultCode) {
            stamps = api.getItems();
            collectProductIds();
        } else {
            purchasing = false;
            setLoading(false);
            showMessage(api.getErrorMessage());
        }
    }

    /**
     * A null list still reaches launchPurchaseFlow as an empty id list. The cast assumes every
     * element is a ScheduleStampItem.
     */
    private void collectProductIds() {

        ArrayList<String> productIdList = new ArrayList<String>();
        if (null != this.stamps) {
            for (ScheduleStampItem item : (List<ScheduleStampItem>) this.stamps) {
                productIdList.add(item.productId);
            }
        }
        launchPurchaseFlow(productIdList);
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
     * Non-cancelable terms dialog. Its close button dismisses it only with network access, first
     * saving setTerm(true); otherwise it shows the connection error and stays open.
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

            // Both overloads return true, which keeps tapped links out of the dialog and hands
            // them to openInBrowser.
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

    protected void loadStamps() {
        this.startLoader(LOAD_STAMP_LOADER_ID, null);
    }

    /**
     * Must match the case in onCreateLoader and the value getLoaderId returns.
     */
    static final int LOAD_STAMP_LOADER_ID = 13;

    /**
     * Fixed-size adapter that reads only resources, never stamps or stampItems.
     */
    class StampAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        public StampAdapter() {
            this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // 33 cells: positions 0 to 31 show a stamp, and position 32 is an empty filler.
            return 33;
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // Recycles convertView when one is given, so each branch below resets both the image
            // and the text.
            if (v == null) {
                v = inflater.inflate(R.layout.stamp_product_item, parent, false);
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.stamp_pic_img);
            TextView stampIdView = v.findViewById(R.id.stamp_index);

            if (pos < 32) {
                // Drawable names are 1-based: position 0 loads stamp_icon_base_name + "1", and
                // position 31 loads + "32". stamp_description_list needs at least 32 entries, read
                // 0-based.
                imageView.setImageResource(ResourceUtil.getDrawableId(getContext(), getString(R.string.stamp_icon_base_name) + String.valueOf(pos + 1)));

                stampIdView.setText(getResources().getStringArray(R.array.stamp_description_list)[pos]);
                imageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the filler cell keeps its size.
                imageView.setVisibility(View.INVISIBLE);
                stampIdView.setText("");
            }

            return v;
        }
    }
}
