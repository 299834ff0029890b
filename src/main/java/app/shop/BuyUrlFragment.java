/*
 * Web page fragment for the buy screen that starts from a decoded URL or from the buy_top_url
 * resource, and sends main-tab links back to BuyActivity.finishWithTab.
 */
package app.shop;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import app.pref.AppUtils;
import app.web.HookWebFragment;

import jp.co.sylalio.conanportal.android.app.R;

import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;

public class BuyUrlFragment extends HookWebFragment {

    public BuyUrlFragment() {
        // Required empty public constructor
    }

    /**
     * Decodes with UTF-8, so "a%2Fb+c" becomes "a/b c". A null url leaves the start URL unset.
     */
    public static BuyUrlFragment fromEncodedUrl(String url) throws UnsupportedEncodingException {
        BuyUrlFragment page = new BuyUrlFragment();
        if (null != url) {
            page.setStartUrl(URLDecoder.decode(url, "UTF-8"));
        }
        return page;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_buy);
    }

    @Override
    protected ArrayList getPostParams() {
        return null;
    }

    @Override
    protected void openMainTabUrl(int tabIdx, String url) {
        ((BuyActivity) getActivity()).finishWithTab(tabIdx, url);
    }

    @Override
    public String getDefaultUrl() {
        return AppUtils.buildUri(getContext(), getString(R.string.buy_top_url));
    }


}
