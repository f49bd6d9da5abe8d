/*
 * Runs a keyword search and appends the results to a list adapter. execute launches one coroutine
 * on the main dispatcher that calls three steps in order. onPreExecute hides the footer.
 * doInBackground builds the request URL from preferences and runs the request on the IO
 * dispatcher. onPostExecute parses the reply as a JSON array into ListItems, marks each item's
 * read and bookmark state, drops some titles, adds the rest to the adapter, passes a date back to
 * SearchActivity and shows the footer again. All of this runs under one shared job, which cancel
 * stops.
 */
package net.cynerel.base.search

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.preference.PreferenceManager

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.cynerel.base.BookmarkDB
import net.cynerel.base.ListItem
import net.cynerel.base.MyRequest
import net.cynerel.base.R
import net.cynerel.base.RssListAdapter
import net.cynerel.base.history.HistoryDB
import net.cynerel.base.ngwords.NgWordsCheck

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * mUnixTime picks the page: when it is positive it is sent as the date parameter, and when it is
 * zero or less the header may also be resized.
 */
class SearchCoroutine(
    private val mContext: Context,
    private var mKeyword: String,
    private val mAdapter: RssListAdapter,
    var mUnixTime: Long,
    private val mHeaderView: View,
    private val mFooterView: View?
): CoroutineScope {
    /**
     * NG words are read from preferences once, here, so later changes to them don't reach this
     * instance.
     */
    private val mNgWordsCheck = NgWordsCheck(mContext)

    /**
     * Every coroutine from execute is a child of this job, and a coroutine launched after cancel
     * is cancelled at once.
     */
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        job.cancel()
    }

    fun execute(): Job {
        return launch {
            onPreExecute()
            val result = doInBackground()
            onPostExecute(result)
        }
    }

    private suspend fun doInBackground(): String {
        return withContext(Dispatchers.IO) {
            var keyword = ""
            try {
                keyword = URLEncoder.encode(mKeyword, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // URL文字列の組み立て
            var url = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("searchMoreUrl", mContext.resources.getString(R.string.searchMoreUrl)).toString()

            // A "{keyword}" placeholder takes the encoded keyword. Otherwise q is appended with &
            // or ?, so "base?x=1" with keyword "a b" becomes "base?x=1&q=a+b".
            url = if (url.contains("{keyword}")) {
                url.replace("{keyword}", keyword)
            } else if (url.contains("?")) {
                url + "&q=" + URLEncoder.encode(mKeyword, "UTF-8")
            } else {
                url + "?q=" + URLEncoder.encode(mKeyword, "UTF-8")
            }

            // takeIf yields the package name only when it contains one of the five substrings. In
            // that case share_tag is appended after a space; otherwise the URL is left unchanged.
            url = when (mContext.packageName.takeIf { it.contains("bike")
                    || it.contains("camera")
                    || it.contains("car")
                    || it.contains("fishing")
                    || it.contains("train")
            }) {
                null -> url
                else -> "$url ${mContext.getString(R.string.share_tag)}"
            }

            url += "&type=33"
            // The value is appended as is, for example mUnixTime 5 gives "&date=5".
            if (mUnixTime > 0) url += "&date=" + mUnixTime

            // リクエスト
            return@withContext MyRequest.request(url)
        }
    }

    private fun onPreExecute() {
        // The cast needs an Activity context. Skipping the view updates while the activity is
        // finishing avoids working on a closing screen.
        if (!(mContext as Activity).isFinishing) {
            mFooterView?.visibility = View.GONE
        }
    }

    private fun onPostExecute(result: String) {
        if (!(mContext as Activity).isFinishing) {
            var firstDate: String? = ""
            val histDb = HistoryDB(mContext)
            val bmDb = BookmarkDB(mContext)

            var listItem: ListItem? = null
            try {
                val entries = JSONArray(result)
                val numEntries = entries.length()

                // Title and URL carry over to the next entry when it lacks them
                var title = ""
                var url = ""
                // A non-object element ends the loop, and the items added before it stay in the
                // adapter.
                for (i in 0 until numEntries) {
                    val item: JSONObject = try {
                        entries.getJSONObject(i)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        break
                    }

                    listItem = ListItem()

                    try {
                        title = item.getString("articleTitle")
                        listItem.setTitle(title)
                    } catch (e: JSONException) {
                    }

                    try {
                        // "title" is read after "articleTitle", so it wins when both are present.
                        title = item.getString("title")
                        listItem.setTitle(title)
                    } catch (e: JSONException) {
                    }

                    try {
                        url = item.getString("link")
                        listItem.setArticleUrl(url)
                    } catch (e: JSONException) {
                    }

                    try {
                        // "origLink" is read after "link", so it overrides it.
                        url = item.getString("origLink")
                        listItem.setArticleUrl(url)
                    } catch (e: JSONException) {
                    }

                    try {
                        // These lookups use the carried-over url. An entry with no link fields
                        // gets the state of the previous entry's URL.
                        listItem.setIsRead(histDb.isRead(url))
                        listItem.setIsInBookmark(bmDb.isInBookmark(url))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        break
                    }

                    try {
                        var date = item.getString("date")
                        // Numeric strings are taken as seconds and formatted in the default time
                        // zone, so "60" becomes 60000 ms, which is 1970-01-01T00:01:00 in UTC.
                        // Text, or numbers too large for Int, is stored unchanged.
                        if(date.toIntOrNull() == null) {
                            listItem.setDate(date)
                        } else {
                            val millis = date.toLong() * 1000
                            val date2 = Date(millis)

                            try {
                                listItem.setDate(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date2))
                            } catch (e: android.net.ParseException) {
                                e.printStackTrace()
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: JSONException) {
                    }


                    try {
                        listItem.setPubDate(item.getString("pubDate"))
                    } catch (e: JSONException) {
                    }

                    try {
                        listItem.setSiteName(item.getString("blogTitle"))
                    } catch (e: JSONException) {
                    }

                    try {
                        listItem.setmPoint(item.getString("point"))
                    } catch (e: JSONException) {
                    }

                    try {
                        // PRは表示しない
                        if (title.indexOf("PR:") != 0) {
                            if(mNgWordsCheck.isOk(listItem.getTitle() as String)) {
                                mAdapter.add(listItem)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        break
                    }

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            } finally {
                histDb.close()
                bmDb.close()
                if (listItem != null)
                    firstDate = listItem.getDate() as String
                if (mContext is SearchActivity) mContext.setStartDate(firstDate)
            }

            if (mFooterView != null) {
                mFooterView.visibility = View.VISIBLE
                // The header height is set only on the first page and only when the oneHand
                // preference is on.
                if (mUnixTime <= 0) {
                    val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
                    if (pref.getBoolean("oneHand", false)) {
                        (mHeaderView as TextView).height = 400
                    }
                }
            }
        }
    }
}
