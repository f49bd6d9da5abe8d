/*
 * Shows the saved reading history from HistoryDB, newest first, in pages of ITEM_PER_PAGE rows,
 * with a title search, long-press deletion of one entry and a confirmed delete-all. historyList
 * and search fill the adapter for the first page; clicks on the footer call showMore, which reads
 * the next page from offset with the same filter when searchWord is set. searchWord, offset,
 * footerView and isDeleted are shared by all of these, and the adapter is only appended to, so
 * callers clear it before a fresh first page. When the activity closes it returns RESULT_OK if
 * anything was deleted.
 */
package net.cynerel.base.history

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager

import com.google.android.material.navigation.NavigationView

import net.cynerel.base.ListItem
import net.cynerel.base.R
import net.cynerel.base.RssListAdapter
import net.cynerel.base.RssParserCoroutine
import net.cynerel.base.WebViewActivity

class HistoryActivity : AppCompatActivity(), AdapterView.OnItemLongClickListener, NavigationView.OnNavigationItemSelectedListener {
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var listView: ListView
    private lateinit var mAdapter: RssListAdapter
    private lateinit var mSearchView: SearchView
    /**
     * Empty means the whole history; otherwise every query, including showMore, filters titles by
     * this word.
     */
    private var searchWord = ""

    /**
     * Becomes true after any single or full deletion and picks the result code returned to the
     * caller.
     */
    private var isDeleted = false
    private var inOneHandMode = false
    /**
     * Row index where the next showMore page starts; it is set to 100 after a full first page and
     * raised by 100 after each further full page.
     */
    private var offset = 0
    var footerView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        val themeString = pref.getString("theme_setting", "MyCustomTheme.Light")
        // The theme name from preferences is resolved to a style resource id and must be applied
        // before setContentView for the layout to use it.
        setTheme(resources.getIdentifier(themeString, "style", packageName))
        setContentView(R.layout.history)

        val toolbar = findViewById<Toolbar>(R.id.history_tool_bar)
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar.setNavigationOnClickListener {
            // The back arrow reports deletions to the caller as the back key does.
            setResult(if (isDeleted) RESULT_OK else RESULT_CANCELED, intent)
            finish()
        }
        toolbar.title = "履歴"
        toolbar.subtitle = " - 長押しで削除できます"

        toolbar.inflateMenu(R.menu.history_menu)
        // Toolbar menu clicks share the drawer handler, so both menus behave the same.
        toolbar.setOnMenuItemClickListener {
            onNavigationItemSelected(it)
            false
        }

        searchWord = ""
        val searchView: MenuItem = toolbar.menu.findItem(R.id.menu_search)
        mSearchView = searchView.actionView as SearchView

        mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                mSearchView.clearFocus()
                // The adapter is cleared first because search only appends rows.
                mAdapter.clear()
                searchWord = s
                search()
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                return false
            }
        })

        mDrawerLayout = findViewById(R.id.history_drawer_layout)
        val drawer = findViewById<NavigationView>(R.id.history_navigation_view)
        drawer.setNavigationItemSelectedListener(this)

        isDeleted = false
        listView = findViewById<ListView>(R.id.history_list).apply {
            onItemLongClickListener = this@HistoryActivity

            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                    // スクロール状況の変化に対して
                    mAdapter.setIsAnimOn(false)
                    when (scrollState) {
                        AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> Log.d("scroll", "スクロールしてない")
                        // スクロールする時に
                        AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> Log.d("scroll", "スクロール中")
                        AbsListView.OnScrollListener.SCROLL_STATE_FLING -> Log.d("scroll", "はじいたとき")
                    }
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                }
            })
        }
        mAdapter = RssListAdapter(this, ArrayList())

        mAdapter.setIsAnimOn(true)

        inOneHandMode = pref.getBoolean("oneHand", false)

        val header = TextView(this)
        header.text = ""
        // In one-hand mode a blank 400-pixel header adds space above the rows; otherwise the
        // header has zero height. It is added as not selectable.
        if (inOneHandMode) header.height = 400 else header.height = 0
        listView.addHeaderView(header, null, false)

        if (inOneHandMode) {
            // Position 0 is the header, so position 1 is the first history row.
            listView.setSelection(1)
        }

        val inflater = this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        footerView = inflater.inflate(R.layout.footer, null)
        // The footer is selectable, so a tap on it reaches the item click listener with a negative
        // id, which triggers showMore.
        listView.addFooterView(footerView, null, true)
        // The adapter is set after the header and footer are added, so the ListView wraps it in a
        // HeaderViewListAdapter, which delete and deleteAll cast to.
        listView.adapter = mAdapter
        setOnItemClickListener(listView, this)
        historyList()
    }

    fun historyList() {
        val dbHelper = HistoryDB(this)
        // The limit "100" returns only the newest 100 rows, because rows are ordered by descending
        // _id.
        val c = dbHelper.query(null, null, null,
                "_id desc", ITEM_PER_PAGE.toString())
        val count = c.count
        if (count > 0) {
            if (c.moveToFirst()) {
                do {
                    val item = ListItem()
                    item.title = c.getString(c.getColumnIndex("article_title"))
                    item.articleUrl = c.getString(c.getColumnIndex("article_address"))
                    item.date = c.getString(c.getColumnIndex("article_date"))
                    item.setSiteName(c.getString(c.getColumnIndex("site_title")))
                    item.setIsRead(true)
                    mAdapter.add(item)
                } while (c.moveToNext())
            }

            // Fewer than 100 rows means this is the last page, so the "more" footer is removed.
            // Otherwise the next page starts at row 100, and a footer that a search removed is put
            // back.
            if (count < ITEM_PER_PAGE) {
                listView.removeFooterView(footerView)
            } else {
                offset = ITEM_PER_PAGE
                if (listView.footerViewsCount == 0) listView.addFooterView(footerView, null, true)
            }

            if (inOneHandMode) {
                listView.setSelection(1)
            }
        } else {
            // With no history at all, a toast is shown and the activity closes at once.
            Toast.makeText(this, "登録されていません", Toast.LENGTH_SHORT).show()
            finish()
        }
        c.close()
        dbHelper.close()
    }

    fun search() {
        // Wrapping the word in % gives a substring match: "news" matches a title such as "Daily
        // news today".
        val selArg = arrayOf("%$searchWord%")
        val dbHelper = HistoryDB(this)
        val c = dbHelper.query(null, "article_title like ?", selArg,
                "_id desc", ITEM_PER_PAGE.toString())
        val count = c.count
        mAdapter.setIsAnimOn(true)
        if (count > 0) {
            if (c.moveToFirst()) {
                do {
                    val item = ListItem()
                    item.title = c.getString(c.getColumnIndex("article_title"))
                    item.articleUrl = c.getString(c.getColumnIndex("article_address"))
                    item.date = c.getString(c.getColumnIndex("article_date"))
                    item.setSiteName(c.getString(c.getColumnIndex("site_title")))
                    item.setIsRead(true)
                    mAdapter.add(item)
                } while (c.moveToNext())
            }

            if (count < ITEM_PER_PAGE) {
                listView.removeFooterView(footerView)
            } else {
                offset = ITEM_PER_PAGE
                if (listView.footerViewsCount == 0) listView.addFooterView(footerView, null, true)
            }

            if (inOneHandMode) {
                listView.setSelection(1)
            }
        } else {
            // With no match, a toast is shown and the list stays empty because it was cleared on
            // submit.
            Toast.makeText(this, "見つかりませんでした", Toast.LENGTH_SHORT).show()
        }
        c.close()
        dbHelper.close()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While a search is active, back clears the search and reloads the full first page instead
        // of leaving the activity.
        if (!TextUtils.isEmpty(searchWord)) {
            searchWord = ""
            mSearchView.isIconified = true
            mSearchView.onActionViewCollapsed()
            mSearchView.clearFocus()
            mAdapter.clear()
            historyList()
        } else {
            if (isDeleted) {
                setResult(RESULT_OK, intent)
            } else {
                setResult(RESULT_CANCELED, intent)
            }
            finish()
        }
    }

    fun showMore() {
        val dbHelper = HistoryDB(this)
        // The limit is given as "offset,count". For example, with offset 200 the query returns
        // rows 200 to 299 of the descending order.
        val c = if (searchWord == "") {
            dbHelper.query(null, null, null,
                    "_id desc", offset.toString() + "," + ITEM_PER_PAGE)
        } else {
            val selArg = arrayOf("%$searchWord%")
            dbHelper.query(null, "article_title like ?", selArg,
                    "_id desc", offset.toString() + "," + ITEM_PER_PAGE)
        }

        val count = c.count

        if (count > 0 && c.moveToFirst()) {
            do {
                val item = ListItem()
                item.title = c.getString(c.getColumnIndex("article_title"))
                item.articleUrl = c.getString(c.getColumnIndex("article_address"))
                item.date = c.getString(c.getColumnIndex("article_date"))
                item.setSiteName(c.getString(c.getColumnIndex("site_title")))
                item.setIsRead(true)
                mAdapter.add(item)
            } while (c.moveToNext())
        }

        // A short page means the end is reached, so the footer goes and offset is left unchanged;
        // a full page moves offset on by 100.
        if (count < ITEM_PER_PAGE) {
            listView.removeFooterView(footerView)
        } else {
            offset += ITEM_PER_PAGE
        }
        c.close()
        dbHelper.close()
    }

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, i: Int,
                                 l: Long): Boolean {
        // Header and footer rows have negative ids and are not deletable.
        if (l < 0) {
            return false
        }

        val listView = adapterView as ListView
        val item = listView.getItemAtPosition(i) as ListItem
        val articleUrl = item.articleUrl
        val articleName = item.title as String

        // The dialog opens only for rows with an article URL, but the long press is consumed in
        // either case.
        if (!TextUtils.isEmpty(articleUrl)) {
            AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("履歴から削除").setMessage("「$articleName」を削除します")
                    .setPositiveButton("Yes") { dialog, which -> delete(articleUrl, listView, i) }
                    .setNegativeButton("Cancel") { dialog, which -> }.show()
        }
        return true
    }

    /**
     * Removes the entry's history record by its URL, then removes the same ListItem from the
     * wrapped adapter. Position i counts the header, which getItemAtPosition accounts for.
     */
    fun delete(url: String?, listView: ListView, i: Int) {
        val dbHelper = HistoryDB(this)
        dbHelper.delete(url.toString())
        dbHelper.close()
        isDeleted = true

        val ha = listView.adapter as HeaderViewListAdapter
        val adapter = ha.wrappedAdapter as RssListAdapter
        val item = listView.getItemAtPosition(i) as ListItem
        adapter.remove(item)
    }

    /**
     * The drawer and toolbar menus both route here. The search item opens the search field, item1
     * and item2 jump to the top and near the end, and item3 asks before deleting everything. The
     * drawer is closed after any choice.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // MenuItemのIDによって処理わけできる
        when (item.itemId) {
            R.id.action_search -> mSearchView.isIconified = false
            R.id.menu_item1 -> listView.setSelection(0)
            R.id.menu_item2 -> listView.setSelection(mAdapter.count - 1)
            R.id.menu_item3 -> deleteAllDialogShow()
        }

        mDrawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Handles the same jump and delete-all ids as the drawer handler, without the search item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.menu_item1 -> listView.setSelection(0)
            R.id.menu_item2 -> listView.setSelection(listView.count - 1)
            R.id.menu_item3 -> deleteAllDialogShow()
        }
        return true
    }

    private fun deleteAllDialogShow() {
        AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("削除の確認").setMessage("すべての履歴を削除します")
                .setPositiveButton("Yes") { dialog, which -> deleteAll(listView) }
                .setNegativeButton("Cancel") { dialog, which -> }.show()
    }

    /**
     * Clears the database and the adapter, then drops the footer because nothing is left to page
     * through. isDeleted makes the caller receive RESULT_OK.
     */
    fun deleteAll(listView: ListView?) {
        val dbHelper = HistoryDB(this.baseContext)
        dbHelper.deleteAll()
        dbHelper.close()
        isDeleted = true

        val ha = listView!!.adapter as HeaderViewListAdapter
        val adapter = ha.wrappedAdapter as RssListAdapter
        adapter.clear()
        listView.removeFooterView(footerView)
    }

    companion object {
        /**
         * Sets both the page size and the limit used to decide whether more rows may exist.
         */
        private const val ITEM_PER_PAGE = 100

        /**
         * The click handler assumes pActivity is a HistoryActivity and casts it. A negative id can
         * only come from the footer, because the header is not selectable.
         */
        fun setOnItemClickListener(pListView: ListView?, pActivity: Context) {
            pListView!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                if (l < 0) {
                    (pActivity as HistoryActivity).showMore()
                    return@OnItemClickListener
                }
                val listView = adapterView as ListView
                val item = listView.getItemAtPosition(i) as ListItem
                val articleUrl = item.articleUrl
                if (!TextUtils.isEmpty(articleUrl)) {
                    val siteUrl = item.getmSiteUrl()
                    val articleName = item.title as String

                    // Readフラグを立てる
                    RssParserCoroutine.setRead(true, pActivity,
                            articleUrl, listView, i, view!!)

                    // Opens the article in WebViewActivity, passing its URL, site URL and title as
                    // extras.
                    val wvIntent = Intent((pActivity as HistoryActivity).application,
                            WebViewActivity::class.java)
                    wvIntent.putExtra("articleUrl", articleUrl)
                    wvIntent.putExtra("siteUrl", siteUrl)
                    wvIntent.putExtra("title", articleName)
                    pActivity.startActivity(wvIntent)
                } else {
                    // 選択位置を呼び出し元に返して閉じる
                    val intent = (pActivity as HistoryActivity).intent
                    // A row without an article URL returns its list position to the caller under
                    // "indexPosition" and closes the history.
                    intent.putExtra("indexPosition", i)
                    pActivity.setResult(RESULT_OK, intent)
                    pActivity.finish()
                }
            }
        }
    }
}
