/*
 * Shares an SNS post from a fragment, either as an image or as text. shareContent uses a stored
 * image path when one exists; otherwise loadSnsPost packs the request into a Bundle and, once
 * storage access is available, restarts loader 61, which onCreateLoader builds as an
 * SnsPostImageApi. The finished result reaches handleLoadResult, which notifies a ShareCallback
 * host and then shares the loaded post or shows an error toast. The pending flag ties each result
 * to a load this instance started.
 */
package app.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;

import androidx.loader.content.Loader;
import app.api.portal.SnsPostImageApi;
import app.billing.BaseActivity;
import app.pref.AppUtils;
import app.web.BaseFragment;
import app.callback.ResultCallback;
import share.ShareHelper;

import java.io.File;

import jp.co.sylalio.conanportal.android.app.R;
import jp.co.sylalio.conanportal.android.app.model.SnsPostData;

public class SnsPostShareHandler implements LoaderManager.LoaderCallbacks, ResultCallback {
    Bundle args;
    BaseFragment host;
    LoaderManager loaderManager;
    /**
     * Set in onCreateLoader and cleared in handleLoadResult; a result delivered without a
     * preceding onCreateLoader on this instance is dropped.
     */
    boolean pending = false;
    View view;

    public interface ShareCallback {
        void onPrepareLoad(int id, Bundle bundle);

        void onShareResult(Loader loader, Boolean result);
    }

    @Override
    public void onLoadFinished(Loader loader, Object obj) {
        handleLoadResult(loader, (Boolean) obj);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
    }

    public SnsPostShareHandler(BaseFragment host) {
        this.host = host;
        this.loaderManager = LoaderManager.getInstance(host);
        this.view = this.host.getRootView();
    }

    /**
     * episodeId is stored under "genre_id" and episodeNumber under "id", and onCreateLoader reads
     * them back under the same keys. If storage access is not yet available, the registered
     * callback starts the loader later.
     */
    protected void loadSnsPost(String episodeId, String episodeNumber, SnsPostData snsData) {
        this.args = new Bundle();
        this.args.putSerializable("sns_data", snsData);
        this.args.putString("genre_id", episodeId);
        this.args.putString("id", episodeNumber);
        BaseActivity activity = (BaseActivity) this.host.getActivity();
        activity.setSdCardCallback(this);
        if (!activity.checkStorageForMode(true)) {
            return;
        }
        startLoader();
    }

    /**
     * A non-empty image path takes priority: the file is shared through the FileProvider authority
     * formed from the package name plus ".provider". Otherwise the joined message is shared as
     * text.
     */
    protected void shareSnsPost(SnsPostData snsData) {
        String message = snsData.getJoinedMessage();
        if (!TextUtils.isEmpty(snsData.imagePath)) {
            File imageFile = new File(snsData.imagePath);
            Uri imageUri = FileProvider.getUriForFile(this.host.getContext(), this.host.requireContext().getPackageName() + ".provider", imageFile);
            ShareHelper.shareImage(this.host.getContext(), imageUri);
            return;
        }
        ShareHelper.shareText(this.host.getContext(), message);
    }

    public void handleLoadResult(Loader loader, Boolean result) {
        SnsPostData snsData;
        if (!this.pending) {
            return;
        }
        if (this.host instanceof ShareCallback) {
            ((ShareCallback) this.host).onShareResult(loader, result);
        }
        int loaderId = loader.getId();
        this.pending = false;
        // Only loader 61 is acted on. On success the post comes from the loader itself, and
        // nothing is shared if the loader is not an SnsPostImageApi or holds no post.
        if (loaderId == 61) {
            if (result.booleanValue()) {
                if ((loader instanceof SnsPostImageApi) && (snsData = ((SnsPostImageApi) loader).getSnsPost()) != null) {
                    shareSnsPost(snsData);
                }
            } else {
                Toast.makeText(this.host.getContext(), R.string.sns_image_load_err, 0).show();
            }
        }
    }

    /**
     * Without both id and episodeNumber the post is shared as text at once. With both, a saved
     * image path is used if one exists; otherwise the image is loaded first.
     */
    public void shareContent(String message, String hashtags, String id, String episodeNumber, String userName) {
        SnsPostData snsData = new SnsPostData(message, null, userName, hashtags);
        if (id != null && episodeNumber != null) {
            String snsImagePath = AppUtils.loadSetting(this.host.getContext(), id, episodeNumber);
            snsData.imagePath = snsImagePath;
            if (snsImagePath != null) {
                shareSnsPost(snsData);
                return;
            }
            loadSnsPost(id, episodeNumber, snsData);
            return;
        }
        shareSnsPost(snsData);
    }

    @Override
    public void onSdPermissionAgreed() {
        BaseActivity activity = (BaseActivity) this.host.getActivity();
        activity.setSdCardCallback(null);
        this.loaderManager.restartLoader(61, this.args, this);
    }

    public void startLoader() {
        onSdPermissionAgreed();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        this.pending = true;
        if (this.host instanceof ShareCallback) {
            ((ShareCallback) this.host).onPrepareLoad(id, bundle);
        }
        if (id == 61) {
            String episodeNumber = bundle.getString("id");
            String episodeId = bundle.getString("genre_id");
            SnsPostImageApi loader = new SnsPostImageApi(this.host.getContext(), episodeId, episodeNumber, true);
            if (bundle.containsKey("sns_data")) {
                loader.setSnsPost((SnsPostData) bundle.getSerializable("sns_data"));
            }
            loader.forceLoad();
            return loader;
        }
        return null;
    }
}
