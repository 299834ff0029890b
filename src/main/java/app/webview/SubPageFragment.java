/*
 * Shows the my-page web view. onPause sets the my-page init flag in AppSettings and onResume,
 * finding it set, loads the default my-page URL and clears it, so coming back to this fragment
 * starts over at the top.
 */
package app.webview;

import java.util.ArrayList;

import app.pref.AppSettings;
import app.pref.AppUtils;
import app.web.HookWebFragment;
import jp.co.sylalio.conanportal.android.app.R;

public class SubPageFragment extends HookWebFragment {
    static String pendingUrl;

    /**
     * Takes the pending URL for this instance only and clears it, so the next create() starts at
     * the default URL.
     */
    public static SubPageFragment create() {
        SubPageFragment fragment = new SubPageFragment();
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
    public void onResume() {
        super.onResume();

        AppSettings appsettings = new AppSettings(getContext());
        // The flag is cleared after loading, so only the first resume after a pause reloads.
        if(appsettings.isMypageInit()) {
            webView.loadUrl(getDefaultUrl());
            appsettings.setMypageInit(false);
        }
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_mypage);
    }

    @Override
    protected ArrayList getPostParams() {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppSettings appsettings = new AppSettings(getContext());
        appsettings.setMypageInit(true);
    }

    @Override
    public String getDefaultUrl() {
        return AppUtils.buildUri(getContext(), getString(R.string.url_mypage_top));
    }
}
