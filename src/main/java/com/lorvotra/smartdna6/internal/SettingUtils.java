/*
 * Moves settings between three preference stores: a settings-state file that decides which
 * preferences are enabled, a default-value file holding each setting as a string, and the app's
 * default SharedPreferences. setPrefState and displayCurrentSelection work on a SettingsActivity
 * screen, so their context must be one. The setDefaultPrefs overloads copy from the default-value
 * file into the default preferences, turning "true"/"false" text into booleans.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;

import com.lorvotra.smartdna6.R;

import java.util.Map;

public class SettingUtils {

    /**
     * Each key in the settings-state file enables or disables the preference with the same key on
     * the screen, and keys with no matching preference are skipped. Values must be strings,
     * because each is cast before Boolean.parseBoolean, which gives true only for "true" in any
     * case.
     */
    public static void setPrefState(Context ctx2, String str1, String str2, String str) {
        SettingsActivity ctx = (SettingsActivity) ctx2;

        SharedPreferences prefs = ctx2.getSharedPreferences(
                ctx2.getString(R.string.setting_pref_file_key), Context.MODE_PRIVATE);

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Preference p = ctx.findPreference(entry.getKey());
            if (p != null)
                p.setEnabled(Boolean.parseBoolean((String) entry.getValue()));
        }
    }

    public static Boolean getPrefState(Context context, String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.setting_pref_file_key), Context.MODE_PRIVATE);
        Map<String, ?> prefMap = prefs.getAll();
        // An absent key counts as enabled; a present value gives true only for "true" in any case,
        // so "TRUE" is true and "yes" is false.
        if (prefMap.containsKey(prefName))
            return Boolean.parseBoolean((String) prefMap.get(prefName));
        else return true;
    }

    /**
     * Copies every entry from the default-value file: text "true" or "false" in any case is stored
     * as a boolean and anything else as a string, so "False" becomes false and "15" stays "15".
     */
    public static void setDefaultPrefs(Context context) {

        // Map containing default values of Shared Preferences
        Map<String, ?> prefMap = context.getSharedPreferences(
                context.getString(R.string.default_value_pref_file_key), Context.MODE_PRIVATE).getAll();

        SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor localEditor = default_prefs.edit();
        for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
                localEditor.putBoolean(key, Boolean.parseBoolean(value));
            else localEditor.putString(key, value);
        }
        // Please invoke commit for flushing to disk
        localEditor.commit();
    }

    /**
     * Only keys already in the default preferences are reset, and only when the default-value file
     * also has them; keys of other types are left as they are. Defaults are read with getString,
     * so they must be stored as strings there.
     */
    public static void setDefaultPrefs(Context context, boolean reset) {

        SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor localEditor = default_prefs.edit();

        // Shared Preferences containing the default values
        SharedPreferences prefMap = context.getSharedPreferences(
                context.getString(R.string.default_value_pref_file_key), Context.MODE_PRIVATE);

        // Current set default_prefs Shared Prefs
        Map<String, ?> curMap = default_prefs.getAll();

        for (Map.Entry<String, ?> entry : curMap.entrySet()) {
            String key = entry.getKey();
            if (prefMap.contains(key) && curMap.get(key) instanceof String) {
                String value = prefMap.getString(key, (String) entry.getValue());
                localEditor.putString(key, value);
            } else if (prefMap.contains(key) && curMap.get(key) instanceof Boolean) {
                String value = prefMap.getString(key, String.valueOf(entry.getValue()));
                // A current boolean takes the default's parsed text, so a default of "no" resets
                // it to false.
                localEditor.putBoolean(key, Boolean.parseBoolean(value));
            }
        }

        // Please invoke commit for flushing to disk
        localEditor.commit();
    }

    /**
     * A key missing from the default-value file reads as "false", giving false.
     */
    public static boolean getDefaultBooleanPrefs(Context context, String str) {
        SharedPreferences default_prefs = context.getSharedPreferences(
                context.getString(R.string.default_value_pref_file_key), Context.MODE_PRIVATE);
        return Boolean.parseBoolean(default_prefs.getString(str, "false"));
    }

    /**
     * Appends the current choice in italics to each list or text preference title; each call
     * appends another suffix to the title as it stands.
     */
    public static void displayCurrentSelection(Context context) {

        SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SettingsActivity ctx = (SettingsActivity) context;

        for (Map.Entry<String, ?> entry : default_prefs.getAll().entrySet()) {
            Preference p = ctx.findPreference(entry.getKey());
            if (p instanceof ListPreference) {
                ListPreference list_pref = (ListPreference) p;
                p.setTitle(TextUtils.concat(p.getTitle(), " (",
                        Html.fromHtml("<i>" + list_pref.getEntry() + "</i>"), ")"));
            } else if (p instanceof EditTextPreference) {
                EditTextPreference edit_pref = (EditTextPreference) p;
                p.setTitle(TextUtils.concat(p.getTitle(), " (",
                        Html.fromHtml("<i>" + edit_pref.getText() + "</i>"), ")"));
            }
        }
    }
}
