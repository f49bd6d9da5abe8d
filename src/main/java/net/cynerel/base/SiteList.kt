/*
 * Builds the list of Site sheets from a CSV file in the app's private files and gives index-based
 * access to each sheet's title, URLs, scroll position, fetch flags and items. When the file
 * exists, each row becomes a Site unless its fourth column contains hide, and the count is saved
 * to the siteListSize preference. When the file is missing, a GetCsvCoroutine is started and this
 * branch leaves the list empty. Most accessors check the index and return a default instead of
 * throwing.
 */
package net.cynerel.base

import android.content.Context

import androidx.preference.PreferenceManager

import au.com.bytecode.opencsv.CSVReader

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException

// 利用しているシートリストを管理するクラス

class SiteList(private val mContext: Context) {
    /**
     * Sheet indexes used by every accessor are positions in this list, filled in CSV row order.
     */
    var sitesArray = ArrayList<Site>()
    /**
     * Set only when the CSV file is missing; jobCancel uses it.
     */
    private var mGetCsvCoroutine: GetCsvCoroutine? = null

    init{
        if (mContext.getFileStreamPath(mContext.resources.getString(R.string.listFileName)).exists()) {
            // Only the first character of the separator resource is used.
            val sep = mContext.resources.getString(R.string.csvSeparator).toCharArray()[0]

            sitesArray = ArrayList()

            var inputStream: InputStream? = null
            try {
                inputStream = mContext.openFileInput(mContext.resources.getString(R.string.listFileName))
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            var isr: InputStreamReader? = null
            try {
                // If opening the file failed, inputStream is null here and the reader construction
                // or first read will fail.
                isr = InputStreamReader(inputStream, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // The quote character is a double quote and no lines are skipped, so the first row is
            // read as a site rather than a header.
            val reader = CSVReader(isr, sep, '"'.toChar(), 0)

            var s: Array<String>?
            try {
                s = reader.readNext()
                while (s != null) {
                    // A row whose fourth column contains hide anywhere is skipped. A row with
                    // fewer than three fields is also skipped below, since it has no title column.
                    if (s.size > 3 && s[3].indexOf("hide") >= 0) {
                        s = reader.readNext()
                        continue
                    }
                    if (s.size > 2) {
                        // The constructor order is title, feed URL, site URL, so column 2 goes
                        // first. Building each Site may rewrite its feed URL in Site's init.
                        sitesArray.add(Site(mContext, s[2], s[0], s[1]))
                    }
                    s = reader.readNext()
                }
                reader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Written even when reading stopped part way, with the number of sheets added so far.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("siteListSize", sitesArray.size).apply()
        } else {
            mGetCsvCoroutine = GetCsvCoroutine(mContext, false, "更新中です...")

            // This is the only place the coroutine is created, so jobCancel has something to
            // cancel only when the CSV file was missing.
            mGetCsvCoroutine!!.execute()
        }
    }

    /**
     * Unlike the accessors below, this has no bounds check, so an out-of-range i throws.
     */
    fun getSite(i: Int): Site {
        return sitesArray[i]
    }

    /**
     * 第iシートのサイト名を返す
     *
     * @param i シートの順番
     * @return サイト名
     */
    fun getTitle(i: Int): String {
        // Returns an empty string when i is at or past the end; the other getters below return
        // their own defaults in the same way.
        if (sitesArray.size > i) {
            return sitesArray[i].title
        }
        return ""
    }

    /**
     * 第iシートのアドレスを返す
     *
     * @param i シートの順番
     * @return アドレス
     */
    fun getRssAddress(i: Int): String {
        if (sitesArray.size > i) {
            return sitesArray[i].rssFeedUrl
        }
        return ""
    }

    /**
     * 第iシートのメインページアドレスを返す
     *
     * @param i シートの順番
     * @return サイトのトップページのURL
     */
    fun getUrl(i: Int): String {
        if (sitesArray.size > i) {
            return sitesArray[i].getmSiteUrl()
        }
        return ""
    }

    /**
     * 第iシートのメインページアドレスを書き換える
     *
     * @param i シートの順番
     * @param url サイトのトップページのURL
     */
    fun setUrl(i: Int, url: String) {
        if (sitesArray.size > i) {
            sitesArray[i].setmSiteUrl(url)
        }
    }

    /**
     * 保持しているRSSフィードの数を返す
     *
     * @return 数
     */
    val count: Int
        get() = sitesArray.size

    /**
     * このシートのスクロールポジションを返す
     *
     * @param i シートの順番
     * @return スクロールポジション とりあえず縦のみ
     */
    fun getScrollPosition(i: Int): Int {
        return if (sitesArray.size > i) {
            sitesArray[i].scrollPosition
        } else 0
    }

    /**
     * 第iシートのスクロールポジションを書き換える
     *
     * @param i シートの順番
     * @param pScrollPosition スクロールポジション
     */
    fun setScrollPosition(i: Int, pScrollPosition: Int) {
        if (sitesArray.size > i) {
            sitesArray[i].scrollPosition = pScrollPosition
        }
    }

    /**
     * フィードを再取得するためにgetContent()の再実行可能フラグを調整する
     */
    fun clearAlreadyGet() {
        // Resets both flags and empties the items, because Site.getContent appends to its list;
        // without the clear, the next fetch would add every item a second time.
        var i = 0
        val len = sitesArray.size
        while (i < len) {
            sitesArray[i].isAlreadyGet = false
            sitesArray[i].setmIsGetStarted(false)
            sitesArray[i].clearListItemArray()
            i++
        }
    }

    /**
     * このシートが取得済みかどうかを返す
     *
     * @param i シートの順番
     * @return boolean 取得済み or not
     */
    fun isAlreadyGet(i: Int): Boolean {
        // An out-of-range index reports true, so a caller treats a missing sheet as already
        // fetched and does not try to load it.
        return if (i in 0 until sitesArray.size) {
            sitesArray[i].isAlreadyGet
        } else true
    }

    /**
     * このシートがGet開始ずみか否かを返す
     *
     * @param i シートの順番
     * @return boolean GetStart済み ornot
     */
    fun ismIsGetStarted(i: Int): Boolean {
        return if (i in 0 until sitesArray.size) {
            sitesArray[i].ismIsGetStarted()
        } else true
    }

    /**
     * 第iシートの内容を返す
     *
     * @param i シートの順番
     * @return ArrayList<ListItem> シートのコンタントArray
     */
    fun getListItemArray(i: Int): ArrayList<ListItem>? {
        return if (i in 0 until sitesArray.size) {
            // Reading listItemArray starts the fetch on first access, so this call can block on
            // the network; null means there is no such sheet.
            sitesArray[i].listItemArray
        } else null

    }

    /**
     * 第iシートのコンテントの数を返す
     *
     * @param i シートの順番
     * @return int 配列のサイズ
     */
    fun getListItemArraySize(i: Int): Int {
        // Unlike getListItemArray, this does not trigger a fetch, so it reports 0 before the sheet
        // is loaded.
        return if (i in 0 until sitesArray.size) {
            sitesArray[i].getListItemArraySize()
        } else 0

    }

    fun jobCancel() {
        // Does nothing when the list came from an existing CSV file, since no coroutine was
        // created.
        mGetCsvCoroutine?.cancel()
    }
}
