/*
 * Turns hiragana into katakana by adding 0x60 to each code point from U+3041 to U+3093, for
 * example あ (U+3042) becomes ア (U+30A2).
 */
package net.cynerel.base

object StringConvert {
    /**
     * 全角ひらがなを全角カタカナに変換
     * @param str 元文字列
     * @return 変換後文字列
     */
    fun hiraganaToKatakana(str: String): String {
        return str.map {
            val c = it.toInt()
            var result = c
            // Characters outside this range pass through unchanged.
            if (0x3041 <= c && c < 0x3094) {
                result += 0x60
            }
            result.toChar()
        }.joinToString("")
    }
}
