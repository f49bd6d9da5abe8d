/*
 * Replaces the app's private copy of the list file with a fresh download. On the IO dispatcher,
 * copyFromWeb fetches listFileUrl plus listFileName, decodes it with the listFileEncode charset,
 * and writes it back as UTF-8 under the same name. Afterwards, on the main thread, a MainActivity
 * context is reloaded and a toast is shown when mIsShowDialog is set. cancel() cancels the job
 * that each launch runs under.
 */
package net.cynerel.base

import android.content.Context
import android.util.Log
import android.widget.Toast

import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GetCsvCoroutine(private val context: Context, private val mIsShowDialog: Boolean, private val mMessage: String) :
    CoroutineScope {

    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        Log.d("coroutine", "GetCsvCoroutine cancel")
        job.cancel()
    }

    /**
     * onPostExecute runs only after the download and the write have finished.
     */
    fun execute() = launch {
        onPreExecute()
        doInBackground() // runs in background thread without blocking the Main Thread
        onPostExecute()
    }

    private val mToastMessage = "更新しました"

    private fun onPreExecute() {

    }

    private suspend fun doInBackground(): Void? = withContext(Dispatchers.IO) {

        val link = context.resources.getString(R.string.listFileUrl) + context.resources.getString(R.string.listFileName)
        val file = context.resources.getString(R.string.listFileName)
        copyFromWeb(link, file)

        null
    }

    private fun onPostExecute() {

        // main thread
        (context as? MainActivity)?.reload()

        if (mIsShowDialog) Toast.makeText(context, mToastMessage, Toast.LENGTH_SHORT).show()
    }

    private fun copyFromWeb(urlStr: String, dstFile: String) {

        var result = MyRequest.getByteArrayFromURL(urlStr)
        var retry = 0

        // Sleeps 100 ms between tries and stops after 101 retries, about ten seconds of waiting.
        while (result.size < 1) {
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {

            }

            result = MyRequest.getByteArrayFromURL(urlStr)
            retry++
            if (retry > 100) break
        }
        // A download that stayed empty keeps the list file that is there.
        if (result.isEmpty() && context.getFileStreamPath(dstFile).exists()) return

        var data: String

        try {
            val encode = context.resources.getString(R.string.listFileEncode)
            val charset = Charset.forName(encode)
            data = String(result!!, charset)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()

            data = ""
        }

        // When no local file exists, an empty download is still written, which leaves an empty
        // file; MODE_PRIVATE overwrites any earlier content.
        try {
            val outputStream = context.openFileOutput(dstFile, Context.MODE_PRIVATE)
            // Output is always UTF-8, whatever charset the download was decoded with.
            val pw = PrintWriter(OutputStreamWriter(outputStream, "UTF-8"))
            pw.append(data)
            pw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
