/*
 * Holds one feed sheet: its title, its feed URL, its site URL and the list items read from that
 * feed. The first read of listItemArray calls getContent. getContent fetches the feed once,
 * retries while the response is empty, and hands the text to parseJson or parseXml. Both parsers
 * append filtered ListItems to mListItemArray and mark each one as read or bookmarked through
 * HistoryDB and BookmarkDB. Because the parsers add to the list rather than replace it,
 * mIsGetStarted and isAlreadyGet must be reset and the list cleared before a new fetch.
 */
package net.cynerel.base

import android.content.Context
import android.util.Xml

import androidx.preference.PreferenceManager

import java.io.IOException
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern

import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsCheck

import org.json.JSONArray
import org.json.JSONException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * The init block at the end of the class runs after all property initializers, so mNgWordsCheck
 * already exists and rssFeedUrl has already been rewritten by the time any caller can fetch.
 */
class Site(pContext: Context, val title: String, var rssFeedUrl: String, private var mSiteUrl: String) {

    /**
     * Set true when getContent finishes, whether the fetch and parse worked or threw, so it means
     * an attempt ended, not that items were found.
     */
    var isAlreadyGet: Boolean = false
    /**
     * Set true as soon as getContent begins, before the network call, so every later call skips
     * fetching until setmIsGetStarted(false) is called.
     */
    private var mIsGetStarted: Boolean = false
    private val mContext: Context = pContext

    /**
     * Kept for callers such as SiteList to restore the list position; nothing in this class reads
     * it.
     */
    var scrollPosition: Int = 0

    /**
     * Backing list filled by the parsers; it is only appended to, so old items stay until
     * clearListItemArray runs or the setter replaces the list.
     */
    var mListItemArray: ArrayList<ListItem> = ArrayList()

    /**
     * Reading this property runs getContent, which on first use makes a blocking network request
     * on the caller's thread; later reads return the same list without fetching. The setter only
     * swaps the list and changes neither fetch flag.
     */
    var listItemArray: ArrayList<ListItem>
        get() {
            getContent()
            return mListItemArray
        }
        set(value) {
            mListItemArray = value
        }

    /**
     * Used by parseJson only, to drop items whose title fails the check.
     */
    private val mNgWordsCheck = NgWordsCheck(pContext)

    /**
     * Get開始済みか否かを返す
     *
     * @return GetStart済み or not
     */
    fun ismIsGetStarted(): Boolean {
        return mIsGetStarted
    }

    /**
     * Get開始済みフラグを書き換える
     *
     * @param pIsGetStarted GetStart済み or not
     */
    fun setmIsGetStarted(pIsGetStarted: Boolean) {
        mIsGetStarted = pIsGetStarted
    }

    /**
     * 指定位置のアイテムを返す
     *
     * @param position 位置
     * @return ListItem
     */
    fun getListItem(position: Int): ListItem {
        // Unlike listItemArray, this reads the list directly without fetching, and it throws
        // IndexOutOfBoundsException for a position outside the list.
        return mListItemArray[position]
    }

    /**
     * シート内のアイテムの数を返す
     *
     * @return アイテム数
     */
    fun getListItemArraySize(): Int {
        return mListItemArray.size
    }

    /**
     * アイテムをクリアする
     */
    fun clearListItemArray() {
        mListItemArray.clear()
    }

    /**
     * このシートの、トップページから飛ぶリンク先のURLを返す
     *
     * @return URL
     */
    fun getmSiteUrl(): String {
        return mSiteUrl
    }

    /**
     * このシートの、トップページから飛ぶリンク先のURLを書き換える
     *
     * @param pSiteUrl URL
     */
    fun setmSiteUrl(pSiteUrl: String) {
        mSiteUrl = pSiteUrl
    }

    /**
     * コンテントを取得し、整形してメモリ上に保持する
     */
    fun getContent() {

        // The flag is set inside this check before the request, so a second call returns at once
        // instead of fetching again.
        if (!mIsGetStarted) {
            try {
                mIsGetStarted = true
                var bytes = MyRequest.getByteArrayFromURL(rssFeedUrl)
                var i = 0
                // Retries while the body is empty, with i counting refetches. The loop breaks once
                // i reaches 3, so there are at most four requests (one plus three retries) and
                // about 300 ms of sleep. An empty body after that still goes on to parsing.
                while (bytes.count() < 1) {
                    //少し時間を空けてリトライ
                    try {
                        Thread.sleep(100)
                    } catch (e1: InterruptedException) {
                        //何もしない
                    }
                    bytes = MyRequest.getByteArrayFromURL(rssFeedUrl)
                    if (++i > 2) {
                        break
                    }
                }
                // Decodes with the platform default charset, which is UTF-8 on Android.
                val body = String(bytes)

                // JSON is chosen by a .json suffix on the URL, by a body that starts with '[', or
                // by a URL containing find_more; everything else goes to the XML parser.
                if (rssFeedUrl.endsWith(".json") || body.startsWith("[")) {
                    parseJson(body)

                } else if (rssFeedUrl.contains("find_more")) {
                    parseJson(body)

                } else {
                    parseXml(body)
                }
                isAlreadyGet = true
            } catch (e: Exception) {
                // Marked done even on failure, so callers stop waiting; items parsed before the
                // exception stay in the list.
                isAlreadyGet = true
                e.printStackTrace()
            }
        }
    }

    /**
     * JSONパース JSONAPI用
     *
     * @param data 原文
     */
    fun parseJson(data: String) {

        val historyDB = HistoryDB(mContext)
        val bookmarkDB = BookmarkDB(mContext)

        try {
            val array = JSONArray(data)
            var l = 0
            val len = array.length()
            while (l < len) {
                // Empty for each item, so one lacking both "link" and "origLink" does not take the
                // previous item's URL for the read and bookmark lookups.
                var link = ""

                val jsonObject = array.getJSONObject(l)
                val item = ListItem()

                // An item without "articleTitle" is skipped and the rest are still read.
                val articleTitle = try { jsonObject.getString("articleTitle") } catch (e: JSONException) { l++; continue }
                item.setTitle(articleTitle)

                try {
                    link = jsonObject.getString("link")
                    item.setArticleUrl(link)
                } catch (e: JSONException) {
                    //なにもしない
                }

                // Read after link, so when both keys exist, origLink wins for the article URL and
                // for the read and bookmark lookups.
                try {
                    link = jsonObject.getString("origLink")
                    item.setArticleUrl(link)
                } catch (e: JSONException) {
                    //なにもしない
                }

                // These lookups run before the PR and NG word filter below, so they also happen
                // for items that are then dropped.
                val isRead = historyDB.isRead(link)
                item.setIsRead(isRead)

                val isInBookmark = bookmarkDB.isInBookmark(link)
                item.setIsInBookmark(isInBookmark)

                try {
                    val dateTimeString = jsonObject.getString("date")
                    // The value is taken as whole seconds since the epoch; for example
                    // "1700000000" becomes 1700000000000 ms.
                    val dateTimeMillis = dateTimeString.toLong() * 1000  // milliseconds
                    val dateTimeObj = Date(dateTimeMillis)

                    // Formats in the device's default time zone, with no zone suffix, so the same
                    // value can show a different time on devices in other zones.
                    val iso8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    val string = iso8601.format(dateTimeObj)
                    item.setDate(string)
                } catch (e: JSONException) {
                    //なにもしない
                }

                try {
                    item.setPubDate(jsonObject.getString("pubDate"))
                } catch (e: JSONException) {
                    //なにもしない
                }

                try {
                    item.setSiteName(jsonObject.getString("siteName"))
                } catch (e: JSONException) {
                    //なにもしない
                }

                try {
                    item.setmPoint(jsonObject.getString("point"))
                } catch (e: JSONException) {
                    //なにもしない
                }

                // Items whose title starts with "PR:" or fails the NG word check are dropped.
                if (articleTitle.indexOf("PR:") != 0 && mNgWordsCheck.isOk(articleTitle)) {
                    mListItemArray.add(item)
                }

                l++
            }
        } catch (e: JSONException) {

        } finally {
            historyDB.close()
            bookmarkDB.close()
        }
    }

    /**
     * Xmlパース
     *
     * @param data 原文
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parseXml(data: String) {

        val parser = Xml.newPullParser()
        // Becomes true at the first entry tag and is never reset. From then on, child tags are
        // matched by the Atom names, and an end tag named entry closes an item.
        var haveAtom = false
        val historyDB = HistoryDB(mContext)
        val bookmarkDB = BookmarkDB(mContext)

        try {
            parser.setInput(StringReader(data))
            var eventType: Int = parser.eventType

            var hrefs = ""

            // Null until the first item or entry, which keeps channel-level tags, such as the
            // feed's own title, out of the list in RSS.
            var item: ListItem? = null

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {

                    XmlPullParser.START_TAG -> { // タグ開始
                        val name = parser.name
                        // The item and entry checks come before the Atom branch, so a new item
                        // always starts on those tags even in Atom mode.
                        when {
                            name == "item" -> {
                                item = ListItem()
                            }
                            name == "entry" -> {
                                item = ListItem()
                                haveAtom = true
                            }
                            haveAtom -> when {
                                name == "title" -> item!!.setTitle(parser.nextText())
                                name == "summary" -> item!!.setDescription(parser.nextText())
                                name == "published" -> item!!.setPubDate(parser.nextText())
                                // In Atom mode the article URL comes from id rather than from a
                                // link tag.
                                name == "id" -> {
                                    hrefs = parser.nextText()
                                    item!!.setArticleUrl(hrefs)
                                }
                                name == "siteName" -> item!!.setSiteName(parser.nextText())
                                name == "point" -> item!!.setmPoint(parser.nextText())
                            }
                            // For RSS children, link and origLink both set the article URL, and
                            // whichever appears later in the item wins.
                            item != null -> when (name) {
                                "title" -> item.setTitle(parser.nextText())
                                "description" -> item.setDescription(parser.nextText())
                                "pubDate" -> item.setPubDate(parser.nextText())
                                "date" -> item.setDate(parser.nextText())
                                "link" -> {
                                    hrefs = parser.nextText()
                                    item.setArticleUrl(hrefs)
                                }
                                "origLink" -> {
                                    hrefs = parser.nextText()
                                    item.setArticleUrl(hrefs)
                                }
                                "siteName" -> item.setSiteName(parser.nextText())
                                "point" -> item.setmPoint(parser.nextText())
                            }
                        }
                    }

                    XmlPullParser.END_TAG -> { // タグ終了
                        val name = parser.name
                        if (name == "item" || (haveAtom && name == "entry")) {

                            // Every item that reaches its end tag gets this sheet's site URL,
                            // whether or not it is kept.
                            item!!.setmSiteUrl(mSiteUrl)

                            // Drops items whose title string starts with PR:, AD: or the
                            // deprecation notice text, or is empty. The read and bookmark lookups
                            // use the article URL set from link, origLink or id.
                            if (item.getTitle().toString().indexOf("PR:") != 0
                                && item.getTitle().toString().indexOf("AD: ") != 0
                                && item.getTitle().toString().indexOf("This RSS feed URL is deprecated") != 0
                                && item.getTitle().toString() != ""
                            ) {

                                val isRead = historyDB.isRead(item.getArticleUrl())
                                item.setIsRead(isRead)

                                val isInBookmark = bookmarkDB.isInBookmark(item.getArticleUrl())
                                item.setIsInBookmark(isInBookmark)

                                mListItemArray.add(item)
                            }
                        }
                    }
                }

                // nextText has already moved the parser to the child's end tag, so next continues
                // after it.
                eventType = parser.next()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            historyDB.close()
            bookmarkDB.close()
        }

    }

    /**
     * Runs only when news.google.com occurs in the feed URL at an index above 0. Apps whose
     * package name contains one of the listed words keep their search term in a stored URL
     * template. Other apps use the searchMoreUrl preference with type=3 and the encoded title as
     * q. If that is empty, they use the google_news_url preference, falling back to the same q=
     * rewrite.
     */
    init {
        if (rssFeedUrl.indexOf("news.google.com") > 0) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(pContext)

            //find_more用
            val googleNewsSearchRssUrl = "${sharedPreferences.getString("searchMoreUrl", pContext.resources.getString(R.string.searchMoreUrl))}"
            val packageName = pContext.packageName
            if (packageName.contains("bike") || packageName.contains("camera") || packageName.contains("car") || packageName.contains("fishing") || packageName.contains("train")) {
                // For a feed URL containing ?q=abc&hl=en, group() returns q=abc& including the
                // trailing &. That text replaces q={keyword}& in the template, keeping the
                // template's other parameters. A q parameter at the very end of the URL has no &
                // after it, so it does not match and rssFeedUrl stays unchanged.
                val regexSearchUrl = Pattern.compile("q=(.+?)&")
                val matcherSearchUrl = regexSearchUrl.matcher(rssFeedUrl)
                if (matcherSearchUrl.find()) {
                    //見つかれば文字列分を渡す
                    val hrefSearchUrl = matcherSearchUrl.group()

                    val googleNewsSearchUrl = sharedPreferences.getString("googleNewsSearchUrl", "https://news.google.com/_/rss/search?q={keyword}&hl=ja&gl=JP&ceid=JP:ja")!!
                    rssFeedUrl = googleNewsSearchUrl.replace("q={keyword}&", hrefSearchUrl)
                }

            } else if (googleNewsSearchRssUrl.isNotEmpty()) {
                rssFeedUrl = "$googleNewsSearchRssUrl?type=3"
                try {
                    // The title is URL-encoded as UTF-8, so spaces become + and non-ASCII
                    // characters become %XX byte escapes.
                    rssFeedUrl += "&q=" + URLEncoder.encode(title, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

            } else {
                //Google Newsを使うので、シートのURLをここで書き換え
                val googleNewsSearchRss = sharedPreferences.getString("google_news_url", pContext.resources.getString(R.string.google_news_url))!!

                if (googleNewsSearchRss.isNotEmpty()) {
                    // The whole preference value replaces the URL, with no title or query added.
                    rssFeedUrl = googleNewsSearchRss
                } else {
                    val regexSearchUrl = Pattern.compile("q=(.+?)&")
                    val matcherSearchUrl = regexSearchUrl.matcher(rssFeedUrl)
                    if (matcherSearchUrl.find()) {
                        //見つかれば文字列分を渡す
                        val hrefSearchUrl = matcherSearchUrl.group()

                        val googleNewsSearchUrl = sharedPreferences.getString("googleNewsSearchUrl", "https://news.google.com/_/rss/search?q={keyword}&hl=ja&gl=JP&ceid=JP:ja")!!
                        rssFeedUrl = googleNewsSearchUrl.replace("q={keyword}&", hrefSearchUrl)
                    }
                }
            }
        }
    }
}
