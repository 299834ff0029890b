/*
 * Shows a HomeKisekaeFragment for an integer id under a toolbar. createIntent puts the id in the
 * "id" extra, and the activity reads it lazily and passes it to the fragment only on a fresh
 * start. finishWithResultCode105 closes the activity with result 105.
 */
package jp.co.sylalio.conanportal.android.app.gui

import jp.co.sylalio.conanportal.android.R
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.billing.BaseActivity
import app.favor2.HomeKisekaeFragment

class HomeKisekaeActivity : BaseActivity() {
  /**
   * The id is read on first access; an intent without "id" gives 0 rather than failing.
   */
  private val idLazy = lazy { intent.getIntExtra("id", 0) }
  private val id by idLazy

  override fun getScreenName(): String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This inflates activity_favor_chara_present, so R.id.container and R.id.toolbar must exist in
    // that layout.
    setContentView(R.layout.activity_favor_chara_present)

    if (savedInstanceState == null) {
      supportFragmentManager
          .beginTransaction()
          .replace(R.id.container, HomeKisekaeFragment.newInstance(id), "HomeKisekaeFragment")
          .commit()
    }

    val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
    setSupportActionBar(toolbar)
    supportActionBar!!.title = ""
    toolbar.setNavigationIcon(R.drawable.arrow_black)
    toolbar.setNavigationOnClickListener{ onNavigationClick(this, it) }
  }

  private fun onNavigationClick(activity: HomeKisekaeActivity, view: View) {
    activity.onBackPressed()
  }

  fun finishWithResultCode105() {
    setResult(105)
    finish()
  }

  companion object {
    fun createIntent(context: Context, id: Int): Intent {
      return Intent(context, HomeKisekaeActivity::class.java).apply {
        putExtra("id",id)
      }
    }
  }
}
