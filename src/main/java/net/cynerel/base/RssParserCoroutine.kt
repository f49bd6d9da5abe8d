/*
 * Loads one pager tab's article list from a SiteList into a ListView and wires up every
 * interaction with that list. execute launches a coroutine on the main thread. It reads the tab's
 * items on the IO dispatcher, retrying briefly until SiteList reports them fetched. onPostExecute
 * then fills the adapter, mixing in ad rows, and adds either an empty-list reload footer or a
 * read-more footer. The click, long-click and scroll listeners installed there open articles,
 * toggle bookmarks and remember the scroll position. They also reach readMore, which starts
 * SearchMoreCoroutine and shares footerView and mFooterTextView with it; cancel stops both the
 * parent job and the latest read-more coroutine.
 */
package net.cynerel.base

import android.content.Context
import android.content.Intent
import android.net.ParseException
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import net.cynerel.base.history.HistoryDBCoroutine

/**
 * Each instance serves the single tab at mViewPagerAdapterPosition, and every SiteList lookup here
 * is keyed by that index. mProgressView is expected to be a header of mListView, because
 * onPostExecute removes it as one.
 */
class RssParserCoroutine(
    private val mActivity: MainActivity,
    private val mAdapter: RssListAdapter,
    private val mListView: ListView,
    private val mPager: View?,
    private val mSiteList: SiteList,
    private val mViewPagerAdapterPosition: Int,
    private val mProgressView: View) : CoroutineScope {

    /**
     * Parent of the coroutine launched by execute. Once cancel has run this job stays cancelled,
     * so a later execute on the same instance launches a coroutine that is cancelled at once.
     */
    private var job: Job = Job()

    /**
     * Main dispatcher, so code launched here, including onPostExecute, may touch views;
     * doInBackground moves the blocking work to the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Inflated only when a read-more footer is added; otherwise it stays null and is passed to
     * SearchMoreCoroutine as null.
     */
    private var footerView: View? = null
    private var mSearchMoreCoroutine: SearchMoreCoroutine? = null

    /**
     * Text view inside footerView. Its visibility is the switch for automatic read-more in
     * onScroll, so a null view or one that is not VISIBLE disables it.
     */
    private var mFooterTextView: TextView? = null

    /**
     * Cancelling job also cancels the coroutine from execute if it has not finished. The read-more
     * coroutine is stopped through its own cancel method.
     */
    fun cancel() {
        Log.d("coroutine", "RssParserCoroutine cancel")
        job.cancel()
        mSearchMoreCoroutine?.cancel()
    }

    /**
     * Runs the three steps in order on the main thread. Only doInBackground suspends, switching to
     * the IO dispatcher, so onPostExecute receives its result after it returns.
     */
    fun execute(): Job {
        return launch {
            onPreExecute()
            val listItemArray = doInBackground()
            onPostExecute(listItemArray)
        }
    }

    /**
     * Polls SiteList for this tab's items up to three times, sleeping 100 ms between attempts, and
     * stops early once isAlreadyGet is true. Example: if the tab is never marked fetched, the loop
     * reads three times, sleeps three times (about 300 ms) and returns the last array read. Any
     * exception ends the polling and returns the last value assigned, which may be null.
     */
    private suspend fun doInBackground() = withContext(Dispatchers.IO) {
        var listItemArray: ArrayList<ListItem>? = null
        val maxRetryCount = 3
        var retryCount = 0
        // RSSが解析できていない場合はリトライする
        try {
            do {
                listItemArray = mSiteList.getListItemArray(mViewPagerAdapterPosition)
                // 読み込み済みならリトライはしない
                if ( mSiteList.isAlreadyGet(mViewPagerAdapterPosition) ) {
                    break
                } else {
                    // Thread.sleep blocks the IO worker thread rather than suspending, so
                    // cancelling job does not cut this wait short.
                    Thread.sleep(100)
                }
                retryCount++
            } while (retryCount < maxRetryCount)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        listItemArray
    }

    /**
     * Does no work; execute still calls it first.
     */
    private fun onPreExecute(): Unit {
    }


    /**
     * Runs on the main thread after loading and returns without touching views if the activity is
     * finishing. It branches on SiteList's stored count for the tab, not on result. A count of
     * zero gives a placeholder row with a tap-to-reload footer. Otherwise it adds the items, may
     * add a read-more footer, and installs the click, long-click and scroll listeners. Any
     * exception is printed and swallowed, leaving the list in whatever state it had reached.
     */
    private fun onPostExecute( result: ArrayList<ListItem>? ) {
        try {
            if (mActivity.isFinishing) {
                return
            }
            // Removed before any rows or footers are added, so from here on the list shows only
            // loaded content.
            mListView.removeHeaderView(mProgressView)
            if (mSiteList.getListItemArraySize(mViewPagerAdapterPosition) == 0) {
                // 何も取得できていなければフッターで知らせる
                val rssDatum = ListItem()
                rssDatum.setTitle(mActivity.getString(R.string.noItem))
                val curr = Date()
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                rssDatum.setDate(format.format(curr))
                val tv = TextView(mActivity)
                tv.text = """
                        ここをタップすると再読み込みします。
                        何度試しても駄目な時は、メニューから「${mActivity.resources.getString(R.string.check_site_list)}」を試してください。
                        """.trimIndent()
                tv.gravity = Gravity.LEFT
                tv.textSize = 15f
                val ll = LinearLayout(mActivity)
                val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(20, 20, 20, 20)
                ll.addView(tv, params)
                // Footer added as selectable; a tap on the text view itself calls
                // MainActivity.reload.
                mListView.addFooterView(ll, null, true)
                tv.setOnClickListener({ mActivity.reload() })
                mAdapter.add(rssDatum)
                mListView.setAdapter(mAdapter)
                // Reopens the list at the first visible row that onScroll last recorded for this
                // tab.
                mListView.setSelection(mSiteList.getScrollPosition(mViewPagerAdapterPosition))
                return
            }
            // addItemToAdapter may put String ad rows among the ListItems, which is why the
            // handlers below check each row for ListItem.
            addItemToAdapter(result!!) // フッター表示前にアイテムを読み込んでおく
            val rssAddress = mSiteList.getRssAddress(mViewPagerAdapterPosition)
            // もっと読み込むの初期値
            var tmpDefaultCount = 0

            // NIKKEIの場合は特別に対応
            if (rssAddress.contains("cynerel.net/android/rss/nikkei_2/")) {
                // Only whether tmpDefaultCount ends up positive matters below. A matching address
                // makes the read-more footer possible even when searchMoreUrl is empty. The checks
                // run in sequence and each match overwrites the previous value.
                tmpDefaultCount = 20
            }
            // 産経の場合は特別に対応
            if (rssAddress.contains("dog.s334.xrea.com/android/rss/sankei_2/")) {
                tmpDefaultCount = 50
            }
            // スポーツジャンル
            if (rssAddress.contains("bakadayo.net/android/mobile_sports_news/")) {
                tmpDefaultCount = 20
            }
            // 通常のバカだよまとめサイトなら20件ずつ
            if (rssAddress.contains("bakadayo.net/android/") && !rssAddress.contains("link.xml")) {
                tmpDefaultCount = 20
            }
            val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(mActivity)
            // A stored preference wins over the bundled string resource. An empty value turns off
            // the generic read-more path and leaves only the address-specific counts.
            val searchMoreUrl = sharedPreferences.getString(
                    "searchMoreUrl", mActivity.resources.getString(R.string.searchMoreUrl)
            ).toString()
            if (searchMoreUrl != "" && rssAddress.contains("soranaki.net/android/rss/sports/rss")) {
                tmpDefaultCount = 100
            }
            // Example: with searchMoreUrl empty and no address match, the count stays 0. No footer
            // is inflated, mFooterTextView stays null and automatic read-more in onScroll never
            // fires.
            if (searchMoreUrl != "" || tmpDefaultCount > 0) {
                // Tests the items actually returned, which may differ from the SiteList count
                // checked above.
                if (result.size > 0) {
                    // 自動でもっと読み込むフラグを付けたフッター
                    val inflater =
                            mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    footerView = inflater.inflate(R.layout.footer, null)
                    mFooterTextView = footerView?.findViewById(R.id.footer_text)
                    mFooterTextView?.visibility = View.VISIBLE
                    mListView.addFooterView(footerView, null, true)
                }
            }

            setOnItemLongClickListener(mListView, mSiteList, mViewPagerAdapterPosition, mActivity)
            // Footer rows report id -1, so id < 0 marks the read-more footer, and position > 0
            // skips a row at the very top. Article rows open in ChromeTabs when isAdLink matches
            // and in WebViewActivity otherwise, with the article fields passed as extras. Ad rows
            // hold Strings, fail the ListItem check and do nothing.
            mListView.setOnItemClickListener { parent, view, position, id ->
                if (id < 0) {
                    // ロングクリックでのselectedIdは-1になるのでこの場合は処理しない
                    // もっと読み込みの時も-1になっている
                    if (position > 0) {
                        readMore(position)
                    }
                } else {
                    val lv = parent as ListView
                    val item = lv.getItemAtPosition(position)
                    if (item is ListItem) {
                        val articleUrl = item.articleUrl
                        val siteUrl = item.getmSiteUrl()
                        val title = item.title as String
                        val siteTitle = item.getmSiteName()
                        val articleDate = item.date as String
                        if (isAdLink( articleUrl )) {
                            // Chrome Custom Tabsで表示
                            ChromeTabs.lanchChromeTabs( mActivity, articleUrl )
                        } else {
                            // WebViewActivityを呼び出す
                            val intent = Intent(mActivity.application, WebViewActivity::class.java)
                            intent.putExtra("articleUrl", articleUrl)
                            intent.putExtra("siteUrl", siteUrl)
                            intent.putExtra("title", title)
                            intent.putExtra("siteTitle", siteTitle)
                            intent.putExtra("articleDate", articleDate)
                            mActivity.startActivity(intent)
                        }
                        // Rows in the tab titled リンク集 and rows with an empty date still open, but
                        // they are not recorded as read.
                        if (mSiteList.getTitle(mViewPagerAdapterPosition) != "リンク集" && !TextUtils.isEmpty(articleDate)) {
                            setRead(true, mActivity, articleUrl, lv, position, view)
                        }
                    }
                }
            }
            mListView.setSelection(mSiteList.getScrollPosition(mViewPagerAdapterPosition))
            // onScroll saves the first visible row on every call and checks whether the last row,
            // the footer, is on screen.
            mListView.setOnScrollListener(object : AbsListView.OnScrollListener {

                // スクロールの状態が変化した場合に呼び出される
                override fun onScrollStateChanged(
                    absListView: AbsListView,
                    scrollState: Int
                ) {
                }

                // スクロール時に呼び出される
                // first:一番上に見える行のインデックス
                // visible:表示されている行の数
                // total:行数の合計
                override fun onScroll(
                    absListView: AbsListView,
                    first: Int,
                    visible: Int,
                    total: Int
                ) {
                    // スクロールの状態を保存しておく
                    mSiteList.setScrollPosition(mViewPagerAdapterPosition, first)
                    // 「もっと読み込む」フッターが表示されていて、その位置までスクロールされたら読み込み実行とする(自動もっと読み込み)
                    if (mFooterTextView != null) {
                        if (mFooterTextView!!.visibility == View.VISIBLE) {
                            if (mListView.footerViewsCount > 0) {
                                // フッタが表示されている可能性がある
                                if (total == first + visible) {
                                    // フッタが表示されている
                                    // 個別設定の設定状態を見て、有効なら読み込む
                                    val prefs =
                                            PreferenceManager.getDefaultSharedPreferences(
                                                    mActivity
                                            )
                                    if (prefs.getBoolean("autoReadMore", true)) {
                                        // The footer is the last row, so its position is total -
                                        // 1. Example: total 41, first 30 and visible 11 give 30 +
                                        // 11 = 41, so the footer is showing and readMore(40) runs.
                                        // For a feed with 20 articles per page, that requests page
                                        // 40 / 20 + 1 = 3.
                                        readMore(total - 1)
                                    }
                                }
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Works out which page to request for a read-more at the given list position and starts
     * SearchMoreCoroutine with it. Feeds with fixed page sizes derive the page from the position
     * alone. All other feeds keep pageNo 2 and also send a search type, a query word and the
     * publish time of the last loaded article. Nothing is requested when the computed page is 1.
     */
    private fun readMore(position: Int) {
        try {
            val rssAddress = mSiteList.getRssAddress(mViewPagerAdapterPosition)
            var searchType = 0
            var searchQueryWord = ""
            var pageNo = 2
            var lastPubDate: Long = 0
            // Integer division: position 57 gives 57 / 50 + 1 = 2, while any position under 50
            // gives page 1, so no request is made.
            if (rssAddress.contains("dog.s334.xrea.com/android/rss/sankei_2/")) {
                // sankeiの場合は1ページ50記事程度固定
                pageNo = position / 50 + 1
            } else if (rssAddress.contains("bakadayo.net/android/mobile_sports_news/")) {
                // sportsジャンルの場合は1ページ20記事程度固定
                pageNo = position / 20 + 1
            } else if (rssAddress.contains("bakadayo.net/android/") && !rssAddress.contains("link.xml")) {
                // バカだよまとめサイトの場合は1ページ20記事程度固定
                pageNo = position / 20 + 1
            } else {
                // The endpoint name in the address selects searchType 0, 1 or 2. Any other address
                // becomes type 3, with the tab title as the query word.
                val packageName = mActivity.packageName
                if (rssAddress.contains("time.json")) {
                    searchType = 0
                } else if (rssAddress.contains("popular.json")) {
                    searchType = 1
                } else if (rssAddress.contains("super.json")) {
                    searchType = 2
                } else {
                    searchQueryWord = mSiteList.getTitle(mViewPagerAdapterPosition)
                    lastPubDate = 0
                    searchType = 3
                }
                // For package names containing any of these words, the query word is instead taken
                // from the address itself, replacing the value chosen above.
                if (packageName.contains("bike") ||
                    packageName.contains("camera") ||
                    packageName.contains("car") ||
                    packageName.contains("fishing") ||
                    packageName.contains("train")) {
                    // bike, camera, car, fishing, train
                    try {
                        // "?q=" までを削除して文字コード設定を削除
                        searchQueryWord = rssAddress.replace(".+\\?q=".toRegex(), "")
                            .replace("&.json", "")
                        // Example: for an address ending in ?q=abc%20def&.json, the greedy regex
                        // removes everything up to the last ?q=. Removing the literal &.json
                        // leaves abc%20def, which decodes to abc def.
                        searchQueryWord = URLDecoder.decode(searchQueryWord, "UTF-8")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }
                // 取得済みの記事の一番下の記事の公開時刻を取得する
                var i = 1
                // Walks back from the row above position to the first ListItem, skipping String ad
                // rows, so it finds the last loaded article above the footer. That article's date,
                // parsed in the device time zone, becomes lastPubDate in epoch seconds. An empty
                // date leaves 0 but still ends the search.
                while (position - i >= 0) {
                    val listItemLoop = mListView.getItemAtPosition(position - i)
                    if (listItemLoop != null && listItemLoop is ListItem) {
                        val articleDate = listItemLoop.date as String
                        if (articleDate.isNotEmpty()) {
                            // 記事の日時に変換
                            val formatter = SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss",
                                Locale.ENGLISH
                            )
                            val datum = formatter.parse(articleDate)
                            val unixTime = datum.time
                            lastPubDate = unixTime / 1000
                        }
                        break
                    }
                    i++
                }
            }
            // 取得してみる
            if (pageNo > 1) {
                // Receives the adapter, the list and both footer views. Each call replaces the
                // stored reference, so cancel reaches only the most recent read-more coroutine.
                mSearchMoreCoroutine = SearchMoreCoroutine(mActivity, mSiteList.getRssAddress(mViewPagerAdapterPosition), searchType, searchQueryWord, lastPubDate, pageNo, mAdapter, mFooterTextView, mListView, footerView)
                mSearchMoreCoroutine?.execute()
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        } catch (e: java.text.ParseException) {
            e.printStackTrace()
        }
    }


    /**
     * Appends the loaded articles to the adapter, sometimes with ad rows mixed in. Each ad row is
     * the String form of a number from getListAdRandomNumber. Ads are used only when the stored
     * launch count is greater than timeToNative and a roll of 1 to 100 is at most
     * nativePercentage. Otherwise every item is added unchanged, in order. All thresholds come
     * from preferences, using the defaults shown when none are stored.
     */
    private fun addItemToAdapter ( data: ArrayList<ListItem> ) {
        val prefs =
                PreferenceManager.getDefaultSharedPreferences(mActivity)
        // 起動回数
        val numOfStart = prefs.getInt("numOfStart", 0)
        // ネイティブ広告をいくつの時点から表示するのか
        val timeToNative = prefs.getInt("timeToNative", 5) // 起動回数が何回を超えたら表示するか
        // 広告を表示する確率
        val nativePercentage = prefs.getInt("nativePercentage", 50) // 起動回数が5回を超えた時、ネイティブ広告を表示する確率50%
        // 一覧広告
        // 一覧の初っ端に一覧広告を出す
        val listAdFirstPosition = prefs.getInt(
                "listAdFirstPosition", 4
        ) // 最初の広告位置
        // listAdRandom件以内でランダムで規定のインターバルで広告を表示
        val listAdRandom = prefs.getInt(
                "listAdRandom", 5
        ) // ランダムの幅
        // 一覧広告を表示するインターバル
        val listAdInterval = prefs.getInt(
                "listAdInterval", 20
        ) // 各一覧広告表示位置はlistadInterval件後とすることで散らす
        // 一覧終端広告表示数
        val listAdEndOfList = prefs.getInt(
                "listAdEndOfList", 2
        ) // 一覧広告を「一覧終端部」にも出す数
        // 確率値に従う広告判定
        val randomNumber = (Math.random() * 100).toInt() + 1
        // 指定回数以上起動の場合、指定確率で広告を出す
        if (numOfStart > timeToNative && nativePercentage >= randomNumber) {
            // ランダムな広告表示位置を求める
            var adIndex = (Math.random() * listAdRandom.toDouble()).toInt() + listAdFirstPosition
            // randomNumber runs from 1 to 100, so nativePercentage 50 passes on rolls 1 to 50,
            // about half the time, and 0 never passes.
            var index = 0
            val arraySize = data.size
            // 実際に取得したアイテムで
            while (index < arraySize) {
                // With the defaults, the first ad goes before item 4 plus a random 0 to 4, for
                // example item 6. The next slot is then index + 20 + 0 to 4, here 26 to 30. Each
                // ad is added before data[index], so that article follows it.
                if (index == adIndex) {
                    // 広告位置なので広告を出す
                    val rand = getListAdRandomNumber(mActivity)
                    // When getListAdRandomNumber returns -1, no ad is added and adIndex does not
                    // advance. index then moves past it, so no further in-list ads appear in this
                    // batch.
                    if (rand >= 0) {
                        mAdapter.add(rand.toString())
                        // 次の広告位置を算出する
                        adIndex = (Math.random() * listAdRandom
                            .toDouble()).toInt() + index + listAdInterval
                    }
                }
                mAdapter.add(data[index])
                index++
            }
            // 「一覧終端広告」を出す
            for (i in 0 until listAdEndOfList) {
                // listAdEndOfList more ad rows, two by default, go after the last article, each
                // subject to the same -1 check.
                val rand = getListAdRandomNumber(mActivity)
                if (rand >= 0) {
                    mAdapter.add(rand.toString())
                }
            }
        } else {
            // 指定回数、指定確率に達しない場合はそのまま追加
            // 取得した記事数分アダプターに追加する
            var index = 0
            val arraySize = data.size
            while (index < arraySize) {
                mAdapter.add(data[index])
                index++
            }
        }
    }

    companion object {
        // 広告リンクかどうか判定する
        fun isAdLink( url: String ): Boolean {
            // Substring match anywhere in the URL against a fixed list of shop and store hosts. A
            // match sends the article to ChromeTabs instead of WebViewActivity.
            if ( url.contains("amazon.co.jp")) {
                return true
            }
            if ( url.contains("a8.net")) {
                return true
            }
            if ( url.contains("infotop.jp")) {
                return true
            }
            if ( url.contains("rakuten.co.jp")) {
                return true
            }
            if ( url.contains("shopping.yahoo.co.jp")) {
                return true
            }
            if ( url.contains("play.google.com")) {
                return true
            }
            if ( url.contains("calcal.net")) {
                return true
            }
            return false
        }

        fun setRead(
            read: Boolean,
            context: Context?,
            url: String?,
            listView: ListView,
            position: Int,
            view: View
        ) {
            // Hands the row's ListItem to HistoryDBCoroutine and sets its read flag on the item.
            // It then swaps the TextViews tagged notRead and read inside the given row view, so
            // the change shows without rebinding the adapter. position is a ListView position and
            // must point at a ListItem row.
            val coroutine = HistoryDBCoroutine( context!! )
            coroutine.execute(listView.getItemAtPosition(position) as ListItem )
            (listView.getItemAtPosition(position) as ListItem).setIsRead(read)
            val notReadTv = view.findViewWithTag<TextView>("notRead")
            val readTv = view.findViewWithTag<TextView>("read")
            if (read) {
                notReadTv.visibility = View.GONE
                readTv.visibility = View.VISIBLE
            } else {
                notReadTv.visibility = View.VISIBLE
                readTv.visibility = View.GONE
            }
        }

        // 一覧広告の番号を取得
        fun getListAdRandomNumber(context: Context?): Int {
            val prefs =
                    PreferenceManager.getDefaultSharedPreferences(context!!)
            // Ad numbers are drawn uniformly from 0 up to, but not including, the sum of the two
            // ratios, so the defaults 10 + 10 give 0 to 19. A sum of 0 or less returns -1, which
            // callers treat as no ad.
            val listA8Ratio = prefs.getInt("listA8Ratio", 10)
            val listNendRatio = prefs.getInt("listNendRatio", 10)
            val listImobileRatio = prefs.getInt("listImobileRatio", 0)
            val total = listA8Ratio + listNendRatio
            if (total > 0) {
                // 出す広告の番号を選択する(0～total-1)
                val rand = Random()
                return rand.nextInt(total) // bound(total)の幅で数値を出す(最小値は0)
            }
            return -1
        }

        private fun setOnItemLongClickListener(
                pListView: ListView,
                pSiteList: SiteList,
                pViewPagerAdapterPosition: Int,
                pActivity: Context
        ) {
            // Returning true consumes the long press so the ordinary item click does not also run;
            // returning false lets it fall through. Footer rows (id < 0) are consumed with no
            // action. The link-collection tab and a disabled longClickBookmark preference both
            // fall through.
            pListView.onItemLongClickListener =
                    OnItemLongClickListener { adapterView, v, position, id ->
                        if (id < 0) {
                            // もっと読み込みを選択している場合
                            return@OnItemLongClickListener true
                        }
                        if (pSiteList.getTitle(pViewPagerAdapterPosition) == "リンク集") {
                            // リンク集なら本記事でもそのままページ表示
                            return@OnItemLongClickListener false
                        }
                        val prefs =
                                PreferenceManager.getDefaultSharedPreferences(pActivity)
                        if (!prefs.getBoolean("longClickBookmark", true)) {
                            // ブックマークへの追加が無効ならなにもしない
                            return@OnItemLongClickListener false
                        }
                        // リストビューの場合だけこれで取得可能
                        val lv = adapterView as ListView
                        val item = lv.getItemAtPosition(position)
                        // An ad row holds a String, not an article, and is not bookmarked.
                        if (item !is ListItem) return@OnItemLongClickListener false
                        val articleUrl = item.articleUrl
                        val title = item.title as String
                        val articleDate = item.date as String
                        val siteTitle = item.getmSiteName()
                        var bookMarkSiteTitle = siteTitle
                        if (TextUtils.isEmpty(bookMarkSiteTitle)) {
                            bookMarkSiteTitle = pSiteList.getTitle(pViewPagerAdapterPosition)
                        }
                        val bookmarkDB = BookmarkDB( pActivity )
                        // insert's result decides the outcome. A positive id means the bookmark
                        // was added, -2 makes the entry be deleted by URL, and any other value
                        // reports failure. The row's TextView tagged bookmark and the item's flag
                        // are updated to match.
                        val id2 = bookmarkDB.insert(
                            title, articleUrl, articleDate,
                            bookMarkSiteTitle, ""
                        )
                        if (id2 > 0) {
                            Toast.makeText(pActivity, "ブックマークに追加しました", Toast.LENGTH_SHORT)
                                    .show()
                            // ブックマークマーク表示をオンに
                            val tmpView = v!!.findViewWithTag<TextView>("bookmark")
                            tmpView.text = "BM"
                            tmpView.visibility = View.VISIBLE
                            item.setIsInBookmark(true)
                        } else if (id2 == -2L) {
                            // -2の場合はブックマークから削除
                            bookmarkDB.delete(articleUrl)
                            Toast.makeText(pActivity, "ブックマークから削除しました", Toast.LENGTH_SHORT)
                                    .show()
                            // ブックマークマーク表示をオフに
                            val tmpView = v!!.findViewWithTag<TextView>("bookmark")
                            tmpView.text = "BM"
                            tmpView.visibility = View.GONE
                            item.setIsInBookmark(false)
                        } else {
                            Toast.makeText(pActivity, "ブックマークへの追加に失敗しました", Toast.LENGTH_SHORT)
                                    .show()
                        }
                        // Reached on every branch after the database is opened; the earlier
                        // returns never open it.
                        bookmarkDB.close()
                        true
                    }
        }


    }
}
