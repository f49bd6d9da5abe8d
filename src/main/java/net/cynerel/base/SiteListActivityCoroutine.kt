/*
 * Fills the site list adapter from SiteList on an IO thread, then attaches the adapter to the
 * ListView and scrolls to the requested row. execute launches one coroutine on Dispatchers.Main
 * and its own Job, which runs the load and then the attach step in sequence. cancel() cancels that
 * Job, which stops a load that is still pending.
 */
package net.cynerel.base

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.ListView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

class SiteListActivityCoroutine(
        private val mContext: Context,
        private val mListView: ListView,
        private val mAdapter: SiteListAdapter,
        private val mSiteList: SiteList,
        private val mPosition: Int
) : CoroutineScope {
    /**
     * Parent job of every coroutine this scope launches, so a single cancel stops them all.
     */
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        Log.d("coroutine", "SiteListActivityCoroutine cancel")

        job.cancel()
    }

    fun execute() = launch {
        onPreExecute()
        doInBackground()
        onPostExecute()
    }

    private fun onPreExecute() {
    }

    /**
     * Runs on an IO thread, before the adapter is attached to any ListView.
     */
    private suspend fun doInBackground(): Unit = withContext(Dispatchers.IO) {
        for (i in 0 until mSiteList.count) {
            mAdapter.add(
                    ListItem(mSiteList.getTitle(i), mSiteList.getUrl(i))
            )
        }
    }

    private fun onPostExecute() {
        // The context must be an Activity. If it is already finishing, the adapter is never
        // attached.
        if((mContext as Activity).isFinishing) return

        mListView.adapter    = mAdapter
        mListView.setSelection(mPosition)
    }
}
