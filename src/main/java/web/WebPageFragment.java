package web;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.web.WebPageFragment2;

/**
 * A web page that offers a product, with the product's price handed to the page as its "price"
 * parameter (none when the price is not known).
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
        String url = requireArguments().getString("url");
        String price = requireArguments().getString("price");
        if (url != null && price != null) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("price", price).build().toString();
        }
        loadPage(url);
    }
}
