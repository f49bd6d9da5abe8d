/*
 * Sets up recent-search suggestions that store query strings, under the authority read from
 * resources, and does this only when a context is available.
 */
package net.cynerel.base.search

import android.content.SearchRecentSuggestionsProvider

import net.cynerel.base.R

class SearchProvider : SearchRecentSuggestionsProvider() {
    override fun onCreate(): Boolean {
        val context = context
        if (context != null) {
            val authority = context.getString(R.string.authority)
            setupSuggestions(authority, MODE)
        }
        return super.onCreate()
    }

    companion object {
        const val MODE = DATABASE_MODE_QUERIES
    }
}
