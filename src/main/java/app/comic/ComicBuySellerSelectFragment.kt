/*
 * Lets the user pick two comics from a grid and hand them, together with the main product, to the
 * purchase screen. initView wires the views and starts loader 16, a ProductComicIndexApi. Its
 * result is posted to handleLoadResult, which caches the comic list, builds currentComic from the
 * loaded product and starts the purchase flow for that product's sku. onPurchaseFinished runs at
 * the end of initView and again after purchases update; it rebuilds the grid from the cached list
 * and redraws the two slots. The selection lives in the companion, where selectedComics holds the
 * chosen items and selectedSlots holds their ids by slot, with 0 for an empty slot; selectComic
 * and deleteSelectedItem keep the two in step.
 */
package app.comic

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.loader.app.LoaderManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.api2.ProductComicIndexApi
import app.comic.list.ComicSelectAdapter
import app.db.ConanStore
import androidx.loader.content.Loader
import app.log.Logger2
import app.stamp.ComicBuyItem
import app.web.PurchaseFragment
import jp.co.obraria.android.comicviewer.view.AsyncUrlImageView
import jp.co.sylalio.conanportal.android.app.R
import jp.co.sylalio.conanportal.android.app.gui.BuyActivity
import jp.co.sylalio.conanportal.android.app.model.ComicItem
import jp.co.sylalio.conanportal.android.app.model.PurchaseItem

class ComicBuySellerSelectFragment : PurchaseFragment() {

    private var sellerList: RecyclerView? = null
    private var sendButton: Button? = null
    private var deleteButton1: ImageButton? = null
    private var deleteButton2: ImageButton? = null
    private var firstImage: AsyncUrlImageView? = null
    private var secondImage: AsyncUrlImageView? = null
    /**
     * A visible check view marks its slot as empty. setSlotView shows it when a slot is unset, and
     * both position-0 placement and the delete click handlers read it.
     */
    private var firstCheck: ImageView? = null
    private var secondCheck: ImageView? = null
    private var firstProgress: ProgressBar? = null
    private var secondProgress: ProgressBar? = null
    /**
     * Built from the loaded product in handleLoadResult. Its purchase record is refreshed from the
     * store in buildComicItems, and sendPurchase passes it along with the two picks.
     */
    private var currentComic: ComicBuyItem? = null

    override fun getScreenName(): String {
        return "コミック2冊購入選択"
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_comic_buy_seller_select
    }

    /**
     * Must match the id checked in onCreateLoader and the id passed by restartLoader.
     */
    override fun getLoaderId(): Int {
        return 16
    }


    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Any?> {
        var result: Loader<Any?>? = null
        if (id == 16) {
            // Only id 16 produces a loader. connect_server defaults to false when args or the key
            // is missing.
            val connectServer = args?.getBoolean("connect_server") ?: false
            @Suppress("UNCHECKED_CAST")
            result = ProductComicIndexApi(requireContext(), 0, connectServer) as Loader<Any?>
        }
        return result!!
    }

    override fun onLoadFinished(loader: Loader<Any?>, result: Any?) {
        // Returns early when the inherited loaded flag is set, and also when the base class's
        // handleLoaderResult reports that it has dealt with the loader.
        if (loaded) {
            return
        }
        if (result == true) {
            Logger2.log("TaskLoader Succeed.")
        } else {
            Logger2.log("TaskLoader Failed.")
        }
        if (handleLoaderResult(loader)) {
            return
        }

        // The result is handled on a later pass of the handler. Destroying the loader right after
        // means the next startLoader call runs a new request instead of redelivering this result.
        handler.post { handleLoadResult(loader, result as Boolean?, this) }
        val loaderManager = LoaderManager.getInstance(this)
        loaderManager.destroyLoader(loader.id)
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        val args = arguments

        val connectServer = args?.getBoolean("connect_server", false) ?: false
        sellerList = rootView.findViewById(R.id.seller_item_list)
        // Five columns, scrolling vertically.
        sellerList?.layoutManager = StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL)
        sendButton = rootView.findViewById(R.id.send_button)
        sendButton?.setOnClickListener { onSendButtonClick(this, it) }
        firstImage = rootView.findViewById(R.id.first_image)
        secondImage = rootView.findViewById(R.id.second_image)
        firstCheck = rootView.findViewById(R.id.first_check)
        secondCheck = rootView.findViewById(R.id.second_check)

        firstProgress = rootView.findViewById(R.id.progress_comic1)
        // Progress bars start hidden and delete buttons start disabled; a button is enabled only
        // once setSlotView fills its slot.
        firstProgress?.visibility = View.INVISIBLE
        secondProgress = rootView.findViewById(R.id.progress_comic2)
        secondProgress?.visibility = View.INVISIBLE

        deleteButton1 = rootView.findViewById<View>(R.id.first_image_delete_button) as ImageButton
        deleteButton1?.isEnabled = false
        deleteButton1?.setOnClickListener { onFirstDeleteClick(this, it) }
        deleteButton2 = rootView.findViewById<View>(R.id.second_image_delete_button) as ImageButton
        deleteButton2?.isEnabled = false
        deleteButton2?.setOnClickListener { onSecondDeleteClick(this, it) }

        // The load has only been started here, so this first onPurchaseFinished draws from
        // whatever comicItems and selection the companion already holds, for example from an
        // earlier instance.
        restartLoader(connectServer)
        onPurchaseFinished()

    }

    /**
     * Public so the load can be rerun with a different connect_server value, using the same id as
     * getLoaderId.
     */
    fun restartLoader(connectServer: Boolean) {
        val args = Bundle()
        args.putBoolean("connect_server", connectServer)
        super.startLoader(16, args)
    }

    override fun onPurchasesUpdated(isSuccess: Boolean) {
        super.onPurchasesUpdated(isSuccess)
        Logger2.log("SellerSelect#onPurhcaseFinishied result $isSuccess")
        onPurchaseFinished()
    }

    override fun onPurchaseHistoryRetrieved(isSuccess: Boolean) {
        super.onPurchaseHistoryRetrieved(isSuccess)
    }

    override fun onPurchaseFinished() {
        Logger2.log("setSellerSelect#updateView")


        // The adapter is rebuilt from the cached comics, with selection flags restored by id.
        // Each comic is redrawn in the slot recorded for it in selectedSlots.
        val items = buildComicItems(comicItems)
        val listAdapter = ComicSelectAdapter(items) { comicItem -> onComicClicked(this, comicItem as ComicBuyItem?) }
        sellerList?.adapter = listAdapter

        Logger2.log("selectedComics size is " + selectedComics.size)
        for (comicItem in selectedComics) {
            // indexOf gives 0 or 1 for a recorded id, so position is slot 1 or 2. An id absent
            // from selectedSlots gives -1 + 1 = 0, which lets setSlotView pick the first empty
            // slot.
            val position = selectedSlots.indexOf(comicItem.id) + 1
            setSlotView(position, comicItem, false)
        }
        sendButton?.isEnabled = selectedComics.size >= 2

    }

    /**
     * Toggles a comic. Tapping a comic that is already picked clears its slot. Otherwise the comic
     * is added only when fewer than two are picked and it is not already purchased; a rejected tap
     * calls refreshComicItem, which clears the adapter's selection mark for that comic.
     */
    private fun selectComic(selectComicBuyItem: ComicBuyItem) {
        // 既に選択されているか

        val selected = selectedSlots.contains(selectComicBuyItem.id)
        if (selected) {
            // Slot index i maps to slot number i + 1; for example, an id found at index 1 deletes
            // slot 2.
            for (i in selectedSlots.indices) {
                if (selectedSlots[i] == selectComicBuyItem.id) {
                    deleteSelectedItem(i + 1)
                    return
                }
            }
        }

        // 二冊以上選択している時
        if (selectedComics.size >= 2) {
            Logger2.log("comics selected 2books, already.")
            refreshComicItem(selectComicBuyItem)
            return
        }

        //対象は購入済みか
        if (selectComicBuyItem.isPurchased()) {
            Logger2.log("this comic is purached, already")
            refreshComicItem(selectComicBuyItem)
            return
        }

        //選択
        if (!selectedComics.contains(selectComicBuyItem)) {
            selectedComics.add(selectComicBuyItem)
            // setSlotView runs before the id is recorded, and each picks the first empty slot by
            // its own test: setSlotView checks the check view's visibility, while the loop below
            // looks for the first 0 in selectedSlots.
            setSlotView(0, selectComicBuyItem, false)

            for (i in selectedSlots.indices) {
                if (selectedSlots[i] == 0) {
                    selectedSlots[i] = selectComicBuyItem.id
                    break
                }
            }
        }

        //購入ボタンをActiveに
        sendButton?.isEnabled = selectedComics.size >= 2
    }

    private fun refreshComicItem(comicItem: ComicBuyItem) {
        // Clears the item's selection in the adapter and redraws the whole list.
        val adapter = sellerList?.adapter as ComicSelectAdapter
        adapter.deselectItem(comicItem)
        adapter.notifyDataSetChanged()
    }

    /**
     * Does nothing unless exactly two comics are picked.
     */
    fun sendPurchase() {
        Logger2.log("press sendPurchaseScreenBtn.")
        if (selectedComics.size != 2) {
            return
        }
        (activity as BuyActivity?)!!.showSellerPurchase(currentComic, selectedComics)
    }

    /**
     * position is 0 for the first empty slot, or 1 or 2 for a fixed slot. With isUnset the slot is
     * emptied by hiding the image and showing the check; otherwise the item draws its own
     * thumbnail into the slot's image, check and progress views. The when below enables the slot's
     * delete button even when unsetting, which is why deleteSelectedItem disables it afterwards.
     */
    fun setSlotView(position: Int, comicBuyItem: ComicBuyItem?, isUnset: Boolean) {
        if (position > 2) {
            Logger2.log("posision is $position, IllegalArgument.")
            return
        }
        if (!isUnset && comicBuyItem == null) {
            Logger2.log("comicItem is null, IllegalArgument. isUnset: $isUnset")
            return
        }
        val image: AsyncUrlImageView?
        val check: ImageView?
        val dialog: ProgressBar?
        when (position) {
            0 -> {
                // position 0 fills the first empty slot
                if (firstCheck != null && firstCheck!!.visibility == View.VISIBLE) {
                    image = firstImage
                    check = firstCheck
                    dialog = firstProgress
                    deleteButton1?.isEnabled = true
                } else {
                    image = secondImage
                    check = secondCheck
                    dialog = secondProgress
                    deleteButton2?.isEnabled = true
                }
            }
            1 -> {
                image = firstImage
                check = firstCheck
                dialog = firstProgress
                deleteButton1?.isEnabled = true
            }
            2 -> {
                image = secondImage
                check = secondCheck
                dialog = secondProgress
                deleteButton2?.isEnabled = true
            }
            else -> {
                image = null
                check = null
                dialog = null
            }
        }
        if (isUnset) {
            image?.visibility = View.INVISIBLE
            check?.visibility = View.VISIBLE
        } else if (comicBuyItem != null) {
            comicBuyItem.bindThumbnail(image, check, dialog)
        }
    }

    /**
     * Resets only the shared selection state; the slot views and the grid are left as they are.
     */
    fun clearSelection() {
        selectedComics.clear()
        selectedSlots = IntArray(2)
    }

    /**
     * slotNumber is 1 or 2. The method removes the comic recorded in that slot, clears its mark in
     * the grid, empties the slot view and frees the slot in selectedSlots.
     */
    fun deleteSelectedItem(slotNumber: Int) {
        if (slotNumber <= 0 || slotNumber > 2) {
            Logger2.log("#deleteSelectedItem index is illegal value. ")
            return
        }
        if (selectedComics.size <= 0) {
            Logger2.log("#deleteSelectedItem  item is already deleted.")
            return
        }
        var deleteComicItemController: ComicBuyItem? = null
        for (item in selectedComics) {
            // Finds the picked item whose id is recorded in this slot. If the slot holds 0, or an
            // id that is no longer picked, nothing changes.
            if (item.id == selectedSlots[slotNumber - 1]) {
                deleteComicItemController = item
                break
            }
        }
        if (deleteComicItemController == null) {
            Logger2.log("ComicBuySetSellerSelectFragment#deleteSelectedItem is deleteComicItemController null")
            return
        }
        refreshComicItem(deleteComicItemController)
        selectedComics.remove(deleteComicItemController)

        setSlotView(slotNumber, null, true)

        sendButton?.isEnabled = selectedComics.size >= 2

        // This runs after setSlotView, which enables the slot's button, so the button ends up
        // disabled.
        when {
            slotNumber == 1 -> {
                deleteButton1?.isEnabled = false
            }
            else -> {
                deleteButton2?.isEnabled = false
            }
        }

        // Marks the slot empty so that selectComic can reuse it.
        selectedSlots[slotNumber - 1] = 0
    }


    /**
     * Wraps each cached comic in a ComicBuyItem with its purchase record read from ConanStore.
     * When the sku is empty, a fresh PurchaseItem carrying the comic's own isPurchased flag is
     * used instead. Items whose id matches a picked comic are flagged as selected, so the grid
     * shows the picks again. A null or empty list gives an empty result, and the store is closed
     * before returning.
     */
    fun buildComicItems(comicItemList: List<ComicItem>?): List<ComicBuyItem?> {
        val store = ConanStore(requireContext())
        store.openReadable()

        val items = ArrayList<ComicBuyItem?>()

        // Refreshes currentComic's purchase record from the same store.
        if (currentComic?.sku != null) {
            val purchase = store.getPurchase(currentComic?.sku)
            currentComic?.purchaseItem = purchase
        }

        if (comicItemList != null && !comicItemList.isEmpty()) {
            for (comic in comicItemList) {
                var purchase = PurchaseItem()
                purchase.isPurchased = comic.isPurchased
                if (!TextUtils.isEmpty(comic.sku)) {
                    purchase = store.getPurchase(comic.sku)
                }
                val item = ComicBuyItem(comic, purchase)
                for (selectedComic in selectedComics) {
                    if (selectedComic.id == comic.id) {
                        item.isSelected = true
                    }
                }
                items.add(item)
            }
        }
        store.close()
        return items
    }

    companion object Factory {

        /**
         * Stores connect_server in the arguments, where initView reads it.
         */
        fun newInstance(connectServer: Boolean): ComicBuySellerSelectFragment {
            val fragment = ComicBuySellerSelectFragment()
            val args = Bundle()

            args.putBoolean("connect_server", connectServer)
            fragment.arguments = args
            return fragment
        }


        /**
         * Kept in the companion, so the selection and comics outlive a single fragment
         * instance and are shared by every instance.
         */
        private var selectedComics: MutableList<ComicBuyItem> = ArrayList()
        private var comicItems: List<ComicItem>? = ArrayList()
        private var selectedSlots = IntArray(2)


        /**
         * On success, caches the loader's comics, builds currentComic from the product and
         * launches the purchase flow; the sku list is empty when the product has no sku. On
         * failure, clears the purchasing flag, hides loading and shows the loader's error message.
         */
        private fun handleLoadResult(loader: Loader<Any?>, result: Boolean?, fragment: ComicBuySellerSelectFragment) {
            val _loader = loader as ProductComicIndexApi
            if (result == true) {
                @Suppress("UNCHECKED_CAST")
                comicItems = _loader.comics!! as List<ComicItem>
                val product = _loader.product
                fragment.currentComic = ComicBuyItem(product, PurchaseItem(product?.sku))

                val sku = product?.sku
                val skuList = ArrayList<String?>()
                if (sku != null) {
                    skuList.add(sku)
                }

                fragment.launchPurchaseFlow(skuList)
            } else {
                fragment.purchasing = false
                fragment.setLoading(false)

                fragment.showMessage(_loader.errorMessage)
            }
        }

        private fun onComicClicked(fragment: ComicBuySellerSelectFragment, comicItem: ComicBuyItem?) {
            fragment.selectComic(comicItem!!)
        }

        private fun onSendButtonClick(fragment: ComicBuySellerSelectFragment, view: View) {
            fragment.sendPurchase()

        }

        private fun onFirstDeleteClick(fragment: ComicBuySellerSelectFragment, view: View) {
            Logger2.log("click")
            // Deletes only when the slot's check is hidden, meaning the slot holds a comic; a tap
            // on an empty slot does nothing.
            if (fragment.firstCheck == null || fragment.firstCheck!!.visibility != View.VISIBLE) {
                fragment.deleteSelectedItem(1)
            }
        }

        private fun onSecondDeleteClick(fragment: ComicBuySellerSelectFragment, view: View) {
            Logger2.log("click2")
            // Applies the same rule to slot 2.
            if (fragment.secondCheck == null || fragment.secondCheck!!.visibility != View.VISIBLE) {
                fragment.deleteSelectedItem(2)
            }
        }

    }
}
