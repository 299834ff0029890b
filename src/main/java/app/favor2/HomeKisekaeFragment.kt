/*
 * Shows the home kisekae page for a given id in a web view, and closes its HomeKisekaeActivity
 * with a result when a link with the recognised scheme is tapped. The id stored by newInstance is
 * formatted into a string resource by buildKisekaeUrl, and getInitialUrl passes the result through
 * AppUtils.buildUri.
 */
package app.favor2

import android.net.Uri
import android.os.Bundle
import app.pref.AppUtils
import app.scheme.ResourceStringMatcher
import app.web.AbstractWebViewFragment
import jp.co.sylalio.conanportal.android.R
import jp.co.sylalio.conanportal.android.app.gui.HomeKisekaeActivity

/**
 * ホーム着せ替え画面のWebViewFragment
 */
class HomeKisekaeFragment : AbstractWebViewFragment() {

    companion object {
        fun newInstance(id: Int) = HomeKisekaeFragment().apply {
            arguments = Bundle().apply {
                putInt("id", id)
            }
        }
    }

    override fun getScreenName(): String = getString(R.string.screen_name_home_kisekae)

    override fun getPostParams(): ArrayList<*>? = null

    override fun getInitialUrl(): String {
        val url = buildKisekaeUrl()
        return AppUtils.buildUri(appContext, url)
    }

    override fun shouldPostUrl() = false

    override fun handleUrl(url: String?): Boolean {

        url ?: return false
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        // Only this one scheme is treated as handled; every other link returns false.
        return if (ResourceStringMatcher(appContext, scheme).matchesOption2()) {
            openHomeKisekae()
            true
        } else {
            false
        }
    }

    override fun isJavaScriptEnabled(): Boolean {
        return true
    }

    private fun openHomeKisekae() =
        (activity as HomeKisekaeActivity).finishWithResultCode105()

    fun buildKisekaeUrl(): String {
        // Requires the id argument: a fragment built without newInstance has no arguments and
        // fails here. The id fills the placeholder of url_home_kisekae.
        return getString(R.string.url_home_kisekae, arguments!!.getInt("id"))
    }
}
