/*
 * Web view fragment for options pages, set up from its arguments: the initial URL, the screen name
 * and an optional cache flag. handleUrl intercepts two custom schemes. One closes the host
 * activity with a cancel; the other asks for confirmation before opening a URL in an outside
 * browser. The confirmation dialog carries its target URL in its own arguments under the tag
 * warn_domain, and onDialogButton reads it back from there when the positive button is pressed.
 */
package app.options.web;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.fragment.app.Fragment;

import browser.BrowserLauncher;
import app.dialog.type.DialogButtonType;
import app.dialog.type.DialogCallback;
import app.log.Logger2;
import app.dialog.MessageDialogFragment;
import app.scheme.ResourceStringMatcher;
import app.web.AbstractWebViewFragment;

import java.util.ArrayList;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.OptionsActivity;

public class OptionsWebFragment extends AbstractWebViewFragment implements DialogCallback {
    /**
     * Read from the "flag" argument in initView; only newInstanceWithCache sets that argument.
     */
    boolean useCache = false;

    public static OptionsWebFragment newInstance(final String initialUrl, String screenName) {
        OptionsWebFragment fragment = new OptionsWebFragment();
        Bundle args = new Bundle();
        args.putString("url", initialUrl);
        args.putString("screen_name", screenName);
        fragment.setArguments(args);
        return fragment;
    }

    public static OptionsWebFragment newInstanceWithCache(final String initialUrl, String screenName, boolean useCache) {
        OptionsWebFragment fragment = new OptionsWebFragment();
        Bundle args = new Bundle();
        args.putString("url", initialUrl);
        args.putString("screen_name", screenName);
        args.putBoolean("flag", useCache);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getScreenName() {
        return getArguments().getString("screen_name");
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        useCache = getArguments().getBoolean("flag", false);
        // With the flag, cached pages are used even when stale, and the network is used only when
        // nothing is cached.
        if (useCache) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    @Override
    protected ArrayList getPostParams() {
        // Pages are loaded without POST data.
        return null;
    }

    @Override
    protected String getInitialUrl() {
        return getArguments().getString("url");
    }

    @Override
    protected boolean shouldPostUrl() {
        return false;
    }

    @Override
    protected boolean handleUrl(String url) {
        // Returns true when one of the two schemes is handled; returns false for null, for other
        // URLs, and for the browser scheme when the authority or url parameter is missing.
        if (url == null) return false;
        Logger2.log("OptionsWebFragment: url is + " + url);
        boolean retval = true;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        ResourceStringMatcher mgr = new ResourceStringMatcher(getAppContext(), scheme);
        if (mgr.matchesOption2()) {
            finishOptions(uri);
        } else if (mgr.matchesOption3()) { // confirm, then open the URL in a browser
            if (uri.getAuthority() == null) return false;
            String redirectUrl = uri.getQueryParameter(getString(R.string.query_param_url));
            if (redirectUrl == null) return false;
            // Single quotes are removed before the URL is stored and later opened.
            redirectUrl = redirectUrl.replace("'", "");
            MessageDialogFragment diag = MessageDialogFragment.newWithIconTargeting(this,
                    R.string.external_url_warning_title, R.string.external_url_warning_message,
                    android.R.drawable.ic_dialog_info, DialogButtonType.TYPE_OKCANCEL);
            // store the new URL in Fragment Args
            diag.getArguments().putString("url", redirectUrl);
            // onDialogButton later finds this dialog, and the URL in its arguments, by this tag.
            diag.show(getParentFragmentManager(), "warn_domain");
        } else {
            retval = false;
        }
        return retval;
    }

    private void finishOptions(Uri uri) {
        // With any other host, nothing happens and the activity stays open.
        if (getActivity() instanceof OptionsActivity) {
            ((OptionsActivity) getActivity()).finishWithCancel();
        }
    }

    @Override
    protected boolean isJavaScriptEnabled() {
        return true;
    }

    @Override
    public boolean onDialogButton(DialogInterface dialog, int which) {
        boolean retval = false;
        // Only the positive button returns true and opens the browser; if the dialog can no longer
        // be found, nothing opens.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            retval = true;
            Fragment diag = (MessageDialogFragment) getParentFragmentManager().findFragmentByTag("warn_domain");
            if (diag != null) {
                String url = diag.getArguments().getString("url");
                // launch another browser window, e.g. browser app
                BrowserLauncher.open(getActivity(), url);
            }
        }
        return retval;
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
    }
}
