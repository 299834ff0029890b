/*
 * Hosts FavorCharaIntroFragment under a toolbar and a four-tab bottom navigation bar, and never
 * switches content itself; it reports back to the caller instead. Picking a tab checks it and puts
 * the tab's index in the "tab_index" extra, using progress 0, folder 1, clothes 2 and present 3.
 * The activity then finishes with result code 107. The toolbar arrow acts as back, and two public
 * methods finish with code 105 or 113 and no data.
 */
package jp.co.sylalio.conanportal.android.app.gui

import jp.co.sylalio.conanportal.android.R
import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import app.billing.BaseActivity
import app.favor2.FavorCharaIntroFragment
import app.pref.AppUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode

class FavorCharaIntroductionActivity : BaseActivity() {

  /**
   * This is assigned in initBottomNavigation, which onCreate calls. Calling selectPresentTab
   * before then throws UninitializedPropertyAccessException.
   */
  private lateinit var bottomNavigationView: BottomNavigationView

  /**
   * This picks which tab starts checked, using the same index order as the "tab_index" extra. A
   * value outside 0 to 3 matches no branch of the when in initBottomNavigation.
   */
  private var tabIndex : Int = 0

  override fun getScreenName(): String? = null

    /**
     * Builds a checked/unchecked icon for one tab. A StateListDrawable uses the first added state
     * that matches, so each branch shows only its first pair: tab 0 the progress images, 1 diary,
     * 2 kisekae and 3 present. An index outside 0 to 3 returns a drawable with no states.
     */
    private fun createTabIcon(tabIndex: Int): StateListDrawable {

        val iconSelector = StateListDrawable()
        when (tabIndex) {
            0 -> {
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_progress_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_progress_off, null))
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_kisekae_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_kisekae_off, null))
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_diary_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_diary_off, null))
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_present_btn_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_present_btn_off, null))
            }
            1 -> {
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_diary_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_diary_off, null))
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_present_btn_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_present_btn_off, null))
            }
            2 -> {
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_kisekae_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_kisekae_off, null))
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_diary_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_diary_off, null))
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_present_btn_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_present_btn_off, null))
            }
            3 -> {
                iconSelector.addState(
                        intArrayOf(android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_present_btn_on, null))
                iconSelector.addState(
                        intArrayOf(-android.R.attr.state_checked),
                        ResourcesCompat.getDrawable(resources, R.drawable.menu_present_btn_off, null))
            }
        }
        return iconSelector
    }

  private fun initBottomNavigation() {
    bottomNavigationView = findViewById<BottomNavigationView>(R.id.footer_navigation)
      // Labels are hidden, and clearing the tint list lets the on/off images keep their own colors
      // instead of a uniform tint.
      bottomNavigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
      bottomNavigationView.itemIconTintList = null

    // Each menu position gets the icon built for the same index, so the menu's item order must
    // match createTabIcon's cases.
    bottomNavigationView.menu.getItem(0).icon = createTabIcon(0)
    bottomNavigationView.menu.getItem(2).icon = createTabIcon(2)
    bottomNavigationView.menu.getItem(1).icon = createTabIcon(1)
    bottomNavigationView.menu.getItem(3).icon = createTabIcon(3)

    bottomNavigationView.itemIconSize = AppUtils.getThumbnailSize(this)
    bottomNavigationView.setOnNavigationItemSelectedListener { menuItem -> onBottomItemSelected(this, menuItem) }

    // The starting check is set by menu id rather than position, following the tabIndex mapping.
    when(tabIndex) {
        0 ->             bottomNavigationView.menu.findItem(R.id.menu_progress).isChecked = true
        1 ->             bottomNavigationView.menu.findItem(R.id.menu_folder).isChecked = true
        2 ->             bottomNavigationView.menu.findItem(R.id.menu_clothes).isChecked = true
        3 ->             bottomNavigationView.menu.findItem(R.id.menu_present).isChecked = true
    }
  }

  /**
   * Reports the chosen tab to the caller rather than showing it here. Tapping the progress item,
   * for example, yields result 107 with tab_index 0 and closes the activity. An id not listed
   * still finishes with 107, but the intent carries no tab_index.
   */
  private fun onBottomItemSelected(activity: FavorCharaIntroductionActivity, menuItem: MenuItem): Boolean {
    activity.bottomNavigationView.menu.findItem(menuItem.itemId).isChecked = true
    val intent = Intent()
    when (menuItem.itemId) {
        R.id.menu_progress -> intent.putExtra("tab_index", 0)
        R.id.menu_present -> intent.putExtra("tab_index", 3)
        R.id.menu_clothes -> intent.putExtra("tab_index", 2)
        R.id.menu_folder -> intent.putExtra("tab_index", 1)
    }
    setResult(107, intent)
    finish()
    // Returning false tells the view not to select the item itself; the check was already set by
    // hand at the top of this method.
    return false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_favor_chara_introduction)

    // This runs only on a fresh start. After recreation the fragment manager restores the existing
    // fragment, and replacing it again would discard that restored instance.
    if (savedInstanceState == null) {
      supportFragmentManager
        .beginTransaction()
        .replace(R.id.container, FavorCharaIntroFragment(), "FavorCharaIntroductionFragment")
        .commit()
    }

    val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
    setSupportActionBar(toolbar)
    supportActionBar!!.title = ""
    toolbar.setNavigationIcon(R.drawable.arrow_black)
    // The arrow goes through onBackPressed, so it behaves like the system back key.
    toolbar.setNavigationOnClickListener{ onNavigationClick(this, it) }

    // This must run after setContentView, because it looks up footer_navigation in the inflated
    // layout.
    initBottomNavigation()
  }

  private fun onNavigationClick(activity: FavorCharaIntroductionActivity, view: View) {
    activity.onBackPressed()
  }

  /**
   * Ends with code 105 and no data intent, so the caller receives no tab_index.
   */
  fun finishWithResultCode105() {
    setResult(105)
    finish()
  }

    /**
     * Ends with code 113 and no data intent.
     */
    fun finishWithResultCode113() {
        setResult(113)
        finish()
    }

    /**
     * Setting selectedItemId goes through the selection listener, so this finishes the activity
     * with result 107 and tab_index 3.
     */
    fun selectPresentTab() {
        bottomNavigationView.selectedItemId = R.id.menu_present
    }
}
