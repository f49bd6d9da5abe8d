/*
 * Merges a downloaded list file into the app's private copy of the same file. execute() runs the
 * work on the IO dispatcher, then on the main thread reloads a MainActivity context and shows a
 * toast when mIsShowDialog is set. getNewRss fills netLines with the downloaded lines, and
 * checkCsv then drains it. Each local row whose key matches a downloaded line is rebuilt from that
 * line. Local rows with no match are dropped. Whatever stays in netLines is appended as new rows,
 * and the result replaces the local file.
 */
package net.cynerel.base

import android.content.Context
import android.util.Log
import android.widget.Toast

import au.com.bytecode.opencsv.CSVReader

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckCsvCoroutine(private val context: Context, private val mIsShowDialog: Boolean, private val mMessage: String) : CoroutineScope {

    /**
     * Parent of every coroutine launched by execute; cancel() cancels it, and with it any work
     * still running.
     */
    private var job: Job = Job()

    /**
     * Main dispatcher plus job, so the launch body starts on the main thread and only
     * doInBackground moves to IO.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        Log.d("coroutine", "CheckCsvCoroutine cancel")
        job.cancel()
    }

    /**
     * The steps run in order, so onPostExecute reloads only after the file has been rewritten.
     */
    fun execute() = launch {
        onPreExecute()
        doInBackground() // runs in background thread without blocking the Main Thread
        onPostExecute()
    }

    /**
     * Shared state between the steps: getNewRss fills it, and checkCsv removes each entry that
     * matches a local row.
     */
    private var netLines: MutableList<String> = ArrayList()
    private var mDelete: String? = null

    private fun onPreExecute() {

    }

    /**
     * getNewRss must come first, since checkCsv reads and consumes netLines.
     */
    private suspend fun doInBackground(): String = withContext(Dispatchers.IO) { // to run code in Background Thread

        getNewRss()
        checkCsv()

        // Main Threadを阻害しない処理をかく
        "result"
    }

    private val mToastMessage = "更新しました"

    private fun onPostExecute() {

        // main thread
        (context as? MainActivity)?.reload()

        if (mIsShowDialog) Toast.makeText(context, mToastMessage, Toast.LENGTH_SHORT).show()
    }



    /**
     * Returns without writing when the local file does not exist, so a first run never creates the
     * file here, or when the download stayed empty, so the local list is kept.
     */
    private fun checkCsv() {

        if (netLines.all { it.isBlank() }) return
        var result = ""
        // Only the first character of the separator resource is used, both for parsing rows and
        // for building keys.
        val separator = context.resources.getString(R.string.csvSeparator)[0]

        val inputStream: InputStream
        try {
            inputStream = context.openFileInput(context.resources.getString(R.string.listFileName))
        } catch (e: FileNotFoundException) {
            return
        }

        var inputStreamReader: InputStreamReader? = null
        try {
            inputStreamReader = InputStreamReader(inputStream, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Quote character is a double quote, and no leading lines are skipped.
        val reader = CSVReader(inputStreamReader, separator, '"', 0)

        try {
            var nextLine: Array<String>? = reader.readNext()
            var hasRss = false
            while (nextLine != null) {

                // Rows with a single column have no key and are left out of the output. The key is
                // separator, column 1, separator, then column 2, or column 1 twice when there is
                // no column 2; with a comma, the row a,b,c,d gives ",b,c".
                if (nextLine.size > 1) {

                    // テーブルのデータと比較
                    val id = separator.toString() + nextLine[1] + separator + if (nextLine.size > 2) nextLine[2] else nextLine[1]

                    // 日経が標準パッケージの場合
                    if (context.packageName == "net.cynerel.keizai" && !id.contains("【日経】") && !hasRss) {

                        // 日経CSVが取り込まれていなければ取り込む
                        var tmpLine = checkPriorityRss("【日経】")
                        while (tmpLine != "") {
                            result += tmpLine
                            result += "\n"
                            tmpLine = checkPriorityRss("【日経】")
                        }

                        hasRss = true
                    }

                    // A match supplies the new first column, while the local key and any fourth
                    // column are kept; download x,b,c with local a,b,c,d becomes x,b,c,d.
                    val line = checkRss(id)

                    if (line !== "") {
                        // 登録済みのものは更新用に取り置き
                        result += line
                        result += id

                        if (nextLine.size > 3) {
                            result += separator
                            result += nextLine[3]
                        }

                        result += "\n"
                    }
                }

                nextLine = reader.readNext()
            }
            reader.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // 新規ファイルをつなげる
        result += putNewRss()

        // CSVファイル書き込み
        try {
            // MODE_PRIVATE replaces the whole file, and toByteArray encodes as UTF-8, the charset
            // the reader above uses.
            val output = context.openFileOutput(context.resources.getString(R.string.listFileName), Context.MODE_PRIVATE)
            output.use { it.write(result.toByteArray()) }
        } catch (e: IOException) {
        }

    }

    /**
     * Removes and returns the first downloaded line containing id, so repeated calls drain every
     * match; returns an empty string once none is left.
     */
    private fun checkPriorityRss(id: String): String {
        val count = netLines.size
        for (i in 0 until count) {
            if (netLines[i].contains(id)) {
                val line = netLines[i]
                netLines.removeAt(i)
                return line
            }
        }
        return ""
    }

    /**
     * Splits each trimmed downloaded line on the separator without quote handling and builds its
     * key the same way checkCsv does; the first match is removed and its first column returned,
     * otherwise an empty string.
     */
    private fun checkRss(id: String): String {

        val separator = context.resources.getString(R.string.csvSeparator)[0]

        val count = netLines.size
        for (i in 0 until count) {
            // 同じurlが登録されていたら、netLinesから削除
            val read = netLines[i].trim().split(separator.toString()).toTypedArray()
            // A blank line has no key to compare.
            if (read.size < 2) continue
            val compare = separator.toString() + read[1] + separator + if (read.size > 2) read[2] else read[1]

            if (compare == id) {
                netLines.removeAt(i)
                return read[0]
            }
        }

        return ""
    }

    /**
     * Joins the lines left after matching, each ending in a newline; an empty list gives an empty
     * string.
     */
    private fun putNewRss(): String {
        var result = ""
        val count = netLines.size
        for (i in 0..count - 1) {
            result += netLines[i] + "\n"
        }
        return result
    }

    /**
     * Fetches the remote list; while the result is empty it sleeps 100 ms and retries, giving up
     * after 101 retries, roughly ten seconds.
     */
    private fun getNewRss() {
        var retry = 0
        val link = context.resources.getString(R.string.listFileUrl) + context.resources.getString(R.string.listFileName)

        var result = MyRequest.getByteArrayFromURL(link)

        while (result!!.size == 0) {
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {

            }

            result = MyRequest.getByteArrayFromURL(link)
            retry++
            if (retry > 100) break
        }


        var data: String

        try {
            val encode = context.resources.getString(R.string.listFileEncode)
            val charset = Charset.forName(encode)
            data = String(result!!, charset)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            data = ""
        }

        // Trimming drops leading and trailing blank lines before the split on newlines.
        data = data.trim()

        // An empty or blank download still yields one empty string entry, which checkCsv takes as
        // no download.
        val rssList = data.split("\n").toTypedArray()
        netLines = rssList.toMutableList()
    }
}
