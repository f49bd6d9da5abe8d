/*
 * Refreshes a stored ad list, skipping the fetch when the last one was under two hours ago on the
 * same day. execute launches one coroutine on the main thread whose body runs on the IO
 * dispatcher: it checks throttle stamps in default shared preferences, gathers installed package
 * names, posts to the ad server, drops entries whose app_identifier is installed, and saves the
 * rest with the server's entry count. readInputStream turns the response body into one string.
 */
package net.cynerel.base.services

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.preference.PreferenceManager

import com.google.gson.Gson

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.cynerel.base.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import kotlin.coroutines.CoroutineContext

class GetSettingAdCoroutine(private val mContext: Context): CoroutineScope {

    private var job: Job = Job()

    /**
     * Cancels the shared job, so later execute calls start coroutines that are cancelled at once;
     * blocking work already inside withContext runs on, and onPostExecute is skipped when it
     * returns.
     */
    fun cancel() {
        job.cancel()
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun execute(): Job {
        return launch {
            onPreExecute()
            doInBackground()
            onPostExecute()
        }
    }

    private fun onPreExecute() {}

    private suspend fun doInBackground() {
        withContext(Dispatchers.IO){

            // An empty default never equals a yyyyMMdd date, so the first run always fetches.
            val oldDate = PreferenceManager.getDefaultSharedPreferences(mContext).getString("dateLastTimeGettingAd", "")
            val formatter = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
            val newDate = formatter.format(Date(System.currentTimeMillis()))
            val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
            // The two-hour throttle applies only within the same calendar day; on a new day, or
            // with no stored date, the fetch always runs. Every fetch records its time.
            val millisNow = System.currentTimeMillis()
            if (newDate == oldDate) {
                // 前回の取得から2時間以上経過したら取得
                if ((millisNow - prefs.getLong("millisLastTimeGettingAd", 0)) / 1000 < 7200) return@withContext
            }
            // Both stamps are written before the request, so a failed request still starts a new
            // two-hour window.
            prefs.edit().putLong("millisLastTimeGettingAd", millisNow).apply()
            prefs.edit().putString("dateLastTimeGettingAd", newDate).apply()

            // 端末にインストールされたアプリリストの取得
            val pm = mContext.packageManager
            val packages = pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS)
            var packageNames = ","
            for (packageInfo in packages) {
                // Every name gets a trailing comma, and the list starts with one, so a whole name
                // is matched by substring as ",name,".
                packageNames += packageInfo.packageName + ","
            }

            // サーバーから広告リストを取得
            val adUrl = mContext.resources.getString(R.string.adUrl)
            var json = ""
            try {
                val url = URL(adUrl)
                val con = url.openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.instanceFollowRedirects = true
                con.doInput = true
                con.doOutput = true
                // No body is written. A failed connection or an error status throws, and the
                // stored list is kept.
                con.connect()
                try {
                    json = readInputStream(con.inputStream)
                } finally {
                    con.disconnect()
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
                return@withContext
            }
            val adInfo = ArrayList<JSONObject>()
            var numOfListAd = 0
            try {
                val jsonArray = JSONArray(json)
                // Counts every server entry, not only kept ones: with 5 entries of which 2 name
                // installed apps, the saved list holds 3 while numOfListAd is 5.
                numOfListAd = jsonArray.length()
                for (i in 0 until numOfListAd) {
                    // A non-object element throws here, ending the loop; entries kept before it
                    // are still saved.
                    val jsonObject = jsonArray.getJSONObject(i)
                    val packageName: String = try {
                        // The commas around it stop an identifier from matching the head or the
                        // tail of a longer installed name.
                        jsonObject.getString("app_identifier") + ","
                    } catch (e: JSONException) {
                        ""
                    }
                    // A missing key gives "" and an empty identifier gives ","; neither names an
                    // app, so both are kept.
                    if (packageName == "" || packageName == ",") {
                        adInfo.add(jsonObject)
                    } else if (!packageNames.contains("," + packageName)) {
                        // Reached when ",id," is absent: with ",com.a,com.ab," installed, "com"
                        // gives ",com," and is kept, while "com.a" matches and is dropped.
                        adInfo.add(jsonObject)
                    }
                }
            } catch (e: JSONException) {
                Log.d("ad", e.toString())
            }
            val gson = Gson()
            json = gson.toJson(adInfo)

            // 端末に保存
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("a8JsonList", json).apply()
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("numOfListAd", numOfListAd).apply()

        }

    }

    private fun onPostExecute() {



    }

    // InputStream→String
    @Throws(IOException::class, UnsupportedEncodingException::class)
    fun readInputStream(inputStream: InputStream): String {
        // Lines are joined without separators, so every line break is dropped; decoding is always
        // UTF-8.
        val sb = StringBuffer()
        val br = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
        var line:String?
        while (br.readLine().also { line = it} != null) {
            sb.append(line)
        }
        try {
            // A failure while closing is only printed; the collected text is still returned.
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return sb.toString()
    }

}
