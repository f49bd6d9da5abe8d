/*
 * Loads rows from a private CSV file into a DragListAdapter shown by a DragListView, and writes
 * the adapter's current order back to that file. onCreate must run first, since it sets the
 * adapter and separator that saveChange reads. The back key, toolbar arrow and save button save
 * and then finish, while cancel finishes without saving.
 */
package net.cynerel.base.sort

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import au.com.bytecode.opencsv.CSVReader
import net.cynerel.base.R
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets

class DragListActivity : AppCompatActivity() {

    private lateinit var adapter: DragListAdapter
    private var separator: Char = ' '

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor: SharedPreferences.Editor = prefs.edit()
        // The stored theme name, or the default when none is set, is written back so the key holds
        // a value afterwards; getIdentifier turns that name into a style id.
        val theme: String? = prefs.getString("theme_setting", "MyCustomTheme.Light")
        editor.putString("theme_setting", theme).apply()
        val themeId: Int = resources.getIdentifier(theme, "style", packageName)
        setTheme(themeId)
        setContentView(R.layout.drag_list_activity)
        val toolbar: Toolbar = findViewById(R.id.drag_list_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar.setNavigationOnClickListener(View.OnClickListener { v: View? ->
            saveChange()
            finish()
        })

        adapter = DragListAdapter(this)
        val listView: DragListView = findViewById(R.id.drag_list_list)
        listView.setAdapter(adapter)
        // Only the first character of the resource string is used, both here for reading and in
        // saveChange for joining fields.
        separator = resources.getString(R.string.csvSeparator)[0]
        try {
            val inputStream: InputStream = openFileInput(resources.getString(R.string.listFileName))
            val inputStreamReader: InputStreamReader = InputStreamReader(inputStream, "utf-8")
            val reader: CSVReader = CSVReader(inputStreamReader, separator, '"', 0)
            var rowData: Array<String>? = reader.readNext()
            // A row with one field ends reading, but a row of exactly two fields is skipped and
            // reading goes on.
            while (rowData != null && rowData.size > 1) {
                if (rowData.size > 3) {
                    // Columns feed the constructor in reverse order: row "a,b,c,hide" gives
                    // DragListItem("c", "b", "a", "hide"), and a three-field row gets "show" as
                    // its fourth value.
                    val item: DragListItem = DragListItem(rowData[2], rowData[1], rowData[0], rowData[3])
                    adapter.add(item)
                } else if (rowData.size > 2) {
                    val item: DragListItem = DragListItem(rowData[2], rowData[1], rowData[0], "show")
                    adapter.add(item)
                }
                rowData = reader.readNext()
            }
            reader.close()
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickSaveButton(view: View) {
        saveChange()
        finish()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Only this exit also sets RESULT_OK with the launching intent.
        setResult(Activity.RESULT_OK, intent)
        saveChange()
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickCancelButton(view: View) {
        finish()
    }

    fun saveChange() {
        // Writes one line per item in adapter order, in the column order onCreate reads back.
        val count: Int = adapter.getCount()
        var text: String = ""
        for (i in 0 until count) {
            val item: DragListItem = adapter.getItem(i) as DragListItem
            text += item.getmRssAddress()
            text += separator
            text += item.getmSubTitle()
            text += separator
            text += item.getmTitleToSave()
            text += separator
            text += item.getmShow()
            text += "\n"
        }
        try {
            // MODE_PRIVATE replaces the whole file, so an empty adapter leaves an empty file.
            val outputStream: FileOutputStream = openFileOutput(
                resources.getString(R.string.listFileName),
                MODE_PRIVATE
            )
            outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        } catch (ex: IOException) { }
    }
}
