/*
 * Robolectric tests of the rules under the screens: feed parsing and its filters, feed URL
 * rewriting, list file reading, the bookmark and history databases and their upgrades, ListItem
 * cleanup, RssListAdapter rows, MyRequest redirects, list download merges, settings and ad
 * downloads with their intervals, and two small conversions. Tests that add pages to the stub HTTP
 * server remove them in finally, so later tests see its default pages.
 */
package net.cynerel.base

import android.widget.FrameLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.services.GetSettingAdCoroutine
import net.cynerel.base.services.GetSettingCoroutine
import net.cynerel.base.util.readCsvWithOpenCSV
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * No zone in the pattern: expected and actual dates are both formatted in the default zone, so
     * the checks hold in any zone.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

    private fun site(url: String = "http://a.example/rss") = Site(context, "サイトA", url, "http://a.example/")

    @Test
    fun siteParsesRssAtomAndJsonWithItsFilters() {
        // Seeds article 1 as read and article 2 as bookmarked for the flag checks below.
        HistoryDB(context).run { insert("t", "http://a.example/1", "", "", ""); close() }
        BookmarkDB(context).run { insert("t", "http://a.example/2", "", "", ""); close() }
        // Tab-separated words with an empty entry between; the RSS item whose title starts with PR
        // is dropped, and the one whose site name holds the second word is kept, so words are
        // matched against titles and the empty entry matches nothing.
        prefs().edit().putString("ng_words", "禁止\t\t別").apply()

        val rss = site()
        rss.parseXml("""<rss><channel><title>チャンネル</title>
            <item><title>一つ目</title><link>http://a.example/1</link><pubDate>Fri, 11 Dec 2026 09:00:00 +0000</pubDate></item>
            <item><title>PR: 広告</title><link>http://a.example/pr</link></item>
            <item><title>二つ目</title><link>http://a.example/2</link><siteName>別サイト</siteName></item>
            </channel></rss>""")
        assertEquals(listOf("一つ目", "二つ目"), rss.mListItemArray.map { it.title })
        assertEquals(listOf(true, false), rss.mListItemArray.map { it.isRead })
        assertEquals(listOf(false, true), rss.mListItemArray.map { it.isInBookmark })
        // An item without its own site URL takes the Site's; a siteName element overrides the site
        // name.
        assertEquals("http://a.example/", rss.getListItem(1).getmSiteUrl())
        assertEquals("別サイト", rss.getListItem(1).getmSiteName())

        val atom = site()
        atom.parseXml("""<feed><title>フィード</title>
            <entry><title>エントリー</title><id>http://a.example/3</id><published>Fri, 11 Dec 2026 09:00:00 +0000</published></entry>
            <entry><title>AD: 広告</title><id>http://a.example/ad</id></entry></feed>""")
        // An Atom entry's id serves as its URL; the entry titled with AD is dropped.
        assertEquals(listOf("http://a.example/3"), atom.mListItemArray.map { it.articleUrl })
        assertEquals(iso.format(Date(1796979600000L)), atom.getListItem(0).date)

        val json = site()
        // The third entry holds the first NG word and the second starts with PR, so only the first
        // remains.
        json.parseJson("""[{"articleTitle":"記事","link":"http://a.example/x","origLink":"http://a.example/2","date":"1796979600"},
            {"articleTitle":"PR: 広告","link":"http://a.example/pr"},{"articleTitle":"禁止の記事","link":"http://a.example/ng"}]""")
        assertEquals(listOf("記事"), json.mListItemArray.map { it.title })
        // origLink wins over link, which is why the bookmarked article 2 matches.
        assertEquals("http://a.example/2", json.getListItem(0).articleUrl)
        assertTrue(json.getListItem(0).isInBookmark)
        // A JSON date is in seconds: 1796979600 gives the same instant as the RSS pubDate.
        assertEquals(iso.format(Date(1796979600000L)), json.getListItem(0).date)
    }

    @Test
    fun googleNewsFeedsAreRewrittenToTheSearch() {
        // A feed on that news search host becomes the app's search URL with type=3 and q carrying
        // the site title, not the feed's query.
        assertEquals("http://app.example/android/search.php?type=3&q=%E3%82%B5%E3%82%A4%E3%83%88A",
            site("https://news.google.com/rss/search?q=cat&hl=ja").rssFeedUrl)
        // With an empty searchMoreUrl the feed stays on its host, with /_/ in the path and gl and
        // ceid appended.
        prefs().edit().putString("searchMoreUrl", "").apply()
        assertEquals("https://news.google.com/_/rss/search?q=cat&hl=ja&gl=JP&ceid=JP:ja",
            site("https://news.google.com/rss/search?q=cat&hl=ja").rssFeedUrl)
        // The host name inside a path does not trigger the rewrite.
        assertEquals("http://a.example/news.google.com", site("http://a.example/news.google.com").rssFeedUrl)
    }

    @Test
    fun siteListReadsShownRowsAndAnswersOutOfRange() {
        // A row with fewer columns is skipped, hide rows are left out and an explicit show is
        // kept.
        writeListFile("http://a.example/rss,http://a.example/,A\nhttp://b.example/rss,http://b.example/,B,hide\nshort,row\nhttp://c.example/rss,http://c.example/,C,show\n")
        val list = SiteList(context)
        assertEquals(listOf("A", "C"), (0 until list.count).map { list.getTitle(it) })
        assertEquals("http://c.example/rss", list.getRssAddress(1))
        // Stores the count of shown rows, 2 here.
        assertEquals(2, prefs().getInt("siteListSize", 0))
        // Out-of-range indexes answer empty strings, true, null and 0 instead of throwing.
        assertEquals("", list.getTitle(2))
        assertEquals("", list.getUrl(5))
        assertTrue(list.isAlreadyGet(-1))
        assertNull(list.getListItemArray(2))
        assertEquals(0, list.getListItemArraySize(2))
    }

    @Test
    fun bookmarkDatabaseRules() {
        val db = BookmarkDB(context)
        for (i in 1..5) assertTrue(db.insert("記事$i", "http://a.example/$i", "", "", "") > 0)
        assertEquals(-2L, db.insert("重複", "http://a.example/3", "", "", ""))
        // Limit "1,2" skips one row and takes two in descending id order: ids 5,4,3,2,1 give 4 and
        // 3.
        val page = db.query(null, "article_title like ?", arrayOf("%記事%"), "_id desc", "1,2")
        assertEquals(listOf("記事4", "記事3"), generateSequence { if (page.moveToNext()) page.getString(1) else null }.toList())
        db.delete("http://a.example/4")
        assertFalse(db.isInBookmark("http://a.example/4"))
        db.close()
    }

    @Test
    fun oldDatabasesAreUpgradedOnOpen() {
        // A version 1 history with an extra table; opening it upgrades and keeps the read row.
        context.openOrCreateDatabase("history", 0, null).run {
            execSQL("create table isReadTable (_id integer primary key autoincrement, article_title text, article_address text unique, article_date, site_title, site_address)")
            execSQL("create table ArchivesIsRead (_id integer primary key)")
            execSQL("insert into isReadTable (article_title, article_address) values ('読んだ記事', 'http://a.example/read')")
            version = 1
            close()
        }
        HistoryDB(context).run { assertTrue(isRead("http://a.example/read")); close() }

        context.openOrCreateDatabase("Bookmark", 0, null).run {
            // A version 2 bookmark table with older column names; the upgrade carries its row
            // across.
            execSQL("create table bookmarkTable (_id integer primary key autoincrement, airticle_title text not null, airticle_address text unique, airticle_date, site_title, site_address)")
            execSQL("insert into bookmarkTable (airticle_title, airticle_address) values ('古い記事', 'http://a.example/old')")
            version = 2
            close()
        }
        val db = BookmarkDB(context)
        assertTrue(db.isInBookmark("http://a.example/old"))
        db.close()
    }

    @Test
    fun historyIsTrimmedToItsSizeOnInsert() {
        // The size is a string pref; with 2, four inserts leave only the newest two.
        prefs().edit().putString("history_size", "2").apply()
        val db = HistoryDB(context)
        for (i in 1..4) db.insert("記事$i", "http://a.example/$i", "", "", "")
        assertFalse(db.isRead("http://a.example/2"))
        assertTrue(db.isRead("http://a.example/3") && db.isRead("http://a.example/4"))
        db.close()
    }

    @Test
    fun listItemRewritesUrlsDatesAndTitles() {
        val item = ListItem()
        // An empty URL becomes "xx".
        item.setArticleUrl("")
        assertEquals("xx", item.articleUrl)
        // The encoded url parameter of a news redirect link becomes the article URL.
        item.setArticleUrl("https://news.google.com/articles/x?url=http%3A%2F%2Fa.example%2F1")
        assertEquals("http://a.example/1", item.articleUrl)
        // A listed news host is rewritten to another host of the same site.
        item.setArticleUrl("http://www.yomiuri.co.jp/1")
        assertEquals("http://sp.yomiuri.co.jp/1", item.articleUrl)
        item.setPubDate("Fri, 11 Dec 2026 09:00:00 +0000")
        assertEquals(iso.format(Date(1796979600000L)), item.date)
        // An unparseable date leaves the earlier date in place.
        item.setPubDate("not a date")
        assertEquals(iso.format(Date(1796979600000L)), item.date)
        // Trimmed, the entity decoded and a space added before the full-width bracket.
        item.setTitle(" A &amp; B（速報） ")
        assertEquals("A & B （速報）", item.title)
    }

    @Test
    fun adapterDateLineAndAdRows() {
        prefs().edit().putString("a8JsonList", """[{"nameValuePairs":{"title":"広告アプリ","link":"http://ads.example/1","subtitle":"説明"}}]""").apply()
        val adapter = RssListAdapter(context, ArrayList())
        val now = System.currentTimeMillis()
        // Five minutes, three hours and two days old, plus one a day ahead, which gets no age
        // suffix.
        for (ago in listOf(5 * 60_000L, 3 * 3_600_000L, 2 * 86_400_000L, -86_400_000L)) {
            adapter.add(ListItem().apply { setTitle("記事"); setArticleUrl("http://a.example/"); setDate(iso.format(Date(now - ago))) })
        }
        // With no date the date line shows the article URL.
        adapter.add(ListItem().apply { setTitle("日付なし"); setArticleUrl("http://a.example/none") })
        // A String entry becomes an ad row.
        adapter.add("0")
        val parent = FrameLayout(context)
        fun text(position: Int, id: Int) = adapter.getView(position, null, parent).findViewById<TextView>(id).text.toString()
        assertTrue(text(0, R.id.item_date).endsWith("(5分前)"))
        assertTrue(text(1, R.id.item_date).endsWith("(3時間前)"))
        assertTrue(text(2, R.id.item_date).endsWith("(2日前)"))
        assertFalse(text(3, R.id.item_date).contains("("))
        assertEquals("http://a.example/none", text(4, R.id.item_date))
        assertEquals("広告アプリ", text(5, R.id.ad_title))

        prefs().edit().putString("a8JsonList", """[{"nameValuePairs":{"title":"一","link":"http://ads.example/1","subtitle":""}},
            {"nameValuePairs":{"title":"二","link":"http://ads.example/2","subtitle":""}}]""").apply()
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val two = RssListAdapter(activity, arrayListOf<Any>("0", "1"))
        val first = two.getView(0, null, parent)
        two.getView(1, null, parent)
        first.performClick()
        // The expected link follows the title the row shows, so the check holds whichever entry
        // the adapter gives the row.
        val link = if (first.findViewById<TextView>(R.id.ad_title).text == "一") "http://ads.example/1" else "http://ads.example/2"
        assertEquals(link, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.dataString)

        // With no ad list an ad row keeps an empty title.
        prefs().edit().putString("a8JsonList", "").apply()
        val plain = RssListAdapter(context, arrayListOf<Any>("0"))
        assertEquals("", plain.getView(0, null, parent).findViewById<TextView>(R.id.ad_title).text.toString())
    }

    @Test
    fun requestsFollowRedirectsStripTheBomAndFailEmpty() {
        val server = Stub.server.server
        server.createContext("/redirect/") { exchange ->
            val n = exchange.requestURI.path.substringAfterLast('/')
            when {
                n == "ftp" -> exchange.responseHeaders.add("Location", "ftp://a.example/file")
                n.toInt() > 0 -> exchange.responseHeaders.add("Location", "http://app.example/redirect/${n.toInt() - 1}")
            }
            val body = if (n == "0") "done".toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(if (n == "0") 200 else 302, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        try {
            assertEquals("done", MyRequest.request("http://app.example/redirect/5"))
            // Five hops succeed and six give "", so at most five redirects are followed; a
            // non-HTTP target also gives "".
            assertEquals("", MyRequest.request("http://app.example/redirect/6"))
            assertEquals("", MyRequest.request("http://app.example/redirect/ftp"))
        } finally {
            server.removeContext("/redirect/")
        }
        // The first byte returned is the JSON's opening bracket.
        assertEquals('['.code.toByte(), MyRequest.getByteArrayFromURL("http://app.example/android/feeds/sports.json")[0])
        // A missing page gives an empty array from one call and an empty string from the other.
        assertArrayEquals(ByteArray(0), MyRequest.getByteArrayFromURL("http://app.example/android/none.json"))
        assertEquals("", MyRequest.request("http://app.example/android/none.json"))
    }

    @Test
    fun siteListDownloadsWithABlankLineMergeAndEmptyOnesKeepTheList() {
        // The blank line between rows is skipped when the download is merged.
        var body = "http://app.example/android/feeds/tech.xml,http://tech.example/,テックニュース\n\n" +
            "http://app.example/android/feeds/sports.json,http://sports.example/,スポーツ\n"
        val server = Stub.server.server
        server.createContext("/android/site_list.csv") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        try {
            writeListFile("http://old.example/sports.json,http://sports.example/,スポーツ,hide\n")
            CheckCsvCoroutine(context, false, "").execute().also { job -> waitFor { job.isCompleted } }
            val merged = listOf("http://app.example/android/feeds/sports.json,http://sports.example/,スポーツ,hide",
                "http://app.example/android/feeds/tech.xml,http://tech.example/,テックニュース")
            assertEquals(merged, readListFile())
            // An empty download leaves the list file unchanged for both jobs; the wait is longer
            // since two run at once.
            body = ""
            val jobs = listOf(CheckCsvCoroutine(context, false, "").execute(), GetCsvCoroutine(context, false, "").execute())
            waitFor(30000) { jobs.all { it.isCompleted } }
            assertEquals(merged, readListFile())
        } finally {
            server.removeContext("/android/site_list.csv")
        }
    }

    @Test
    fun settingsSectionsAreReadOnTheirOwn() {
        val server = Stub.server.server
        server.createContext("/android/setting.json") { exchange ->
            val body = """{"setting":{"searchMoreUrl":"http://app.example/other.php"},"ad":{"timeToNative":"many","listA8Ratio":"7"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        try {
            val job = GetSettingCoroutine(context).execute()
            waitFor { job.isCompleted }
        } finally {
            server.removeContext("/android/setting.json")
        }
        assertEquals("http://app.example/other.php", prefs().getString("searchMoreUrl", null))
        assertEquals(7, prefs().getInt("listA8Ratio", 0))
        assertFalse(prefs().contains("timeToNative"))
    }

    @Test
    fun adListIsFetchedAtMostEveryTwoHoursADay() {
        Stub.server
        val today = SimpleDateFormat("yyyyMMdd").format(Date())
        // Same day and one hour since the last fetch: nothing is fetched; three hours later it is,
        // with two list ads.
        prefs().edit().putString("dateLastTimeGettingAd", today).putLong("millisLastTimeGettingAd", System.currentTimeMillis() - 3_600_000).apply()
        GetSettingAdCoroutine(context).execute().also { job -> waitFor { job.isCompleted } }
        assertFalse(prefs().contains("a8JsonList"))
        prefs().edit().putLong("millisLastTimeGettingAd", System.currentTimeMillis() - 3 * 3_600_000).apply()
        GetSettingAdCoroutine(context).execute().also { job -> waitFor { job.isCompleted } }
        assertTrue(prefs().getString("a8JsonList", "")!!.contains("天気予報アプリ"))
        assertEquals(2, prefs().getInt("numOfListAd", 0))
    }

    @Test
    fun adBlockListIsRefreshedWeeklyFromItsUrl() {
        Stub.server
        // With no adBlockListUrl nothing is fetched or stored.
        GetAdBlockListCoroutine(context).execute().also { job -> waitFor { job.isCompleted } }
        assertFalse(prefs().contains("adBlockList") || prefs().contains("adBlockListLastCheckTime"))
        prefs().edit().putString("adBlockListUrl", "http://app.example/android/adblock.txt").apply()
        GetAdBlockListCoroutine(context).execute().also { job -> waitFor { job.isCompleted } }
        assertEquals("ads.example/banner\ntracker.example\n", prefs().getString("adBlockList", null))
        prefs().edit().putString("adBlockList", "old").apply()
        // A run right after a fetch keeps the stored list.
        GetAdBlockListCoroutine(context).execute().also { job -> waitFor { job.isCompleted } }
        assertEquals("old", prefs().getString("adBlockList", null))
    }

    @Test
    fun hiraganaBecomesKatakana() {
        // Hiragana and the long mark after it become katakana; Latin text, spaces and katakana
        // stay.
        assertEquals("ニュースヲヨム abc ア", StringConvert.hiraganaToKatakana("にゅーすをよむ abc ア"))
    }

    @Test
    fun csvAssetMapsColumnTwoToColumnOne() {
        // Column one is the key and column two is read as a Double.
        assertEquals(mapOf("usd" to 0.5, "jpy" to 110.25), context.readCsvWithOpenCSV("rates.csv"))
    }
}
