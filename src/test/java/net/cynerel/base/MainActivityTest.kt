/*
 * Drives MainActivity and the screens it opens against stub feeds and server pages: tabs, taps,
 * long presses, paging, list updates, settings and ad downloads, and crash and request reports.
 * Background work is awaited with waitFor, and started activities are read from Robolectric
 * shadows rather than launched.
 */
package net.cynerel.base

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import net.cynerel.base.history.HistoryDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * First four titles of the tech feed in list order; the third opens in a Custom Tab instead of
     * WebViewActivity.
     */
    private val techFeed = listOf("AIアシスタントの新機能を発表", "ノートPCの新モデル & 価格", "通販サイトのセール情報", "スマートウォッチの比較")

    @Test
    fun firstStartDownloadsTheListAndShowsATabPerShownSite() {
        val activity = launchMain()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // Four rows in the downloaded file but three tabs: the row marked hide gets none.
        assertEquals(listOf("テックニュース", "サイエンス", "スポーツ"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(techFeed, titles(activity.front()).take(4))
        assertEquals(4, readListFile().size)
        // One fresh start gives a count of 1.
        assertEquals(1, prefs().getInt("numOfStart", 0))
    }

    @Test
    fun tapOpensTheArticleAndMarksItRead() {
        // Off, so the list keeps only its first page while rows are located.
        prefs().edit().putBoolean("autoReadMore", false).apply()
        val list = launchMain().front()
        val position = list.positionOf(techFeed[0])
        list.clickRow(position)
        val intent = shadowOf(list.context as Activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("http://tech.example/articles/104", intent.getStringExtra("articleUrl"))
        assertEquals("http://tech.example/", intent.getStringExtra("siteUrl"))
        assertEquals(techFeed[0], intent.getStringExtra("title"))
        assertTrue((list.getItemAtPosition(position) as ListItem).isRead)
        assertTrue(list.row(position).findViewById<TextView>(R.id.item_read).isShown)
        // The item and row are marked at once, but the history write finishes later, hence the
        // wait.
        waitFor { HistoryDB(context).run { isRead("http://tech.example/articles/104").also { close() } } }
    }

    @Test
    fun adLinkOpensInACustomTab() {
        prefs().edit().putBoolean("autoReadMore", false).apply()
        val list = launchMain().front()
        list.clickRow(list.positionOf("通販サイトのセール情報"))
        val intent = shadowOf(list.context as Activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://www.amazon.co.jp/sale", intent.dataString)
        // This extra is set by CustomTabsIntent, which tells the intent apart from a plain view
        // intent.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun longPressBookmarksAndASecondOneRemoves() {
        prefs().edit().putBoolean("autoReadMore", false).apply()
        val list = launchMain().front()
        val position = list.positionOf(techFeed[1])
        list.longPressRow(position)
        assertEquals("ブックマークに追加しました", latestToast())
        assertTrue(BookmarkDB(context).isInBookmark("http://tech.example/articles/103"))
        assertTrue(list.row(position).findViewById<TextView>(R.id.item_bookmark).isShown)
        // A second press on a stored article removes it.
        list.longPressRow(position)
        assertEquals("ブックマークから削除しました", latestToast())
        assertFalse(BookmarkDB(context).isInBookmark("http://tech.example/articles/103"))

        // With the option off a long press adds nothing.
        prefs().edit().putBoolean("longClickBookmark", false).apply()
        list.longPressRow(position)
        assertFalse(BookmarkDB(context).isInBookmark("http://tech.example/articles/103"))
    }

    @Test
    fun footerTapAppendsOlderArticlesFromTheSearch() {
        prefs().edit().putBoolean("autoReadMore", false).apply()
        val list = launchMain().front()
        // The footer sits after the headers and every adapter row.
        list.clickRow(list.headerViewsCount + rssAdapter(list).count)
        waitFor { titles(list).size > 4 }
        assertEquals(techFeed + listOf("新型スマートフォンの発表会レポート", "クラウド料金の改定について", "半導体工場の新設計画",
            "プログラミング言語の人気調査", "量子コンピュータの実証実験"), titles(list))
    }

    @Test
    fun autoReadMoreLoadsUntilTheSearchHasNoMore() {
        val list = launchMain().front()
        // Scrolled to the end, the footer shows and the next page is asked for, until none is left.
        waitFor { list.setSelection(list.count - 1); list.footerViewsCount == 0 }
        assertEquals("古いスマートフォンの下取り価格", titles(list).last())
    }

    @Test
    fun emptyFeedShowsNoItemAndItsFooterReloads() {
        // The stub has no page at this feed URL, so the list holds only the noItem row.
        writeListFile("http://app.example/android/feeds/missing.xml,http://missing.example/,空のサイト\n")
        val activity = launchMain()
        val list = activity.front()
        assertEquals(listOf(context.getString(R.string.noItem)), titles(list))
        val adapter = activity.pager().adapter
        (list.row(list.count - 1) as android.view.ViewGroup).getChildAt(0).performClick()
        // The footer reloads the tabs, so the pager gets a new adapter instance.
        assertTrue(activity.pager().adapter !== adapter)
    }

    @Test
    fun siteListScreenResultMovesThePager() {
        val activity = launchMain()
        shadowOf(activity).clickMenuItem(R.id.tab_list)
        val started = shadowOf(activity).nextStartedActivityForResult
        val siteList = Robolectric.buildActivity(SiteListActivity::class.java, started.intent).setup().get()
        val list = siteList.findViewById<android.widget.ListView>(R.id.site_list_list)
        waitFor { list.adapter?.count == 3 }
        // Picking the third site returns OK with its index, which receiveResult hands to
        // onActivityResult.
        list.performItemClick(list.getChildAt(2), 2, 2)
        assertEquals(Activity.RESULT_OK, shadowOf(siteList).resultCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(siteList).resultIntent)
        assertEquals(2, activity.pager().currentItem)
    }

    @Test
    fun settingsResult103OpensTheSiteListScreen() {
        val activity = launchMain()
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MyPreference::class.java.name, started.intent.component!!.className)
        shadowOf(activity).receiveResult(started.intent, 103, null)
        assertEquals(SiteListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun updateSiteListKeepsLocalHideAndOrderAndAddsNewSites() {
        // Local file: science first, tech with an old feed URL and hide, and a site missing from
        // the server list.
        writeListFile("http://app.example/android/feeds/science.xml,http://science.example/,サイエンス\n" +
            "http://old.example/tech.xml,http://tech.example/,テックニュース,hide\n" +
            "http://gone.example/feed.xml,http://gone.example/,消えたサイト\n")
        val activity = launchMain()
        shadowOf(activity).clickMenuItem(R.id.menu_item_check_site_list)
        waitFor { latestToast() == "更新しました" }
        // Local order and hide marks stay, the tech URL is taken from the server, the missing site
        // is dropped and new sites follow in server order with their own hide mark.
        assertEquals(listOf("http://app.example/android/feeds/science.xml,http://science.example/,サイエンス",
            "http://app.example/android/feeds/tech.xml,http://tech.example/,テックニュース,hide",
            "http://app.example/android/feeds/sports.json,http://sports.example/,スポーツ",
            "http://app.example/android/feeds/hidden.xml,http://hidden.example/,非表示のサイト,hide"), readListFile())
        assertEquals(listOf("サイエンス", "スポーツ"), (0 until activity.pager().adapter!!.count).map { activity.pager().adapter!!.getPageTitle(it) })
    }

    @Test
    fun serverSettingsAndAdListReachTheFeedLists() {
        // With this package installed, the weather app entry that appears in the ad test without
        // it is left out of a8JsonList.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.weather"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.weather" }
        })
        val activity = launchMain()
        waitFor { prefs().getString("a8JsonList", "")!!.isNotEmpty() && prefs().getString("searchMoreUrl", null) != null }
        assertEquals("http://app.example/android/search.php", prefs().getString("searchMoreUrl", null))
        assertTrue(prefs().getString("a8JsonList", "")!!.contains("家計簿アプリ"))
        assertFalse(prefs().getString("a8JsonList", "")!!.contains("天気予報アプリ"))

        // A start count of 10 lets list ads appear on the reload.
        prefs().edit().putInt("numOfStart", 10).putBoolean("autoReadMore", false).apply()
        shadowOf(activity).clickMenuItem(R.id.menu_item_reload)
        waitFor { frontList(activity.pager())?.let { items(it).size > 4 } == true }
        val list = activity.front()
        val adPosition = items(list).indexOfFirst { it is String }
        assertEquals(1, adPosition)
        // A long press on the ad row is not handled.
        assertFalse(list.longPressRow(list.headerViewsCount + adPosition))
        val row = rssAdapter(list).getView(adPosition, null, list)
        assertEquals("家計簿アプリ", row.findViewById<TextView>(R.id.ad_title).text.toString())
    }

    @Test
    fun savedCrashIsPostedOnTheNextStart() {
        // A no-op handler first; launchMain replaces it, so the call below reaches the app's
        // handler, which saves the report under the test's name.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        launchMain()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(prefs().getString("MyUncaughtExceptionHandler", "")!!.contains("MainActivityTest#savedCrashIsPostedOnTheNextStart"))

        // The second launch offers the saved report; OK posts it and the saved text is cleared.
        launchMain()
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { Stub.server.reports.any { it.contains("index_get.php") && it.contains("savedCrashIsPostedOnTheNextStart") } }
        waitFor { prefs().getString("MyUncaughtExceptionHandler", "") == "" }
    }

    @Test
    fun improvementRequestReachesTheServer() {
        val activity = launchMain()
        shadowOf(activity).clickMenuItem(R.id.menu_item_review)
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.kaizen_editText).setText("文字を大きく")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The text is sent URL-encoded, so the stub's record is decoded before the check.
        waitFor { Stub.server.reports.any { it.contains("kaizen_get.php") && java.net.URLDecoder.decode(it, "UTF-8").contains("文字を大きく") } }
    }
}
