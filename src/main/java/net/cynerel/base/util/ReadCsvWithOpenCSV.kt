/*
 * Reads an asset CSV after its header row into a map from the third column to the second parsed as
 * a Double; rows under six fields are skipped, and a repeated key keeps its last value.
 */
package net.cynerel.base.util

import android.content.Context
import au.com.bytecode.opencsv.CSVReader
import java.io.InputStreamReader

fun Context.readCsvWithOpenCSV(fileName: String): Map<String, Double> {
    val inputStream = this.assets.open(fileName)
    val reader = CSVReader(InputStreamReader(inputStream))
    val map: MutableMap<String, Double> = mutableMapOf()
    var line: Array<String>? = reader.readNext() // 1行目は処理しない
    line = reader.readNext() // 2行目から処理
    while (line != null) {
        if (line.size >= 6)
            map[line[2]] = line[1].toDouble()
        line = reader.readNext()
    }
    reader.close()
    return map
}
