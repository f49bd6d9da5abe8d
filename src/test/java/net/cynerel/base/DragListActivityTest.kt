/*
 * Robolectric tests of the order screen: each writes three list rows, the third with no show
 * column, opens DragListActivity and drives its DragListView directly. The list file is read back
 * after onBackPressed, with every row carrying an explicit show or hide.
 */
package net.cynerel.base

import android.os.SystemClock
import android.view.MotionEvent
import net.cynerel.base.sort.DragListActivity
import net.cynerel.base.sort.DragListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DragListActivityTest {
    private val a = "http://a.example/rss,http://a.example/,サイトA"
    private val b = "http://b.example/rss,http://b.example/,サイトB"
    private val c = "http://c.example/rss,http://c.example/,サイトC"

    private fun open(): Pair<DragListActivity, DragListView> {
        writeListFile("$a,show\n$b,hide\n$c\n")
        val activity = Robolectric.buildActivity(DragListActivity::class.java).setup().get()
        return activity to activity.findViewById(R.id.drag_list_list)
    }

    private fun DragListView.touch(action: Int, row: Int) {
        // The vertical middle of the child at that index, with x fixed at 10, so pointToPosition
        // finds that row.
        val y = getChildAt(row).let { (it.top + it.bottom) / 2f }
        val now = SystemClock.uptimeMillis()
        onTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0))
    }

    @Test
    fun aRowDraggedToANewPlaceIsWrittenInThatOrder() {
        val (activity, list) = open()
        // Calls the long-press listener directly to start a drag from row 0.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
        list.touch(MotionEvent.ACTION_MOVE, 1)
        list.touch(MotionEvent.ACTION_MOVE, 2)
        list.touch(MotionEvent.ACTION_UP, 2)
        activity.onBackPressed()
        // Row a moves from 0 to 1 to 2, so b and c shift up; c, written without a column, comes
        // back with show.
        assertEquals(listOf("$b,hide", "$c,show", "$a,show"), readListFile())
    }

    @Test
    fun aTapSwitchesShowAndHideAndTheTabsFollow() {
        val (activity, list) = open()
        list.performItemClick(list.getChildAt(0), 0, 0)
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals(0.3f, list.adapter.getView(0, null, list).findViewById<android.view.View>(R.id.drag_list_item_container).alpha)
        activity.onBackPressed()
        assertEquals(listOf("$a,hide", "$b,show", "$c,show"), readListFile())
        // Only rows left shown become tabs, in file order.
        assertEquals(listOf("サイトB", "サイトC"), SiteList(context).sitesArray.map { it.title })
    }
}
