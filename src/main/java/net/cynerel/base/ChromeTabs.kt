package net.cynerel.base

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

object ChromeTabs {
    /**
     * Opens the URL in a Custom Tab.
     */
    fun lanchChromeTabs(context: Context, url: String) {
        // A default builder: no toolbar colour, share item or close-button option is set.
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }
}
