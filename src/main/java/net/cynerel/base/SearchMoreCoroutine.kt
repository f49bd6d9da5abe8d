/*
 * Loads the next page of an article list and appends it to a list view that is already showing.
 * execute launches one coroutine on the main thread. That coroutine hides the footer text, fetches
 * JSON on the IO dispatcher through MyRequest, and then, back on the main thread, turns each array
 * entry into a ListItem. Entries are filtered by a PR: prefix and by NgWordsCheck and added to
 * mAdapter, followed by ad slots. UI work is skipped while the activity is finishing, and cancel
 * stops the whole run through the shared job.
 */
package net.cynerel.base

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ListView
import androidx.preference.PreferenceManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsCheck
import org.json.JSONArray
import org.json.JSONException

/**
 * mContext has to be an Activity, since both UI steps cast it to check isFinishing; an mUnixTime
 * above zero switches the request to the search endpoint.
 */
class SearchMoreCoroutine(
        private val mContext: Context,
        private val mUrl: String,
        private val mType: Int,
        private val mKeyword: String,
        private val mUnixTime: Long,
        private val mPage: Int,
        private val mAdapter: RssListAdapter,
        private val mFooterTextView: View?,
        private val mListView: ListView,
        private val mFooterView: View?,
) : CoroutineScope {
    /**
     * Coroutines launched from this scope are children of this job, so cancel stops both a fetch
     * in progress and the UI update that would follow it.
     */
    private var job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private val mNgWordsCheck = NgWordsCheck(mContext)

    fun cancel() {
        job.cancel()
    }

    /**
     * The three steps run in order inside one coroutine; only doInBackground leaves the main
     * thread, so the adapter and views are touched on the main thread.
     */
    fun execute() = launch {
        onPreExecute()
        val result = doInBackground()
        onPostExecute(result)
    }

    private fun onPreExecute() {
        if (!(mContext as Activity).isFinishing) {
            mFooterTextView?.visibility = View.GONE
        }
    }

    private suspend fun doInBackground() = withContext(Dispatchers.IO) {// 次のページを取得する
        // The page number goes on as a new query string, or as an extra parameter when mUrl
        // already has one: feed?a=1 with page 2 becomes feed?a=1&p=2.
        var targetUrl = "$mUrl?p=$mPage" // 既定値
        if (mUrl.indexOf("?") != -1) targetUrl = "$mUrl&p=$mPage"
        // A positive mUnixTime discards that URL and targets the stored search endpoint, or the
        // resource default when none is stored; type 1 with time 500 gives ?type=1&date=500.
        if (mUnixTime > 0) {
            val requestUrl = PreferenceManager
                    .getDefaultSharedPreferences(mContext)
                    .getString("searchMoreUrl", mContext.resources.getString(R.string.searchMoreUrl))
            targetUrl = "$requestUrl?type=$mType"
            targetUrl += "&date=$mUnixTime"
            if (mType == 3) {
                try {
                    // Only type 3 carries the keyword; it is URL encoded, so a b becomes a+b, and
                    // if encoding fails the q parameter is left off.
                    targetUrl += "&q=" + URLEncoder.encode(mKeyword, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
        }
        // The response text returned here is handed to onPostExecute and parsed there as a JSON
        // array.
        MyRequest.request(targetUrl)
    }

    private fun onPostExecute(result: String) {
        // Nothing is shown or added if the activity is already closing.
        if (!(mContext as Activity).isFinishing) {
            mFooterTextView?.visibility = View.VISIBLE
            val db = HistoryDB(mContext)
            val bDb = BookmarkDB(mContext)
            try {
                val jsonArray = JSONArray(result)
                // An empty page means there are no more results, so the load-more footer is
                // removed.
                if (jsonArray.length() == 0) {
                    mListView.removeFooterView(mFooterView)
                }
                for (i in 0 until jsonArray.length()) {
                    // Title and URL start empty for each item, so one missing them does not take
                    // the previous item's values.
                    var articleTitle = ""
                    var url = ""
                    val jsonObject = jsonArray.getJSONObject(i)
                    val listItem = ListItem()
                    try {
                        articleTitle = jsonObject.getString("title")
                    } catch (e: JSONException) {
                    }
                    // When both keys exist, articleTitle wins over title, and likewise origLink
                    // wins over link below.
                    try {
                        articleTitle = jsonObject.getString("articleTitle")
                    } catch (e: JSONException) {
                    }
                    listItem.setTitle(articleTitle)
                    try {
                        url = jsonObject.getString("link")
                        listItem.setArticleUrl(url)
                    } catch (e: JSONException) {
                    }
                    try {
                        url = jsonObject.getString("origLink")
                        listItem.setArticleUrl(url)
                    } catch (e: JSONException) {
                    }
                    // url is the last link found, or empty when the item has none, and it drives
                    // both the read flag and the bookmark flag.
                    listItem.setIsRead(db.isRead(url))
                    listItem.setIsInBookmark(bDb.isInBookmark(url))
                    try {
                        val dateString = jsonObject.getString("date")
                        try {
                            // A numeric date is taken as seconds since the epoch, turned into
                            // milliseconds (60 becomes 60000) and formatted in the device's time
                            // zone; any other text is kept as it came.
                            val millis = dateString.toLong() * 1000
                            val date = Date(millis)
                            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            val dateStr = sdf.format(date)
                            listItem.setDate(dateStr)
                        } catch (e: NumberFormatException) {
                            listItem.setDate(dateString)
                        }
                    } catch (e: JSONException) {
                    }
                    try {
                        val pubDate = jsonObject.getString("pubDate")
                        listItem.setPubDate(pubDate)
                    } catch (e: JSONException) {
                    }
                    try {
                        val point = jsonObject.getString("point") // Point 対応
                        listItem.setmPoint(point)
                    } catch (e: JSONException) {
                    }
                    // Titles starting with PR: are dropped, and the rest must pass the NG word
                    // check before being added.
                    if (articleTitle.indexOf("PR:") != 0) {
                        if(mNgWordsCheck.isOk(articleTitle)){
                            mAdapter.add(listItem)
                        }
                    }
                }
                // Ad slots are appended after the articles, one by default; only non-negative
                // numbers from getListAdRandomNumber are added, as strings.
                for (k in 0 until PreferenceManager.getDefaultSharedPreferences(mContext).getInt("listAdEndOfList", 1)) { // デフォルトでは最後に広告を一つ表示
                    val listAdNum = RssParserCoroutine.getListAdRandomNumber(mContext)
                    if (listAdNum >= 0) {
                        mAdapter.add(listAdNum.toString())
                    }
                }
            } catch (e: JSONException) {
                // A response that is not a JSON array, or a malformed entry, ends paging by
                // removing the footer; items added before the failure stay in the list.
                e.printStackTrace()
                mListView.removeFooterView(mFooterView)
            }
        }
    }
}
