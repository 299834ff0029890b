/*
 * Configures the shared web-view base class for one page: the address is a string resource passed
 * through AppUtils.buildUri with the application context, and the screen name is another resource.
 * The other hooks fix the page's behaviour: JavaScript is on, handleUrl claims no URL, there are
 * no post parameters and shouldPostUrl is false.
 */
package app.favor2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.pref.AppUtils;
import app.web.AbstractWebViewFragment;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.R;

public final class RealCardPresentFragment extends AbstractWebViewFragment {
    public static final Companion companion = new Companion(null);

    /**
     * Holds nothing; the public constructor taking a marker only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    protected String getInitialUrl() {
        String url = AppUtils.buildUri(getAppContext(), getString(R.string.url_black_card_present));
        Intrinsics.checkNotNullExpressionValue(url, "generateUrl(applicationC\u2026.url_black_card_present))");
        return url;
    }

    @Override
    protected String getScreenName() {
        String string = getString(R.string.screen_name_real_card_present);
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.screen_name_real_card_present)");
        return string;
    }

    @Override
    protected boolean handleUrl(String url) {
        return false;
    }

    @Override
    protected boolean isJavaScriptEnabled() {
        return true;
    }

    @Override
    protected ArrayList getPostParams() {
        return null;
    }

    @Override
    protected boolean shouldPostUrl() {
        return false;
    }
}
