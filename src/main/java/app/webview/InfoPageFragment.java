/*
 * Shows the info page in a web view and, on each resume and each page load, tells the MainActivity
 * host when AppSettings says the info has not been read. A start URL can be handed over through
 * pendingUrl before create().
 */
package app.webview;

import android.webkit.WebView;

import java.util.ArrayList;

import app.pref.AppSettings;
import app.pref.AppUtils;
import app.web.HookWebFragment;
import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.MainActivity;

public class InfoPageFragment extends HookWebFragment {
    static String pendingUrl;

    public static InfoPageFragment create() {
        InfoPageFragment fragment = new InfoPageFragment();
        String url = pendingUrl;
        if (url != null) {
            fragment.setStartUrl(url);
            setPendingUrl(null);
        }
        return fragment;
    }

    public static synchronized void setPendingUrl(String url) { pendingUrl = url; }

    /**
     * Despite its name, only the info-read flag is checked. The host must be a MainActivity, or
     * the cast throws.
     */
    private void checkNetwork() {
        MainActivity activity = (MainActivity) getActivity();
        if (!new AppSettings(getContext()).isInfoRead()) {
            activity.onInfoUnread();
        }
    }

    public void onResume() {
        super.onResume();
        checkNetwork();
    }

    protected String getScreenName() {
        return getString(R.string.screen_info);
    }

    protected ArrayList getPostParams() {
        return null;
    }

    protected void loadInitialUrl() {
        super.loadInitialUrl();
    }

    protected void onPageLoaded(WebView view, String url) {
        super.onPageLoaded(view, url);
        // Skips the check once the fragment is detached, as getContext() then returns null.
        if (getContext() == null) return;
        checkNetwork();
    }

    public String getDefaultUrl() {
        return AppUtils.buildUri(getContext(), getString(R.string.url_info));
    }

}
