/*
 * Records one list item in the reading history off the main thread. execute launches on the main
 * dispatcher, then doInBackground switches to the IO dispatcher to open a HistoryDB, insert the
 * item and close it. All launches share one Job, so cancel stops any running work and makes later
 * execute calls cancelled at once.
 */
package net.cynerel.base.history

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

import net.cynerel.base.ListItem

class HistoryDBCoroutine(private val mContext: Context) :
    CoroutineScope {

    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel(){
        Log.d("coroutine","net.cynerel.base.history.HistoryDBCoroutine cancel")
        job.cancel()
    }

    fun execute(listItem: ListItem): Job {
        return this.launch {
            onPreExecute()
            doInBackground(listItem)
            onPostExecute()
        }
    }

    private fun onPreExecute() {

    }



    /**
     * Returns an empty string that execute ignores.
     */
    private suspend fun doInBackground(listItem: ListItem): String = withContext(Dispatchers.IO) {
        val historyDB = HistoryDB(mContext)
        historyDB.insert(listItem.title as String,listItem.articleUrl,listItem.date as String,listItem.getmSiteName(),listItem.getmSiteUrl())
        historyDB.close()

        ""
    }

    // UIスレッド
    private fun onPostExecute() {

    }
}
