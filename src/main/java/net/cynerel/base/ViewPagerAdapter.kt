/*
 * Gives a ViewPager one ListView page per SiteList entry. Each page starts with a progress header,
 * plus an optional blank spacer, over an empty RssListAdapter. An RssParserCoroutine then fills
 * that adapter. Each page's coroutine is stored under its ListView, so destroyItem cancels the
 * parser of a removed page and jobCancel cancels all of them. Page count and titles come straight
 * from SiteList, and the context must be a MainActivity.
 */
package net.cynerel.base

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.preference.PreferenceManager
import androidx.viewpager.widget.PagerAdapter

class ViewPagerAdapter(
        private val context: Context,
        private val mSiteList: SiteList
) : PagerAdapter() {
    /**
     * The page created most recently, which need not be the page on screen.
     */
    var listView: ListView? = null
    /**
     * Each shown page's parser, by its ListView: destroyItem stops that page's one, jobCancel all.
     */
    private val rssParserCoroutines = HashMap<ListView, RssParserCoroutine>()

    fun getTitle(position: Int): String {
        return mSiteList.getTitle(position)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mSiteList.getTitle(position)
    }

    fun clearAlreadyGet() {
        mSiteList.clearAlreadyGet()
    }

    override fun getCount(): Int {
        return mSiteList.count
    }

    /**
     * Pages are the ListView objects returned by instantiateItem, so comparing identity is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun startUpdate(view: ViewGroup) {}

    override fun instantiateItem(pager: ViewGroup, position: Int): Any {
        val listView = ListView(context)
        this.listView = listView

        listView.setPadding(0, 0, 0, 0)
        listView.setFadingEdgeLength(0)
        listView.setDivider(null)
        listView.dividerHeight = 0

        val pref    = PreferenceManager.getDefaultSharedPreferences(context)
        val oneHand = pref.getBoolean("oneHand", false)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val progress = inflater.inflate(R.layout.progress_bar, null)

        progress.setPadding(0, 200, 0, 0)
        // The progress view is the first header, padded 200 px from the top and not selectable.
        listView.addHeaderView(progress, null, false)

        // In one-hand mode a blank 400 px header pushes the items further down the screen.
        if (oneHand) {
            val header = TextView(context).apply {
                setText("")
                height = 400
            }

            listView.addHeaderView(header, null, false)
        }

        listView.isNestedScrollingEnabled = true

        val values  = ArrayList<Any>()
        val adapter = RssListAdapter(context, values)

        listView.adapter = adapter

        pager.addView(listView)

        // This cast fails unless the adapter was built with a MainActivity context.
        val activity = context as MainActivity

        val rssParserCoroutine = RssParserCoroutine(activity, adapter, listView, pager, mSiteList, position, progress)
        rssParserCoroutines[listView] = rssParserCoroutine
        rssParserCoroutine.execute()

        return listView
    }

    override fun destroyItem(pager: ViewGroup, position: Int, view: Any) {
        pager.removeView(view as ListView)
        // If the page has no tracked parser, remove returns null and nothing is cancelled.
        rssParserCoroutines.remove(view)?.cancel()
    }

    override fun finishUpdate(view: ViewGroup) {}

    /**
     * Returns no saved state, so pages are rebuilt and reloaded when the pager is recreated.
     */
    override fun saveState(): Parcelable? {
        return null
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

    fun jobCancel() {
        // Cancels every tracked page's parser but leaves the map entries in place.
        rssParserCoroutines.values.forEach { it.cancel() }
    }
}
