/*
 * Shows a FavorCharaPresentFragment for one FavorCharacterItem under a toolbar whose back arrow
 * acts as the back key. Callers build the launch intent with createIntent, which stores the item
 * under "item". The activity reads it back lazily and hands it to the fragment only on a fresh
 * start. finishWithResultCode105 closes the activity with result 105 and no data.
 */
package jp.co.sylalio.conanportal.android.app.gui

import jp.co.sylalio.conanportal.android.R
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.billing.BaseActivity
import app.favor2.FavorCharaPresentFragment
import jp.co.sylalio.conanportal.android.app.model.FavorCharacterItem

class FavorCharaPresentActivity : BaseActivity() {
  /**
   * The item is read on first use, in onCreate. A missing extra fails at the !!, and a Parcelable
   * of another type fails the cast.
   */
  private val itemLazy = lazy { intent.getParcelableExtra<Parcelable>("item")!! as FavorCharacterItem  }
  private val item: FavorCharacterItem by itemLazy

  override fun getScreenName(): String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_favor_chara_present)

    if (savedInstanceState == null) {
      supportFragmentManager
          .beginTransaction()
          .replace(R.id.container, FavorCharaPresentFragment.newInstance(item), "FavorCharaPresentFragment")
          .commit()
    }

    val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
    setSupportActionBar(toolbar)
    supportActionBar!!.title = ""
    toolbar.setNavigationIcon(R.drawable.arrow_black)
    toolbar.setNavigationOnClickListener{ onNavigationClick(this, it) }
  }

  private fun onNavigationClick(activity: FavorCharaPresentActivity, view: View) {
    activity.onBackPressed()
  }

  fun finishWithResultCode105() {
    setResult(105)
    finish()
  }

  companion object {
    fun createIntent(context: Context, favorCharaItem: FavorCharacterItem): Intent {
      return Intent(context, FavorCharaPresentActivity::class.java).apply {
        putExtra("item",favorCharaItem)
      }
    }
  }
}
