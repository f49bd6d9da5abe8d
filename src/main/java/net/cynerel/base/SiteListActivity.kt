/*
 * Shows the site list as a pickable ListView and hands the chosen site index back to the activity
 * that started it. onCreate applies the stored theme, wires up the toolbar and list taps, then
 * gives an empty adapter and a SiteList to SiteListActivityCoroutine, which fills the adapter and
 * attaches it later. Both ways of picking, tapping a row or choosing a search result, put
 * "indexPosition" into the launching intent, set RESULT_OK and finish. onDestroy cancels the
 * SiteList job and the loading coroutine.
 */
package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

class SiteListActivity : AppCompatActivity() {
    private lateinit var listView      : ListView
    private lateinit var mSiteList     : SiteList
    private lateinit var mAdapter      : SiteListAdapter
    private lateinit var mItems        : ArrayList<ListItem>
    /**
     * Row to scroll to once the list is loaded, taken from the "position" extra. It stays 0 when
     * the activity was started without extras.
     */
    private          var mPosition     = 0
    /**
     * Row 0, passed to setSelection by the "up" menu item to jump to the first site.
     */
    private          var TO_TOP        = 0
    private          val TO_BOTTOM     = 1
    private          val SEARCH        = 2
    private          val REVERT        = 8
    private          val MENU          = 10
    private          var mSiteListActivityCoroutine: SiteListActivityCoroutine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //テーマ設定
        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        // Writes back the stored theme name, or "MyCustomTheme.Light" when none is stored, so the
        // key always holds a value after the first launch.
        pref.edit().putString("theme_setting", pref.getString("theme_setting", "MyCustomTheme.Light")).commit()

        // Looks up the theme name as a style resource in this package. getIdentifier returns 0
        // when no style has that name.
        val themeId = this.resources.getIdentifier(pref.getString("theme_setting", "MyCustomTheme.Light"), "style", packageName)

        // The theme must be set before setContentView so that the layout inflates with it.
        this.setTheme(themeId)

        setContentView(R.layout.site_list)

        var toolbar = findViewById<Toolbar>(R.id.site_list_tool_bar)
        val context = this

        toolbar.setTitle(R.string.siteList)
        toolbar.setSubtitle(" - 移動したい箇所をタップしてください")
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.site_list_menu)
        toolbar.setOnMenuItemClickListener {
            menuItemSelected(it)
            false
        }

        listView = findViewById<ListView>(R.id.site_list_list)
        // Rows are added in SiteList order from 0 to count-1, so the tapped row position is also
        // the site index the caller receives.
        listView.setOnItemClickListener {
            parent, view, position, id ->
            val intent = getIntent()

            intent.putExtra("indexPosition", position)
            setResult(Activity.RESULT_OK, intent)

            finish()
        }

        val extras = getIntent().extras

        if (extras != null) {
            mPosition = extras.getInt("position")
        }

        // The adapter starts empty. The coroutine fills it off the main thread and only then
        // attaches it to listView.
        mSiteList = SiteList(context)
        mItems    = ArrayList<ListItem>()
        mAdapter  = SiteListAdapter(context, mItems)

        mSiteListActivityCoroutine = SiteListActivityCoroutine(context, listView, mAdapter, mSiteList, mPosition)
        mSiteListActivityCoroutine?.execute()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops SiteList's own work and the list-filling coroutine, so neither touches this
        // activity after it is gone.
        mSiteList.jobCancel()
        mSiteListActivityCoroutine?.cancel()
    }

    /**
     * Returns a result the same way as the row listener set up in onCreate.
     */
    protected fun onListItemClick(list: ListView, view: View, position: Int, id: Long) {
        val intent = getIntent()

        intent.putExtra("indexPosition", position)
        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    fun onClickBackButton(v: View?) {
        finish()
    }

    fun menuItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)

        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
        }
        else if (id == R.id.site_list_menu_up) {
            listView.setSelection(TO_TOP)
        }
        else if (id == R.id.site_list_menu_down) {
            // Jumps to the last row, for example row 29 when the adapter holds 30 sites.
            listView.setSelection(mAdapter.count - 1)
        }
        else if (id == R.id.site_list_menu_search) {
            search()
        }
        return true
    }

    /**
     * Asks for a site name in a dialog. OK with non-empty text runs findAndShowDialog, and empty
     * text or Cancel does nothing.
     */
    fun search() {
        val edit = EditText(this)

        var alert = AlertDialog.Builder(this)
                .setTitle("サイト名検索")
                .setView(edit)
                .setPositiveButton("OK"){
                    di, i ->

                    if( !TextUtils.isEmpty(edit.getText().toString())){
                        findAndShowDialog(edit.getText().toString());
                    }
                }
                .setNegativeButton("Cancel"){
                    di, i ->
                }
                .create()

        // When the text box gains focus, the dialog window is told to keep the soft keyboard
        // visible.
        edit.setOnFocusChangeListener {
            v, bool ->
            if (bool) {
                alert.getWindow()!!.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            }

        alert.show()
    }

    //単語検索
    fun findAndShowDialog(keyword: String?) {

        val siteNameList = ArrayList<String>()
        // indexList runs in step with siteNameList. If sites 3 and 7 match, choosing the second
        // entry returns index 7.
        val indexList    = ArrayList<Int>()

        // The match is a plain substring test on each title, and keyword must not be null.
        for (i in 0 until mSiteList.count) {
            if (mSiteList.getTitle(i).indexOf(keyword!!, 0) >= 0) {
                siteNameList.add(mSiteList.getTitle(i))
                indexList.add(i)
            }
        }

        val siteNames = siteNameList.toTypedArray()
        val count     = siteNames.size
        val indexes   = indexList.toTypedArray()

        if (siteNames.size > 0) {
            AlertDialog.Builder(this)
                    .setTitle("" + count + "件、見つかりました")
                    .setItems(siteNames){
                        dialog, which ->

                        var intent = getIntent()
                        intent.putExtra("indexPosition", indexes[which])
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    .show()
        }
        else {
            // No title contained the keyword, so no dialog opens and no result is set.
            Toast.makeText(this, "見つかりませんでした", Toast.LENGTH_SHORT).show()
        }
    }
}
