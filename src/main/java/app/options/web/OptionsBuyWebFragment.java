/*
 * Web page in the options screen that, beyond the base URL handling, turns links into purchases,
 * downloads and sharing. handleUrl sends pattern links to BuyActivity through buyLauncher.
 * Binary-request schemes go through a storage check and then a loader with id 60, and stamp
 * schemes go to SnsPostShareHandler. handleBinaryRequest stores the loader arguments in
 * loaderArgs, which onSdPermissionAgreed reads later, whether it runs at once or is called by the
 * host activity after permission is granted. Loader results become a toast, and a buy result with
 * code 107 closes the host on the tab it names.
 */
package app.options.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.api.portal.ContentImageApi;
import app.billing.BaseActivity;
import app.api.loader.FileDownloadLoader;
import app.log.Logger2;
import app.scheme.LinkMatcher;
import app.scheme.ResourceStringMatcher;
import app.scheme.SnsPostShareHandler;
import app.callback.ResultCallback;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity;
import jp.co.sylalio.conanportal.android.app.gui.OptionsActivity;

public class OptionsBuyWebFragment extends OptionsWebFragment implements LoaderManager.LoaderCallbacks, ResultCallback {

    /**
     * Written by handleBinaryRequest and read when the loader restarts, so a newer request
     * replaces the arguments of an older one.
     */
    Bundle loaderArgs;

    /**
     * Takes the same arguments as OptionsWebFragment.newInstance; with no "flag" entry, the cache
     * mode stays at its default.
     */
    public static OptionsBuyWebFragment newInstance2(final String initialUrl, String screenName) {
        OptionsBuyWebFragment fragment = new OptionsBuyWebFragment();
        Bundle args = new Bundle();
        args.putString("url", initialUrl);
        args.putString("screen_name", screenName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean handleUrl(String url) {
        // Returns true for pattern links, for the two custom schemes, and for http URLs whose host
        // does not start with the portal host string; returns false for null and for everything
        // else.
        if (url == null) return false;

        boolean retval = true;
        Uri uri = Uri.parse(url);

        // check for digital product URL
        LinkMatcher matcher = new LinkMatcher(getAppContext());
        matcher.setUrl(url);
        // Pattern links are checked first, so they take priority even when their scheme starts
        // with http.
        if (matcher.isPatternLink()) {
            String filename = matcher.getFileName();
            openBuyActivity(filename);
        } else {
            String scheme = uri.getScheme();
            ResourceStringMatcher mgr = new ResourceStringMatcher(getAppContext(), scheme);

            // The prefix test also matches https.
            if (scheme.startsWith("http")) {
                retval = isExternalUri(uri);
            } else if (mgr.matchesOption4()) {
                handleBinaryRequest(uri);
            } else if (mgr.matchesOption11()) {
                handleStampUri(uri);
            } else {
                retval = false;
            }
        }
        return retval;
    }

    private boolean isExternalUri(Uri uri) {
        boolean retval = true;
        String authority = uri.getAuthority();
        // A plain prefix test on the authority, so any host beginning with the portal host string
        // counts as internal.
        if (authority.startsWith(getString(R.string.scheme_host_portal))) retval = false;
        return retval;
    }

    private void handleBinaryRequest(Uri uri) {
        String authority = uri.getAuthority();
        if (authority == null) return;
        String contentId = null, genreId = null;
        // Recreated on each call so no ids from an earlier request remain; if either id is
        // missing, neither is stored.
        loaderArgs = new Bundle();
        if (authority.equals(getString(R.string.path_content))) {
            genreId = uri.getQueryParameter(getString(R.string.query_param_genre_id));
            contentId = uri.getQueryParameter(getString(R.string.query_param_content_id));
            if (genreId != null && contentId != null) {
                loaderArgs.putString("genre_id", genreId);
                loaderArgs.putString("id", contentId);
            }
            Logger2.log("onHookScheme[content://get_binary] " + "genreId=" + genreId + ", contentId = " + contentId);

            // The host must be an OptionsActivity; the cast throws otherwise.
            BaseActivity options_activity = (OptionsActivity) getActivity();
            options_activity.setSdCardCallback(this);
            boolean storageOk = options_activity.checkStorageForMode(true);
            // Otherwise the activity may call onSdPermissionAgreed later through the ResultCallback
            // registered above.
            if (storageOk) {
                // storage available -- launch Loader for download
                onSdPermissionAgreed();
            }
        }
    }

    private void handleStampUri(Uri uri) {
        if (uri.getAuthority() == null) return;
        // message stays null; only title, genre id, content id and image URL can carry values.
        String title = null, message = null, genreId = null, contentId = null, imageURL = null;

        title = uri.getQueryParameter(getString(R.string.query_param_title));
        genreId = uri.getQueryParameter(getString(R.string.query_param_genre_id));
        contentId = uri.getQueryParameter(getString(R.string.query_param_content_id));
        imageURL = uri.getQueryParameter(getString(R.string.query_param_url));

        if (title != null) title = title.replace("'", "");
        if (imageURL != null) imageURL = imageURL.replace("'", "");

        SnsPostShareHandler handle = new SnsPostShareHandler(this);
        handle.shareContent(title, message, genreId, contentId, imageURL);
    }

    private void openBuyActivity(String stampSetId) {
        Intent intent = new Intent(getActivity(), BuyActivity.class);
        // The file name must be a decimal integer, or Integer.valueOf throws
        // NumberFormatException.
        intent.putExtra("stamp_set_id", Integer.valueOf(stampSetId));
        intent.putExtra("tab_index", 0);
        buyLauncher.launch(intent);
    }

    /**
     * Registered in a field initializer so it exists before the fragment is created, as the
     * Activity Result API requires.
     */
    ActivityResultLauncher buyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object o) {
            onBuyResult((ActivityResult)o);
        }

        public void onBuyResult(ActivityResult result) {
            handleBuyResult(result);
        }
    });


    /**
     * Clears the host's callback first, so a later permission result does not start the same
     * download again.
     */
    @Override
    public void onSdPermissionAgreed() {
        ((OptionsActivity) getActivity()).setSdCardCallback(null);
        // restartLoader replaces any existing loader with ID 60, so the current loaderArgs are used.
        LoaderManager.getInstance(this).restartLoader(60, loaderArgs, this);
    }

    public void showResultToast(Loader loader, Boolean dlSuccess) {
        // Ids 60 and 3 show the same finished or failed messages; any other id shows nothing.
        switch(loader.getId()) {
            case 60:
                if (dlSuccess) {
                    Toast.makeText(getContext(), R.string.dl_msg_dl_finished, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.dl_msg_dl_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (dlSuccess) {
                    Toast.makeText(getContext(), R.string.dl_msg_dl_finished, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.dl_msg_dl_failed, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader= null;
        String contentId, genreId, downloadUrl, savePath;

        // Id 60 loads content images from the genre and content ids, and id 3 downloads a file
        // from a URL to a save path. forceLoad starts each one at once, and any other id returns
        // null.
        switch(id) {
            case 60:
                contentId = args.getString("id");
                genreId = args.getString("genre_id");
                loader = new ContentImageApi(getContext(), genreId, contentId, false);
                loader.forceLoad();
                break;

            case 3:
                downloadUrl = args.getString("url");
                savePath = args.getString("save_path");
                loader = new FileDownloadLoader(getContext(), downloadUrl, savePath, false, false);
                loader.forceLoad();
                break;

            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader's data is expected to be a Boolean success flag.
        showResultToast(loader, (Boolean)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void handleBuyResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        // Only code 107 acts: it reads tab_index, defaulting to 0, and closes the host on that
        // tab. Other result codes are ignored.
        if (resultCode == 107) {
            Intent intent = result.getData();
            int tab = intent.getIntExtra("tab_index", 0);

            OptionsActivity activity = (OptionsActivity) getActivity();
            activity.finishWithTab(tab, null);
        }
    }

}
