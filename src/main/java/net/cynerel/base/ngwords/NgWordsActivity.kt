/*
 * Shows the user's NG words as a list and lets them add, edit, delete or clear them, keeping the
 * list and the "ng_words" preference in step. The words are stored as one tab-joined string, such
 * as "foo\tbar", which onCreate splits into list rows through ngWordsList. A zero-height header
 * row sits before the words, so each list position is one more than the word's index in the stored
 * string; the edit dialog subtracts that one. A footer row and the drawer or toolbar menu open the
 * add dialog, and a tap on a word opens the edit dialog. Both dialogs write the preference
 * themselves as soon as OK or delete is pressed.
 */
package net.cynerel.base.ngwords

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import net.cynerel.base.ListItem
import net.cynerel.base.R
import net.cynerel.base.RssListAdapter

/**
 * Serves as its own long-click listener for list rows and its own listener for the drawer's menu
 * items.
 */
class NgWordsActivity : AppCompatActivity(), AdapterView.OnItemLongClickListener, NavigationView.OnNavigationItemSelectedListener {

    private lateinit var toolbar: Toolbar

    private var mSearchView: SearchView? = null
    private var searchWord: String? = null
    private lateinit var mItems: ArrayList<ListItem>
    private lateinit var listView: ListView
    private lateinit var mAdapter: NgWordsListAdapter
    /**
     * Inflated in onCreate and added as a selectable footer, so a tap on it reaches the item click
     * listener with a negative id.
     */
    var footerView: View? = null
    private var offset = 0

    private lateinit var navigationView: NavigationView
    private lateinit var mDrawerLayout: DrawerLayout
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Read from the "oneHand" preference in onCreate; when set, the header gets a height and the
     * list scrolls past it after each load.
     */
    private var inOneHandMode = false

    companion object {
        private const val ITEM_PER_PAGE = 100

        /**
         * pActivity must be a FragmentActivity, because both dialogs are shown through its
         * supportFragmentManager.
         */
        fun setOnItemClickListener(pListView: ListView?, pActivity: Context) {
            pListView!!.setOnItemClickListener { adapterView, view, i, l ->
                if (l < 0) {
                    // A negative id here comes from the footer row, which was added without an
                    // adapter item. The ListView wraps mAdapter in a HeaderViewListAdapter because
                    // it has a header and a footer, so the NG word adapter is unwrapped here
                    // before the add dialog is given it.
                    val ad = (pListView.adapter as HeaderViewListAdapter).wrappedAdapter as NgWordsListAdapter
                    // リスト操作可のダイアログ
                    val dialog = AddNgWordsDialogFragment(ad)
                    dialog.show((pActivity as FragmentActivity).supportFragmentManager, "simple")
                } else {
                    // For a word row, the clicked position (header included) and the word are
                    // passed on; the edit dialog later uses that position to find both the row
                    // view and the stored word.
                    val lv = adapterView as ListView
                    val item = lv.getItemAtPosition(i) as ListItem
                    val ngWord = item.title as String
                    // リスト操作可のダイアログ
                    val dialog = EditNgWordsDialogFragment(ngWord, i)
                    dialog.show((pActivity as FragmentActivity).supportFragmentManager, "simple")
                }
            }
        }
    }

    /**
     * OnItemLongClickListener method. Removes a list item after confirmation.
     * @param pAdapterView View instance that triggered the callback
     * @param pView View that was long clicked
     * @param pPosition Position of the List Item View that was selected.
     * @param pId ID of List Item View that was selected.
     * @return False for header and footer rows, true otherwise.
     */
    override fun onItemLongClick(pAdapterView: AdapterView<*>, pView: View, pPosition: Int, pId: Long): Boolean {
        // Header and footer rows report a negative id, so they return false and the long click is
        // not consumed.
        if (pId < 0) return false
        val lv = pAdapterView as ListView
        // The dialog below opens only when this item has a non-empty articleUrl; otherwise nothing
        // is shown, but the click is still reported as handled.
        val id = ((lv.getItemAtPosition(pPosition)) as ListItem).articleUrl
        val title = ((lv.getItemAtPosition(pPosition)) as ListItem).title as String

        if (!TextUtils.isEmpty(id)) {
            // show dialog
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
            alertDialog.setTitle("履歴から削除")
            alertDialog.setMessage("「" + title + "」を削除します")
            // Removal happens only from the Yes button, with the position captured at the time of
            // the long click.
            alertDialog.setPositiveButton("Yes") { _: DialogInterface?, _: Int -> delete(id, lv, pPosition) }
            alertDialog.setNegativeButton("Cancel") { _: DialogInterface?, _: Int -> }
            alertDialog.show()
        }
        return true
    }

    /**
     * Remove an item from the ListView
     * @param pId URL of the item (unused)
     * @param pListView reference to ListView to remove the item from
     * @param pPosition Position in ListView of the item to remove
     */
    fun delete(pId: String?, pListView: ListView, pPosition: Int) {
        (((pListView.adapter as HeaderViewListAdapter).wrappedAdapter) as RssListAdapter).remove(pListView.getItemAtPosition(pPosition) as ListItem)
    }

    /**
     * Shared by the drawer and the toolbar menu; both menu ids lead to the same actions as the
     * options menu, and the drawer is always closed afterward.
     */
    override fun onNavigationItemSelected(pItem: MenuItem): Boolean {
        when (pItem.itemId) {
            R.id.menu_item_add -> {
                // リスト操作可のダイアログ
                val dialog = AddNgWordsDialogFragment(mAdapter)
                dialog.show(supportFragmentManager, "simple")
            }
            R.id.menu_item_delete_all -> {
                deleteAllDialogShow()
            }
        }
        mDrawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The parent handler is called first, but its result is ignored, and true is returned for
     * every item, handled or not.
     */
    override fun onOptionsItemSelected(pItem: MenuItem): Boolean {
        super.onOptionsItemSelected(pItem)
        when (pItem.itemId) {
            R.id.menu_item_add -> {
                // リスト操作可のダイアログ
                val dialog = AddNgWordsDialogFragment(mAdapter)
                dialog.show(supportFragmentManager, "simple")
            }
            R.id.menu_item_delete_all -> {
                deleteAllDialogShow()
            }
        }
        return true
    }

    /**
     * Deletion of everything waits for Yes; Cancel dismisses the dialog and changes nothing.
     */
    private fun deleteAllDialogShow() {
        // ダイアログ
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
        alertDialog.setTitle("削除の確認")
        alertDialog.setMessage("すべてのNGワードを削除します")
        alertDialog.setPositiveButton("Yes") { _: DialogInterface?, _: Int -> deleteAll(listView) }
        alertDialog.setNegativeButton("Cancel") { _: DialogInterface?, _: Int -> }
        alertDialog.show()
    }

    /**
     * リストを全削除する
     */
    fun deleteAll(pListView: ListView?) {
        (((pListView!!.adapter as HeaderViewListAdapter).wrappedAdapter) as NgWordsListAdapter).clear()
        // The adapter has already been cleared by this point; storing an empty string then makes
        // ngWordsList treat the list as having no words on the next load.
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sp.edit()
        editor.putString("ng_words", "").apply()

    }

    /**
     * The theme must be set before setContentView so the layout inflates with it.
     */
    public override fun onCreate(pSavedInstanceState: Bundle?) {
        super.onCreate(pSavedInstanceState)

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val defaultThemeName = "MyCustomTheme.Light"
        val themeName = sp.getString("theme_setting", defaultThemeName)
        // The theme style is looked up by the name held in "theme_setting", falling back to
        // "MyCustomTheme.Light" when the setting is absent.
        val resId = resources.getIdentifier(themeName, "style", packageName)
        setTheme(resId)
        setContentView(R.layout.ng_words)

        // ツールバー
        toolbar = findViewById(R.id.ng_words_tool_bar)
        // 戻るボタンを表示する場合
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)

        // ナビゲーションアイコンにリスナーを設定する場合
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.title = getString(R.string.ng_words)
        toolbar.inflateMenu(R.menu.ng_words_menu)
        // Toolbar menu clicks go through the same handler as the drawer, which also closes the
        // drawer, and the listener then reports them as not consumed.
        toolbar.setOnMenuItemClickListener{ menuItem: MenuItem ->
            onNavigationItemSelected(menuItem)
            return@setOnMenuItemClickListener false
        }

        mDrawerLayout = findViewById(R.id.ng_words_drawer_layout)
        navigationView = findViewById(R.id.ng_words_navigation_view)
        navigationView.setNavigationItemSelectedListener(this)

        listView = findViewById(R.id.ng_words_list)
        listView.onItemLongClickListener = this
        mItems = ArrayList()
        mAdapter = NgWordsListAdapter(this, mItems)
        inOneHandMode = sp.getBoolean("oneHand", false)
        // The empty header takes list position 0, which is why word rows start at position 1 and
        // stored indexes are position minus one.
        val header = TextView(this)
        header.text = ""
        header.height = 0
        // Added as not selectable, so taps on the header do not reach the item click listener.
        listView.addHeaderView(header, null, false)
        // In one-hand mode the header is 400 pixels tall, and setSelection(1) scrolls the first
        // word row to the top.
        if (inOneHandMode) {
            header.height = 400
            listView.setSelection(1)
        }
        val footerInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        footerView = footerInflater.inflate(R.layout.ng_words_footer, null)

        // Header and footer are added before the adapter is set; the ListView then wraps mAdapter,
        // which every cast to HeaderViewListAdapter in this class relies on.
        listView.addFooterView(footerView, null, true)
        listView.adapter = mAdapter
        // The listener is installed through the companion so it receives this activity for showing
        // dialogs.
        setOnItemClickListener(listView, this)

        ngWordsList()
    }

    /**
     * NG ワードリスト表示
     **/
    fun ngWordsList() {
        // Reads the tab-joined words and adds one ListItem per word to mAdapter, in stored order;
        // an empty or missing value adds no rows.
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val ngWords = sp.getString("ng_words","")
        if (ngWords.toString()!=""){
            // The string is trimmed and then split on tabs, so "foo\tbar" gives two rows, "foo"
            // and "bar", at list positions 1 and 2.
            val list: MutableList<String> = ngWords.toString().trim().split("\t").toMutableList()
            if (list.size > 0) {
                for (i in 0 until list.size) {
                    var item = ListItem()
                    item.title = list[i]
                    mAdapter.add(item)
                }
            }
            // Scrolls back past the tall header after rows are added, just as onCreate does.
            if (inOneHandMode) listView.setSelection(1)
        }
    }

    /**
     * 呼び出し元画面へ戻る際に結果を返す
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Returns the intent that started this activity as the result, with RESULT_OK.
        setResult(RESULT_OK, intent)
        finish()
    }


    /**
     * リスト項目追加ダイアログ
     */
    class AddNgWordsDialogFragment (adapter: NgWordsListAdapter? = null) : DialogFragment(){
        /**
         * The adapter is held through the constructor. A fragment that the system recreates has
         * none, and takes the list's adapter from its activity.
         */
        private val mAdapter: NgWordsListAdapter? = adapter
        /**
         * Builds the add dialog with an empty text field; the OK handler updates both the list and
         * the stored preference.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity)

            val inflater = requireActivity().layoutInflater
            val dialogView = inflater.inflate(R.layout.ng_words_edit_dialog, null)
            val editView = dialogView.findViewById<EditText>(R.id.ng_word)
            editView.setText("")

            builder.setView(dialogView)
                .setTitle("追加")
                // Add action buttons
                .setPositiveButton("OK") { _, _ ->
                    val dstText = dialogView.findViewById<EditText>(R.id.ng_word).text.toString()
                    // Empty input is ignored: no row is added and the preference is left
                    // unchanged.
                    if (dstText!="") {
                        // Textが空じゃない場合
                        var item = ListItem()
                        item.title = dstText
                        (mAdapter ?: (requireActivity().findViewById<ListView>(R.id.ng_words_list).adapter as HeaderViewListAdapter)
                            .wrappedAdapter as NgWordsListAdapter).add(item)
                        val sp = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                        val ngWords = sp.getString("ng_words","")
                        // The new word is appended to the stored string. With "foo" stored and
                        // "bar" entered, the result is "foo\tbar"; with nothing stored, just "bar"
                        // is written.
                        return@setPositiveButton if (ngWords.toString()!=""){
                            val list: MutableList<String> = ngWords.toString().split("\t").toMutableList()
                            list.add(dstText.toString())
                            sp.edit().putString("ng_words", list.joinToString("\t")).apply()
                        }else{
                            sp.edit().putString("ng_words", dstText.toString()).apply()
                        }
                    }
                }
                .setNegativeButton("Cancel") { dialog, id ->
                }
            // Focus is requested on the field before the dialog is returned, so the keyboard call
            // below has a focused view to target.
            val alert = builder.create()
            // フォーカス設定
            editView.requestFocus()

            // ソフト キーボードを表示
            val handler = Handler(Looper.getMainLooper())
            // The keyboard is requested 150 ms later on the main thread, after the dialog has had
            // time to appear.
            handler.postDelayed({
                showKeyboard(editView)
            }, 150L)
            return alert
        }

        // ソフト キーボードを表示
        fun showKeyboard(editview: EditText) {
            // InputMethodManager インスタンス取得
            val inputMethodManager =
                editview.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

            // ソフト キーボードを表示
            inputMethodManager?.showSoftInput(editview, InputMethodManager.SHOW_IMPLICIT)
        }
    }
    /**
     * リスト項目編集・削除ダイアログ
     */
    class EditNgWordsDialogFragment () : DialogFragment(){
        /** The word and its row are kept in the arguments, which a recreated fragment gets back. */
        constructor(pText: String, pPosition: Int) : this() {
            // The arguments bundle holds the word and its list position, and every getter below
            // reads from it.
            arguments = Bundle().apply {
                putString("ngWord", pText)
                putInt("position", pPosition)
            }
        }

        /**
         * Falls back to an empty string when the arguments have no "ngWord" entry.
         */
        private val ngWord: String get() = requireArguments().getString("ngWord", "")
        /**
         * Looked up in the host activity on every access rather than held in a field.
         */
        private val listView: ListView get() = requireActivity().findViewById(R.id.ng_words_list)
        /**
         * The tapped row's view, found in the activity's list; its "titleTextView" child is
         * updated directly.
         */
        private val rowView: View get() = listView.getChildAt(position - listView.firstVisiblePosition)
        /**
         * This is the list position and so includes the header row: the first word is at position
         * 1.
         */
        private val position: Int get() = requireArguments().getInt("position")
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity)
            // ユーザー設定用xmlの読み込みとViewの生成
            val inflater = requireActivity().layoutInflater
            val dialogView = inflater.inflate(R.layout.ng_words_edit_dialog, null)
            val editView = dialogView.findViewById<EditText>(R.id.ng_word)
            editView.setText(ngWord)

            builder.setView(dialogView)
                .setTitle("編集")
                // Add action buttons
                .setPositiveButton("OK") { _, _ ->
                    val dstText = dialogView.findViewById<EditText>(R.id.ng_word).text // 入力テキストを取り出す
                    // Converts the list position into a child index among the rows now on screen;
                    // position 5 with firstVisiblePosition 3 gives child 2. The row's title view
                    // is then found by its "titleTextView" tag.
                    val v = (rowView.findViewWithTag<View>("titleTextView") as TextView)
                    // 表示テキストの編集
                    v.text = dstText.toString()
                    (listView.getItemAtPosition(position) as ListItem).title = dstText.toString()
                    // After the row and its ListItem are changed, the stored string is rewritten
                    // so the same word is replaced there too.
                    val sp = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                    val ngWords = sp.getString("ng_words","").toString()
                    if (ngWords!="") {
                        // Position minus one skips the header; editing the row at position 3
                        // replaces the third stored word, at index 2.
                        val list: MutableList<String> = ngWords.trim().split("\t").toMutableList()
                        // リスト内のテキストの編集
                        list[position - 1] = dstText.toString()
                        sp.edit().putString("ng_words", list.joinToString("\t")).apply()
                    }

                }
                .setNegativeButton("Cancel") { _, _ ->
                }
                .setNeutralButton("削除") { _, _ ->
                    // 設定からデータの削除処理
                    val sp = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                    // Deletion rewrites the stored string without the word at position minus one,
                    // and then removes the matching ListItem from the wrapped adapter.
                    val list: MutableList<String> = "${sp.getString("ng_words", null)}".trim().split("\t").toMutableList()
                    list.removeAt(position-1)
                    sp.edit().putString("ng_words", list.joinToString("\t")).apply()

                    ((listView.adapter as HeaderViewListAdapter).wrappedAdapter as NgWordsListAdapter)
                        .remove(listView.getItemAtPosition(position) as ListItem)

                }
            val alert = builder.create()
            // フォーカス設定
            editView.requestFocus()

            // ソフト キーボードを表示
            val handler = Handler(Looper.getMainLooper())
            // Same delayed keyboard request as the add dialog: 150 ms on the main looper after the
            // dialog is built.
            handler.postDelayed({
                showKeyboard(editView)
            }, 150L)
            return alert
        }
        // ソフト キーボードを表示
        fun showKeyboard(editview: EditText) {
            // InputMethodManager インスタンス取得
            val inputMethodManager =
                editview.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

            // ソフト キーボードを表示
            inputMethodManager?.showSoftInput(editview, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
