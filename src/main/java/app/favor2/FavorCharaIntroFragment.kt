/*
 * Hosts the favorite-character introduction page in a web view and reacts to links tapped inside
 * it. The start address comes from a string resource passed through AppUtils.buildUri. handleUrl
 * then sorts each link by its scheme, and either finishes the host FavorCharaIntroductionActivity
 * with a result, switches it to its present tab, or lets the page load. Every activity call casts
 * to FavorCharaIntroductionActivity, so the fragment only works inside that activity.
 */
package app.favor2

import android.net.Uri
import app.pref.AppUtils
import app.scheme.ComicUriParser
import app.scheme.LinkMatcher
import app.scheme.ResourceStringMatcher
import app.web.AbstractWebViewFragment
import jp.co.sylalio.conanportal.android.R
import jp.co.sylalio.conanportal.android.app.gui.FavorCharaIntroductionActivity

/**
 * キャラクター紹介画面のWebViewフラグメント
 */
class FavorCharaIntroFragment : AbstractWebViewFragment() {

    companion object {}

    override fun getScreenName(): String = getString(R.string.screen_name_favor_chara_introduction)

    override fun getPostParams(): ArrayList<*>? = null

    override fun getInitialUrl(): String =
        AppUtils.buildUri(appContext, getString(R.string.url_favor_chara_introduction))

    override fun shouldPostUrl(): Boolean {
        return false
    }

    /**
     * A null url returns false at once. The parsed scheme goes to ResourceStringMatcher, and the
     * first matching branch wins, so matchesOption2 is checked before matchesOption7.
     */
    override fun handleUrl(url: String?): Boolean {

        url ?: return false
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        val matcher = ResourceStringMatcher(appContext, scheme)
        return when {
            matcher.matchesOption2() -> {
                openFavorIntroduction()
                true
            }
            matcher.matchesOption7() -> {
                // The result comes from handleFavorUri, so links with an unknown host are reported
                // as not handled.
                handleFavorUri(uri)
            }
            else -> {
                // 特定のリンクへの遷移時はプレゼントタブを表示する
                val linkMatcher = LinkMatcher(appContext).apply { setUrl(url) }
                // Switching to the present tab does not count as handling, so false is still
                // returned.
                if (linkMatcher.isTrailingLink()) {
                    (activity as FavorCharaIntroductionActivity).selectPresentTab()
                }
                false
            }
        }
    }

    override fun isJavaScriptEnabled(): Boolean {
        return true
    }

    /**
     * この画面のwebviewスキームによる処理
     * @param uri この画面からのスキームを含んだuri
     * @return 処理した場合はtrue, しなかった場合はfalse
     */
    private fun handleFavorUri(uri: Uri): Boolean {
        // A gift host switches tabs and a store host finishes the activity; both return true.
        val parser = ComicUriParser(context, uri)
        return when {
            parser.isGiftHost() -> {
                (activity as FavorCharaIntroductionActivity).selectPresentTab()
                true
            }
            parser.isStoreHost() -> {
                (activity as FavorCharaIntroductionActivity).finishWithResultCode113()
                true
            }
            else -> false
        }
    }

    private fun openFavorIntroduction() =
        (activity as FavorCharaIntroductionActivity).finishWithResultCode105()
}
