/*
 * Launches the app as a launcher would, waits for the front tab to load, and prints the toolbar
 * title, the tab names, the current tab and each row's title and date. It asserts nothing beyond
 * the launch intent existing and the wait succeeding. main runs it through JUnitCore, prints any
 * failure traces and exits with 0 on success or 1 on failure.
 */
package net.cynerel.base

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the stub, then MainActivity under Robolectric through its launch
 * intent; once the feeds have loaded it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Stub.server
        val context = RuntimeEnvironment.getApplication()
        // !! fails the run if the package has no launch intent.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        // Both conditions are needed: the pager must have pages, and the ListView in front must
        // hold items.
        waitFor { (pager.adapter?.count ?: 0) > 0 && frontList(pager)?.let { items(it).isNotEmpty() } == true }
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        println("== " + activity.findViewById<Toolbar>(R.id.tool_bar).title)
        println("tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        println("-- " + tabs.getTabAt(pager.currentItem)!!.text)
        val list = frontList(pager)!!
        val adapter = rssAdapter(list)
        for (i in 0 until adapter.count) {
            val row = adapter.getView(i, null, list)
            // Ad rows use other view ids, so each lookup falls back to the ad title and subtitle.
            val title = row.findViewById<TextView>(R.id.item_title) ?: row.findViewById(R.id.ad_title)
            val date = row.findViewById<TextView>(R.id.item_date) ?: row.findViewById(R.id.ad_sub_title)
            println("* ${title.text}\n    ${date.text.toString().replace("\n", " / ")}")
        }
        Stub.server.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
