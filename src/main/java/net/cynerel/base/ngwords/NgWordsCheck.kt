package net.cynerel.base.ngwords

import android.content.Context

import androidx.preference.PreferenceManager

class NgWordsCheck(var context: Context){

    var ngWords: List<String> = ArrayList()

    init {
        val ngWordstmp = PreferenceManager.getDefaultSharedPreferences(context).getString("ng_words", "").toString()
        if(ngWordstmp != "") {
            // Words are stored tab-separated; the trimmed string is split on tabs and empty words
            // (a blank value, two tabs in a row) are dropped, as every title contains one.
            ngWords = ngWordstmp.trim().split("\t").filter { it != "" }.toMutableList()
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
