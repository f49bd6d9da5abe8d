package net.cynerel.base

import android.os.Looper
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import net.cynerel.stub.StubServer
import org.robolectric.Shadows.shadowOf

/** The stub, started once for the whole run and set as the JVM's HTTP proxy. */
object Stub {
    val server: StubServer by lazy { StubServer.startAsProxy() }
}

/** Runs the main looper until the condition holds, while the IO threads do their work. */
fun waitFor(timeoutMillis: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** The ListView of the tab in front. */
fun frontList(pager: ViewPager): ListView? =
    (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<ListView>()
        .firstOrNull { it.left == pager.currentItem * pager.width }

fun rssAdapter(list: ListView): RssListAdapter = (list.adapter as HeaderViewListAdapter).wrappedAdapter as RssListAdapter

fun items(list: ListView): List<Any> = rssAdapter(list).let { adapter -> (0 until adapter.count).map { adapter.getItem(it)!! } }

fun titles(list: ListView): List<String> = items(list).filterIsInstance<ListItem>().map { it.title.toString() }
