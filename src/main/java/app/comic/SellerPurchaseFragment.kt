/*
 * Shows a purchase screen for a set of comics: one set item and its member comics, held in
 * companion-object state and displayed in a two-column grid. setComicData must run before data
 * loading, because isDataLoaded copies the stored set into comicInfo and the grid adapter reads
 * the stored member list directly. Buying starts a purchase for the set's sku and records the
 * member comic ids both in the billing activity and in shared preferences. A successful purchase
 * update marks each member with a sku as purchased in ConanStore and clears the selection
 * fragment's choices. A terms dialog loads a web page and records acceptance only while the
 * network is connected.
 */
package app.comic

import app.util.NetworkUtils
import app.billing.BillingActivity
import app.db.ConanStore
import app.log.Logger2
import app.pref.AppSettings
import app.pref.AppUtils
import app.stamp.ComicBuyItem
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.loader.content.Loader
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView
import jp.co.sylalio.conanportal.android.app.R
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity
import jp.co.sylalio.conanportal.android.app.gui.MainActivity
import jp.co.sylalio.conanportal.android.app.gui.ShelfActivity
import jp.co.sylalio.conanportal.android.app.gui.StampActivity
import org.json.JSONArray
import org.json.JSONObject

class SellerPurchaseFragment : ComicDetailFragment() {

    private var termsLink : TextView? = null

    /**
     * Companion fields are shared by every instance, so the last setComicData call decides what
     * any instance or grid adapter shows.
     */
    companion object {
        private var selectedComic : ComicBuyItem? = null
        private var selectedItems : List<ComicBuyItem>? = null


        val selectedList : List<ComicBuyItem>?
            get() = selectedItems

        /**
         * The bundle carries only id 0 and set_flag true; the set and its comics are not in it and
         * must be supplied through setComicData.
         */
        fun newInstance(): SellerPurchaseFragment {
            val fragment = SellerPurchaseFragment()

            val arguments = Bundle()
            arguments.putInt("id", 0)
            arguments.putBoolean("set_flag", true)
            fragment.arguments = arguments
            return fragment
        }

    }


    // Stores the set and its comics, sorted by comic id
    fun setComicData(multipleComicData: ComicBuyItem,selectComicItem: List<ComicBuyItem>) {
        // Member comics are stored in ascending comicId order, e.g. ids 30, 10, 20 become 10, 20,
        // 30, which is also the grid order.
        Companion.selectedItems = sortComics(selectComicItem)
        selectedComic = multipleComicData
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_set_sellerpurchase
    }


    /**
     * The dialog cannot be cancelled, so it closes only through the confirm button, and only when
     * the device is online.
     */
    private fun showTermsDialog() {
        val dialog = Dialog(requireActivity())
        dialog.setContentView(R.layout.dialog_web_view)
        dialog.setCancelable(false)
        val webView = dialog.findViewById<WebView>(R.id.conan_web_view)
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)
        webView.setWebViewClient(object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // WebViewClient error codes for failed loads are negative constants, so only those
                // show the connection message.
                if (errorCode < 0) {
                    showMessage(getString(R.string.error_may_be_internet))
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                return openExternalLink(uri)
            }

            // Handles the string-based callback still used on older platform versions and shares
            // the same link handling.
            @Suppress("deprecation")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return openExternalLink(uri)
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                if (error.errorCode < 0) {
                    showMessage(getString(R.string.error_may_be_internet))
                }
            }

            // Web links open in an external viewer; the dialog itself never navigates
            private fun openExternalLink(uri: Uri): Boolean {
                val scheme = uri.scheme
                if (TextUtils.equals("http", scheme) || TextUtils.equals("https", scheme)) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = uri
                    startActivity(intent)
                }
                // Returning true for every scheme means the WebView never follows a link itself;
                // links that are not http or https are simply ignored.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }
        })
        dialog.findViewById<View>(R.id.button_confirm).setOnClickListener { v: View? -> onDialogConfirm(dialog) }
        // The page address comes from a string resource passed through AppUtils.buildUri.
        val uri = AppUtils.buildUri(
            activity, getString(
                R.string.url_sct_low_12
            )
        )
        webView.loadUrl(uri)
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        dialog.show()
    }

    /**
     * When offline, acceptance is not saved and the dialog stays open with an error message.
     */
    private fun onDialogConfirm(dialog: Dialog) {
        if (NetworkUtils.isConnected(appContext)) {
            AppSettings(appContext).setTerm(true)
            dialog.dismiss()
        } else {
            showMessage(getString(R.string.error_may_be_internet))
        }
    }

    /**
     * Writes JSON such as {"originalJson":"","selectComicId":[10,20],"verifyed":false} to the
     * private "VerifyApi" preferences. Exceptions are logged and not rethrown, and the final log
     * reads the stored value back.
     */
    private fun savePurchaseData(selectedItems: ArrayList<Int>) {
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences("VerifyApi", Context.MODE_PRIVATE)
        val editPreference = sharedPreferences?.edit()

        try {
            val jsonObject = JSONObject()
            val jsonArray = JSONArray(selectedItems)
            jsonObject.put("originalJson","")
            jsonObject.put("selectComicId", jsonArray)
            jsonObject.put("verifyed",false)

            editPreference!!.putString("",jsonObject.toString())
            editPreference.apply()
        } catch (e: Exception) {
            Logger2.log("ComicBuySetSellerPurchaseFragment#onBuyButton is exception." + e.message)
        }
        Logger2.log("savePurchaseData is end. sharedPreferences is" + sharedPreferences?.getString("",""))

    }

    private fun sortComics(comics: List<ComicBuyItem>) : List<ComicBuyItem>{
        val comparator = ComicIdComparator()
        val sortComics = comics.sortedWith(comparator)

        return sortComics
    }

    /**
     * Orders items by ascending comicId.
     */
    private class ComicIdComparator : Comparator<ComicBuyItem?> {
        override fun compare(o1: ComicBuyItem?, o2: ComicBuyItem?): Int {
            return o1!!.comicId.compareTo(o2!!.comicId)

        }
    }

    /**
     * The adapter holds no list of its own and reads the companion list on every call, so it
     * reflects the latest setComicData.
     */
    class ComicGridAdapter(private val mLayoutInflater: LayoutInflater) :
        BaseAdapter() {

        override fun getCount(): Int {
            // Shows zero cells when no list has been set.
            return if (selectedList != null) selectedList!!.size else 0
        }

        override fun getItem(position: Int): ComicBuyItem? {
            // Positions beyond the list give null, and getView then returns the view without
            // binding it.
            return if (selectedList != null && position < selectedList!!.size) selectedList!![position] else null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            Logger2.log("getView. $position")

            var convertView = view

            // A recycled view is reused; a new cell is inflated only when none is passed in.
            if (view==null) {
                convertView = mLayoutInflater.inflate(R.layout.fragment_setpurchase_grid_comic, null, false)

            }

            val item = getItem(position)

            if (item != null) {
                bindItemView(convertView!!, item)
            }

            return convertView!!

        }

        private fun bindItemView(
            item: View,
            comic: ComicBuyItem) {

            // The monochrome overlay is reset and the loading view hidden before bindThumbnail, so
            // a recycled cell does not keep the previous comic's state.
            val thumb = item.findViewById<AsyncUrlImageView>(R.id.comic_image)
            val monochrome = item.findViewById<ImageView>(R.id.monochrome)
            monochrome.setImageResource(R.drawable.mono)
            val loading = item.findViewById<View>(R.id.loading)
            loading.visibility = View.INVISIBLE

            comic.bindThumbnail(thumb, monochrome, loading)
        }

    }

    /**
     * Marks each member comic as purchased in ConanStore, skipping items with an empty sku, and
     * closes the store after the loop.
     */
    private fun savePurchaseItems() {
        val store = ConanStore(context)
        store.openWritable()

        Logger2.log("selectedItem " + selectedList?.size)

        if (selectedList != null) {
            for (item in selectedList!!) {
                Logger2.log(item.sku)
                if (TextUtils.isEmpty(item.sku)) {
                    continue
                }

                val purchase = store.getPurchase(item.sku)!!
                purchase.isPurchased = true
                store.savePurchase(purchase)

                Logger2.log("save: " + item.sku + ", " + purchase.isPurchased)
            }
        }
        store.close()
    }


    /**
     * Grid setup is posted 5 ms later on the handler rather than run inline.
     */
    override fun populateViews() {
        val progress = rootView.findViewById<TextView>(R.id.comic_download_progress)
        progress.visibility = View.GONE
        handler.postDelayed({
            setupGrid()
        }, 5)
    }

    private fun setupGrid() {
        val grid = rootView.findViewById<GridView>(R.id.conan_grid)
        grid.numColumns = 2
        grid.adapter = ComicGridAdapter(requireActivity().layoutInflater)

        // A second post, 1 ms later, redraws and restores the saved scroll position once the
        // adapter is attached.
        rootView.postDelayed(({ refreshGrid() }), 1)
    }

    private fun refreshGrid() {
        rootView.invalidate()
        rootView.scrollY = scrollPosition
    }

    override fun initView(savedInstanceState: Bundle?){
        super.initView(savedInstanceState)

        // When offline, the loading indicator is hidden.
        if (!NetworkUtils.isConnected(context)) {
            val progressBar = rootView.findViewById<View>(R.id.loading)
            progressBar.visibility = View.INVISIBLE
        }

        termsLink = rootView.findViewById<View>(R.id.terms) as TextView
        // Adds underline to the existing paint flags so the terms text looks like a link.
        termsLink?.paintFlags = (termsLink?.paintFlags ?: 0) or Paint.UNDERLINE_TEXT_FLAG
        termsLink?.setOnClickListener { showTermsDialog() }


    }

    override fun onLoadFinished(loader: Loader<Any?>, data: Any?) {
        deliverLoadResult(loader, data as Boolean?)
    }

    override fun onConsumeFinished(result: Boolean) {
        Logger2.log("SetSellerPurhcase consume result $result")
    }

    /**
     * Failed updates return early. On success, purchases are saved first, and then the selection
     * fragment tagged "ComicBuySetSellerSelect" is cleared if present.
     */
    override fun onPurchasesUpdated(result: Boolean) {
        super.onPurchasesUpdated(result)

        Logger2.log("SetSellerPurhcase purchase result $result")

        if (!result) return

        savePurchaseItems()

        val fragment =
            parentFragmentManager.findFragmentByTag("ComicBuySetSellerSelect") as ComicBuySellerSelectFragment?
        if (fragment != null) {
            fragment!!.clearSelection()
        }

    }

    override fun onPurchaseFinished() {
        Logger2.log("SellerPurchase: updateView")
        super.onPurchaseFinished()

    }

    override fun updateBuyButtons() {
        Logger2.log("SetSellerPurchase#changeBuyButton ")

        // A purchased set shows only the read button. Otherwise the buy button and terms link are
        // shown and the read button is hidden.
        if (comicInfo!!.isPurchased) {
            buyButton!!.visibility = View.INVISIBLE
            readButton!!.visibility = View.VISIBLE
            termsLink?.visibility = View.INVISIBLE
        } else {
            buyButton!!.visibility = View.VISIBLE
            readButton!!.visibility = View.INVISIBLE
            termsLink?.visibility = View.VISIBLE
        }
    }

    /**
     * Reports the data as loaded on every call, after copying the companion set item into
     * comicInfo, so no loader result is awaited.
     */
    override fun isDataLoaded(): Boolean {
        comicInfo = selectedComic
        Logger2.log("title: " + comicInfo!!.title + ", author: " +
                comicInfo!!.author + ", price: " + comicInfo!!.price
        )

        return true
    }

    /**
     * Starts billing for the set's sku and comic id. The member ids, e.g. [10, 20, 30], are then
     * added to the activity's subscriptionIds when the host is a BillingActivity, and are saved to
     * preferences.
     */
    override fun startPurchaseFlow() {
        purchaseContentItem(comicInfo!!.sku, comicInfo!!.comicId)

        val activity = activity as BillingActivity?

        // purchaseDataをSharedPreferencesに格納
        val selectedItems = ArrayList<Int>()
        for (item in selectedList!!) {
            selectedItems.add(item.comicId)
        }
        activity?.subscriptionIds?.addAll(selectedItems)

        savePurchaseData(selectedItems)

    }

    override fun deliverLoadResult(loader: Loader<Any?>, res: Boolean?) {
        super.deliverLoadResult(loader, res)
    }

    /**
     * The branch is chosen by the host activity's simple class name. Only the BuyActivity branch
     * launches the shelf intent through its launcher; the other branches set pendingRequestCode to
     * 102 and start nothing.
     */
    override fun onReadClicked() {
        val intent = Intent(activity, ShelfActivity::class.java)

        Logger2.log("onReadButton acitivty is " + activity?.javaClass?.simpleName)

        if(requireActivity().javaClass.simpleName == "MainActivity"){
            val mainActivity = activity as MainActivity?
            mainActivity?.pendingRequestCode = 102
        } else if (requireActivity().javaClass.simpleName == "BuyActivity") {
            val buyActivity = activity as BuyActivity?
            if (buyActivity != null) {
                buyActivity.pendingRequestCode = 102
                buyActivity.launcher.launch(intent)
            }
        } else {
            val stampActivity = activity as StampActivity?
            stampActivity?.pendingRequestCode = 102
        }
    }


}
