package net.cynerel.base

import android.os.Looper
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import net.cynerel.stub.StubServer
import org.robolectric.Shadows.shadowOf

/** The stub, started once for the whole run and set as the JVM's HTTP proxy. */
object Stub {
    /**
     * The stub is started on first access, so each test touches it before any screen makes a
     * request.
     */
    val server: StubServer by lazy { StubServer.startAsProxy() }
}

/** Runs the main looper until the condition holds, while the IO threads do their work. */
fun waitFor(timeoutMillis: Long = 20000, condition: () -> Boolean) {
    // On timeout, check() throws IllegalStateException("timed out").
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Results that IO threads post to the main looper are only delivered when it idles, so it
        // idles every round.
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

/**
 * The list has header and footer views, so its adapter wraps the RssListAdapter.
 */
fun rssAdapter(list: ListView): RssListAdapter = (list.adapter as HeaderViewListAdapter).wrappedAdapter as RssListAdapter

fun items(list: ListView): List<Any> = rssAdapter(list).let { adapter -> (0 until adapter.count).map { adapter.getItem(it)!! } }

/**
 * Only ListItem rows count; ad rows are skipped.
 */
fun titles(list: ListView): List<String> = items(list).filterIsInstance<ListItem>().map { it.title.toString() }

val context: android.content.Context get() = org.robolectric.RuntimeEnvironment.getApplication()

fun prefs(): android.content.SharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)

fun writeListFile(text: String) = context.openFileOutput("site_list.csv", 0).use { it.write(text.toByteArray()) }

/**
 * Blank lines are dropped, including the one after the final newline.
 */
fun readListFile(): List<String> = context.openFileInput("site_list.csv").bufferedReader().readLines().filter { it.isNotEmpty() }

/** Starts MainActivity as the launcher does and waits until the tab in front shows its articles. */
fun launchMain(): MainActivity {
    Stub.server
    val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val pager = activity.findViewById<ViewPager>(R.id.viewpager)
    waitFor { (pager.adapter?.count ?: 0) > 0 && frontList(pager)?.let { items(it).isNotEmpty() } == true }
    return activity
}

fun MainActivity.pager(): ViewPager = findViewById(R.id.viewpager)

fun MainActivity.front(): ListView = frontList(pager())!!

/** The row view at a list position (headers counted), as the ListView shows it. */
fun ListView.row(position: Int): android.view.View = getChildAt(position - firstVisiblePosition) ?: adapter.getView(position, null, this)

fun ListView.clickRow(position: Int) = performItemClick(row(position), position, adapter.getItemId(position))

fun ListView.longPressRow(position: Int) =
    onItemLongClickListener.onItemLongClick(this, row(position), position, adapter.getItemId(position))

/**
 * Throws NoSuchElementException when no ListItem has that title.
 */
fun ListView.positionOf(title: String) = (0 until adapter.count).first { (adapter.getItem(it) as? ListItem)?.title == title }

fun latestToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

fun latestDialog(): android.app.AlertDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
