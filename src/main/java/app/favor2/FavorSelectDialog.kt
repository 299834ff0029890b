/*
 * Presents characters in a list dialog, leaving out excluded ones, and reports the tapped
 * character to the requesting fragment. SelectDialogBuilder collects the full list, the exclusions
 * and a view id, checks that the target implements SelectDialogListener, stores everything in
 * arguments and shows the dialog. onCreateDialog rebuilds the filtered list mList. Both
 * FavorCharacterAdapter and onItemClick index that list, so a row position maps straight to a
 * character.
 */
package app.favor2

import jp.co.sylalio.conanportal.android.R
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.exception.IllegalTargetFragmentException
import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem

/**
 * 選択肢ダイアログ
 */
class FavorSelectDialog : DialogFragment(), AdapterView.OnItemClickListener {

    companion object {
        private const val ARG_CHARACTERS = "characters"
        private const val ARG_EXCEPT = "except"
        private const val ARG_VIEW_ID = "view_id"
    }

    /**
     * 初期表示に必要なキャラクター情報を渡すためのビルダー
     */
    class SelectDialogBuilder(private val targetFragment: Fragment) {
        private val except = ArrayList<FavorCharacterItem>()
        private lateinit var characters: List<FavorCharacterItem>
        /**
         * Defaults to 1 when setViewId is not called.
         */
        private var viewId = 1

        fun addExcept(item: FavorCharacterItem): SelectDialogBuilder {
            except.add(item)
            return this
        }

        fun setViewId(viewId: Int): SelectDialogBuilder {
            this.viewId = viewId
            return this
        }

        fun setCharacters(characters: List<FavorCharacterItem>): SelectDialogBuilder {
            this.characters = characters
            return this
        }

        /**
         * setCharacters must be called first, because reading the uninitialised characters list
         * throws. Request code 125 goes with the target, and the dialog is returned even when no
         * fragment manager exists and nothing is shown.
         */
        fun build(): FavorSelectDialog {
            if (targetFragment !is SelectDialogListener) {
                throw IllegalTargetFragmentException("OnDialogEventListenerを継承したFragmentを指定して下さい")
            }
            val dialog = FavorSelectDialog()
            dialog.arguments = Bundle().apply {
                putParcelableArrayList(ARG_CHARACTERS, ArrayList(characters))
                putParcelableArrayList(ARG_EXCEPT, ArrayList(except))
                putInt(ARG_VIEW_ID, viewId)
            }
            dialog.setTargetFragment(targetFragment, 125)
            targetFragment.fragmentManager?.also {
                dialog.show(it, "FavorSelectDialog")
            }
            return dialog
        }
    }

    /**
     * ダイアログが回答された時に通知するリスナーインタフェース
     */
    interface SelectDialogListener {
        fun onCharacterSelected(dialog: FavorSelectDialog, character: FavorCharacterItem)
    }

    private var listener: SelectDialogListener? = null
    private var viewId = View.NO_ID
    private lateinit var mList: List<FavorCharacterItem>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = targetFragment as SelectDialogListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun getViewId(): Int = viewId

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let {
            val selectCharacter =
                it.getParcelableArrayList<FavorCharacterItem>(ARG_CHARACTERS)!!
            val exceptCharacter =
                it.getParcelableArrayList<FavorCharacterItem>(ARG_EXCEPT)!!
            viewId = it.getInt(ARG_VIEW_ID)
            // filterNot keeps order and drops every item equal to an excluded one: characters [A,
            // B, C] with except [B] give [A, C].
            mList =
                    selectCharacter.filterNot { cha -> exceptCharacter.contains(cha) }
        } ?: throw Exception("arguments未設定は実装不備")

        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.favor_select_dialog, null)

        val dialog = Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(dialogView)
        }

        val adapter = activity?.let {
            FavorCharacterAdapter(it, mList)
        }

        // Without an activity there is no adapter, and the dialog is returned with neither the
        // list nor the close button wired.
        adapter ?: return dialog

        // リストからキャラクターを選択
        val listView = dialogView.findViewById<ListView>(R.id.list_characters).apply {
            this.adapter = adapter
            this.onItemClickListener = this@FavorSelectDialog
        }

        // ダイアログを閉じるボタン
        dialogView.findViewById<View>(R.id.btn_close)
            .setOnClickListener { onCloseClicked(it) }

        return dialog
    }

    /**
     * position indexes mList, the same list the adapter shows. The listener is notified before
     * dismissal, and not at all once detached.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        listener?.onCharacterSelected(this, mList[position])
        dismiss()
    }

    private fun onCloseClicked(view: View) = dismiss()
}
