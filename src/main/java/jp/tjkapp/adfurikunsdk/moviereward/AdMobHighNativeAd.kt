/*
 * Loads one native ad through a builder-style loader, keeps it in nativeAd, and builds views sized
 * for a large slot from it. Load, impression, click and video events go to an
 * AdMobHighNativeAdListener. The flow is load, then the loaded callback stores the ad and fires
 * onLoadSuccess, then setup inflates the layout into an e_2 container and calls changeAdSize,
 * which can also be called again later to resize. setup returns without effect until an ad is
 * stored, and destroy clears the ad, the view, the loader and the cached callback objects so a
 * later load builds new ones. createCarouselView works apart from this flow: it builds a coded
 * layout around whatever ad object is passed in and reads or sets none of the fields.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import W1.d_2
import W1.i_2
import W1.s_2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest

import d6.f_2

import j2.b_2
import j2.c_2
import j2.e_2

/**
 * 大サイズ 広告. <br/>
 * カスタムオブジェクト.
 */
class AdMobHighNativeAd {


    /**
     * Stateless helpers used only by createCarouselView.
     */
    companion object {


        /**
         * Multiplies dp by the screen density and truncates, so density 2.75 and 13 dp give 35.75,
         * kept as 35. With a null context or missing metrics the density falls back to 0, and
         * every size becomes 0 px.
         */
        private fun dpToPx(context: Context?, dp: Int): Int {
            val density = context?.resources?.displayMetrics?.density
            return ((density?:0f) * dp).toInt()
        }


        /**
         * Builds the call-to-action row as a FrameLayout whose height is 0 and whose weight in the
         * parent LinearLayout sets its share of the height, drawn as a white box with a light gray
         * border.
         */
        private fun createBackgroundFrame(context: Context?, weight: Float): FrameLayout {
            val relativeLayout = FrameLayout(context)

            // ボタンのレイヤーを作成
            relativeLayout.layoutParams = LinearLayout .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight).apply {
                gravity = Gravity.CENTER
            }


            //////////////////////////////////////////////////
            val border5 = GradientDrawable().apply {
                // The stroke width is in pixels, not dp, so the 2 px border looks thinner on dense
                // screens.
                setStroke(
                    2,
                    Color.parseColor("#dddddd"),
                )
                setColor(Color.WHITE)
                // Radii come as x,y pairs per corner. The top corners have a vertical radius of 0,
                // so only the bottom corners are rounded, 15 px each way.
                shape = GradientDrawable.RECTANGLE

                // 角丸の設定
                cornerRadii = floatArrayOf(
                    // 左上
                    15f, 0f,
                    // 右上
                    15f, 0f,
                    // 右下
                    15f, 15f,
                    // 左下
                    15f, 15f,
                )
            }


            //////////////////////////////////////////////////
            val back = LayerDrawable(arrayOf<Drawable>(border5)).apply
            {
                // Insets the only layer by 6 px at the top, so the bordered box starts 6 px below
                // the frame's top edge and leaves a gap above it.
                setLayerInset(0, 0, 6, 0, 0)
            }

            relativeLayout.background = back
            return relativeLayout
        }

    }


    /**
     * Returns how many times wider than 16:9 the box is, and changeAdSize scales the icon and text
     * sizes by it. For example, 640x180 gives 3.56 / 1.78 = 2.0 and 320x180 gives 1.0. A zero or
     * negative side falls back to 1.
     */
    private fun computeAspectRatio(width: Int, height: Int): Float
    {
        return if(width > 0 && height > 0)
        {
            val viewRatio = width.toFloat() / height
            val videoRatio = 16f / 9f
            viewRatio / videoRatio
        }
        else 1f
    }


    //==============================================================================================


    private var nativeAd: c_2? = null
    /**
     * Built by setup, read by changeAdSize and getNativeAdView; null before setup and after
     * destroy.
     */
    private var nativeAdView: e_2? = null


    /**
     * Assigned only after the request has been sent in load, and kept so destroy can drop it.
     */
    private var adLoader: d_2? = null
    private var listener: AdMobHighNativeAdListener? = null



    //==============================================================================================



    /**
     * アドオブジェクトの参照を解除
     */
    fun destroy()
    {
        // Calls a() on the view container before releasing the ad object, then nulls each field,
        // so isPrepared returns false and getNativeAdView returns null afterwards.
        nativeAdView?.a()
        nativeAdView = null

        nativeAd?.destroy()
        nativeAd = null

        adLoader = null
        // Clearing the cached callback objects makes getAdListener and getNativeAdLoadedListener
        // build new ones on the next load.
        adListener = null

        nativeAdLoadedListener = null

        // The callbacks read listener when they fire, so nothing reaches the old listener unless
        // setListener is called again.
        listener = null
    }



    //==============================================================================================

    private var adListener: AdListener? = null
    /**
     * Builds the AdListener once and caches it in adListener, so repeated loads share one object.
     * Its handlers read nativeAd and listener when they fire, not when the object is built.
     */
    private fun getAdListener(): AdListener {
        return adListener ?: object: AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
            }

            override fun onAdClicked() {

                super.onAdClicked()
            }


            // Depends on the loaded callback having stored nativeAd already. A null ad or a null
            // mediaContent sends nothing, because null == false is false in Kotlin. When a()
            // returns true no impression is sent here; that ad's start and end come through
            // bindVideoListener.
            override fun onAdImpression() {
                super.onAdImpression()

                // 動画を含まない広告の場合のみ通知する
                nativeAd?.let { nativeAd ->
                    if (nativeAd.mediaContent?.a()==false) {
                        listener?.onAdImpression()
                    }
                }
            }


            override fun onAdClosed() {
                super.onAdClosed()
            }

            override fun onAdOpened() {
                super.onAdOpened()


                // The click goes to the listener from onAdOpened; onAdClicked only calls the base
                // class.
                listener?.onClick()
            }

            override fun onAdFailedToLoad(adError: i_2) {
                super.onAdFailedToLoad(adError)

                // Forwards a() of the error object to onLoadFail. No retry is attempted.
                listener?.onLoadFail(adError.a())
            }
        }.apply {
            adListener = this
        }
    }





    /**
     * Registers video callbacks only when mediaContent and its videoController are non-null and
     * videoController.a() is true; otherwise onVideoStart and onVideoFinish never reach the
     * listener. It is called both from the loaded callback and from setup with the same ad.
     */
    private fun bindVideoListener(ad: c_2) {
        ad.mediaContent?.let { mediaContent ->
            mediaContent.videoController?.let { videoController:s_2 ->
                if (videoController.a()) {
                    videoController.b(object : s_2.a_2() { override fun onVideoPlay() { super.onVideoPlay() }
                        override fun onVideoPause() { super.onVideoPause() }
                        override fun onVideoEnd() { super.onVideoEnd()

                            // Only start and end reach the listener. Play, pause and mute only
                            // call the base handlers.
                            listener?.onVideoFinish()

                        }
                        override fun onVideoMute(muted: Boolean) { super.onVideoMute(muted) }

                        override fun onVideoStart() {
                            super.onVideoStart()
                            listener?.onVideoStart()
                        }
                    })
                }
            }


        }
    }


    private var nativeAdLoadedListener: c_2.c_3? = null
    /**
     * Uses the same lazy caching as getAdListener. The return type is nullable, but the elvis
     * expression always yields an object.
     */
    private fun getNativeAdLoadedListener(): c_2.c_3? {
        return nativeAdLoadedListener ?: object: c_2.c_3 {
            override fun onNativeAdLoaded(nativeAd: c_2) {
                // Storing the ad here makes isPrepared true and lets setup run. It happens before
                // onLoadSuccess, so a listener that calls setup from inside that callback finds
                // the ad.
                this@AdMobHighNativeAd.nativeAd = nativeAd

                bindVideoListener(nativeAd)

                // The flag is true only when mediaContent is non-null and its a() returns true.
                listener?.onLoadSuccess(
                    nativeAd,
                    nativeAd.mediaContent?.a()==true,
                )
            }
        }.apply {
            nativeAdLoadedListener = this
        }
    }



    //==============================================================================================




    /**
     * 広告を読み込む
     */
    @SuppressLint("MissingPermission")
    fun load(
        context: Activity?,
        adUnitId: String?,
        placement: Int,
        tfuc: Boolean?,
    )
    {
        // When context or adUnitId is null, or f_2.k returns true for the id, the method returns
        // with no callback, so onLoadSuccess and onLoadFail never fire for that call.
        if(context!=null && adUnitId != null && !f_2.k(adUnitId))
        {


            val builder = d_2.a_2(
                context,
                adUnitId
            )
            builder.g(
                j2.d_2.a_2()
                    .b(placement)
                    .a()
            )


            /////////////////////////////////////////////////////////////////////
            // 広告取得の成功
            getNativeAdLoadedListener()?.let {
                // Hooks the loaded callback, which stores the ad, binds the video callbacks and
                // reports success.
                builder.c(it)
            }


            /////////////////////////////////////////////////////////////////////
            builder.e(getAdListener())




            /////////////////////////////////////////////////////////////////////


            adLoader = builder.a().also { adLoader->

                val adRequestBuilder = AdRequest.a_2()

                // A null tfuc adds no extras. true sends "npa" = "1" and false sends "0", in a
                // Bundle tied to AdMobAdapter.
                tfuc?.let { forChildren ->
                    adRequestBuilder.c(
                        AdMobAdapter::class.java,
                        Bundle()
                            .apply {
                                putString("npa", if (forChildren) "1" else "0")
                            }
                        )
                }

                // Inside also, adLoader is the lambda parameter holding the freshly built loader,
                // not the field. The request is therefore sent before the field is assigned.
                adLoader?.a(adRequestBuilder.d())
            }

        }
    }







    /////////////////////////////////////////////////////////////////
    // 大サイズの広告のカスタマイズ




    fun setListener(l: AdMobHighNativeAdListener?) {
        // Can be set before or after load, because every callback reads it when it fires.
        listener = l
    }


    /**
     * Returns the container built by setup; null until setup has run with a loaded ad.
     */
    fun getNativeAdView(): View? {
        return nativeAdView
    }


    /**
     * True from the moment the loaded callback stores an ad until destroy clears it.
     */
    fun isPrepared(): Boolean {
        if (nativeAd == null) return false

        return true
    }

    /**
     */
    fun setup(
        context: Activity?,
        imageWidth: Int,
        imageHeight: Int,
        ) {
        // Returns silently on a null activity. The next line does the same when no ad has loaded,
        // and nativeAdView then keeps its old value.
        context ?: return

        // 広告が取得出来ていなければ呼び出せないようにする
        val loadedAd = nativeAd ?: return



        // Builds a new container on every call around the inflated layout. The container from an
        // earlier call is replaced in nativeAdView, not reused or released.
        val nadv = e_2(context)
            .apply { addView(LayoutInflater.from(context).inflate(R.layout.adf_admob_native_layout, null)) }


        /////////////////////////////////////////////////////
        // メディアビューは中央に配置する
        nadv.findViewById<RelativeLayout>(R.id.admob_native_media_view_area).apply {
            addView(
                /**
                 * メディアビュー
                 */
                b_2(context)
                    .apply {


                        // The fixed id 101 is how the lookup after this block finds the view.
                        // findViewById returns the first match, so the layout must not already use
                        // 101.
                        id = 101
                        layoutParams = RelativeLayout
                            .LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                            )
                            .apply {
                                this.addRule(RelativeLayout.CENTER_IN_PARENT)
                            }
                    }
            )
        }

        // Registers the centered view as the container's media view, which later receives the ad's
        // media content.
        nadv.mediaView = nadv.findViewById(101)




        ///////////////////////////////////////////////////////////////////
        nadv.headlineView = nadv.findViewById(R.id.admob_native_headline)
        nadv.bodyView = nadv.findViewById(R.id.admob_native_body)
        nadv.callToActionView = nadv.findViewById(R.id.admob_native_call_to_action)
        nadv.iconView = nadv.findViewById(R.id.admob_native_icon)
        // The layout must provide TextViews for the headline, body, advertiser and call-to-action
        // ids and an ImageView for the icon, or the casts below throw ClassCastException. A
        // missing headline, body or advertiser becomes an empty string.
        nadv.advertiserView  = nadv.findViewById(R.id.admob_native_advertiser)


        ///////////////////////////////////////////////////////////////////
        nadv.starRatingView = null
        // Star rating, price and store have no view in this layout, so their slots are set to
        // null.
        nadv.priceView = null
        nadv.storeView = null


        ///////////////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////
        (nadv.headlineView as TextView).text = loadedAd.headline ?: ""

        (nadv.bodyView as TextView).text = loadedAd.body ?: ""

        (nadv.advertiserView as TextView).text = loadedAd.advertiser ?: ""


        // callToAction
        loadedAd.callToAction?.let { cta ->
            (nadv.callToActionView as TextView).text = cta
            // Visibility is set only when the text exists. changeAdSize resizes the call-to-action
            // only while it is VISIBLE, so an ad without one keeps the layout's own visibility and
            // size.
            nadv.callToActionView?.visibility = View.VISIBLE
        }


        // iconView
        loadedAd.icon?.let { icon ->
            icon.drawable?.let { iconDrawable ->
                (nadv.iconView as ImageView).setImageDrawable(iconDrawable)
                // The same rule applies to the icon, which needs both an icon and its drawable.
                nadv.iconView?.visibility = View.VISIBLE
            }
        }



        ///////////////////////////////////////////////////////////////////
        loadedAd.mediaContent?.let{mc ->
            nadv.mediaView?.setMediaContent(mc)
        }


        nadv.setNativeAd(loadedAd)
        // Binds the video callbacks again; the loaded callback already did this once for the same
        // ad.
        bindVideoListener(loadedAd)

        // Must be assigned before changeAdSize, which touches no views while nativeAdView is null.
        nativeAdView = nadv


        ////////////////////////////////////////////////////////
        // 大サイズのカスタマイズ.
        changeAdSize(imageWidth, imageHeight)
    }



    /**
     * Public so callers can resize after setup. Before setup it only computes the numbers. The
     * media view gets new params that fill the width and take 80% of the height, with no centering
     * rule.
     */
    fun changeAdSize(
        imageWidth: Int,
        imageHeight: Int,
        )
    {
        val aspectRatio = computeAspectRatio(
            width = imageWidth,
            height = imageHeight,
        )


        ////////////////////////////////////////////////////////
        val mediaViewHeight = imageHeight * 0.8f
        // The media view takes 80% of the height whatever the ratio; the other sizes come from the
        // remaining 20% strip times the ratio. For 320x180 (ratio 1) that gives media 144, icon
        // 28.8 → 28 px, headline 10.8 px and body 7.2 px. For 640x180 (ratio 2) the icon is 57 px
        // and the headline 21.6 px.
        val iconViewSize = imageHeight * 0.2f * aspectRatio * 0.8f
        val headlineViewHeight = imageHeight * 0.2f * aspectRatio * 0.3f
        // The body size is also used for the advertiser text.
        val bodyViewHeight = imageHeight * 0.2f * aspectRatio * 0.2f


        ////////////////////////////////////////////////////////
        // セット
        nativeAdView?.let { adView ->


            adView.findViewById<RelativeLayout>(R.id.admob_native_parent).layoutParams =
                FrameLayout.LayoutParams(
                    imageWidth,
                    imageHeight,
                )



            // mediaView
            adView.mediaView?.layoutParams = RelativeLayout
                .LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    mediaViewHeight.toInt()
                )



            // iconView
            (adView.iconView as ImageView).let { iconView ->
                if (iconView.visibility == View.VISIBLE) {
                    // Writes into the icon's existing params, so the margins and rules from the
                    // layout stay in place.
                    with(iconView) {
                        layoutParams.width = iconViewSize.toInt()
                        layoutParams.height = iconViewSize.toInt()
                    }
                }
            }



            (adView.headlineView as TextView).let { headlineView ->
                headlineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headlineViewHeight)
            }


            (adView.bodyView as TextView).let { bodyView ->
                bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyViewHeight)
            }


            (adView.advertiserView  as TextView).let { advertisementView ->
                advertisementView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyViewHeight)
            }


            (adView.callToActionView as TextView).let { ctaView ->
                if (ctaView.visibility == View.VISIBLE) {
                    with(ctaView) {
                        // The call-to-action height reuses the icon size so the two match; its
                        // text uses the headline size.
                        layoutParams.height = iconViewSize.toInt()
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, headlineViewHeight)
                    }
                }
            }
        }
    }


    /**
     * Builds a vertical layout in code with three rows: a media area between gray bands, a text
     * area with the headline, a PR badge and the advertiser, and a bordered call-to-action frame.
     * It registers them on a new e_2 and returns both views in a map. The result is null when
     * nativeAd is not a c_2. The method neither stores the ad nor binds video or listener
     * callbacks.
     */
    fun createCarouselView(
        context: Context,
        nativeAd: Any?,
        imageWidth: Int,
        imageHeight: Int,

        carouselItemWeight: Float = 0f,

        rightAreaItemWeight: Float = 0f,

        bottomAreaItemsWeight: Float = 0f,
    ): HashMap<String, View>? {

        /////////////////////////////////////////////////////////////////////
        val adv = e_2(context)
        (adv.parent as? ViewGroup)?.removeView(adv)



        // A failed cast makes the whole let block skip, so the method returns null.
        val nadv = (nativeAd as? c_2)
            ?.let { nativeAd ->

                /////////////////////////////////////////////////////////////////////
                // main
                val mainLayout = LinearLayout(context)
                    .apply {
                        removeAllViews()

                        this.layoutParams = LinearLayout.LayoutParams(
                            imageWidth,
                            imageHeight,
                        )

                        this.orientation = LinearLayout.VERTICAL
                        // The three rows share the height by their weights against 7.3. For
                        // example, carouselItemWeight 6 gives the media row 6/7.3, about 82% of
                        // imageHeight. With the default weight of 0 a zero-height row gets no
                        // share.
                        this.weightSum = 7.3f
                    }


                ///////////////////////////////////////////////////////////////////
                val imageLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    6f
                )

                // Its weight of 6 is read by the row lv built below, whose weightSum is 10. With
                // the two bands at 2 each the holder gets 60% of that row, for example 120 px of a
                // 200 px row.
                val imageView = LinearLayout(context).also { innerImageView ->
                    innerImageView.layoutParams = imageLayoutParams
                    innerImageView.orientation = LinearLayout.VERTICAL
                    innerImageView.setBackgroundColor(Color.parseColor("#eeeeee"))
                    innerImageView.weightSum = 10f

                }

                ///////////////////////////////////////////////////////////////////
                // img area
                val imgContainerView = LinearLayout(context).also { lv ->
                    val dLayoutParams = LinearLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        0,
                        carouselItemWeight
                    ).also {
                        it.gravity = Gravity.CENTER
                    }

                    lv.layoutParams = dLayoutParams
                    lv.orientation = LinearLayout.VERTICAL
                    lv.weightSum = 10f

                    lv.setPadding(
                        2,2,2,-2
                    )

                    lv.removeAllViews()
                    ///////////////////////////////////////////////////////////////////
                    val topImgView = View(context).also { sv ->
                        sv.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            2f
                        )

                        val back = GradientDrawable()
                            .apply {
                                this.setColor(Color.parseColor("#eeeeee"))
                                this.shape = GradientDrawable.RECTANGLE
                                // Only the top-right pair has both radii non-zero, so that is the
                                // only rounded corner.
                                cornerRadii = floatArrayOf(
                                    0f,15f,
                                    15f,15f,
                                    15f,0f,
                                    0f,0f,
                                )
                            }
                            .run {
                                // Wrapped in a LayerDrawable so the band can be inset 2 px on the
                                // left and right.
                                LayerDrawable(arrayOf<Drawable>(this))
                                    .let { layerDrawable ->
                                        layerDrawable
                                            .apply {
                                                setLayerInset(
                                                    0,
                                                    2,0,2,0
                                                )
                                            }
                                    }
                            }

                        sv.background = back
                    }


                    ///////////////////////////////////////////////////////////////////
                    val topImgView2 = View(context).also { sv ->
                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            2f
                        )

                        sv.layoutParams = layoutParams

                        sv.setBackgroundColor(Color.parseColor("#eeeeee"))
                    }


                    // Top to bottom: rounded band, media holder, plain band.
                    lv.addView(topImgView,0)
                    lv.addView(imageView,1)
                    lv.addView(topImgView2,2)
                }



                mainLayout.removeView(imgContainerView)
                // Places the media row first, ahead of the text and call-to-action rows added
                // later.
                mainLayout.addView(imgContainerView,0)


                // Fills the holder; FIT_CENTER is set on it after the media content is attached.
                val mediaView = b_2(context).also { mediaView ->

                    val layoutParams = LinearLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    mediaView.layoutParams = layoutParams
                }

                imageView.addView(mediaView)


                ///////////////////////////////////////////////////////////////////
                // text area
                val textRelativeLayout = RelativeLayout(context)
                    .apply {

                        // Takes rightAreaItemWeight of the main layout's 7.3. The padding below is
                        // in pixels.
                        this.layoutParams = LinearLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            0,
                            rightAreaItemWeight,
                        )

                        this.setPadding(
                            12,
                            5,
                            12,
                            5,
                        )
                    }


                ///////////////////////////////////////////////////////////////////
                // headline
                val headlineTextView = TextView(context)
                    .apply {

                        this.layoutParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            this.addRule(RelativeLayout.CENTER_IN_PARENT)
                            this.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        }

                        this.setTextColor(Color.BLACK)

                        // Adds 0.5 px between lines and keeps the multiplier at 1.
                        this.setLineSpacing(0.5f, 1f)
                        this.typeface = Typeface.create("sans-serif", Typeface.BOLD)

                        // セットするテキストは外で決まる
                        this.id = 232342

                        // Long headlines stop at three lines and end with an ellipsis.
                        this.maxLines = 3
                        this.ellipsize = TextUtils.TruncateAt.END


                        // 14 dp in pixels, for example 42 px at density 3. The PR badge and the
                        // advertiser use 10 dp, and the call-to-action uses 13 dp.
                        this.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            dpToPx(context, 7*2).toFloat()
                        )
                    }
                textRelativeLayout.addView(headlineTextView,0)



                ///////////////////////////////////////////////////////////////
                // pr
                val prTextView = TextView(context)
                    .also {textView ->

                        textView.layoutParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            // Pins the badge to the bottom-left corner of the text area.
                            this.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                            this.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

                            // 単位は pxなのに注意
                            this.setMargins(
                                0,
                                0,
                                3,
                                0,
                            )
                        }


                        textView.setTextColor(Color.parseColor("#888888"))

                        textView.setText("PR")
                        // The advertiser view's RIGHT_OF rule refers to id 100. Changing one
                        // without the other lets the advertiser text overlap the badge.
                        textView.id = 100

                        ///////////////////////////////////////////
                        textView.setPadding(
                            6,
                            6,
                            6,

                            6,
                        )

                        // The stroke has the fill color, so the 9 px rounded badge shows no
                        // separate outline.
                        textView.background = GradientDrawable().apply {
                            cornerRadius = 9f
                            setStroke(3, Color.parseColor("#eeeeee"))
                            setColor(Color.parseColor("#eeeeee"))
                        }


                        ///////////////////////////////////////////////////////////////////

                        textView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            dpToPx(context, 5*2).toFloat()
                        )
                    }
                textRelativeLayout.addView(prTextView,1)
                ///////////////////////////////////////////////////////////////



                ///////////////////////////////////////////////////////////////
                // advertisement
                val advertisementView = TextView(context)
                    .apply {

                        this.layoutParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            this.addRule(RelativeLayout.CENTER_IN_PARENT)
                            // Lays out to the right of the PR badge on the bottom line, filling
                            // the rest of the width.
                            this.addRule(RelativeLayout.RIGHT_OF, 100)
                            this.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        }

                        this.setTextColor(Color.parseColor("#888888"))

                        // セットするテキストは外で決まる


                        ///////////////////////////////////////////////////////////////////

                        this.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            dpToPx(context, 5*2).toFloat()
                        )
                    }
                textRelativeLayout.addView(advertisementView,2)



                ///////////////////////////////////////////////////////////////////
                // cta

                val ctaContainerView = createBackgroundFrame(
                    context = context,
                    weight = bottomAreaItemsWeight,
                )

                val callToActionBtn = TextView(context)
                    .also { textView ->

                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ).apply {
                            this.gravity = Gravity.CENTER
                            // A 3 px top margin, given in pixels.
                            this.topMargin = 3
                        }


                        textView.layoutParams = layoutParams
                        textView.setTextColor(Color.parseColor("#466DB2"))
                        textView.text = "詳しくはこちら"
                        // Centers the text inside the frame, whose view gravity centers the label
                        // as a whole.
                        textView.gravity = Gravity.CENTER



                        ///////////////////////////////////////////////////////////////////
                        // textView
                        textView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            dpToPx(context, 13).toFloat()
                        )
                        textView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)


                        ctaContainerView.removeView(textView)
                        ctaContainerView.addView(textView)
                    }




                ///////////////////////////////////////////////////////////////////
                ///////////////////////////////////////////////////////////////////

                mainLayout.addView(textRelativeLayout, 1)
                // Final order of the main layout: media row, text area, call-to-action frame.
                mainLayout.addView(ctaContainerView, 2)



                ///////////////////////////////////////////////////////////////////
                headlineTextView.text = nativeAd.headline
                // The text is set after the views are built. A null headline or advertiser leaves
                // that view empty.
                advertisementView.text = nativeAd.advertiser


                // AdView
                ///////////////////////////////////////////////////////////////////////////////
                nativeAd.mediaContent?.let { mc ->
                    mediaView.setMediaContent(mc)
                }


                // FIT_CENTER scales images to fit inside the holder and keeps their proportions.
                mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                adv.headlineView = headlineTextView
                // This layout has no body view.
                adv.bodyView = null

                adv.advertiserView = advertisementView
                // The whole frame is registered as the call-to-action view, not the inner text.
                adv.callToActionView = ctaContainerView
                adv.mediaView = mediaView
                // The ad is set only after every asset view has been assigned.
                adv.setNativeAd(nativeAd)


                ///////////////////////////////////////////////////////////////////
                adv.addView(mainLayout)

                var returnMap : HashMap<String, View>? = null
                // WRAPPER is already a child of NATIVE_AD_VIEW. Android throws
                // IllegalStateException when a view that has a parent is added elsewhere, so
                // callers attach the outer view or detach WRAPPER first.
                returnMap = hashMapOf<String, View>(
                    Pair("WRAPPER", mainLayout),
                    Pair("NATIVE_AD_VIEW", adv),
                )
                returnMap

            }
        ///////////////////////////////////////////////////////////////////////////////
        return nadv
    }


}
