/*
 * Shows a confirmation dialog with a character's name and image before the home character is
 * changed, and tells the requesting fragment when OK is pressed. ConfirmDialogBuilder checks that
 * the target fragment implements ConfirmDialogListener, packs the character and view id into
 * arguments, and shows the dialog. onAttach reads that target back as the listener. onCreateDialog
 * unpacks the arguments, fills the text, wires the buttons, and loads the image through a Picasso
 * instance. Its OkHttp client adds a Referer header to each request, and that instance is shut
 * down with the dialog view.
 */
package app.favor2

import jp.co.sylalio.conanportal.android.R
import android.app.Dialog
import util.ResourceUtil
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.exception.IllegalTargetFragmentException
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * ホームキャラ変更確認ダイアログ
 */
class FavorConfirmDialog : DialogFragment() {

    companion object {
        private const val ARG_CHARA = "character"
        private const val ARG_VIEW_ID = "view_id"
    }

    /**
     * 初期表示に必要なキャラクター情報を渡すためのビルダー
     */
    class ConfirmDialogBuilder(private val targetFragment: Fragment) {
        private var character: FavorCharacterItem? = null
        private var viewId = View.NO_ID

        fun setViewId(viewId: Int): ConfirmDialogBuilder {
            this.viewId = viewId
            return this
        }

        fun setCharacter(character: FavorCharacterItem): ConfirmDialogBuilder {
            this.character = character
            return this
        }

        /**
         * Throws before creating anything if the target is not a ConfirmDialogListener. The dialog
         * is shown only when the target has a fragment manager but is returned either way. A
         * character that was never set is stored as null and makes the !! in onCreateDialog fail.
         */
        fun build(): FavorConfirmDialog {
            if (targetFragment !is ConfirmDialogListener) {
                throw IllegalTargetFragmentException("OnDialogEventListenerを継承したFragmentを指定して下さい")
            }
            val dialog = FavorConfirmDialog()
            dialog.arguments = Bundle().apply {
                putParcelable(ARG_CHARA, character)
                putInt(ARG_VIEW_ID, viewId)
            }
            dialog.setTargetFragment(targetFragment, 126)
            targetFragment.fragmentManager?.also {
                dialog.show(it, "FavorConfirmDialog")
            }
            return dialog
        }
    }

    /**
     * ダイアログが回答された時に通知するリスナーインタフェース
     */
    interface ConfirmDialogListener {
        fun onConfirmed(dialog: FavorConfirmDialog)
    }

    private var listener: ConfirmDialogListener? = null

    private var imageLoader: Picasso? = null

    lateinit var selected: FavorCharacterItem
    lateinit var charaImageView: ImageView

    /**
     * Filled from ARG_VIEW_ID in onCreateDialog, so the listener can read it from the dialog
     * passed to onConfirmed; it stays View.NO_ID until then.
     */
    var viewId = View.NO_ID
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Relies on the builder having set a ConfirmDialogListener as the target; a dialog made
        // any other way fails this cast.
        listener = targetFragment as ConfirmDialogListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Shutting down and clearing the loader means a recreated view builds a new client and
        // Picasso instance.
        imageLoader?.shutdown()
        imageLoader = null
    }

    private fun buildRefererInterceptor(): Interceptor {
        val apiScheme = requireContext().getString(ResourceUtil.getStringId(requireContext(), "api_scheme"))
        val apiDomain = requireContext().getString(ResourceUtil.getStringId(requireContext(), "api_domain"))
        val referer = "$apiScheme://$apiDomain"
        return Interceptor { chain -> addRefererHeader(referer, chain) }
    }

    private fun addRefererHeader(referer: String, chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Referer", referer)
            .build()
        return chain.proceed(request)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let {
            selected = it.getParcelable(ARG_CHARA)!!
            viewId = it.getInt(ARG_VIEW_ID)
        } ?: throw Exception("arguments未設定は実装不備")

        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.favor_confirm_dialog, null)

        val dialog = Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(dialogView)
        }

        val charaText = dialogView.findViewById<TextView>(R.id.text_changing_name)
        val cancelButton = dialogView.findViewById<View>(R.id.btn_confirm_cancel)
        val okButton = dialogView.findViewById<View>(R.id.btn_confirm_ok)

        // Names longer than 12 characters use the line_continue format: a 13-character name takes
        // that branch, while a name of 12 characters or a null name uses the plain message.
        charaText.text =
            if (selected.name != null && selected.name!!.length > 12)
                getString(R.string.favor_confirm_message_line_continue, selected.name)
            else
                getString(R.string.favor_confirm_message, selected.name)

        cancelButton.setOnClickListener { onCancelClicked(it) }
        okButton.setOnClickListener { onOkClicked(it) }

        // Tapping the image runs loadImage again, so a load that ended on the error drawable can
        // be retried.
        charaImageView = dialogView.findViewById<ImageView>(R.id.img_favor_confirm_chara)
            .apply { setOnClickListener { onRetryClicked(it) } }

        loadImage()

        return dialog
    }

    private fun loadImage() {

        buildImageLoader()
            .load(selected.image_url)
            .placeholder(R.drawable.favor_default_loading)
            .error(R.drawable.favor_default_error)
            .into(charaImageView)
    }

    private fun onCancelClicked(view: View) = dismiss()

    /**
     * The listener is told before the dialog closes; after onDetach the listener is null and no
     * callback is made.
     */
    private fun onOkClicked(view: View) {
        listener?.onConfirmed(this)
        dismiss()
    }

    private fun onRetryClicked(view: View) = loadImage()

    /**
     * The OkHttp client and Picasso instance are built once per dialog view and reused on each retry.
     */
    private fun buildImageLoader(): Picasso {
        imageLoader?.let { return it }
        val client = OkHttpClient.Builder()
            .addInterceptor(buildRefererInterceptor())
            .build()
        val downloader = OkHttp3Downloader(client)
        return Picasso.Builder(requireContext())
            .downloader(downloader)
            .build()
            .also { imageLoader = it }
    }
}
