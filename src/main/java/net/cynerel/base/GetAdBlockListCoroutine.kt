/*
 * Refreshes a stored ad block list at most once every seven days. On the IO dispatcher it reads
 * the last check time from the default shared preferences, downloads the text at the
 * adBlockListUrl preference, and saves that text together with the current time. execute()
 * launches the work under job, and cancel() stops it.
 */
package net.cynerel.base

import android.content.Context

import androidx.preference.PreferenceManager

import java.io.UnsupportedEncodingException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GetAdBlockListCoroutine (private val mContext: Context): CoroutineScope {

    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        job.cancel()
    }

    fun execute() = launch {
        onPreExecute()
        doInBackground() // runs in background thread without blocking the Main Thread
        onPostExecute()
    }

    private fun onPreExecute() {

    }

    private suspend fun doInBackground(): Void? = withContext(Dispatchers.IO) { // to run code in Background Thread
        // Main Threadを阻害しない処理をかく

        val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)

        // Defaults to 0, so the first run always downloads.
        val lastCheckTime = preferences.getLong("adBlockListLastCheckTime", 0)
        // Elapsed time is compared with 1000*60*60*24*7 = 604,800,000 ms, which still fits in an
        // Int.
        val currentTime = System.currentTimeMillis()

        // 一定期間以上経過してたら実行
        if (currentTime - lastCheckTime > 1000 * 60 * 60 * 24 * 7) {

            var result = ""
            val url = preferences.getString("adBlockListUrl", "")

            // With an empty URL nothing is saved and the time is not updated, so the next run
            // checks again.
            if (url != "") {
                val data = MyRequest.getByteArrayFromURL(url)

                try {
                    result = String(data!!, Charsets.UTF_8)
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // 変数に格納
                val editor = preferences.edit()
                val adBlockListKey = "adBlockList"
                // If decoding fails, result stays empty and the empty string is still saved.
                editor.putString(adBlockListKey, result).apply()

                // チェック時刻を保存
                val lastCheckTimeKey = "adBlockListLastCheckTime"
                editor.putLong(lastCheckTimeKey, currentTime).apply()
            }
        }

        null
    }

    private fun onPostExecute() {

        // main thread
    }
}
