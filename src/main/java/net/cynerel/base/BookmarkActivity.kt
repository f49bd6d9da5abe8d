/*
 * Shows the saved bookmarks in a paged list, newest first, 100 rows at a time, read from
 * BookmarkDB. The first page is loaded in onCreate. A title search or a tap on the footer row adds
 * rows through the same adapter, and offset and searchWord carry the paging and search state
 * between those calls. Long press deletes one bookmark, and the menus can delete all of them.
 * Tapping a bookmark records it in HistoryDB and opens WebViewActivity. On leaving, the caller
 * gets RESULT_OK if anything was deleted and RESULT_CANCELED otherwise.
 */
package net.cynerel.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.HeaderViewListAdapter
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager

import com.google.android.material.navigation.NavigationView

import net.cynerel.base.history.HistoryDB

class BookmarkActivity : AppCompatActivity(),
    AdapterView.OnItemLongClickListener, // リストの長押し時のコールバック
    NavigationView.OnNavigationItemSelectedListener {
    /**
     * Number of rows already loaded, used as the LIMIT offset by moreBookmark. A full first page
     * sets it to 100, and each further full page adds 100.
     */
    private var offset = 0
    /**
     * An empty value means the unfiltered list and a non-empty value means search mode.
     * moreBookmark and onBackPressed branch on it, so it must be set before search() runs.
     */
    private var searchWord: String? = null
    private var mAdapter: RssListAdapter? = null
    /**
     * Set by both delete paths. It only decides the result code sent back when the activity
     * closes.
     */
    private var isBookmarkDeleted = false
    /**
     * The "load more" row. Clicks on it reach the item click listener with a negative id, which
     * triggers moreBookmark.
     */
    var footerView: View? = null
    private var inOneHandMode = false
    private var mSearchView: SearchView? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var listView: ListView? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this
        val activity = this

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val theme = sp.getString("theme_setting", "MyCustomTheme.Light")
        // The theme name stored in preferences is resolved as a style resource and applied before
        // setContentView, so the layout is inflated with that theme.
        setTheme(resources.getIdentifier(theme, "style", packageName))
        setContentView(R.layout.bookmark)

        val toolbar = findViewById<Toolbar>(R.id.bookmark_tool_bar)
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar.setNavigationOnClickListener {
            // The back arrow reports deletions to the caller as the back key does.
            activity.setResult(if (isBookmarkDeleted) Activity.RESULT_OK else Activity.RESULT_CANCELED, activity.intent)
            activity.finish()
        }


        toolbar.title = "ブックマーク"
        toolbar.subtitle = " - 長押しで削除できます"
        toolbar.inflateMenu(R.menu.bookmark_menu)
        // Toolbar menu items go to the same handler as the drawer items. Returning false leaves
        // the click unconsumed.
        toolbar.setOnMenuItemClickListener { item ->
            activity.onNavigationItemSelected(item)
            false
        }

        searchWord = ""
        val item = toolbar.menu.findItem(R.id.menu_search)
        mSearchView = item.actionView as SearchView
        mSearchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                mSearchView!!.clearFocus()
                // The adapter is cleared first because search() only appends rows, so skipping
                // this would mix the old list with the results.
                mAdapter!!.clear()
                searchWord = s
                search()
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                return false
            }
        })

        mDrawerLayout = findViewById(R.id.bookmark_drawer_layout)
        val navView = findViewById<NavigationView>(R.id.bookmark_navigation_view)
        navView.setNavigationItemSelectedListener(this)

        isBookmarkDeleted = false//ブックマーク削除
        listView = findViewById(R.id.bookmark_list)

        //リストの長押しを受け取るリスナー
        listView!!.onItemLongClickListener = this//設定
        //Sroll(リストの流れ)を取得するリスナー
        listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            //スクロールしているかしていないか取得できる
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Any scroll state change turns off the adapter's animation. The first page and
                // each search() run with it switched on.
                mAdapter!!.setIsAnimOn(false)

                when (scrollState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> Log.d("scroll", "スクロールしてない")
                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> Log.d("scroll", "スクロール中")
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING -> Log.d("scroll", "はじいたとき")
                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
            }
        })

        mAdapter = RssListAdapter(context, ArrayList())
        mAdapter!!.setIsAnimOn(true)

        //---------------単手モード部分--------------------------
        inOneHandMode = sp.getBoolean("oneHand", false)//単手モードかどうか

        //先頭にヘッダー追加
        val header = TextView(context)
        header.text = ""
        // A zero-height, non-selectable header takes list position 0, so real bookmarks start at
        // position 1.
        header.height = 0
        listView!!.addHeaderView(header, null, false)
        if (inOneHandMode) {
            // In one-hand mode the header becomes a 400-pixel spacer. setSelection(1) then puts
            // the first bookmark at the top.
            header.height = 400
            listView!!.setSelection(1)
        }
        //---------------単手モード部分--------------------------

        //後ろにフッター追加
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        footerView = inflater.inflate(R.layout.footer, null)
        // The footer is added as selectable so its taps reach the item click listener.
        listView!!.addFooterView(footerView, null, true)

        // The adapter is set after the header and footer are added, so the ListView wraps it in a
        // HeaderViewListAdapter. deleteBookmark and deleteAll rely on that when they cast it.
        listView!!.setAdapter(mAdapter)

        //リストをタップしたとき
        setOnItemClickListener(listView, context)
        //ブックマークをリストから呼び出し
        bookmarkList()
    }

    /**
     * Loads the first unfiltered page and appends it to mAdapter, so the caller must clear the
     * adapter first, as onBackPressed does. It also closes the activity when no bookmarks exist.
     */
    fun bookmarkList() {
        val context = this

        val bookmarkDB = BookmarkDB(context)
        var cursor: Cursor =
            bookmarkDB.query(null, null, null, "_id desc", ITEM_PER_PAGE.toString())
        var count = cursor.count
        val historyDB = HistoryDB(context)


        if (count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    //カラムの番号を取得
                    val indexTitle = cursor.getColumnIndex("article_title")
                    val indexLink = cursor.getColumnIndex("article_address")
                    val indexDate = cursor.getColumnIndex("article_date")
                    val indexSiteTitle = cursor.getColumnIndex("site_title")

                    val listItem = ListItem()
                    listItem.setTitle(cursor.getString(indexTitle))
                    val articleUrl = cursor.getString(indexLink)
                    listItem.setArticleUrl(articleUrl)
                    listItem.setDate(cursor.getString(indexDate))
                    listItem.setSiteName(cursor.getString(indexSiteTitle))
                    // The read state comes from HistoryDB, looked up by the article URL.
                    listItem.setIsRead(historyDB.isRead(articleUrl!!))


                    mAdapter!!.add(listItem)

                } while (cursor.moveToNext())
            }
            // Fewer than ITEM_PER_PAGE rows means everything fits on one page, so the "load more"
            // footer is dropped. A full page puts it back if a search removed it and sets the next
            // offset to 100.
            if (count < ITEM_PER_PAGE) {
                listView!!.removeFooterView(footerView)
            } else {
                //ブックマークが100以上あるとき
                offset = ITEM_PER_PAGE
                if (listView!!.footerViewsCount == 0) listView!!.addFooterView(footerView, null, true)
            }
            if (inOneHandMode) {
                listView!!.setSelection(1)
            }
        } else {
            // With no bookmarks at all there is nothing to show, so the activity closes right
            // after the toast.
            Toast.makeText(context, "ブックマークが登録されていません", Toast.LENGTH_SHORT).show()
            //BookmarkActivityを閉じる
            finish()
        }


        cursor.close()
        bookmarkDB.close()
        historyDB.close()
    }

    /**
     * Runs the first-page query filtered by title. For example, searchWord "abc" gives the pattern
     * "%abc%", which matches any title containing abc. Rows are appended, so onQueryTextSubmit
     * clears the adapter before calling it.
     */
    fun search() {
        val selection = "article_title like ?"
        val selectionArgs = arrayOf<String>("%$searchWord%")
        val bookmarkDB = BookmarkDB(this)
        val cursor: Cursor =
            bookmarkDB.query(null, selection, selectionArgs, "_id desc", ITEM_PER_PAGE.toString())
        val count = cursor.count
        mAdapter!!.setIsAnimOn(true)

        if (count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    //カラムの番号を取得
                    val indexTitle = cursor.getColumnIndex("article_title")
                    val indexLink = cursor.getColumnIndex("article_address")
                    val indexDate = cursor.getColumnIndex("article_date")
                    val indexSiteTitle = cursor.getColumnIndex("site_title")
                    val tmpListItem = ListItem()
                    tmpListItem.setTitle(cursor.getString(indexTitle))
                    tmpListItem.setArticleUrl(cursor.getString(indexLink))
                    tmpListItem.setDate(cursor.getString(indexDate))
                    tmpListItem.setSiteName(cursor.getString(indexSiteTitle))
                    // Search results are marked read without looking them up in HistoryDB.
                    tmpListItem.setIsRead(true)

                    mAdapter!!.add(tmpListItem)

                } while (cursor.moveToNext())
            }
            //ブックマークが100以上あるとき
            if (count < ITEM_PER_PAGE) {
                listView!!.removeFooterView(footerView)
            } else {
                offset = ITEM_PER_PAGE
                if (listView!!.footerViewsCount == 0) listView!!.addFooterView(footerView, null, true)
            }
            if (inOneHandMode) {
                listView!!.setSelection(1)
            }
        } else {
            Toast.makeText(this, "見つかりませんでした", Toast.LENGTH_SHORT).show()

        }
        cursor.close()
        bookmarkDB.close()
    }

    @Deprecated("Deprecated in Java")
    public override fun onBackPressed() {
        // Back is handled in this order: close an open drawer, then leave search mode, then finish
        // with a result code.
        if (mDrawerLayout!!.isDrawerOpen(Gravity.START)) {
            mDrawerLayout!!.closeDrawer(Gravity.START)
        } else if (!TextUtils.isEmpty(searchWord)) {
            // Leaving search mode clears the word so that moreBookmark goes back to unfiltered
            // paging. The adapter is then refilled with the first unfiltered page.
            searchWord = ""
            mSearchView!!.isIconified = true
            mSearchView!!.onActionViewCollapsed()
            mSearchView!!.clearFocus()
            mAdapter!!.clear()
            bookmarkList()
        } else {
            if (isBookmarkDeleted) {
                setResult(Activity.RESULT_OK, intent)
            } else {
                setResult(Activity.RESULT_CANCELED, intent)
            }
            // このActivityを終了
            finish()
        }
    }


    //後ろのフッターをタッチしたときにでる100件新たに表示
    fun moreBookmark() {
        // Loads the next page, starting at offset, with the filter chosen by searchWord. The limit
        // string uses SQLite's "offset,count" form, so with offset 100 it becomes "100,100" and
        // returns rows 101 to 200 in newest-first order.
        val context = this
        var count: Int

        val bookmarkDB = BookmarkDB(context)

        var cursor: Cursor
        if (searchWord == "") {
            cursor = bookmarkDB.query(null, null, null, "_id desc", offset.toString() + "," + ITEM_PER_PAGE)
            count = cursor.count

        } else {
            val selection = "article_title like ?"
            val selectionArgs = arrayOf<String>("%$searchWord%")
            cursor = bookmarkDB.query(
                null,
                selection,
                selectionArgs,
                "_id desc",
                offset.toString() + "," + ITEM_PER_PAGE
            )
            count = cursor.count
        }

        val historyDB = HistoryDB(context)

        if (count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    //カラムの番号を取得
                    val indexTitle = cursor.getColumnIndex("article_title")
                    val indexLink = cursor.getColumnIndex("article_address")
                    val indexDate = cursor.getColumnIndex("article_date")
                    val indexSiteTitle = cursor.getColumnIndex("site_title")
                    val listItem = ListItem()
                    listItem.setTitle(cursor.getString(indexTitle))
                    val link = cursor.getString(indexLink)
                    listItem.setArticleUrl(link)
                    listItem.setDate(cursor.getString(indexDate))
                    listItem.setSiteName(cursor.getString(indexSiteTitle))
                    listItem.setIsRead(historyDB.isRead(link!!))
                    mAdapter!!.add(listItem)

                } while (cursor.moveToNext())
            }
        }
        // A short or empty page means the end has been reached, so the footer goes away. A full
        // page moves offset on, for example from 100 to 200.
        if (count < ITEM_PER_PAGE) {
            listView!!.removeFooterView(footerView)
        } else {
            offset += ITEM_PER_PAGE
        }

        cursor.close()
        bookmarkDB.close()
        historyDB.close()
    }

    //長押し時のリスナー
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // A negative id marks the header or footer row. Returning false leaves that long press
        // unhandled.
        if (id < 0) return false
        val listView = parent as ListView
        val item = listView.getItemAtPosition(position) as ListItem
        val link = item.getArticleUrl()
        val title = item.getTitle() as String

        val activity = this
        // Only items with a non-empty URL get the delete dialog, because deletion is keyed by that
        // URL. Any other item's long press is still consumed by returning true.
        if (!TextUtils.isEmpty(link)) {
            AlertDialog.Builder(this)

                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("ブックマークの削除")
                .setMessage("「" + title + "」" + "を削除します")

                .setPositiveButton("Yes") { dialog, which ->
                    // OKボタン押下時の処理
                    activity.deleteBookmark(link, listView, position)
                }
                .setNegativeButton("Cancel") { dialog, which ->
                    // NGボタン押下時の処理
                }.show()
        }
        return true
    }

    //個別削除実行
    fun deleteBookmark(link: String?, listView: ListView, position: Int) {
        // The row is deleted from the database by its link, then removed from the adapter. The
        // ListView position includes the header, so it is resolved through getItemAtPosition
        // rather than used as an adapter index.
        val bookmarkDB = BookmarkDB(this)
        bookmarkDB.delete(link)
        bookmarkDB.close()

        isBookmarkDeleted = true

        val headerAdapter = listView.adapter as HeaderViewListAdapter
        val adapter = headerAdapter.wrappedAdapter as RssListAdapter
        adapter.remove(listView.getItemAtPosition(position) as ListItem)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Handles items from both the drawer and the toolbar menu. The drawer is closed afterwards
        // whichever item was chosen.
        if (id == R.id.action_search) {
            mSearchView!!.isIconified = false
        } else if (id == R.id.menu_item1) {
            listView!!.setSelection(0)//リスト一番上へ移動
        } else if (id == R.id.menu_item2) {
            // The adapter's count is used here as a list position, while the list positions also
            // include the header.
            listView!!.setSelection(mAdapter!!.count - 1)//リスト一番下へ移動
        } else if (id == R.id.menu_item3) {
            // すべて削除
            deleteAllDialogShow()
        }
        mDrawerLayout!!.closeDrawer(Gravity.START)

        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        if (item.itemId == R.id.menu_item1) {
            listView!!.setSelection(0)
        } else if (item.itemId == R.id.menu_item2) {
            // The ListView count includes the header and footer rows, so this selects the last row
            // of the list.
            listView!!.setSelection(listView!!.count - 1)
        } else if (item.itemId == R.id.menu_item3) {
            deleteAllDialogShow()
        }
        return true
    }

    //全件削除実行のためのダイアログ表示
    private fun deleteAllDialogShow() {
        val activity = this
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("削除の確認")
            .setMessage("すべてのブックマークを削除します")
            .setPositiveButton("Yes") { dialog, which ->
                // OKボタン押下時の処理
                activity.deleteAll(listView)
            }
            .setNegativeButton("Cancel") { dialog, which ->
                // NGボタン押下時の処理
            }.show()
    }

    //全件削除実行
    fun deleteAll(listView: ListView?) {
        // Empties the bookmark table, then clears the wrapped adapter and removes the footer,
        // since no rows remain to page through.
        val bookmarkDB = BookmarkDB(baseContext)
        bookmarkDB.deleteAll()
        bookmarkDB.close()

        isBookmarkDeleted = true

        val headerAdapter = listView!!.adapter as HeaderViewListAdapter
        val adapter = headerAdapter.wrappedAdapter as RssListAdapter
        adapter.clear()
        listView.removeFooterView(footerView)
    }

    companion object {

        /**
         * Page size for every query. It is passed as a LIMIT string, alone or after the offset.
         */
        private const val ITEM_PER_PAGE = 100//一度に呼び出すブックマーク件数
        /**
         * The Context passed in must be a BookmarkActivity, because both branches cast it.
         */
        fun setOnItemClickListener(pListView: ListView?, pActivity: Context) {

            pListView!!.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    // フッターをタップしたときは続きを読み込む
                    if (id < 0) {
                        (pActivity as BookmarkActivity).moreBookmark()
                        return@OnItemClickListener
                    }
                    val bookmarkActivity = pActivity as BookmarkActivity

                    val item = parent.getItemAtPosition(position) as ListItem
                    val link = item.getArticleUrl()


                    //既読時処理
                    if (!TextUtils.isEmpty(link)) {
                        val siteUrl = item.getmSiteUrl()
                        val title = item.getTitle() as String //titleは==articleTitle
                        val date = item.getDate() as String
                        val siteName = item.getmSiteName()

                        val historyDB = HistoryDB(pActivity)
                        historyDB.insert(title, link, date, siteName, siteUrl)
                        historyDB.close()


                        //リスリストのアイテムを既読にする
                        RssParserCoroutine.setRead(
                            true,
                            pActivity,
                            link,
                            parent as ListView,
                            position,
                            view!!
                        )

                        val i = Intent(bookmarkActivity.application, WebViewActivity::class.java)
                        i.putExtra("articleUrl", link)
                        i.putExtra("siteUrl", siteUrl)
                        i.putExtra("title", title)
                        bookmarkActivity.startActivity(i)
                    } else {
                        // An item without a URL returns its list position to the caller in the
                        // "indexPosition" extra of this activity's own intent, with RESULT_OK.
                        var intent = bookmarkActivity.intent
                        intent.putExtra("indexPosition", position)

                        bookmarkActivity.setResult(Activity.RESULT_OK, intent)
                        // 現在のActivityを終了
                        bookmarkActivity.finish()
                    }
                }
        }
    }
}
