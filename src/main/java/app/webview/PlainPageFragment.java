/*
 * Shows a plain web page, starting at the plain-top resource URL unless a start URL was set
 * through setPendingUrl before create(). It sends no POST parameters.
 */
package app.webview;

import java.util.ArrayList;

import app.pref.AppUtils;
import app.web.HookWebFragment;
import jp.co.sylalio.conanportal.android.app.R;

public class PlainPageFragment extends HookWebFragment {
    static String pendingUrl;

    /**
     * Reads the pending URL once and clears it, so only the next instance created gets it.
     */
    public static PlainPageFragment create() {
        PlainPageFragment fragment = new PlainPageFragment();
        String url = pendingUrl;
        if (url != null) {
            fragment.setStartUrl(url);
            setPendingUrl(null);
        }
        return fragment;
    }

    public static synchronized void setPendingUrl(String url){
        pendingUrl = url;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_plain);
    }

    @Override
    protected ArrayList getPostParams() {
        return null;
    }

    @Override
    public String getDefaultUrl() {
        return AppUtils.buildUri(getContext(), getString(R.string.url_plain_top));
    }
}
