package web;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.billing.BillingActivity;
import app.scheme.ResourceStringMatcher;
import app.web.WebPageFragment2;
import jp.co.sylalio.conanportal.android.R;

/**
 * A web page that offers a product, with the product's price handed to the page as its "price"
 * parameter (none when the price is not known). The page's purchase link (the purchase scheme,
 * with the product as its host) starts that subscription through the host screen.
 */
public class WebPageFragment extends WebPageFragment2 {

    public static Fragment newInstance(String url, String price) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("price", price);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((WebView) view.findViewById(R.id.webView)).setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String link) {
                Uri uri = Uri.parse(link);
                if (!new ResourceStringMatcher(requireContext(), uri.getScheme()).matchesOption1()) {
                    return false;
                }
                ((BillingActivity) requireActivity()).openLink(uri.getAuthority());
                return true;
            }
        });
        String url = requireArguments().getString("url");
        String price = requireArguments().getString("price");
        if (url != null && price != null) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("price", price).build().toString();
        }
        loadPage(url);
    }
}
