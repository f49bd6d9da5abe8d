/*
 * Robolectric tests that open WebViewActivity with one fixed article's extras and check one
 * behavior each: the loaded URL and toolbar title, the bookmark toggle, the ad-block request
 * filter, and saving a long-pressed image. Results come from Robolectric shadows, namely the
 * WebView's last URL and client, the content resolver's inserts and the notification manager, and
 * from toasts and BookmarkDB. The image tests set a hit-test result on the shadow WebView before
 * invoking its long-click listener. waitFor then polls until the toast appears.
 */
package net.cynerel.base

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val url = "http://tech.example/articles/104"

    private fun open(): WebViewActivity {
        // Reading Stub.server starts the lazy proxy before the page load.
        Stub.server
        val intent = Intent(context, WebViewActivity::class.java)
            .putExtra("articleUrl", url).putExtra("siteUrl", "http://tech.example/")
            .putExtra("title", "AIアシスタントの新機能を発表").putExtra("siteTitle", "テックニュース")
            .putExtra("articleDate", "2026-12-11T00:00:00")
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    private fun WebViewActivity.webView() = findViewById<WebView>(R.id.webView1)

    @Test
    fun showsTheArticleInItsWebView() {
        val activity = open()
        assertEquals(url, shadowOf(activity.webView()).lastLoadedUrl)
        assertEquals("AIアシスタントの新機能を発表", activity.findViewById<Toolbar>(R.id.tool_bar).title)
    }

    @Test
    fun bookmarkItemAddsTheArticleAndASecondUseRemovesIt() {
        val menu = open().findViewById<Toolbar>(R.id.tool_bar).menu
        // The first use adds a bookmark, storing the siteTitle extra as site_title. The second use
        // removes the same URL.
        menu.performIdentifierAction(R.id.menu_item_bookmark, 0)
        assertEquals("ブックマークに追加しました", latestToast())
        val cursor = BookmarkDB(context).query(null, "article_address=?", arrayOf(url), null, null)
        assertTrue(cursor.moveToFirst())
        assertEquals("テックニュース", cursor.getString(cursor.getColumnIndex("site_title")))
        menu.performIdentifierAction(R.id.menu_item_bookmark, 0)
        assertEquals("ブックマークから削除しました", latestToast())
        assertFalse(BookmarkDB(context).isInBookmark(url))
    }

    @Test
    fun listedAdUrlsGetAnEmptyAnswer() {
        // The block list is stored as newline-separated patterns before the activity opens.
        prefs().edit().putString("adBlockList", "ads.example/banner\ntracker.example\n").apply()
        val webView = open().webView()
        val client = shadowOf(webView).webViewClient
        // Only the URL matters to the client. The other members return fixed values.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val blocked = client.shouldInterceptRequest(webView, request("http://ads.example/banner/top.js"))
        assertNotNull(blocked)
        // A matching URL gets a non-null response whose stream is empty: the first read returns
        // -1.
        assertEquals(-1, blocked!!.data.read())
        // A URL that matches no pattern returns null, which lets the WebView load it as usual.
        assertNull(client.shouldInterceptRequest(webView, request("http://tech.example/style.css")))
    }

    @Test
    fun longPressOnAnImageSavesItAsPng() {
        val activity = open()
        shadowOf(activity.webView()).setHitTestResult(
            ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://app.example/android/img/photo.png"))
        // WebView.performLongClick goes to the engine, which Robolectric lacks; the press reaches the listener.
        assertTrue(shadowOf(activity.webView()).onLongClickListener.onLongClick(activity.webView()))
        waitFor { latestToast() != null }
        assertEquals(context.getString(R.string.saved), latestToast())
        // The last insert's values must place the image under the shown relative path with a PNG
        // MIME type.
        val values = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertEquals("Pictures/NewsReader", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Saving also posts exactly one notification.
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun anImageThatCannotBeFetchedIsReported() {
        val activity = open()
        shadowOf(activity.webView()).setHitTestResult(
            ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "http://app.example/android/img/none.png"))
        shadowOf(activity.webView()).onLongClickListener.onLongClick(activity.webView())
        waitFor { latestToast() != null }
        assertEquals(context.getString(R.string.failed_to_save), latestToast())
        // On failure no row is inserted into the content resolver.
        assertTrue(shadowOf(activity.contentResolver).insertStatements.isEmpty())
    }
}
