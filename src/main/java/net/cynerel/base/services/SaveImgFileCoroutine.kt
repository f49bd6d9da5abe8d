/*
 * Downloads an image from a URL and writes it as a PNG to a caller-supplied Uri, to a new
 * MediaStore entry on Android Q and later, or to a file under the public Pictures folder on older
 * versions. It then shows a toast and, on success, a notification that opens the image. execute
 * launches on the main dispatcher and runs onPreExecute, then doInBackground, which switches to IO
 * for the download and the save, then onPostExecute back on main. saveImage sets mUri or filePath,
 * and onPostExecute reads them to build the view intent, so the save must finish before the
 * notification is built.
 */
package net.cynerel.base.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cynerel.base.R

class SaveImgFileCoroutine(private val mContext: ComponentActivity, private val mUrl: String, private var mUri: Uri?) :
    CoroutineScope {
    /**
     * A single Job per instance. After cancel() it stays cancelled, so a later execute on the same
     * instance starts a coroutine that is cancelled at once.
     */
    private var job: Job = Job()
    private var filePath: String? = null

    /**
     * Main dispatcher, so the launched body and onPostExecute's toast and notification run on the
     * UI thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun cancel() {
        job.cancel()
    }

    fun execute(): Job {
        return launch {
            onPreExecute()
            // Suspends while the IO work runs, so the main thread is not blocked.
            val result = doInBackground()
            onPostExecute(result)
        }
    }

    private fun onPreExecute() {

    }

    private suspend fun doInBackground(): Boolean {
        return withContext(Dispatchers.IO) {
            // The name is the current time to the second, with kk giving the hour of day. On the
            // pre-Q file path, a second save within the same second truncates and overwrites the
            // earlier file.
            val imgFileName = DateFormat.format("yyyy-MM-dd_kk-mm-ss", Calendar.getInstance()).toString()
            // A failed download gives null here, and saveImage returns false before it opens or
            // creates any destination.
            val img = getBitmapFromURL(mUrl)
            // Only IOException is caught here. Other exception types propagate out of the
            // coroutine.
            try {
                return@withContext saveImage(img, imgFileName)
            } catch (e: IOException) {
                e.printStackTrace()
                return@withContext false
            }
        }
    }

    private fun onPostExecute(result: Boolean) {
        if (result) {
            Toast.makeText(mContext, mContext.getString(R.string.saved), Toast.LENGTH_LONG).show()
            val notificationManager =
                mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelID = mContext.getString(R.string.app_name)

            lateinit var notification: Notification
            // On Q and later, mUri is always set by this point, either passed in or assigned by
            // the MediaStore insert, so it is the view target. Q is above O, so the channel-based
            // builder is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val fileIntent = Intent(Intent.ACTION_VIEW)
                fileIntent.data = mUri
                fileIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                val pendingIntent = PendingIntent.getActivity(mContext, 0, fileIntent, FLAG_IMMUTABLE)
                notification = notification(channelID, notificationManager, pendingIntent)
            } else {
                val fileIntent = Intent()
                fileIntent.action = Intent.ACTION_VIEW
                // A Uri passed in was written in place, and no file path was recorded.
                val fileUri = mUri ?: Uri.parse(filePath)
                fileIntent.setDataAndType(fileUri, "image/png")
                fileIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                val pendingIntent = PendingIntent.getActivity(mContext, 0, fileIntent, FLAG_IMMUTABLE)
                @Suppress("DEPRECATION")
                notification = notification(pendingIntent)
            }
            // The fixed ID 1 means each new save replaces the previous notification instead of
            // adding another.
            notificationManager.notify(1, notification)
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.failed_to_save), Toast.LENGTH_LONG).show()
        }
    }

    @Throws(IOException::class)
    private fun saveImage(bmp: Bitmap?, fileName: String): Boolean {
        if (bmp == null) return false
        // The destination is chosen in order: a Uri passed in, then a MediaStore insert on Q and
        // later, then a plain file.
        val fileOutputStream: OutputStream? = if (mUri != null) {
            val contentResolver: ContentResolver = mContext.contentResolver
            contentResolver.openOutputStream(mUri!!)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentResolver: ContentResolver = mContext.contentResolver
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                contentValues.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + mContext.getString(R.string.share_tag)
                )
                // Stored in mUri so that onPostExecute can point its intent at the new entry.
                mUri = contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
                contentResolver.openOutputStream(mUri!!)
            } else {
                @Suppress("DEPRECATION")
                val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .toString() + "/" + mContext.getString(R.string.share_tag)
                val file = File(path)
                if (!file.exists()) {
                    // mkdir creates only the final folder, not missing parents, and its result is
                    // not checked.
                    file.mkdir()
                }
                val imageFile = File(path, "$fileName.png")
                // Kept for the pre-Q branch of onPostExecute, which parses it when no Uri was
                // given.
                this.filePath = imageFile.path
                val fos = FileOutputStream(imageFile)
                // The path is registered with MediaStore through the DATA column before any bytes
                // are written to it.
                registAndroidDB(imageFile.path)
                fos
            }
        }
        // Returns false when there is no stream or compress() fails. The PNG quality
        // value 100 is ignored, because PNG is lossless.
        return (fileOutputStream?.use { fos ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } ?: false).also {
            fileOutputStream!!.flush()
            fileOutputStream.close()
        }
    }

    /**
     * Returns null on any IOException, including a malformed URL. decodeStream also gives null
     * when the response is not a decodable image, and saveImage treats that as failure.
     */
    private fun getBitmapFromURL(src: String): Bitmap? {
        try {
            val url = URL(src)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            return input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * The channel ID is the app name string. Creating a channel with an ID that already exists
     * does not add a second one, so calling this on every save is harmless. The same text serves
     * as the channel's name and description.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun notification(
        chID: String,
        notificationManager: NotificationManager,
        contentIntent: PendingIntent
    ): Notification {
        val channel = NotificationChannel(
            chID,
            "画像保存したときの通知",
            NotificationManager.IMPORTANCE_DEFAULT
        )

        channel.description = "画像保存したときの通知"
        notificationManager.createNotificationChannel(channel)

        return NotificationCompat.Builder(mContext, chID)
            .setContentTitle(mContext.getString(R.string.download_complete))
            .setContentText(mContext.getString(R.string.tap_to_display))
            .setSmallIcon(R.drawable.ic_file_download)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
    }

    /**
     * Pre-O builder with no channel. Priority stands in for channel importance, and the deprecated
     * constructor is why the call site suppresses the warning.
     */
    private fun notification(contentIntent: PendingIntent): Notification {
        return Notification.Builder(mContext)
            .setContentTitle(mContext.getString(R.string.download_complete))
            .setContentText(mContext.getString(R.string.tap_to_display))
            .setSmallIcon(R.drawable.ic_file_download)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
    }

    /**
     * Replaces only the last occurrence. replaceLast("a.b.c", ".", "-") finds pos 3 and joins
     * "a.b", "-" and "c" into "a.b-c". If toReplace is absent, the input comes back unchanged. An
     * empty toReplace matches at the end, so replacement is appended.
     */
    fun replaceLast(string: String, toReplace: String, replacement: String): String {
        val pos = string.lastIndexOf(toReplace)
        return if (pos > -1) {
            string.substring(0, pos) + replacement + string.substring(pos + toReplace.length, string.length)
        } else {
            string
        }
    }

    /**
     * Inserts a row holding only the MIME type and the file path. The returned Uri is discarded.
     */
    private fun registAndroidDB(path: String?) {
        val values = ContentValues()
        val contentResolver: ContentResolver = mContext.contentResolver
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        values.put(MediaStore.MediaColumns.DATA, path)
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Returns the text after the last dot, so "x.tar.png" gives "png" and "name." gives an empty
     * string. It returns null for a null name or a name with no dot.
     */
    fun getSuffix(fileName: String?): String? {
        if (fileName == null)
            return null
        val point = fileName.lastIndexOf(".")
        if (point != -1) {
            return fileName.substring(point + 1)
        }
        return null
    }

}
