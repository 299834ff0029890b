package app.favor2;

import W5.g_2;
import W5.l_2;

import app.pref.AppUtils;
import app.web.AbstractWebViewFragment;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.R;

/**
 * Web view screen with JavaScript on. It intercepts no URLs and sends no post parameters.
 */
public final class RealCardPresentFragment extends AbstractWebViewFragment {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }
    }

    @Override
    protected String getInitialUrl() {
        // The resource URL goes through AppUtils.generateUrl with the application context before
        // it is loaded.
        String url = AppUtils.generateUrl(getAppContext(), getString(R.string.url_black_card_present));
        l_2.d(url, "generateUrl(applicationC\u2026.url_black_card_present))");
        return url;
    }

    @Override
    protected String getScreenName() {
        String string = getString(R.string.screen_name_real_card_present);
        l_2.d(string, "getString(R.string.screen_name_real_card_present)");
        return string;
    }

    @Override
    protected boolean handleUrl(String url) {
        // Returning false leaves every URL to the base class.
        return false;
    }

    @Override
    protected boolean isJavaScriptEnabled() {
        return true;
    }

    @Override
    protected ArrayList getPostParams() {
        // Null, paired with shouldPostUrl returning false.
        return null;
    }

    @Override
    protected boolean shouldPostUrl() {
        return false;
    }
}
