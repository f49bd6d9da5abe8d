/*
 * Hosts the app's settings screen. The activity applies the stored theme, sets up a toolbar and
 * installs a preference fragment, and the fragment links each setting to its side effect. Theme
 * choices restart the activity so that onCreate applies the new style. Night-mode choices go to
 * AppCompatDelegate, and the history size trims the history database. The site-list reset runs a
 * GetCsvCoroutine, which the fragment cancels when it is destroyed, and the display_tab entry
 * hands result code 103 back to the caller and closes the screen.
 */
package net.cynerel.base

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import net.cynerel.base.history.HistoryDB

class MyPreference : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 環境設定: テーマ設定の値を保存し直し、テーマ用idに反映する
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var themeSettingVal: String?
        val editor = prefs.edit()
        // The stored theme name, falling back to MyCustomTheme.Light, is written straight back so
        // the key exists from the first launch on; the same name is then looked up as a style
        // resource of this package.
        themeSettingVal = prefs.getString("theme_setting","MyCustomTheme.Light")
        editor.putString("theme_setting", themeSettingVal).apply()
        // setTheme has to run before setContentView, otherwise the layout would be inflated with
        // the previous theme.
        setTheme(resources.getIdentifier(themeSettingVal, "style", packageName))
        setContentView(R.layout.pref_with_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.pref_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.title = "環境設定"

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy over it.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.content_frame, MyPreferenceFragment.newInstance())
                    .commit()
        }
    }

    /**
     * Returning false reports that this activity does not handle requests to open a nested
     * preference screen.
     */
    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home and is treated like the back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    class MyPreferenceFragment : PreferenceFragmentCompat() {
        /**
         * Stays null until the user confirms a reset; it is kept so onDestroy can cancel a reset
         * that is still running.
         */
        private var mGetCsvCoroutine: GetCsvCoroutine? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)

            // Result code 103 is set for the activity that started this screen before the screen
            // closes.
            findPreference<Preference>("display_tab")?.setOnPreferenceClickListener {
                requireActivity().setResult(103)
                requireActivity().finish()
                true
            }
            // Returning false lets the preference's own click handling continue after the dialog
            // is shown.
            findPreference<Preference>("site_list_reset")!!.setOnPreferenceClickListener {
                showResetDialog()
                false
            }
            // テーマ(デザイン)変更時は設定画面を起動し直して反映する
            findPreference<Preference>("theme_setting")?.setOnPreferenceChangeListener { _, _ ->
                (activity as AppCompatActivity?)?.delegate?.applyDayNight()
                // CLEAR_TOP with NEW_TASK replaces the running settings activity with a fresh one
                // whose onCreate reads the theme again; returning true lets the new value be
                // stored.
                val intent = Intent(activity, MyPreference::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                true
            }
            // Preferenceで保存されている値とシステムで必要なモードの数値はちがうため分岐が必要
            findPreference<Preference>("theme_system_setting")!!.setOnPreferenceChangeListener { _, newValue ->
                when (newValue) {
                    "Light" -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                    "Dark" -> {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                    "System default" -> {
                        // On API 28 and below the auto-battery mode is used, so night mode follows
                        // battery saver instead of a system dark setting.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Android 9以下はバッテリーセーバーに連動
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                        } else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                        }
                    }
                }
                (requireActivity() as AppCompatActivity).delegate.applyDayNight()
                // Any value other than the three labels leaves the default night mode unchanged;
                // returning true stores the chosen label.
                true
            }
            findPreference<Preference>("history_size")!!.setOnPreferenceChangeListener { _, newValue ->
                val db = HistoryDB(activity)
                // The chosen size is parsed from its string form and passed straight to deleteOld,
                // and the database is closed before the change is accepted.
                db.deleteOld(newValue.toString().toInt())
                db.close()
                true
            }
            // A missing siteListSize counts as 10, so the tab entry stays unless a size of 0 or 1
            // was stored.
            if (PreferenceManager.getDefaultSharedPreferences(requireActivity()).getInt("siteListSize", 10) <= 1) { // サイトが1つ以下ならタブ表示設定は不要なので削除
                val preference: Preference? = findPreference("display_tab")
                val preferenceCategory = preferenceScreen
                preferenceCategory.removePreference(preference!!)
            }
        }

        override fun onDestroy() {
            // Cancelling here stops a running list reset from carrying on after the fragment is
            // gone.
            mGetCsvCoroutine?.cancel()
            super.onDestroy()
        }

        fun showResetDialog() {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("サイトリストのリセット")
            builder.setMessage("新しいサイトリストを取得します。表示・非表示設定と順番設定がリセットされます。")
            builder.setNegativeButton("Cancel") { _, _ -> }
            // The coroutine gets the hosting activity and is stored in mGetCsvCoroutine so
            // onDestroy can cancel it; Cancel only dismisses the dialog.
            builder.setPositiveButton("OK") { _, _ ->
                mGetCsvCoroutine = GetCsvCoroutine(requireActivity(), true, "リスト更新中です...").also { it.execute() }
            }
            builder.create().show()
        }

        companion object {
            fun newInstance(): MyPreferenceFragment {
                return MyPreferenceFragment().apply {
                    arguments = Bundle().apply {
                        // PreferenceFragmentCompat reads ARG_PREFERENCE_ROOT as the rootKey passed
                        // to onCreatePreferences, so the screen opens at the preference keyed
                        // preference_root.
                        putString(ARG_PREFERENCE_ROOT, "preference_root")
                    }
                }
            }
        }
    }
}
