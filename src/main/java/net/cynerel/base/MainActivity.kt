/*
 * Hosts a ViewPager with one tab per shown site, rebuilt by reload() from a fresh SiteList and
 * ViewPagerAdapter, and sends the toolbar menu to the other screens. onCreate sets the night mode
 * before super.onCreate and the chosen style after it, counts fresh starts, builds the tabs, then
 * starts three background jobs for server settings, the ad list and the ad block list. Screens
 * opened for a result come back through onActivityResult, which moves the pager, recreates the
 * activity or reloads, depending on the request code. Each job and list the activity holds is
 * cancelled in onDestroy.
 */
package net.cynerel.base

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import net.cynerel.base.history.HistoryActivity
import net.cynerel.base.ngwords.NgWordsActivity
import net.cynerel.base.search.SearchActivity
import net.cynerel.base.services.GetSettingAdCoroutine
import net.cynerel.base.services.GetSettingCoroutine
import net.cynerel.base.sort.DragListActivity
import net.quatetia.MyUncaughtExceptionHandler

/**
 * The launcher: one tab per shown site of the list file, and the menu that reaches every other
 * screen.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the first reload(); reload reads its current item, so reload
     * must not run before this is set.
     */
    private lateinit var mViewPager: ViewPager
    /**
     * Replaced together with mAdapter on each reload(); the old pair is cancelled first so the
     * loads they started do not keep running for pages no longer shown.
     */
    private var mSiteList: SiteList? = null
    private var mAdapter: ViewPagerAdapter? = null
    private var mGetSettingCoroutine: GetSettingCoroutine? = null
    private var mGetSettingAdCoroutine: GetSettingAdCoroutine? = null
    private var mGetAdBlockListCoroutine: GetAdBlockListCoroutine? = null
    /**
     * Set only when the check-list menu item is used, so it can still be null in onDestroy.
     */
    private var mCheckCsvCoroutine: CheckCsvCoroutine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The light/dark choice is otherwise applied only when it is changed in the settings.
        when (prefs.getString("theme_system_setting", "System default")) {
            "Light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "Dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                else AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
        super.onCreate(savedInstanceState)
        // The style is looked up by name, so a theme_setting value such as MyCustomTheme.Light
        // must match a style resource of this package; getIdentifier returns 0 when none matches.
        setTheme(resources.getIdentifier(prefs.getString("theme_setting", "MyCustomTheme.Light"), "style", packageName))
        // Replaces the process-wide handler, so an uncaught crash on any thread reaches
        // MyUncaughtExceptionHandler, which the crash test shows saving a report to the
        // preferences.
        Thread.setDefaultUncaughtExceptionHandler(MyUncaughtExceptionHandler(this))
        // Only on a fresh start, not a rotation or the recreate() after settings, so numOfStart
        // grows once per launch and a saved report is offered once.
        if (savedInstanceState == null) {
            // Start count, read by RssParserCoroutine to decide when list ads appear.
            prefs.edit().putInt("numOfStart", prefs.getInt("numOfStart", 0) + 1).apply()
            MyUncaughtExceptionHandler.showBugReportDialogIfExist(this)
        }
        setContentView(R.layout.main)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(R.string.app_name)
        toolbar.inflateMenu(R.menu.main_menu)
        toolbar.setOnMenuItemClickListener { onOptionsItemSelected(it) }
        mViewPager = findViewById(R.id.viewpager)
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(mViewPager)
        // Needs mViewPager and the TabLayout link set up above; the tab titles come from the new
        // adapter.
        reload()

        // Each job is kept so onDestroy can cancel it; they start again on every onCreate,
        // including after recreate().
        mGetSettingCoroutine = GetSettingCoroutine(this).also { it.execute() }
        mGetSettingAdCoroutine = GetSettingAdCoroutine(this).also { it.execute() }
        mGetAdBlockListCoroutine = GetAdBlockListCoroutine(this).also { it.execute() }
    }

    /**
     * Builds the tabs again from the list file, staying on the tab shown when it still exists.
     */
    fun reload() {
        mAdapter?.jobCancel()
        mSiteList?.jobCancel()
        // Read before the new adapter is set. Example: on tab 3 with five sites shown, tab 3 is
        // restored; if only two sites are shown now, the pager stays where the new adapter puts
        // it.
        val position = mViewPager.currentItem
        val siteList = SiteList(this)
        mSiteList = siteList
        mAdapter = ViewPagerAdapter(this, siteList)
        mViewPager.adapter = mAdapter
        if (position < siteList.count) mViewPager.currentItem = position
    }

    /**
     * Also the toolbar's click listener, so known ids report the click as handled with true and
     * any other id falls back to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_reload -> reload()
            R.id.tab_list -> openSiteList()
            // Bookmarks, history and NG words share one request code: any of them returning
            // RESULT_OK triggers a reload.
            R.id.menu_item_bookmark -> startActivityForResult(Intent(this, BookmarkActivity::class.java), REQUEST_RELOAD_ON_OK)
            R.id.menu_item_history -> startActivityForResult(Intent(this, HistoryActivity::class.java), REQUEST_RELOAD_ON_OK)
            R.id.menu_item_ngwords -> startActivityForResult(Intent(this, NgWordsActivity::class.java), REQUEST_RELOAD_ON_OK)
            // Started without a result, so returning from search changes nothing here.
            R.id.menu_item_search -> startActivity(Intent(this, SearchActivity::class.java))
            R.id.menu_item_settings -> startActivityForResult(Intent(this, MyPreference::class.java), REQUEST_SETTINGS)
            R.id.menu_item_site_list_order_setting -> startActivityForResult(Intent(this, DragListActivity::class.java), REQUEST_SITE_ORDER)
            // The merge test shows this keeping local order and hide marks while taking feed URLs
            // and new sites from the server list.
            R.id.menu_item_check_site_list ->
                mCheckCsvCoroutine = CheckCsvCoroutine(this, true, getString(R.string.check_site_list)).also { it.execute() }
            R.id.menu_item_review -> showKaizenDialog()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The current tab goes along as "position"; the chosen index comes back as "indexPosition"
     * under REQUEST_SITE_LIST.
     */
    private fun openSiteList() {
        val intent = Intent(this, SiteListActivity::class.java)
        intent.putExtra("position", mViewPager.currentItem)
        startActivityForResult(intent, REQUEST_SITE_LIST)
    }

    /**
     * Only OK sends the typed text, in the background; Cancel sends nothing.
     */
    private fun showKaizenDialog() {
        val view = layoutInflater.inflate(R.layout.kaizen_dialog, null)
        AlertDialog.Builder(this)
            .setTitle(R.string.review)
            .setView(view)
            .setPositiveButton("OK") { _, _ ->
                val text = view.findViewById<EditText>(R.id.kaizen_editText).text.toString()
                MyUncaughtExceptionHandler.postKaizenReportInBackground(text)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only an OK result with data moves the pager; a missing indexPosition extra keeps the
            // current tab.
            REQUEST_SITE_LIST -> if (resultCode == RESULT_OK && data != null) {
                mViewPager.currentItem = data.getIntExtra("indexPosition", mViewPager.currentItem)
            }
            REQUEST_SETTINGS -> {
                // The screen is built again so the saved theme and display settings show.
                recreate()
                // A result of 103 also opens the site list screen, started right after the
                // recreate is requested.
                if (resultCode == 103) openSiteList()
            }
            // The order screen may have changed order or hide marks, so the tabs are rebuilt
            // whatever the result.
            REQUEST_SITE_ORDER -> reload()
            // RESULT_OK: something was deleted or changed, so the marks and filters are redone.
            REQUEST_RELOAD_ON_OK -> if (resultCode == RESULT_OK) reload()
        }
    }

    override fun onDestroy() {
        mAdapter?.jobCancel()
        mSiteList?.jobCancel()
        mGetSettingCoroutine?.cancel()
        mGetSettingAdCoroutine?.cancel()
        mGetAdBlockListCoroutine?.cancel()
        mCheckCsvCoroutine?.cancel()
        super.onDestroy()
    }

    /**
     * Distinct codes let onActivityResult tell the returning screen apart.
     */
    companion object {
        private const val REQUEST_SITE_LIST = 1
        private const val REQUEST_SETTINGS = 2
        private const val REQUEST_SITE_ORDER = 3
        private const val REQUEST_RELOAD_ON_OK = 4
    }
}
