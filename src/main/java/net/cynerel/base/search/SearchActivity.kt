/*
 * Shows search results for a query that arrives in an ACTION_SEARCH intent, in a list that can
 * load further pages. onCreate applies the saved theme and builds the toolbar search view, the
 * drawer, a swipe detector, and the list with its header and footer, then hands the launching
 * intent to handleIntent; onNewIntent does the same for later searches. search() records the
 * query, installs a fresh adapter and starts a SearchCoroutine that fills it. setStartDate stores
 * a date string; a tap on the footer calls showMore, which converts that date to Unix seconds on
 * the same coroutine and runs it again. Row taps open articles or return a position to the caller,
 * long presses toggle bookmarks, and isDeleted picks the result code on back.
 */
package net.cynerel.base.search

import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.content.SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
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
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.absoluteValue
import net.cynerel.base.BookmarkDB
import net.cynerel.base.ListItem
import net.cynerel.base.MyConstants
import net.cynerel.base.R
import net.cynerel.base.RssListAdapter
import net.cynerel.base.RssParserCoroutine
import net.cynerel.base.WebViewActivity
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.history.HistoryDBCoroutine

class SearchActivity : AppCompatActivity(),
    AdapterView.OnItemLongClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Receives every touch first through dispatchTouchEvent, so a rightward fling anywhere on
     * screen can open the drawer.
     */
    private var gestureDetector: GestureDetector? = null
    var headerView: TextView? = null
    /**
     * Read from the "oneHand" preference; when true, the list header grows to 400 px so the first
     * rows sit lower on screen.
     */
    private var inOneHandMode: Boolean = false
    private var isDeleted: Boolean = false
    /**
     * Set true by any fling that has a start event and false by a long press; while true,
     * onItemLongClick skips bookmarking.
     */
    private var isPanningDetect: Boolean = false
    private var listView: ListView? = null
    private var mAdapter: RssListAdapter? = null
    private var mDrawerLayout: DrawerLayout? = null
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    var mFooterTextView: TextView? = null
    var mFooterView: View? = null
    private var mHistoryDBcoroutine: HistoryDBCoroutine? = null
    /**
     * Backing list for mAdapter; search() replaces the two together so they stay paired.
     */
    private var mItems: ArrayList<Any>? = null
    private var navigationView: NavigationView? = null
    private var searchCoroutine: SearchCoroutine? = null
    var searchIntent: Intent? = null
    private var searchView: SearchView? = null
    private var searchWord: String? = null
    private var toolbar: Toolbar? = null
    /**
     * Empty until setStartDate supplies a value, and emptied again by search(); while empty,
     * showMore does nothing.
     */
    private var startDate: String = ""
    /**
     * Minimum rightward travel in pixels for a fling to open the drawer; onCreate replaces it with
     * the "menu_display_sensitivity" preference, which defaults to 100.
     */
    private var SWIPE_MIN_DISTANCE = 150


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this

        val pref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        // The style is looked up by name, and setTheme runs before setContentView so the inflated
        // views pick it up.
        val theme = pref.getString("theme_setting", "MyCustomTheme.Light")
        val resourceId = resources.getIdentifier(theme, "style", packageName)
        setTheme(resourceId)
        setContentView(R.layout.search)

        toolbar = findViewById<Toolbar>(R.id.search_tool_bar)
        toolbar?.setNavigationIcon(R.drawable.ic_action_menu)
        toolbar?.title = "検索結果"
        toolbar?.inflateMenu(R.menu.search_menu)
        // Toolbar menu items go through the same handler as drawer items.
        toolbar?.setOnMenuItemClickListener { menuItem ->
            onNavigationItemSelected(menuItem)
            false
        }

        searchWord = ""
        // The cast is non-null, so the search_menu resource must contain a menu_search item whose
        // action view is a SearchView.
        searchView = toolbar?.menu?.findItem(R.id.menu_search)?.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting collapses the field and returns false, so SearchView still carries out
            // its default submit handling with the searchable info set above.
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView?.isIconified = true
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        mDrawerLayout = findViewById<DrawerLayout>(R.id.search_drawer_layout)
        mDrawerToggle = ActionBarDrawerToggle(
            this,
            mDrawerLayout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close
        )
        mDrawerLayout?.addDrawerListener(mDrawerToggle)
        mDrawerToggle.syncState()

        SWIPE_MIN_DISTANCE = pref.getString("menu_display_sensitivity", "100")?.toInt() ?: 100
        gestureDetector =
            GestureDetector(context, object : GestureDetector.OnGestureListener {

                override fun onScroll(
                    e1: MotionEvent?, e2: MotionEvent,
                    distanceX: Float, distanceY: Float,
                ): Boolean {
                    return false
                }

                override fun onLongPress(e: MotionEvent) {
                    isPanningDetect = false
                }

                override fun onFling(
                    e1: MotionEvent?, e2: MotionEvent,
                    velocityX: Float, velocityY: Float,
                ): Boolean {
                    // e1 can be null when the start of the gesture was not seen; such a fling is
                    // ignored and does not change isPanningDetect.
                    if (e1 == null) {
                        return false
                    }
                    isPanningDetect = true
                    // All three tests must pass, and only left-to-right swipes count: a start at x
                    // 50 and an end at x 300 gives 250, which clears a distance of 150 if the
                    // vertical drift stays under SWIPE_Y_MAX_DISTANCE and the horizontal speed
                    // exceeds SWIPE_THRESHOLD_VELOCITY.
                    if (SWIPE_MIN_DISTANCE < e2.x - e1.x &&
                        ((e2.y - e1.y).absoluteValue < MyConstants.SWIPE_Y_MAX_DISTANCE) &&
                        MyConstants.SWIPE_THRESHOLD_VELOCITY < velocityX.absoluteValue
                    ) {
                        mDrawerLayout?.openDrawer(Gravity.LEFT)
                    }
                    // Returning false leaves the fling unconsumed, so dispatchTouchEvent still
                    // passes it to the views.
                    return false
                }

                override fun onDown(e: MotionEvent): Boolean {
                    return false
                }

                override fun onShowPress(e: MotionEvent) {}
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    return false
                }

            })

        navigationView = findViewById<NavigationView>(R.id.search_navigation_view)
        navigationView?.setNavigationItemSelectedListener(this)

        isDeleted = false

        listView = findViewById<ListView>(R.id.search_list)
        listView?.onItemLongClickListener = this

        mItems = ArrayList<Any>()
        mAdapter = RssListAdapter(context, mItems)
        mAdapter?.setIsAnimOn(true)
        inOneHandMode = pref.getBoolean("oneHand", false)

        // A zero-height header that cannot be selected occupies list position 0, so data rows
        // start at position 1 and the header's id is negative.
        headerView = TextView(context)
        headerView?.setText("")
        headerView?.setHeight(0)
        listView?.addHeaderView(headerView, null, false)

        if (inOneHandMode) {
            headerView?.setHeight(400)
            // Scrolls so the first data row is at the top, with the tall header above it, out of
            // view.
            listView?.setSelection(1)
        }

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The footer is added as selectable so that taps on it reach the item click listener; it
        // stays hidden until search() shows it.
        mFooterView = inflater.inflate(R.layout.footer, null)
        mFooterTextView = mFooterView?.findViewById(R.id.footer_text) as TextView
        mFooterView?.visibility = View.GONE
        mFooterTextView?.visibility = View.VISIBLE
        listView?.addFooterView(mFooterView, null, true)

        listView?.adapter = mAdapter
        setOnItemClickListener(listView, context)

        // The launching intent is handled only after the list and adapter exist, because search()
        // replaces the adapter on them.
        handleIntent(intent)
    }


    override fun onDestroy() {
        // Stops coroutines that are still running so they do not keep working after the activity
        // is gone.
        searchCoroutine?.cancel()
        mHistoryDBcoroutine?.cancel()
        super.onDestroy()
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent matters because onBackPressed and the row-tap path send
        // getIntent() back as result data.
        setIntent(intent)
        handleIntent(intent)
    }


    /**
     * Any intent other than ACTION_SEARCH just expands the search field so the user can type a
     * query.
     */
    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            mAdapter?.clear()
            searchWord = query
            search()
        } else {
            searchView?.isIconified = false
        }
    }


    override fun onSearchRequested(): Boolean {
        startSearch(null, false, Bundle(), false)
        return true
    }


    fun search() {
        val context = this

        val pref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        // The query is saved to recent suggestions only when the "searchHistory" preference is on,
        // which is the default.
        val isRecordSW = pref.getBoolean("searchHistory", true)
        if (isRecordSW) {
            val suggestions = SearchRecentSuggestions(
                applicationContext,
                getString(R.string.authority),
                DATABASE_MODE_QUERIES
            )
            suggestions.saveRecentQuery(searchWord, null)
        }
        // The query is shown in the expanded field without being submitted again (false), then
        // focus is dropped.
        searchView?.isIconified = false
        searchView?.setQuery(searchWord, false)
        searchView?.clearFocus()

        // Each search gets a fresh list, adapter and paging date, and the previous query's
        // SearchCoroutine is stopped.
        searchCoroutine?.cancel()
        startDate = ""
        mItems = ArrayList<Any>()
        mAdapter = RssListAdapter(
            context,
            mItems
        )
        listView?.adapter = mAdapter

        // The coroutine gets the new adapter to fill, 0L as its starting time value, and the
        // header and footer views; showMore later reuses this same instance.
        searchCoroutine = SearchCoroutine(
            context,
            searchWord.toString(),
            mAdapter!!,
            0L,
            headerView!!,
            mFooterTextView
        )
        searchCoroutine?.execute()
        // From here on the footer row is visible, so a tap on it can request more results.
        mFooterView?.visibility = View.VISIBLE
    }


    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val data = intent
        // Back closes an open drawer first; only when the drawer is closed does it finish with OK
        // or CANCELED, depending on isDeleted.
        if (mDrawerLayout?.isDrawerOpen(Gravity.START) == true) {
            mDrawerLayout?.closeDrawer(Gravity.START)
        } else {
            if (isDeleted) {
                setResult(Activity.RESULT_OK, data)
            } else {
                setResult(Activity.RESULT_CANCELED, data)
            }
            finish()
        }
    }


    /**
     * The date has no zone in its pattern, so it is read in the device's default time zone; for
     * example, a parsed instant of 1,700,000,000,123 ms becomes 1,700,000,000 seconds after
     * integer division.
     */
    fun showMore() {
        try {
            if (!TextUtils.isEmpty(startDate)) {
                val dateFormat = SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                val date = dateFormat.parse(startDate)
                // If parse returns null, the time becomes 0.
                searchCoroutine?.mUnixTime = (date?.time ?: 0L).div(1000)
                searchCoroutine?.execute()
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }


    override fun onItemLongClick(
        parent: AdapterView<*>, view: View,
        position: Int, id: Long,
    ): Boolean {
        // Header and footer rows have negative ids, and a recent fling sets isPanningDetect; both
        // cases do nothing, and returning true consumes the long press so no click follows.
        if (id < 0) {
        } else if (isPanningDetect) {
        } else {
            val item = parent.getItemAtPosition(position) as ListItem
            val articleUrl = item.articleUrl
            val title = item.title as String
            val date = item.date as String
            val siteName = item.getmSiteName()
            if (!TextUtils.isEmpty(articleUrl)) {
                val context = this
                val db = BookmarkDB(context)
                // A positive result counts as added; -2 is treated as the cue to delete the
                // existing entry, so repeated long presses toggle the bookmark; any other value
                // reports failure.
                val result = db.insert(title, articleUrl, date, siteName, "")
                if (result > 0) {
                    Toast.makeText(context, "ブックマークに追加しました", Toast.LENGTH_SHORT).show()
                    // The row's bookmark badge is found by its "bookmark" tag, and the item's flag
                    // is updated to match the badge.
                    val bookmarkMark = view.findViewWithTag<TextView>("bookmark")
                    bookmarkMark.text = "BM"
                    bookmarkMark.visibility = View.VISIBLE
                    item.setIsInBookmark(true)
                } else if (result == -2L) {
                    db.delete(articleUrl)
                    Toast.makeText(context, "ブックマークから削除しました", Toast.LENGTH_SHORT).show()
                    val bookmarkMark = view.findViewWithTag<TextView>("bookmark")
                    bookmarkMark.text = "BM"
                    bookmarkMark.visibility = View.GONE
                    item.setIsInBookmark(false)
                } else {
                    Toast.makeText(context, "ブックマークへの追加に失敗しました", Toast.LENGTH_SHORT).show()
                }
                db.close()
            }
        }
        return true
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_search) {
            searchView?.isIconified = false
        } else if (id == R.id.menu_item1) {
            listView?.setSelection(0)
        } else if (id == R.id.menu_item2) {
            // With no adapter the fallback count of 1 gives position 0.
            listView?.setSelection((mAdapter?.count ?: 1) - 1)
        } else if (id == R.id.menu_item3 || id == R.id.menu_item_delete_all) {
            showHistryDeleteDialog(this)
        }
        mDrawerLayout?.closeDrawer(Gravity.START)
        return true
    }


    /**
     * A null date is ignored, so the previous paging date stays in place.
     */
    fun setStartDate(date: String?) {
        if (date != null) {
            startDate = date
        }
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The gesture detector sees every event first; because each callback here returns false,
        // the event still reaches the normal view dispatch.
        return (gestureDetector?.onTouchEvent(ev) == true || super.dispatchTouchEvent(ev))
    }


    private fun setOnItemClickListener(pListView :ListView?, pActivity: Context) {
        if (pListView != null) {
            pListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                if (id < 0) {
                    // footer row: load the next page of results
                    if (position > 0) {
                        (pActivity as SearchActivity).showMore()
                    }
                } else {

                    // Rows with a URL are recorded in history, marked read and opened; rows
                    // without a URL close the screen and return their position instead.
                    val item = (parent as ListView).getItemAtPosition(position) as ListItem
                    val articleUrl = item.articleUrl
                    if (!TextUtils.isEmpty(articleUrl)) {
                        val siteUrl = item.getmSiteUrl()
                        val title = item.title as String
                        val date = item.date as String
                        val siteName = item.getmSiteName()

                        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(pActivity)
                        val isUseBrowserSW = pref.getBoolean("browser", false)
                        val db = HistoryDB(pActivity)
                        // History is written directly here and again through HistoryDBCoroutine
                        // with the same item.
                        db.insert(title, articleUrl, date, siteName, siteUrl)
                        db.close()
                        RssParserCoroutine.setRead(true, pActivity, articleUrl, parent, position, view!!)

                        mHistoryDBcoroutine = HistoryDBCoroutine(pActivity)
                        mHistoryDBcoroutine?.execute(item)
                        // The "browser" preference, off by default, chooses an external viewer
                        // over the in-app WebViewActivity.
                        if (isUseBrowserSW) {
                            val uriParse = Uri.parse(articleUrl)
                            pActivity.startActivity(Intent(Intent.ACTION_VIEW, uriParse))
                        } else {
                            val intent = Intent((pActivity as SearchActivity).application,
                                WebViewActivity::class.java)
                            intent.putExtra("articleUrl", articleUrl)
                            intent.putExtra("siteUrl", siteUrl)
                            intent.putExtra("title", title)
                            pActivity.startActivityForResult(intent, 0)
                        }
                    } else {
                        // The launching intent is sent back with the tapped list position under
                        // "indexPosition", and the activity closes with RESULT_OK.
                        val data = (pActivity as SearchActivity).intent
                        data.putExtra("indexPosition", position)
                        pActivity.setResult(Activity.RESULT_OK, data)
                        pActivity.finish()
                    }
                }
            }
        }
    }


    companion object {
        var OPEN_SEARCH = "open search"
        private const val ITEM_PER_PAGE: Int = 100

        @JvmStatic
        fun showHistryDeleteDialog(context: Context?) {
            if (context != null) {
                AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("確認")
                    .setMessage("検索履歴を全て消去します")
                    .setPositiveButton("OK") { dialog, which ->
                        val suggestions = SearchRecentSuggestions(context,
                            context.getString(R.string.authority), DATABASE_MODE_QUERIES)
                        suggestions.clearHistory()
                        Toast.makeText(context, "消去しました", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("Cancel") { dialog, which ->
                    }
                    .show()
            }
        }

    }

}
