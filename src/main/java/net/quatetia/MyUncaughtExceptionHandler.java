/*
 * Records the stack trace of an uncaught exception in the default shared preferences under a fixed
 * key, and on a later start asks the user whether to send it as an HTTP GET query. The constructor
 * fills static fields that every static method reads, so an instance must be built before
 * showBugReportDialogIfExist or either post method is called. The stored report is cleared when
 * the user cancels, or after the background post returns. A second entry point sends a free-text
 * kaizen note with the same device and package fields.
 */
package net.quatetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Saves the stack trace of an uncaught exception and offers to post it
 * as a bug report on the next start.
 */

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Whichever handler was the default when this instance was built; each crash is passed on to
     * it after the trace is stored.
     */
    private Thread.UncaughtExceptionHandler mDefaultUEH;
    private static Context s_context;
    private static PackageInfo s_pInfo;

    public MyUncaughtExceptionHandler(Context context)
    {
        // Static, so each new instance replaces the context that all the static methods use.
        s_context = context;

        try {
            // On failure s_pInfo keeps its previous value, which stays null if no earlier instance
            // set it.
            s_pInfo = s_context.getPackageManager().getPackageInfo(s_context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Read at construction time, so installing this handler later does not make it wrap
        // itself.
        this.mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }


    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        try {
            // Storing comes first, so the trace is already written when the default handler takes
            // over the crash.
            saveState(e);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        mDefaultUEH.uncaughtException(thread, e);
    }


    private void saveState(Throwable e) throws FileNotFoundException
    {
        StackTraceElement[] stackArray = e.getStackTrace();
        StringBuilder builder = new StringBuilder();
        // Each frame becomes one line of the form class#method:line, for example
        // "net.quatetia.Main#onCreate:42"; only the top throwable's frames are kept, without its
        // message or cause.
        for (StackTraceElement stackElement : stackArray) {
            builder.append(stackElement.getClassName()).append("#");
            builder.append(stackElement.getMethodName()).append(":");
            builder.append(stackElement.getLineNumber());
            builder.append("\n");
        }

        Log.d("MyUncaught", builder.toString());

        // commit() writes to disk before it returns, as the default handler may kill the process
        // right after.
        SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(s_context);
        SharedPreferences.Editor editor = spr.edit();
        editor.putString("MyUncaughtExceptionHandler", builder.toString()).commit();
    }


    static public final void showBugReportDialogIfExist(final Activity activity)
    {
        // Uses the stored context rather than the activity, so the constructor must already have
        // run.
        SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(s_context);
        String body = spr.getString("MyUncaughtExceptionHandler", "");

        // An empty string is both the default and the value written after a report is handled, so
        // it means no pending report.
        if (!body.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("バグレポート");
            builder.setMessage("前回バグが発生しました。バグ発生状況を送信しよろしいですか？送信していただければ、今後のアプリ向上に役立てます。よろしくお願いします。");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling discards the stored report without sending it.
                    finish(dialog);
                }
            });
            builder.setPositiveButton("Post", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog closes and the thanks toast shows at once, without waiting for
                    // the request to finish.
                    postBugReportInBackground();
                    dialog.dismiss();
                    Toast.makeText(activity, "ありがとうございました", Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        }
    }


    // Posts the saved report, then clears it.
    static private void postBugReportInBackground()
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                postBugReport();
                // Runs after postBugReport returns, whether or not the request succeeded, because
                // request catches its own errors.
                PreferenceManager.getDefaultSharedPreferences(s_context).edit()
                        .putString("MyUncaughtExceptionHandler", "").apply();
            }
            })).start();
    }


    static private void postBugReport()
    {
        SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(s_context);
        String body = spr.getString("MyUncaughtExceptionHandler", "");

        // Every value is URL-encoded, as the package info holds spaces.
        String url = "http://bugreports.example/android/debug/index_get.php" + "?dev=" + encode(Build.DEVICE);
        url += "&mod=" + encode(Build.MODEL);
        // The SDK level is a plain integer, so it needs no encoding.
        url += "&sdk=" + String.valueOf(Build.VERSION.SDK_INT);
        url += "&tst=" + encode(s_pInfo.toString());
        url += "&pkg=" + s_pInfo.packageName;
        url += "&ver=" + s_pInfo.versionName;
        // The trace contains newlines, '#' and ':', and encoding keeps them from breaking the
        // query string.
        url += "&bug=" + encode(body);

        request(url);
    }


    /**
     * Returns the value unencoded if UTF-8 is unsupported; for example "Pixel 7" becomes
     * "Pixel+7".
     */
    static private String encode(String value)
    {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }


    /**
     * Rejoins the file's lines with CRLF; on any error it returns the text read up to that point.
     */
    static private String getFileBody(File filename)
    {
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(filename));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line).append("\r\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text.toString();
    }

    static private void finish(DialogInterface dialog)
    {
        SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(s_context);
        SharedPreferences.Editor editor = spr.edit();
        // The report is cleared before the dialog is dismissed.
        editor.putString("MyUncaughtExceptionHandler", "").apply();
        dialog.dismiss();
    }

    /**
     * Sends the note on a new thread so the caller never blocks on the network.
     */
    static public final void postKaizenReportInBackground (final String kaizen)
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                postKaizenReport(kaizen);
            }
        })).start();
    }

    static private void postKaizenReport (String kaizen)
    {
        String url = "http://bugreports.example/android/debug/kaizen_get.php" + "?dev=" + encode(Build.DEVICE);
        url += "&mod=" + encode(Build.MODEL);
        url += "&sdk=" + String.valueOf(Build.VERSION.SDK_INT);
        url += "&tst=" + encode(s_pInfo.toString());
        url += "&pkg=" + s_pInfo.packageName;
        url += "&ver=" + s_pInfo.versionName;
        // String.valueOf turns a null note into "null", so encode always receives a non-null
        // string.
        url += "&kaizen=" + encode(String.valueOf(kaizen));

        request(url);
    }


    /**
     * Concatenates the response lines with their line breaks dropped, and returns an empty or
     * partial string on any failure.
     */
    public static String request(String urlString)
    {
        StringBuffer sb = new StringBuffer("");
        HttpURLConnection urlConn = null;
        try {

            URL url = new URL(urlString);

            urlConn = (HttpURLConnection) url.openConnection();
            // An empty User-Agent is sent instead of the platform's default one.
            urlConn.setRequestProperty("User-Agent", "");
            urlConn.setRequestMethod("GET");
            urlConn.setDoInput(true);
            urlConn.connect();

            InputStream is = urlConn.getInputStream();
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the connection is always released once it has
            // been opened.
            if (urlConn != null) urlConn.disconnect();
        }
        return sb.toString();
    }

}
