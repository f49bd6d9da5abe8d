/*
 * Downloads the remote settings document and copies chosen values from its webview, setting and ad
 * sections into the default shared preferences under the same key names. The fields editor and
 * jsonObject are the state the two helpers share: doInBackground must create the editor and point
 * jsonObject at a section before calling them, and one apply at the end saves every put. A missing
 * section or key, or a value of the wrong type, is skipped and leaves the previously stored value
 * in place.
 */
package net.cynerel.base.services

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.cynerel.base.MyRequest
import net.cynerel.base.R

import org.json.JSONException
import org.json.JSONObject

import kotlin.coroutines.CoroutineContext

class GetSettingCoroutine(private val mContext: Context): CoroutineScope {

    private var job: Job = Job()
    /**
     * Both stay null until doInBackground sets them; the helpers dereference them with !!, and a
     * resulting exception is caught and printed rather than thrown.
     */
    private var editor: SharedPreferences.Editor? = null
    private var jsonObject: JSONObject? = null

    /**
     * Cancels the shared job, so later execute calls start coroutines that are cancelled at once;
     * blocking work inside withContext runs on, and onPostExecute is skipped when it returns.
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

    /**
     * Every path returns an empty string, which execute ignores; results leave only through the
     * preferences.
     */
    private suspend fun doInBackground(): String{
        return withContext(Dispatchers.IO){
            // Anything that does not parse as a JSON object ends the run below, before an editor
            // exists, so no preference changes.
            var result = MyRequest.request(mContext.resources.getString(R.string.settingUrl))
            // This local shadows the field, which is reached through this@GetSettingCoroutine.
            val jsonObject: JSONObject
            try {
                jsonObject = JSONObject(result)
            } catch (e: JSONException) {
                e.printStackTrace()
                return@withContext ""
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext ""
            }
            editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()

            try {
                // If the section is absent, getJSONObject throws before the field is reassigned,
                // the rest of this block is skipped, and the later sections are still tried.
                this@GetSettingCoroutine.jsonObject = jsonObject.getJSONObject("webview")
                getStringAndPutString("urlsOpenByChromeTab")
                getStringAndPutString("urlsOpenByNoScriptUrl")
                // getInt also takes numeric strings: "30" is stored as 30, while "abc" or a
                // missing key is skipped.
                getStringAndPutInt("transferRate")
                getStringAndPutString("transferUrl")
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                this@GetSettingCoroutine.jsonObject = jsonObject.getJSONObject("setting")
                getStringAndPutString("google_news_url")
                getStringAndPutString("googleNewsSearchUrl")
                getStringAndPutString("searchMoreUrl")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                this@GetSettingCoroutine.jsonObject = jsonObject.getJSONObject("ad")
                getStringAndPutInt("timeToReview")
                getStringAndPutInt("timeToAdMain")
                getStringAndPutInt("timeToAdWebview")
                getStringAndPutInt("timeToNative")
                getStringAndPutInt("mainAmazonBannerRatio")
                getStringAndPutInt("mainImobileBannerRatio")
                getStringAndPutInt("mainAdmobBannerRatio")
                getStringAndPutInt("mainAdRefreshInterval")
                // Read as a string, so a JSON number such as 0.5 is stored as the text "0.5".
                getStringAndPutString("mainAmazonCpmMin")
                getStringAndPutInt("mainAmazonCheckLoopNum")
                getStringAndPutString("mainAdmobUnitId")
                getStringAndPutInt("webviewAmazonBannerRatio")
                getStringAndPutInt("webviewLineFiveAdBannerRatio")
                getStringAndPutInt("webviewImobileBannerRatio")
                getStringAndPutInt("webviewAdRefreshInterval")
                getStringAndPutString("webviewAmazonCpmMin")
                getStringAndPutInt("webviewAmazonCheckLoopNum")
                getStringAndPutInt("timeToAdmobWebview")
                getStringAndPutInt("nativePercentage")
                getStringAndPutInt("listA8Ratio")
                getStringAndPutInt("listNendRatio")
                getStringAndPutInt("listImobileRatio")
                getStringAndPutInt("listAdFirstPosition")
                getStringAndPutInt("listAdRandom")
                getStringAndPutInt("listAdInterval")
                getStringAndPutInt("listAdEndOfList")
                getStringAndPutString("ADMOB_APP_IDname")
                getStringAndPutString("main_admob_unit_id")
                getStringAndPutString("ApsAppKey")
                getStringAndPutString("mainApsSlotUUID")
                getStringAndPutString("webviewApsSlotUUID")
                getStringAndPutString("fiveAdAppID")
                getStringAndPutString("fiveAdWebviewSlotID")
                getStringAndPutString("main_IMOBILE_BANNER_PID")
                getStringAndPutString("main_IMOBILE_BANNER_MID")
                getStringAndPutString("main_IMOBILE_BANNER_SID")
                getStringAndPutString("list_IMOBILE_NATIVE_PID")
                getStringAndPutString("list_IMOBILE_NATIVE_MID")
                getStringAndPutString("list_IMOBILE_NATIVE_SID")
                getStringAndPutString("webview_IMOBILE_BANNER_PID")
                getStringAndPutString("webview_IMOBILE_BANNER_MID")
                getStringAndPutString("webview_IMOBILE_BANNER_SID")
                getStringAndPutString("a8mat")
                getStringAndPutString("a8_amazon_tag")
                getStringAndPutString("adBlockListUrl")
                getStringAndPutString("adBlockReplaceList")

            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }


            //保存
            editor?.apply()

            return@withContext ""
        }
    }

    private fun onPostExecute() {}

    /**
     * A number or boolean is saved as its text; a missing key is skipped, and errors are printed
     * so the remaining calls still run.
     */
    private fun getStringAndPutString(key: String) {
        try {
            val strValue = jsonObject!!.getString(key)
            editor!!.putString(key, strValue)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A fractional number is truncated toward zero, e.g. 2.9 becomes 2; text that is not numeric
     * is skipped.
     */
    private fun getStringAndPutInt(key: String) {
        try {
            val intValue = jsonObject!!.getInt(key)
            editor!!.putInt(key, intValue)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
