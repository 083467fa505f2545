/*
 * Shows the settings screen from the root_preferences XML and limits the maxDistance entry to
 * digits. MainActivity.instance is registered on the preference store in onResume and removed in
 * onPause, so it hears setting changes only while this screen is in front, and each registration
 * has a matching removal.
 */
package jp.valberen.kmlsekaicamera.setting

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import jp.valberen.kmlsekaicamera.MainActivity
import jp.valberen.kmlsekaicamera.R

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)

        // 数値入力設定
        val numberPreference: EditTextPreference? = findPreference("maxDistance")
        // Runs each time the edit dialog binds its field, so the number keyboard, the
        // six-character cap and the preselected old value apply on every opening.
        numberPreference?.setOnBindEditTextListener { editText ->
            editText.inputType = InputType.TYPE_CLASS_NUMBER
            editText.selectAll()
            editText.filters = arrayOf(InputFilter.LengthFilter(6))
        }
    }

    override fun onResume() {
        super.onResume()
        val listener = MainActivity.instance
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onPause() {
        super.onPause()
        val listener = MainActivity.instance
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
