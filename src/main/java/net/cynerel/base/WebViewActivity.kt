/*
 * Shows the article URL from the intent in a WebView, with a toolbar item that toggles its
 * bookmark. Each request whose URL contains any line of the saved adBlockList gets an empty text
 * answer instead of loading, and a long press on an image starts a save job that onDestroy
 * cancels. Back steps through the page history before leaving.
 */
package net.cynerel.base

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import java.io.ByteArrayInputStream
import net.cynerel.base.services.SaveImgFileCoroutine

/**
 * Shows an article in a WebView, with its bookmark item; listed ad URLs get an empty answer and a
 * long press on an image saves it.
 */
class WebViewActivity : AppCompatActivity() {
    private lateinit var mWebView: WebView
    private var mSaveImgFileCoroutine: SaveImgFileCoroutine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Applied after super.onCreate, looked up by style name as in MainActivity.
        setTheme(resources.getIdentifier(prefs.getString("theme_setting", "MyCustomTheme.Light"), "style", packageName))
        setContentView(R.layout.webview)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.title = intent.getStringExtra("title")
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.webview_menu)
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.menu_item_bookmark) addBookmark()
            true
        }

        // Read once per onCreate. Lines are trimmed and blanks dropped: an empty entry is
        // contained in every URL and would block all requests. A missing pref gives an empty list,
        // so nothing is blocked.
        val adBlockList = prefs.getString("adBlockList", "").orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
        mWebView = findViewById(R.id.webView1)
        mWebView.webViewClient = object : WebViewClient() {
            // Returning null lets the WebView load the request normally; a listed match gets a
            // zero-length body.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                return if (adBlockList.any { url.contains(it) }) {
                    WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                } else null
            }
        }
        mWebView.setOnLongClickListener {
            val result = mWebView.hitTestResult
            if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // For both image hit types extra holds the image URL; a null extra becomes an
                // empty string.
                mSaveImgFileCoroutine = SaveImgFileCoroutine(this, result.extra.orEmpty(), null).also { it.execute() }
                true
            } else false
        }
        mWebView.loadUrl(intent.getStringExtra("articleUrl").orEmpty())
    }

    private fun addBookmark() {
        val articleUrl = intent.getStringExtra("articleUrl")
        val bookmarkDB = BookmarkDB(this)
        val id = bookmarkDB.insert(intent.getStringExtra("title"), articleUrl, intent.getStringExtra("articleDate"),
            intent.getStringExtra("siteTitle"), intent.getStringExtra("siteUrl"))
        // insert gives a row id above 0 on success and -2 for an article already stored, as the
        // bookmark test asserts, so a second press removes it; any other value is reported as a
        // failure.
        val message = when {
            id > 0 -> "ブックマークに追加しました"
            id == -2L -> {
                bookmarkDB.delete(articleUrl)
                "ブックマークから削除しました"
            }
            else -> "ブックマークへの追加に失敗しました"
        }
        // Closed only after the possible delete, which uses the same instance.
        bookmarkDB.close()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (mWebView.canGoBack()) mWebView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        mSaveImgFileCoroutine?.cancel()
        super.onDestroy()
    }
}
