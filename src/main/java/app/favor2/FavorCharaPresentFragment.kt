/*
 * Shows a character's present page in a web view and turns special links on it into image
 * downloads or activity exits. The page address comes from the item's detail_url, stored by
 * newInstance. handleUrl routes each link by scheme: one scheme finishes the activity with a
 * result code, another sends present-detail links to handleFavorPresentUri, and a third may close
 * the activity. A download fills the shared loaderArgs, registers this fragment as the activity's
 * SD-card callback and, once storage is usable, restarts loader 60. onCreateLoader builds a
 * ContentImageApi from those arguments, and onLoadFinished shows the Boolean result as a toast.
 */
package app.favor2

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import app.api.portal.ContentImageApi
import app.callback.ResultCallback
import app.api.loader.FileDownloadLoader
import app.log.Logger2
import app.scheme.ComicUriParser
import app.scheme.ResourceStringMatcher
import app.web.AbstractWebViewFragment
import jp.co.sylalio.conanportal.android.R
import jp.co.sylalio.conanportal.android.app.gui.FavorCharaPresentActivity
import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem

/**
 * プレゼント画面のWebViewFragment
 */
class FavorCharaPresentFragment : AbstractWebViewFragment(),
    LoaderManager.LoaderCallbacks<Boolean>,
    ResultCallback {

    companion object {
        fun newInstance(item: FavorCharacterItem) = FavorCharaPresentFragment().apply {
            arguments = Bundle().apply {
                putString("url", item.detail_url)
            }
        }
    }

    /**
     * Holds genre_id and id for the next loader 60 run; each present-detail link rewrites it, and
     * onCreateLoader reads it through restartLoader.
     */
    private val loaderArgs = Bundle()

    override fun getScreenName(): String = getString(R.string.screen_name_favor_chara_present)

    override fun getPostParams(): ArrayList<*>? = null

    /**
     * If newInstance stored a null detail_url, getString yields null and this throws, so the
     * fragment cannot start without a page address.
     */
    override fun getInitialUrl(): String =
        arguments?.getString("url") ?: throw Exception("arguments未設定は実装不備")

    override fun shouldPostUrl(): Boolean {
        return false
    }

    override fun handleUrl(url: String?): Boolean {

        url ?: return false
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        val matcher = ResourceStringMatcher(appContext, scheme)
        return when {
            matcher.matchesOption2() -> {
                callPresentActivity()
                true
            }
            matcher.matchesOption4() -> {
                handleFavorPresentUri(uri)
                // Reported as handled even when handleFavorPresentUri returns early because the
                // host does not match.
                true
            }
            matcher.matchesOption7() -> {
                handleFinishUri(uri)
            }
            else -> false
        }
    }

    /**
     * A fresh loader is made under id 60, so each present link downloads with its own
     * loaderArgs.
     */
    override fun onSdPermissionAgreed() {
        (activity as FavorCharaPresentActivity).setSdCardCallback(null)
        LoaderManager.getInstance(this).restartLoader(60, loaderArgs, this)
    }

    override fun isJavaScriptEnabled(): Boolean {
        return true
    }

    private fun callPresentActivity() {
        (activity as FavorCharaPresentActivity).finishWithResultCode105()
    }

    /**
     * Both loaders call forceLoad right away, so work starts as soon as the loader is created, and
     * a missing args bundle throws. Any other id gets a plain Loader with no loading work of its
     * own.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Boolean> =
        when (id) {
            3 -> {
                args ?: throw Throwable("args未設定は実装不備")
                val uri = args.getString("url")
                val path = args.getString("save_path")
                val loader = FileDownloadLoader(context, uri, path, false, false)
                loader.forceLoad()
                loader
            }
            60 -> {
                args ?: throw Throwable("args未設定は実装不備")
                val id = args.getString("id")
                val genreId = args.getString("genre_id")
                // If the link lacked either query parameter, loaderArgs was left empty and both
                // values arrive here as null.
                val loader = ContentImageApi(context, genreId, id, false)
                loader.forceLoad()
                loader
            }
            else -> Loader(requireContext())
        }

    /**
     * Ids 3 and 60 show the same toasts: the complete message when data is true, the fail message
     * otherwise. Other ids show nothing.
     */
    override fun onLoadFinished(loader: Loader<Boolean>, data: Boolean) {
        when (loader.id) {
            3 -> {
                if (data) {
                    Toast.makeText(context, R.string.message_download_complete, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, R.string.message_download_fail, Toast.LENGTH_SHORT).show()
                }
            }
            60 -> {
                if (data) {
                    Toast.makeText(context, R.string.message_download_complete, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, R.string.message_download_fail, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Boolean>) {
    }

    private fun handleFavorPresentUri(uri: Uri) {
        // Links without an authority, or whose authority differs from the present-detail resource
        // string, are ignored.
        val host = uri.authority ?: return
        if (host != getString(R.string.comic_favor2_chara_present_detail)) {
            return
        }

        // Cleared first so ids from an earlier link never carry over; if only one of the two
        // parameters is present, neither is stored.
        loaderArgs.clear()

        // 画像IDを取得
        val genreId = uri.getQueryParameter(getString(R.string.comic_content_image_param_genre_id))
        val contentId = uri.getQueryParameter(getString(R.string.comic_content_image_param_id))
        if (genreId != null && contentId != null) {
            loaderArgs.run {
                putString("genre_id", genreId)
                putString("id", contentId)
            }
        }

        Logger2.log("onHookScheme[content://get_binary] genreId=$genreId, contentId = $contentId")
        val activity = activity as FavorCharaPresentActivity
        activity.setSdCardCallback(this)
        // When the storage check fails, no download starts here and the fragment stays registered
        // as callback. Only onSdPermissionAgreed starts the loader and unregisters the fragment.
        if (!activity.checkStorageForMode(true)) {
            return
        }
        onSdPermissionAgreed()
    }

    private fun handleFinishUri(uri: Uri): Boolean {
        val parser = ComicUriParser(context, uri)
        return when {
            // A gift-host link closes the activity without a result code; any other host returns
            // false.
            parser.isGiftHost() -> {
                activity?.finish()
                true
            }
            else -> false
        }
    }
}
