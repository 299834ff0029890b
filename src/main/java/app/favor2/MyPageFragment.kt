/*
 * Shows the member's page: a digital member card, profile fields, a rank-up image and two
 * favourite-character slots, all filled from background loaders. Loader 90 fetches the page data,
 * loader 91 fetches the list of selectable characters, and loader 92 saves a chosen character.
 * Every result goes through handleLoadResult, which checks for a required update or error code 99
 * first, then posts the per-loader handling to the main thread. A slot tap runs the chain
 * onFavorChange, select dialog, confirm dialog, onConfirmed, and ends in loader 92, whose result
 * rebinds both slots. The cached character list and the blackMember flag are kept between these
 * calls and decide what each dialog and slot shows.
 */
package app.favor2

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import app.api.ApiResultLoader
import app.dialog.MessageDialogFragment
import app.dialog.type.DialogButtonType
import app.favor.FavorCharaListTask
import app.favor.FavorSetTask
import app.favor.MyPageTask
import app.pref.AppSettings
import app.scheme.ScreenSize
import util.ResourceUtil
import app.web.BaseFragment
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import jp.co.sylalio.conanportal.android.R
import jp.co.sylalio.conanportal.android.app.gui.FavorCharaPresentActivity
import jp.co.sylalio.conanportal.android.app.gui.HomeKisekaeActivity
import jp.co.sylalio.conanportal.android.app.gui.MyPageActivity
import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem
import jp.co.sylalio.conanportal.android.app.model.MyFavorItem
import jp.co.sylalio.conanportal.android.app.model.MyPageItem
import jp.co.sylalio.conanportal.android.app.view.DigitalMemberCardView
import jp.co.sylalio.conanportal.android.app.view.FavorCharacterView
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Acts as click listener, loader callbacks and listener for the slot views and both favourite
 * dialogs, so each of those callbacks lands back in this fragment.
 */
class MyPageFragment : BaseFragment(), View.OnClickListener, LoaderManager.LoaderCallbacks<Boolean>, FavorCharacterView.EventListener, FavorSelectDialog.SelectDialogListener, FavorConfirmDialog.ConfirmDialogListener {

    /**
     * Loader results are posted through this main-looper handler, so view updates and dialogs run
     * on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the code of the last failed load, and onErrorDialogClick reads it to decide whether to
     * close the activity.
     */
    private var errorCode = 0
    private var imageUrl: String? = null
    private var memberId: String? = null
    /**
     * Copied from the page data in bindMyPage before the slots are bound, and the second slot is
     * only filled while it is true.
     */
    private var blackMember = false
    /**
     * Cache of selectable characters from loader 91; while it is null, a slot tap first triggers a
     * list load instead of opening the dialog.
     */
    private var favorList: List<FavorCharacterItem>? = null
    /**
     * Built on first use in bindMyPage and reused for later binds until onDestroy shuts it down.
     */
    private var imageLoader: Picasso? = null

    fun reload() {
        loadMyPage()
    }
    /**
     * restartLoader discards any running page load with id 90 and starts a new one; the character
     * list is refreshed alongside it without extra arguments.
     */
    private fun loadMyPage() {
        LoaderManager.getInstance(this).restartLoader(90, null, this)
        setProgressVisible(true)
        reloadFavorList()
    }

    /**
     * With no Bundle, onCreateLoader builds the plain FavorCharaListTask.
     */
    private fun reloadFavorList() {
        LoaderManager.getInstance(this).restartLoader(91, null, this)
    }

    /**
     * Passes the tapped slot's id and showList=true so the list task is built with that slot in
     * mind and, on success, the select dialog opens.
     */
    private fun requestFavorList(viewId: Int) {
        val bundle = Bundle().apply {
            putInt("viewId", viewId)
            putBoolean("showList", true)
        }
        LoaderManager.getInstance(this).restartLoader(91, bundle, this)
        setProgressVisible(true)
    }

    /**
     * The slot id and the chosen character travel in the Bundle because onCreateLoader only
     * receives an id and arguments.
     */
    private fun requestFavorPresent(viewId: Int, item: FavorCharacterItem?) {
        val bundle = Bundle().apply {
            putInt("viewId", viewId)
            putParcelable("fcItem", item)
        }
        LoaderManager.getInstance(this).restartLoader(92, bundle, this)
        setProgressVisible(true)
    }

    /**
     * The subscription screen is opened with true for changing existing member info and false for
     * first input.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.memberChangeButton -> (this.activity as MyPageActivity).launchSubscriptionInfo(true)
            R.id.memberInfoInputButton -> (this.activity as MyPageActivity).launchSubscriptionInfo(false)
            R.id.realCardPresentButton -> replaceFragment(RealCardPresentFragment(), "MyPageRealCardPresentFragment", false)
            R.id.btn_about_favor_character -> (activity as MyPageActivity).launchFavorCharaIntroduction()
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_my_page

    /**
     * Registers this fragment on the buttons and both slot views, sizes the card, then starts the
     * first page load.
     */
    override fun initView(savedInstanceState: Bundle?) {
        rootView.findViewById<View>(R.id.realCardPresentButton).setOnClickListener(this)
        rootView.findViewById<View>(R.id.memberChangeButton).setOnClickListener(this)
        rootView.findViewById<View>(R.id.memberInfoInputButton).setOnClickListener(this)
        rootView.findViewById<FavorCharacterView>(R.id.layout_favor_1).apply {
            eventListener = this@MyPageFragment
        }
        rootView.findViewById<FavorCharacterView>(R.id.layout_favor_2).apply {
            eventListener = this@MyPageFragment
        }
        rootView.findViewById<ImageButton>(R.id.btn_about_favor_character).apply {
            setOnClickListener(this@MyPageFragment)
        }

        resizeMemberCard()
        loadMyPage()
    }

    /**
     * Gives the card view explicit layout params built from ScreenSize width and height, replacing
     * those from the layout file.
     */
    private fun resizeMemberCard() {
        val width = ScreenSize.width(activity)
        val height = ScreenSize.height(activity)
        val digitalMemberCardView = rootView.findViewById<DigitalMemberCardView>(R.id.digitalMemberCardView)
        val params = LinearLayout.LayoutParams(width, height)
        digitalMemberCardView.layoutParams = params
    }

    private fun updateMemberInfoButtons(isRegistered: Boolean) {
        val inputButton = rootView.findViewById<View>(R.id.memberInfoInputButton)
        val changeButton = rootView.findViewById<View>(R.id.memberChangeButton)
        val sexTextView = rootView.findViewById<TextView>(R.id.memberSexTextView)
        val birthTextView = rootView.findViewById<TextView>(R.id.memberBirthTextView)
        if (isRegistered) {
            inputButton.visibility = View.GONE
            changeButton.visibility = View.VISIBLE
            sexTextView.setTextColor(ResourceUtil.getColor(context, R.color.text_default))
            birthTextView.setTextColor(ResourceUtil.getColor(context, R.color.text_default))
        } else {
            // Unregistered members get the input button and greyed-out sex and birth text.
            inputButton.visibility = View.VISIBLE
            changeButton.visibility = View.GONE
            sexTextView.setTextColor(ResourceUtil.getColor(context, R.color.text_inactive))
            birthTextView.setTextColor(ResourceUtil.getColor(context, R.color.text_inactive))
        }
    }

    /**
     * Maps each loader id to its task; any other id gets a bare Loader.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Boolean> {
        return when (id) {
            90 -> MyPageTask(requireContext())
            91 ->
                if (args != null) {
                    val viewId = args.getInt("viewId")
                    val showList = args.getBoolean("showList")
                    FavorCharaListTask(requireContext(), viewId, showList)
                } else {
                    FavorCharaListTask(requireContext())
                }
            // Requires both Bundle entries, since requestFavorPresent is the only caller that
            // starts id 92; missing values throw on the !! operators.
            92 -> {
                val viewId = args!!.getInt("viewId")
                val item = args.getParcelable<FavorCharacterItem>("fcItem")!!
                FavorSetTask(requireContext(), viewId, item)
            }
            else -> Loader(requireContext())
        }
    }

    override fun onLoadFinished(loader: Loader<Boolean>, data: Boolean?) {
        handleLoadResult(loader, data)
    }


    /**
     * Returns true only when an ApiResultLoader reports that an update is required, after posting
     * the update dialog; the caller then stops all other handling.
     */
    private fun scheduleRetry(loader: Loader<Boolean>): Boolean {
        if (loader !is ApiResultLoader) {
            return false
        }
        if (loader.isUpdateRequired) {
            handler.post {
                showUpdateDialog()
            }
            return true
        }
        return false
    }

    /**
     * The update check and error 99 come first, and both return early, so the per-id handling
     * below only runs when neither applies.
     */
    private fun handleLoadResult(loader: Loader<Boolean>, result: Boolean?) {
        if (scheduleRetry(loader)) {
            return
        }

        // 連携しているアカウントが退会済の場合の処理
        if (loader is ApiResultLoader && loader.errorCode == 99) {
            // The dialog cannot be cancelled, so the user has to close it with its close button.
            val builder = MessageDialogFragment.Builder()
            builder.setTitle(2131886340)
                .setMessage(loader.errorMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setType(DialogButtonType.TYPE_CLOSE)
                .setCancelable(false)
            builder.build().show(parentFragmentManager, "already_account_delete")
            return
        }

        // The when block runs later on the main thread, after destroyLoader and the progress
        // change below have already run. It keeps working on the loader reference it was given.
        handler.post {
            when (loader.id) {
                90 -> {
                    // On failure the code is saved so that onErrorDialogClick can act on it when
                    // the message is closed.
                    val task = loader as MyPageTask
                    if (result == true) {
                        bindMyPage(task.myPage, task.explanationUrl)
                    } else {
                        errorCode = task.errorCode
                        showMessage(task.errorMessage)
                    }
                }
                91 -> {
                    val task = loader as FavorCharaListTask
                    if (result == true) {
                        // リスト保持
                        @Suppress("UNCHECKED_CAST")
                        favorList = task.favorList as List<FavorCharacterItem>?

                        if (task.isCacheEnabled) {
                            // favorIndex from the task is passed as the slot id, and favorList was
                            // assigned just above, so the !! in showFavorSelectDialog holds.
                            showFavorSelectDialog(task.favorIndex)
                        } else {
                            // 一覧を表示しない読み込みはここで終了
                            LoaderManager.getInstance(this).destroyLoader(loader.id)
                            return@post
                        }
                    } else {
                        // A failed background refresh stays silent, and only a list load that
                        // reports isCacheEnabled shows an error.
                        if (task.isCacheEnabled) {
                            errorCode = task.errorCode
                            showMessage(task.errorMessage)
                        }
                    }
                }
                92 -> {
                    val task = loader as FavorSetTask
                    if (result == true) {
                        @Suppress("UNCHECKED_CAST")
                        bindFavorCharacters(task.favorList as List<MyFavorItem>)
                        val appSettings = AppSettings(context)
                        // Records in app settings that a favourite character has been set at least
                        // once.
                        appSettings.isFavorCharaInit = true
                    } else {
                        errorCode = task.errorCode
                        showMessage(task.errorMessage)
                    }
                }
            }
        }
        // Runs for every id that passes the early checks, including a list load that returns early
        // inside the posted block.
        LoaderManager.getInstance(this).destroyLoader(loader.id)
        setProgressVisible(false)
    }

    private fun createRefererInterceptor(): Interceptor {
        val scheme = getString(ResourceUtil.getStringId(requireContext(), "api_scheme"))
        val domain = getString(ResourceUtil.getStringId(requireContext(), "api_domain"))
        val refererUrl = "$scheme://$domain"
        return Interceptor { chain ->
            addRefererHeader(refererUrl, chain)
        }
    }

    /**
     * header replaces any existing Referer on the request instead of adding a second one.
     */
    private fun addRefererHeader(refererUrl: String, chain: Interceptor.Chain): Response {
        return chain.proceed(
            chain
                .request()
                .newBuilder()
                .header("Referer", refererUrl)
                .build()
        )
    }

    /**
     * The image client sends the Referer on every request, because the interceptor is attached to
     * the OkHttpClient behind the downloader.
     */
    private fun createImageLoader(): Picasso {
        val okhttpClient = OkHttpClient.Builder()
           .addInterceptor(createRefererInterceptor())
           .build()
        val fetcher = OkHttp3Downloader(okhttpClient)
        return Picasso.Builder(requireContext())
            .downloader(fetcher)
            .build()
    }

    /**
     * A null page is ignored and leaves the previous contents in place. Otherwise the card,
     * profile texts, buttons, slots and rank-up image are all refreshed, and the scroll view
     * returns to the top.
     */
    fun bindMyPage(myPage: MyPageItem?, explanationUrl: String?) {
        if (myPage == null) {
            return
        }

        val userNameTextView = rootView.findViewById<TextView>(R.id.userNameTextView)
        val memberCardView = rootView.findViewById<DigitalMemberCardView>(R.id.digitalMemberCardView)
        val continuationTextView = rootView.findViewById<TextView>(R.id.continuationTextView)
        val rankTextView = rootView.findViewById<TextView>(R.id.memberRankTextView)
        val sexTextView = rootView.findViewById<TextView>(R.id.memberSexTextView)
        val birthDayTextView = rootView.findViewById<TextView>(R.id.memberBirthTextView)
        val realCardPresentButton = rootView.findViewById<View>(R.id.realCardPresentButton)
        val myFavors = rootView.findViewById<View>(R.id.layout_my_favors)
        val rankUpImage = rootView.findViewById<ImageView>(R.id.rankUpImageView)
        val scrollView = rootView.findViewById<ScrollView>(R.id.rootScrollView)

        // ユーザーネーム
        if (myPage.isMemberInfoRegistered) {
            userNameTextView.text = getString(R.string.my_page_user_name, myPage.name)
        } else {
            userNameTextView.text = getString(R.string.my_page_user_name_no_reg)
        }

        // 会員カード読み込み
        memberCardView.setCardImageUrl(myPage.imageUrl)
        memberCardView.setMemberNo(myPage.memberId)
        imageUrl = myPage.imageUrl
        memberId = myPage.memberId

        continuationTextView.text = myPage.duration
        rankTextView.text = myPage.currentRank
        sexTextView.text = myPage.gender
        birthDayTextView.text = myPage.birthDay
        // The real-card request button is shown only when the page data flags it.
        if (myPage.isRealCardPresentLead) {
            realCardPresentButton.visibility = View.VISIBLE
        } else {
            realCardPresentButton.visibility = View.GONE
        }
        updateMemberInfoButtons(myPage.isMemberInfoRegistered)

        // お気に入りキャラクター表示
        myFavors.visibility = View.VISIBLE
        // Has to be set before bindFavorCharacters, which reads it to gate the second slot.
        blackMember = myPage.isBlackMember
        bindFavorCharacters(myPage.favorList)

        // ランクアップ画像
        rankUpImage.visibility = View.VISIBLE
        // Creates the image loader on first use and stores it, so later binds reuse the same
        // client.
        val imageLoader = this.imageLoader ?: createImageLoader().also { this.imageLoader = it }
        imageLoader.load(explanationUrl).fit().into(rankUpImage)
        scrollView.smoothScrollTo(0, 0)
    }

    /**
     * Slot 1 shows the first item unless the list is empty or that item isEmpty(). Slot 2 shows
     * the second item only for a black member with a non-empty item, and is enabled only when slot
     * 1 is filled. For example, with [A, B] and blackMember false, slot 2 gets bind(null, 2,
     * false). With blackMember true and A non-empty, it gets bind(B, 2, true).
     */
    private fun bindFavorCharacters(list: List<MyFavorItem>) {
        val mainFavorItem = if (list.isEmpty()) {
            null
        } else {
            list[0]
        }
        val mainFavor = if (mainFavorItem != null && mainFavorItem.isEmpty()) {
            null
        } else {
            mainFavorItem
        }

        val favor1View = rootView.findViewById<FavorCharacterView>(R.id.layout_favor_1)
        val favor2View = rootView.findViewById<FavorCharacterView>(R.id.layout_favor_2)
        favor1View.bind(mainFavor, 1, true)

        val sub1FavorItem = if (list.size > 1) list[1] else null
        val subFavor = if ((sub1FavorItem != null && sub1FavorItem.isEmpty()) || !blackMember) {
            null
        } else {
            sub1FavorItem
        }
        favor2View.bind(subFavor, 2, mainFavor != null && blackMember)
    }

    override fun onLoaderReset(loader: Loader<Boolean>) {
    }

    /**
     * Shuts down the image loader so its resources are released with the fragment; clearing the
     * field means a later bind would build a new one.
     */
    override fun onDestroy() {
        imageLoader?.shutdown()
        imageLoader = null
        super.onDestroy()
    }

    /**
     * The slot number is read from the view's tag as an Int, so every slot view must carry an Int
     * tag or the cast throws.
     */
    override fun onFavorChange(view: FavorCharacterView) {
        val viewId = view.tag as Int
        if (favorList == null) {
            requestFavorList(viewId)
        } else {
            showFavorSelectDialog(viewId)
        }
    }

    /**
     * index is the slot the dialog works for. Characters already in either slot are excluded from
     * the choices, so the same one cannot be picked twice.
     */
    private fun showFavorSelectDialog(index: Int) {
        val selectDialog = FavorSelectDialog.SelectDialogBuilder(this)
        selectDialog
            .setCharacters(favorList!!)
            .setViewId(index)

        val favor1View = rootView.findViewById<FavorCharacterView>(R.id.layout_favor_1)
        val favor2View = rootView.findViewById<FavorCharacterView>(R.id.layout_favor_2)
        val favor1 = favor1View.item
        val favor2 = favor2View.item
        if (favor1 != null) {
            selectDialog.addExcept(favor1.character)
        }
        if (favor2 != null) {
            selectDialog.addExcept(favor2.character)
        }
        selectDialog.build()
    }

    override fun getScreenName(): String = getString(R.string.screen_name_my_page)

    /**
     * Error code 40 closes the whole activity and any other code just dismisses. Returning true in
     * every case tells the caller the click was handled.
     */
    fun onErrorDialogClick(dialog: DialogInterface, which: Int): Boolean {
        when (errorCode) {
            40 -> {
                activity?.finish()
            }
        }
        return true
    }
    /**
     * Carries the slot id from the select dialog into the confirm dialog, so onConfirmed knows
     * which slot to save.
     */
    override fun onCharacterSelected(dialog: FavorSelectDialog, selected: FavorCharacterItem) {
        FavorConfirmDialog.ConfirmDialogBuilder(this)
            .setCharacter(selected)
            .setViewId(dialog.getViewId())
            .build()
    }

    /**
     * The request code is stored on the activity before launch, so its shared result launcher can
     * tell which screen returned; 128 marks the present screen and 129 the dress-up screen.
     */
    override fun onPresent(myFavorItem: MyFavorItem) {
        val intent = FavorCharaPresentActivity.createIntent(appContext!!, myFavorItem.character)
        (activity as MyPageActivity).pendingRequestCode = 128
        (activity as MyPageActivity).resultLauncher.launch(intent)
    }

    override fun onKisekae(characterId: Int) {
        // Does nothing if the fragment is no longer attached to a context.
        val ctx = context ?: return

        // 着せ替え処理へ移行
        val intent = HomeKisekaeActivity.createIntent(ctx, characterId)
        (activity as MyPageActivity).pendingRequestCode = 129
        (activity as MyPageActivity).resultLauncher.launch(intent)
    }

    /**
     * Starts loader 92, and its success path rebinds both slots from the saved list.
     */
    override fun onConfirmed(dialog: FavorConfirmDialog) {
        val item = dialog.selected
        requestFavorPresent(dialog.viewId, item)
    }

    companion object {
    }
}
