/*
 * Robolectric tests drive the bookmark, history, NG word, search, site list and settings screens
 * through their real views, menus and dialogs. They check the outcome in the databases, shared
 * preferences, the site list file, toasts, started intents and the result codes the activities
 * set. Bookmarks and history run one shared scenario, listScreen, which takes the activity class,
 * the view ids and a lambda that counts stored rows. Each test writes its starting data before it
 * builds the activity. UI-only steps run the main looper with idle, and results from background
 * work are polled with waitFor.
 */
package net.cynerel.base

import android.app.Activity
import android.app.SearchManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import net.cynerel.base.history.HistoryActivity
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsActivity
import net.cynerel.base.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Runs every task queued on the paused main looper, so work that a click posts to the main
     * thread is done before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun yes() {
        // Presses the positive button of the most recent AlertDialog, which confirms the delete,
        // delete-all and reset prompts in these tests.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun Activity.list(id: Int): ListView = findViewById(id)

    /**
     * Takes the SearchView from the toolbar's search item and sets the query with submit set to
     * true, as if the search key were pressed.
     */
    private fun Activity.submit(toolbar: Int, query: String) =
        (findViewById<Toolbar>(toolbar).menu.findItem(R.id.menu_search).actionView as SearchView).setQuery(query, true)

    /** Bookmarks and history share their screen: newest 100, the footer, title search, delete one and all. */
    private fun listScreen(activityClass: Class<out Activity>, listId: Int, toolbarId: Int, stored: () -> Int) {
        // The caller has stored 105 rows, numbered 0 to 104, so the newest is 記事104 and only the
        // first 100 load at first.
        var activity = Robolectric.buildActivity(activityClass).setup().get()
        var list = activity.list(listId)
        assertEquals("記事104", titles(list).first())
        assertEquals(100, titles(list).size)
        // The row's date field starts with the site title and a newline.
        assertTrue(rssAdapter(list).getView(0, null, list).findViewById<TextView>(R.id.item_date).text.startsWith("サイト104\n"))
        // "記事10" matches 記事10 and 記事100 to 記事104, newest first, so the result is six rows, less
        // than a page.
        activity.submit(toolbarId, "記事10")
        assertEquals(listOf("記事104", "記事103", "記事102", "記事101", "記事100", "記事10"), titles(list))
        // Back from a short search shows the full first page again, with its footer.
        activity.onBackPressed()
        assertEquals(100, titles(list).size)
        // Position headers + 100 is the row right after the 100 articles, the footer. Clicking it
        // loads the last 5 rows, and with nothing left the footer goes away.
        list.clickRow(list.headerViewsCount + 100)
        assertEquals(105, titles(list).size)
        assertEquals(0, list.footerViewsCount)
        // A query that matches nothing leaves a toast instead of a list.
        activity.submit(toolbarId, "ない記事")
        assertEquals("見つかりませんでした", latestToast())

        // A fresh screen, so the rest of the scenario starts from the first page.
        activity = Robolectric.buildActivity(activityClass).setup().get()
        list = activity.list(listId)
        // Position 1 holds the newest article, since deleting it leaves 記事103 on top.
        list.clickRow(1)
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A long press asks for confirmation, and yes() confirms it, which removes one of the 105
        // rows.
        list.longPressRow(1)
        yes()
        assertEquals(104, stored())
        assertEquals("記事103", titles(list).first())
        val toolbar = activity.findViewById<Toolbar>(toolbarId)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // menu_item3 empties the whole table once it is confirmed.
        activity.findViewById<Toolbar>(toolbarId).menu.performIdentifierAction(R.id.menu_item3, 0)
        yes()
        assertEquals(0, stored())
        assertTrue(titles(list).isEmpty())
        // Back after a delete must also report RESULT_OK.
        activity.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // With the table empty, a new screen finishes at once and shows a toast, which each caller
        // checks.
        activity = Robolectric.buildActivity(activityClass).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bookmarksScreen() {
        BookmarkDB(context).run {
            // Insert order sets the order on screen: i = 104 is inserted last and is listed first.
            for (i in 0 until 105) insert("記事$i", "http://a.example/$i", "2026-12-01T10:00:00", "サイト$i", "")
            close()
        }
        listScreen(BookmarkActivity::class.java, R.id.bookmark_list, R.id.bookmark_tool_bar) {
            // Each call opens its own BookmarkDB, reads the row count and closes it, so the count
            // reflects what the screen has deleted.
            BookmarkDB(context).run { query(null, null, null, null, null).count.also { close() } }
        }
        // This is the toast from the final, empty start in listScreen.
        assertEquals("ブックマークが登録されていません", latestToast())
    }

    @Test
    fun historyScreen() {
        HistoryDB(context).run {
            for (i in 0 until 105) insert("記事$i", "http://a.example/$i", "2026-12-01T10:00:00", "サイト$i", "")
            close()
        }
        listScreen(HistoryActivity::class.java, R.id.history_list, R.id.history_tool_bar) {
            HistoryDB(context).run { query(null, null, null, null, null).count.also { close() } }
        }
        // This is the toast from the final, empty start in listScreen.
        assertEquals("登録されていません", latestToast())
    }

    @Test
    fun ngWordsAreAddedEditedAndDeleted() {
        val activity = Robolectric.buildActivity(NgWordsActivity::class.java).setup().get()
        val list = activity.list(R.id.ng_words_list)
        // The helper clicks a row (headers counted), types into the dialog's ng_word field when a
        // text is given, and presses the given button.
        fun dialog(position: Int, text: String?, button: Int) {
            list.performItemClick(list.row(position), position, list.adapter.getItemId(position))
            idle()
            if (text != null) latestDialog().findViewById<EditText>(R.id.ng_word).setText(text)
            latestDialog().getButton(button).performClick()
            idle()
        }
        // On an empty list, position 1 opens a dialog that adds a word.
        dialog(1, "スマート", DialogInterface.BUTTON_POSITIVE)
        // Confirming an empty text adds nothing, as the stored string below shows: only three
        // words, joined by tabs.
        dialog(2, "", DialogInterface.BUTTON_POSITIVE)
        dialog(2, "価格", DialogInterface.BUTTON_POSITIVE)
        dialog(3, "天気", DialogInterface.BUTTON_POSITIVE)
        assertEquals("スマート\t価格\t天気", prefs().getString("ng_words", ""))
        // Position 1 is now an existing word, so confirming replaces it in place and keeps the
        // order.
        dialog(1, "ノート", DialogInterface.BUTTON_POSITIVE)
        assertEquals("ノート\t価格\t天気", prefs().getString("ng_words", ""))
        assertEquals("ノート", (list.getItemAtPosition(1) as ListItem).title)
        // The neutral button deletes the word at position 2, 価格.
        dialog(2, null, DialogInterface.BUTTON_NEUTRAL)
        assertEquals("ノート\t天気", prefs().getString("ng_words", ""))
        // The adapter count minus headers and footers leaves the two words still shown.
        assertEquals(2, list.adapter.count - list.headerViewsCount - list.footerViewsCount)
        activity.findViewById<Toolbar>(R.id.ng_words_tool_bar).menu.performIdentifierAction(R.id.menu_item_delete_all, 0)
        yes()
        // Delete-all leaves the key holding an empty string, not removed, since the default here
        // is null.
        assertEquals("", prefs().getString("ng_words", null))
    }

    @Test
    fun ngWordDialogsOutliveARecreatedScreen() {
        prefs().edit().putString("ng_words", "天気").apply()
        val controller = Robolectric.buildActivity(NgWordsActivity::class.java).setup()
        // The helper opens a word's dialog and recreates the activity while the dialog is open. It
        // then answers the dialog shown after recreation, which must still write the preference.
        fun answer(position: Int, text: String) {
            val list = controller.get().list(R.id.ng_words_list)
            list.performItemClick(list.row(position), position, list.adapter.getItemId(position))
            idle()
            controller.recreate()
            idle()
            latestDialog().findViewById<EditText>(R.id.ng_word).setText(text)
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Position 1 edits the stored word 天気.
        answer(1, "雨")
        assertEquals("雨", prefs().getString("ng_words", ""))
        // Position 2, the row after the only word, adds a new word.
        answer(2, "風")
        assertEquals("雨\t風", prefs().getString("ng_words", ""))
        // The recreated screen's list must show both words.
        assertEquals(listOf("雨", "風"), controller.get().list(R.id.ng_words_list).let { list -> (1..2).map { (list.getItemAtPosition(it) as ListItem).title } })
    }

    private fun search(query: String): SearchActivity {
        // Reading Stub.server starts the lazy proxy before the activity sends any request.
        Stub.server
        val intent = Intent(context, SearchActivity::class.java).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
    }

    /**
     * Counts the rows of the app's own suggestions provider, the saved search queries. !! fails
     * the test if the query returns null.
     */
    private fun savedQueries(): Int =
        context.contentResolver.query(Uri.parse("content://" + context.getString(R.string.authority) + "/suggestions"),
            null, null, null, null)!!.use { it.count }

    @Test
    fun searchListsMatchingArticlesAndLoadsOlderOnes() {
        // The NG word is stored before the search starts, so it is in force for the results
        // checked below.
        prefs().edit().putString("ng_words", "量子").apply()
        val list = search("テックニュース").list(R.id.search_list)
        waitFor { titles(list).isNotEmpty() }
        assertEquals(listOf("新型スマートフォンの発表会レポート", "クラウド料金の改定について", "半導体工場の新設計画", "プログラミング言語の人気調査"), titles(list))
        // The position just past the last article is the footer. Clicking it loads one more, older
        // article.
        list.clickRow(list.headerViewsCount + rssAdapter(list).count)
        waitFor { titles(list).size == 5 }
        assertEquals("古いスマートフォンの下取り価格", titles(list).last())
        // With default settings a search saves its query once.
        waitFor { savedQueries() == 1 }
    }

    @Test
    fun searchResultsBookmarkAndOpen() {
        // Turning off searchHistory must leave no saved query, which is checked at the end.
        prefs().edit().putBoolean("searchHistory", false).apply()
        val activity = search("深海")
        val list = activity.list(R.id.search_list)
        waitFor { titles(list).isNotEmpty() }
        // Unlike the bookmark screen, a long press here adds a bookmark with no confirmation.
        list.longPressRow(1)
        assertTrue(BookmarkDB(context).isInBookmark("http://science.example/articles/50"))
        list.clickRow(1)
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // With browser set to true, the same click sends an ACTION_VIEW intent instead of opening
        // WebViewActivity.
        prefs().edit().putBoolean("browser", true).apply()
        list.clickRow(1)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // waitFor cannot prove a count stays at zero, so a fixed pause gives a save the time to
        // happen before the check.
        Thread.sleep(300)
        assertEquals(0, savedQueries())
    }

    @Test
    fun searchDrawerDeleteClearsSavedQueries() {
        val activity = search("火星")
        waitFor { savedQueries() == 1 }
        // Delete-all from the search toolbar must clear every saved query once confirmed.
        activity.findViewById<Toolbar>(R.id.search_tool_bar).menu.performIdentifierAction(R.id.menu_item_delete_all, 0)
        yes()
        waitFor { savedQueries() == 0 }
    }

    @Test
    fun siteListNameSearch() {
        // Each CSV line holds a feed URL, a site URL and a name. Two names contain ニュース and none
        // contains 雨.
        writeListFile("http://a.example/rss,http://a.example/,朝のニュース\nhttp://b.example/rss,http://b.example/,夜のニュース\nhttp://c.example/rss,http://c.example/,天気\n")
        val activity = Robolectric.buildActivity(SiteListActivity::class.java).setup().get()
        fun find(word: String) {
            // The search item opens a dialog whose custom view's first child is the input field.
            activity.findViewById<Toolbar>(R.id.site_list_tool_bar).menu.performIdentifierAction(R.id.site_list_menu_search, 0)
            val dialog = latestDialog()
            (dialog.findViewById<android.view.ViewGroup>(android.R.id.custom).getChildAt(0) as EditText).setText(word)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        find("雨")
        // No match gives a toast and keeps the screen open.
        assertEquals("見つかりませんでした", latestToast())
        assertFalse(activity.isFinishing)
        find("ニュース")
        shadowOf(latestDialog()).clickOnItem(1)
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("indexPosition", -1))
        assertTrue(activity.isFinishing)
    }

    private fun settings(): Pair<MyPreference, PreferenceFragmentCompat> {
        Stub.server
        val activity = Robolectric.buildActivity(MyPreference::class.java).setup().get()
        // The preference fragment is looked up in content_frame of the built MyPreference.
        return activity to activity.supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.choose(key: String, value: String) {
        val preference = findPreference<ListPreference>(key)!!
        // The ListPreference is driven as a user would drive it: the value is stored only when the
        // change listener accepts it.
        if (preference.callChangeListener(value)) preference.value = value
    }

    @Test
    fun themeAndNightModeSettings() {
        val (activity, fragment) = settings()
        fragment.choose("theme_setting", "MyCustomTheme.Dark")
        // Choosing a theme starts a new MyPreference. Building that intent shows the theme the
        // restarted screen resolves.
        val restarted = Robolectric.buildActivity(MyPreference::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val color = TypedValue().also { restarted.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true) }
        assertEquals(0xFF212121.toInt(), color.data)

        fragment.choose("theme_system_setting", "Dark")
        // Night mode is the process-wide AppCompatDelegate setting, switched at once by the
        // choice.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        fragment.choose("theme_system_setting", "Light")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun historySizeTrimsTheHistory() {
        HistoryDB(context).run {
            // Five rows, 記事0 to 記事4, in insert order.
            for (i in 0 until 5) insert("記事$i", "http://a.example/$i", "", "", "")
            close()
        }
        settings().second.choose("history_size", "2")
        HistoryDB(context).run {
            // After trimming to 2, the first row by _id is 記事3, so the oldest rows go and 記事3 and
            // 記事4 remain.
            val cursor = query(null, null, null, "_id", null)
            assertEquals(2, cursor.count)
            cursor.moveToFirst()
            assertEquals("記事3", cursor.getString(cursor.getColumnIndex("article_title")))
            close()
        }
    }

    @Test
    fun siteListResetReplacesTheListWithTheServers() {
        writeListFile("http://a.example/rss,http://a.example/,サイトA\n")
        // The reset asks for confirmation and then fetches in the background, so the test waits
        // for the toast.
        settings().second.findPreference<Preference>("site_list_reset")!!.performClick()
        yes()
        waitFor { latestToast() == "更新しました" }
        // readListFile drops empty lines, so the four lines are all entries that replaced the
        // single one written before.
        assertEquals(4, readListFile().size)
        assertTrue(readListFile()[0].startsWith("http://app.example/android/feeds/tech.xml"))
    }

    @Test
    fun displayTabReturns103UnlessOneSiteIsShown() {
        // With more than one site stored, the display_tab entry is shown. Clicking it finishes the
        // screen with result code 103.
        prefs().edit().putInt("siteListSize", 3).apply()
        var (activity, fragment) = settings()
        fragment.findPreference<Preference>("display_tab")!!.performClick()
        assertEquals(103, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        prefs().edit().putInt("siteListSize", 1).apply()
        fragment = settings().second
        // With one site stored, the fragment has no display_tab preference at all.
        assertNull(fragment.findPreference<Preference>("display_tab"))
    }
}
