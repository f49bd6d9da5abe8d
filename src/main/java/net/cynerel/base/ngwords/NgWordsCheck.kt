package net.cynerel.base.ngwords

import android.content.Context

import androidx.preference.PreferenceManager

class NgWordsCheck(var context: Context){

    var ngWords: List<String> = ArrayList()

    init {
        val ngWordstmp = PreferenceManager.getDefaultSharedPreferences(context).getString("ng_words", "").toString()
        if(ngWordstmp != "") {
            // Words are stored tab-separated; the trimmed string is split on tabs, so an empty
            // stored value leaves the list empty rather than holding one empty word.
            ngWords = ngWordstmp.trim().split("\t").toMutableList()
        }
    }

    fun isOk(title: String): Boolean {
        ngWords.forEach {
            // Plain substring match, case-sensitive.
            if(title.contains(it)) {
                return false
            }
        }
        return true
    }

    fun isNg(title: String): Boolean {
        return false
    }

}
