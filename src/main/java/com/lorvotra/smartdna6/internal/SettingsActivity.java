/*
 * Shows the admin preference screen, limits which scanner modes a user may pick according to their
 * user type and a stored permission string, and keeps related toggles from being on together.
 * onCreate reads saved values into fields and adds the toolbar. onResume finds the preferences,
 * wires this activity as their click and change listener, and applies the lock rules. A change
 * takes two paths: onPreferenceChange sees the proposed value before it is saved and can reject
 * it, while onSharedPreferenceChanged reacts after the write and sometimes writes again, which
 * runs the listener again. setCopyProof, setDigiProof and setReusableModule use the checkbox
 * fields found in onResume, so onResume must run before them.
 */
package com.lorvotra.smartdna6.internal;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.util.Map;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Its title carries the cache row count. It is set in onResume and again after PurgeTask
     * finishes.
     */
    Preference purge;
    Preference fetchBarcode;
    /**
     * The default shared preferences. Almost every read and write in this class goes here. The
     * exception is the regular-mode branch of onPreferenceChange, which reads a separately named
     * file.
     */
    SharedPreferences app_prefs;
    /**
     * userType, userName, scan_mode and current_url are read once in onCreate. They are not
     * refreshed when preferences change later, so every onResume check uses the values from when
     * the activity was created.
     */
    String userType;
    String userName;
    String scan_mode;
    String current_url;
    CheckBoxPreference integrated_barcode;
    CheckBoxPreference smart_forensic;
    CheckBoxPreference digforensic;
    CheckBoxPreference reusable_module;
    /**
     * Also a snapshot from onCreate, like the mode flags below it. onResume bases its enable and
     * disable rules on these, not on the live preference values.
     */
    boolean line_mode;
    boolean optical_mode;
    boolean IQR;
    boolean QR;
    Preference restore;
    Preference logs;
    ListPreference scanner_mode;
    ListPreference surface_type;
    ListPreference auth_type;
    ListPreference barcode_type;
    ListPreference micro_labels;
    /**
     * Reset to false in onCreate and set true after the first displayCurrentSelection in onResume.
     * That call therefore runs once per activity instance, not on every resume.
     */
    boolean ui_updated;
    String password, depType, company_name;
    WebserviceHelper webserviceHelper;
    /**
     * Assigned in onResume. onPreferenceClick declares locals with the same names and does not use
     * these fields.
     */
    private Preference qrcode, iqr;
    /**
     * The micro label size, compared with "10mm" in onResume to force the copy-proof lock.
     */
    String micros;
    /**
     * torch and optical_mode_pref are found in onResume. setCopyProof, setDigiProof and setminiIqr
     * return early when optical_mode_pref is still null.
     */
    CheckBoxPreference torch;
    CheckBoxPreference optical_mode_pref;

    /**
     * Holds the EditTextPreference for the cache size; its title shows the current value after
     * each change.
     */
    Preference cache_size;

    /**
     * Builds the screen once per instance. The font scale is fixed first, then stored values are
     * cached, missing defaults are seeded, the preference XML is loaded and a toolbar is inserted
     * above the list.
     */
    @TargetApi(16)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is inflated, so the fixed font scale applies to everything on this
        // screen.
        setScaling();
        webserviceHelper = new WebserviceHelper(this);
        app_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and again at the end of onResume. It is removed only in onDestroy, so
        // changes made while the activity is paused still reach onSharedPreferenceChanged.
        app_prefs.registerOnSharedPreferenceChangeListener(this);
        // Read with the "none" default, which matches the value seeded a few lines below.
        micros=app_prefs.getString("micro_labels", getString(R.string.micro_labels_value_none));
        // userType and userName have no default. onResume calls equals on both, so they must be
        // stored before this screen opens.
        userType=app_prefs.getString("userType", null);
        userName=app_prefs.getString("userName", null);
        password=app_prefs.getString("password", null);
        depType=app_prefs.getString("depType", null);
        scan_mode=app_prefs.getString("scan_mode", getResources().getString(R.string.scan_mode_tampered));
        line_mode=app_prefs.getBoolean("line-cut", false);
        optical_mode=app_prefs.getBoolean("optical_mode", false);
        IQR=app_prefs.getBoolean("iqr", false);
        QR=app_prefs.getBoolean("qrcode", false);
        company_name=app_prefs.getString("dep_name", null);
        current_url=app_prefs.getString("url", null);

        // The contains check writes the low-end flag only on the first launch, so a stored value
        // is never recomputed or overwritten.
        if (!app_prefs.contains("lowend_phone")) {
            SharedPreferences.Editor editor = app_prefs.edit();
            editor.putBoolean("lowend_phone", Utils.isLowEndPhone(this));
            editor.commit();
        }

        // Seeds micro_labels so the reads in onSharedPreferenceChanged, which use a null default,
        // find a value.
        if (app_prefs.getString("micro_labels", null) == null) {
            SharedPreferences.Editor editor = app_prefs.edit();
            editor.putString("micro_labels", getString(R.string.micro_labels_value_none));
            editor.commit();
        }

        ui_updated = false;
        // The preferences must be added before setContentView, because the activity_pref layout
        // must hold the android.R.id.list view that shows them.
        addPreferencesFromResource(R.xml.admin_preferences);
        setContentView(R.layout.activity_pref);

        // The cast requires the list's grandparent to be a LinearLayout. The toolbar is added at
        // index 0 so it sits above the list.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent()
                .getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(
                R.layout.settings_toolbar, root, false);
        root.addView(bar, 0);
        bar.setTitle("Settings");
        bar.setTitleTextColor(Color.WHITE);
        // The navigation icon and tvBack both call finish, which plays the overridden exit
        // animation.
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opens the troubleshooting screen. The from_setting extra tells it that it was opened
        // from here.
        bar.findViewById(R.id.tvhelp).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, TroubleshootActivity.class);
                intent.putExtra("from_setting", true);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });
        bar.findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Removes dividers, the scroll bar and padding so the list matches the custom background.
        getListView()
                .setBackgroundColor(ContextCompat.getColor(this, R.color.new_bg));
        getListView().setDividerHeight(0);
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setPadding(0, 0, 0, 0);

    }

    /**
     * Runs every time the screen returns to the foreground. The preference lookup, listener wiring
     * and lock rules are all re-applied on each resume, and the preference fields stay null until
     * the first onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        optical_mode_pref = (CheckBoxPreference) findPreference("optical_mode");
        torch = (CheckBoxPreference) findPreference("torch");

        reusable_module = (CheckBoxPreference) findPreference("reusable_module");
        // reusable_module uses a change listener so it can react to the proposed value. The
        // checkboxes below use click listeners, which fire after the toggle.
        if (reusable_module != null) reusable_module.setOnPreferenceChangeListener(this);

        integrated_barcode = (CheckBoxPreference) findPreference("integrated_barcode");
        if (integrated_barcode != null) integrated_barcode.setOnPreferenceClickListener(this);

        smart_forensic = (CheckBoxPreference) findPreference("smart_forensic");
        if (smart_forensic != null) smart_forensic.setOnPreferenceClickListener(this);

        digforensic= (CheckBoxPreference) findPreference("digital_forensic");
        if (digforensic != null) digforensic.setOnPreferenceClickListener(this);

        logs =  findPreference("logs");
        if (logs != null) logs.setOnPreferenceClickListener(this);

        scanner_mode =  (ListPreference) findPreference("scanner_mode");
        // Cast and used with no null check, so admin_preferences must contain scanner_mode.
        scanner_mode.setPersistent(true);

        //Configure the entry values available to the users based on their user_type and user mode
        String[] modePerms = app_prefs.getString("scanner_mode_perms", "").split("\\|");

        // modePerms holds one code per role, separated by "|": index 0 for operator, 1 for vendor,
        // 2 for auditor. For "o-2|v-3|d-1" an operator gets the vendor list, a vendor gets the
        // full list, and an auditor gets the operator list with logs disabled. The stored string
        // needs at least as many parts as the index read for the current role. Any unknown code
        // falls to the operator list, and any userType outside the three keeps the entries defined
        // in the XML.
        if (userType.equals("auditor")) {

            switch (modePerms[2]) {
                case "d-1":
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_operator_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_operator_values));
                    logs.setEnabled(false);
                    break;

                case "d-2":
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_vendor_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_vendor_value));
                    break;

                case "d-3":
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_values));
                    break;

                default:
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_operator_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_operator_values));
                    logs.setEnabled(false);

            }

        } else if (userType.equals("vendor")) {

            switch (modePerms[1]) {
                case "v-1":
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_operator_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_operator_values));
                    logs.setEnabled(false);
                    break;

                case "v-2":
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_vendor_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_vendor_value));
                    break;

                case "v-3":
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_values));
                    break;

                default:
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_operator_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_operator_values));
                    logs.setEnabled(false);
            }
        } else if (userType.equals("operator")) {

            switch (modePerms[0]) {
                // Unlike the default case and the d-1 and v-1 cases, o-1 leaves the logs entry
                // enabled.
                case "o-1":
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_operator_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_operator_values));
                    break;

                case "o-2":
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_vendor_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_vendor_value));

                    break;

                case "o-3":
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_values));
                    break;

                default:
                    scanner_mode.setEntries(getResources().getStringArray(R.array.scanner_mode_operator_entry));
                    scanner_mode.setEntryValues(getResources().getStringArray(R.array.scanner_mode_operator_values));
                    logs.setEnabled(false);
            }

        }

        // getEntry is null when the stored value is not among the entry values just set, as
        // happens when a mode is no longer offered to this user. The first offered entry is then
        // selected and stored.
        if (scanner_mode.getEntry() == null) {
            scanner_mode.setValueIndex(0);
        }

        if (userName.equals("admin")){
            SettingUtils.setPrefState(this, userType, userName, company_name);
        } else{
            SettingUtils.setPrefState(this, userType, userName, company_name);
        }

        Log.i("SettingsActivity","scanner mode "+scan_mode);

        // Any scanner mode other than regular turns off delivery, optical and NFC and greys them
        // out. onPreferenceChange applies the same rule when the mode is changed on this screen.
        if (!app_prefs.getString("scanner_mode", getResources().getString(R.string.scanner_mode_regular)).equals(getResources().getString(R.string.scanner_mode_regular))) {
            app_prefs.edit().putBoolean("delivery_mode", false).commit();
            app_prefs.edit().putBoolean("optical_mode", false).commit();
            app_prefs.edit().putBoolean("nfc", false).commit();
            findPreference("delivery_mode").setEnabled(false);
            findPreference("nfc").setEnabled(false);
            findPreference("optical_mode").setEnabled(false);
        }

        // Counter (anti-counterfeit) scan mode does not allow label-cut detection.
        if (scan_mode.equals(getResources().getString(R.string.scan_mode_counter))) {
            findPreference("line-cut").setEnabled(false);
        }
        // Line-cut and optical mode exclude each other. Whichever is on locks the other, based on
        // the onCreate snapshot.
        if (line_mode) {
            findPreference("optical_mode").setEnabled(false);
        }
        if (optical_mode) {
            findPreference("line-cut").setEnabled(false);
        }
        // IQR on forces qrcode and NFC off and greys them out.
        if (IQR) {
            Preference qr  = findPreference("qrcode");
            app_prefs.edit().putBoolean("qrcode", false).commit();
            qr.setEnabled(false);

            Preference nfc = findPreference("nfc");
            app_prefs.edit().putBoolean("nfc", false).commit();
            nfc.setEnabled(false);
        }
        // Enabling and then disabling iqr and nfc leaves both greyed out, with their stored values
        // set to false.
        if (QR) {
            Preference iqr = findPreference("iqr");
            iqr.setEnabled(true);

            app_prefs.edit().putBoolean("iqr", false).commit();
            iqr.setEnabled(false);

            Preference nfc = findPreference("nfc");
            nfc.setEnabled(true);

            app_prefs.edit().putBoolean("nfc", false).commit();
            nfc.setEnabled(false);
        }

        purge = findPreference("purge_cache");
        restore = findPreference("restore_default");
        fetchBarcode = findPreference("offline_barcode");
        iqr = findPreference("iqr");
        qrcode = findPreference("qrcode");

        // Looked up again; findPreference returns the same object found at the top of onResume.
        scanner_mode = (ListPreference)findPreference("scanner_mode");
        surface_type = (ListPreference)findPreference("label_type");
        auth_type = (ListPreference)findPreference("scan_mode");
        barcode_type = (ListPreference)findPreference("barcode-type");
        cache_size = (EditTextPreference)findPreference("cache_size");
        micro_labels=(ListPreference)findPreference("micro_labels");

        if (fetchBarcode != null) fetchBarcode.setOnPreferenceClickListener(this);
        if (purge != null) purge.setOnPreferenceClickListener(this);
        if (restore != null) restore.setOnPreferenceClickListener(this);
        if (iqr != null) iqr.setOnPreferenceClickListener(this);
        if (qrcode != null) qrcode.setOnPreferenceClickListener(this);

        // Change listeners run before the value is stored, so onPreferenceChange can reject a
        // change by returning false.
        if (scanner_mode != null) scanner_mode.setOnPreferenceChangeListener(this);
        if (auth_type != null) auth_type.setOnPreferenceChangeListener(this);
        if (surface_type != null) surface_type.setOnPreferenceChangeListener(this);
        if (barcode_type != null) barcode_type.setOnPreferenceChangeListener(this);
        if (micro_labels != null) micro_labels.setOnPreferenceChangeListener(this);

        if (cache_size != null) cache_size.setOnPreferenceChangeListener(this);

        // Shows the row count in the title, for example "Purge Cache (42)". The count is read on
        // the main thread.
        if (purge != null) {
            DatabaseLabel db = new DatabaseLabel(this);
            db.open();
            long count = db.countCacheRows();
            purge.setTitle(String.format("Purge Cache (%s)", count));
            db.close();
        }

        // Runs only on the first resume of this instance, as set by ui_updated.
        if (!ui_updated) {
            SettingUtils.displayCurrentSelection(this);
            ui_updated = !ui_updated;
        }

        // Applies the lock rules to the stored values without resetting checked states to
        // defaults. The order matters: a later call can re-enable a preference that an earlier one
        // disabled, for example setCopyProof(false) re-enables optical mode unless reusable_module
        // is on.
        setReusableModule(app_prefs.getBoolean("reusable_module", false), false);
        setCopyProof(app_prefs.getBoolean("smart_forensic", false), false);
        setDigiProof(app_prefs.getBoolean("digital_forensic", false), false);
        // micros is read in onCreate before the "none" default is written, so it reads with that
        // same default.
        if (micros.equalsIgnoreCase("10mm")) {
            // 10mm micro labels force the copy-proof lock whether or not smart_forensic is on.
            setCopyProof(true, true);
        }
        app_prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns true so the item counts as handled. Selecting it does nothing else.
        if (id == R.id.action_restore_help) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate and onResume.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Every finish, including the one inside restartActivity, plays this slide transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * Runs after a value has been stored, for any key, including keys this method writes itself.
     * Each commit inside can therefore call it again for that key. The key checks are independent
     * ifs, so one key can reach more than one block, as line-cut does.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Applies the copy-proof lock with the new value and resets related checkboxes to
        // defaults. 10mm micro labels re-lock it even when smart_forensic is turned off.
        if (key.contentEquals("smart_forensic")) {


            setCopyProof(sharedPreferences.getBoolean(key, false), true);
            if (app_prefs.getString("micro_labels", null).equals("10mm"))
                setCopyProof(true, true);

        }
        // A 10mm value locks copy-proof. Any other value unlocks it without restoring defaults.
        if (key.equalsIgnoreCase("micro_labels")){

            String type=sharedPreferences.getString(key, null);
            if (type.equals("10mm"))
                setCopyProof(true, true);
            if (!type.equals("10mm"))
                setCopyProof(false, false);
        }
        if (key.contentEquals("digital_forensic")) {
            setDigiProof(sharedPreferences.getBoolean(key, false), true);
        }

        // A stored barcode starts NetworkService with fromWhere 3 and the same extras as
        // showFetchDialog. This path has no cache-existence check.
        if (key.equals("offline_barcode")) {
            String value = sharedPreferences.getString(key, null);
            if (value != null && !value.isEmpty()) {
                Log.i("Settings", "Launching Service");
                Intent msgIntent = new Intent(this, NetworkService.class);
                msgIntent.putExtra("fromWhere", 3);
                msgIntent.putExtra("barcode", value);
                msgIntent.putExtra("company_name", app_prefs.getString("dep_name", null));
                Log.i("SettingActivity", "Fetching data for 2" +app_prefs.getString("dep_name", null));
                startService(msgIntent);
            }
        }

        // An empty or non-numeric value counts as 0. Any value below 10 is raised to 10, for
        // example "4" becomes "10". That write causes this listener to run again with 10, which
        // then only updates the title.
        if (key.equals("cache_size")) {
            int value;
            try {
                value = Integer.parseInt(app_prefs.getString("cache_size", "0"));
            } catch (NumberFormatException e) {
                value = 0;
            }
            if (value < 10) {
                ToastUtils.showToast(SettingsActivity.this, "Minimum cache size is 10, setting it to minimum", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
                app_prefs.edit().putString("cache_size", "10").commit();
            }
            if (cache_size != null) cache_size.setTitle("Cache Size (" + app_prefs.getString("cache_size", "0") + ")");
        }
        // Switching to the edge label saves qrcode, line-cut and optical mode into the prev keys
        // and clears line-cut and optical mode. Switching back to normal restores them. For
        // example, with line-cut on, edge stores prevLineCut true and line-cut false, and normal
        // sets line-cut true again. Those restoring writes re-enter this listener under their own
        // keys.
        if (key.equals("label_type")) {
            String value = sharedPreferences.getString(key, null);
            if (value != null && !value.isEmpty()) {
                if (value.equals(getResources().getString(R.string.type_normal_value))) {
                    SharedPreferences.Editor e = sharedPreferences.edit();
                    e.putBoolean("qrcode", sharedPreferences.getBoolean("prevQrcode", false));
                    e.putBoolean("line-cut", sharedPreferences.getBoolean("prevLineCut", false));
                    e.putBoolean("optical_mode", sharedPreferences.getBoolean("prevOpticalMode", false));
                    e.commit();
                }
                else if (value.equals(getResources().getString(R.string.type_edge_value))) {
                    SharedPreferences.Editor e = sharedPreferences.edit();
                    e.putBoolean("prevQrcode", sharedPreferences.getBoolean("qrcode", false));
                    e.putBoolean("prevLineCut", sharedPreferences.getBoolean("line-cut", false));
                    e.putBoolean("prevOpticalMode", sharedPreferences.getBoolean("optical_mode", false));
                    e.putBoolean("line-cut", false);
                    e.putBoolean("optical_mode", false);
                    e.commit();
                }
            }
        }
        // Counter scan mode greys out line-cut but leaves its stored value unchanged.
        if (key.equals("scan_mode")) {
            String value = sharedPreferences.getString(key, null);
            if (value.equals(getResources().getString(R.string.scan_mode_counter))) {
                Preference p = findPreference("line-cut");
                p.setEnabled(false);
                p.shouldCommit();
            }
        }
        // Turning optical mode on clears and locks line-cut. Turning it off does not unlock
        // line-cut here.
        if (key.equals("optical_mode")) {
            if (sharedPreferences.getBoolean(key, false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("line-cut", false);
                editor.commit();
                findPreference("line-cut").setEnabled(false);
            }
        }
        // Pre-packaging mode turns off DID mode and greys it out.
        if (key.equals("scanner_mode")) {
            if (sharedPreferences.getString(key, "regular").equals("pre_packaging")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("did_mode", false);
                editor.commit();
                findPreference("did_mode").setEnabled(false);
            }
        }
        // The mirror of the optical_mode block. The commit of optical_mode false re-enters this
        // listener, where a false value changes nothing.
        if (key.equals("line-cut")) {
            if (sharedPreferences.getBoolean(key, false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("optical_mode", false);
                editor.commit();
                findPreference("optical_mode").setEnabled(false);
            }
        }
        if (key.equals("did_mode")) {
            if (sharedPreferences.getBoolean(key, false)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("did_mode", true);
                editor.commit();
            }
        }
        // Delivery mode may be turned on only while the scanner mode is regular. Otherwise it is
        // written back to false with a warning, and that write re-enters with false, which is
        // ignored.
        if (key.equals("delivery_mode")) {
            if (sharedPreferences.getBoolean(key, false)) {
                if (app_prefs.getString("scanner_mode", getResources().getString(R.string.scanner_mode_regular)).equals(getResources().getString(R.string.scanner_mode_regular))) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("delivery_mode", true);
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("delivery_mode", false);
                    editor.commit();
                    ToastUtils.showToast(SettingsActivity.this, "Delivery mode not allowed during continous scanning.", ToastUtils.TOAST_TYPE_WARNING, 1000);
                }
            }
        }

        // Warns about supported substrates each time digital forensic is turned on.
        if (key.equalsIgnoreCase("digital_forensic")){
            if (sharedPreferences.getBoolean(key, false)) {
                ToastUtils.showToast(SettingsActivity.this, "Check With Examplecorp For Supported Substrate \n for Digital Cloning Protection", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
            }
        }


        // && binds tighter than ||, so the revert fires for an edge label or for counter scan
        // mode. The earlier line-cut block has already cleared and locked optical mode before this
        // revert runs, so both end up off. Turning line-cut off with a normal label in tamper scan
        // mode only warns.
        if (key.equals("line-cut")) {
            boolean flag = sharedPreferences.getBoolean(key, false);
            String label_type = sharedPreferences.getString("label_type", null);
            String scan_mode = sharedPreferences.getString("scan_mode", null);
            if (flag) {
                if (label_type != null && !label_type.isEmpty() && label_type.equals(getResources().getString(R.string.type_edge_value)) || scan_mode != null && !scan_mode.isEmpty() && scan_mode.equals(getResources().getString(R.string.scan_mode_counter))) {
                    ToastUtils.showToast(SettingsActivity.this, "Feature label-cut detection is not applicable for edge label or anti-counterfeit mode scanning.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
                    SharedPreferences.Editor ed = sharedPreferences.edit();
                    ed.putBoolean("line-cut", false);
                    ed.commit();
                }
            } else {
                if (label_type != null && !label_type.isEmpty() && label_type.equals(getResources().getString(R.string.type_normal_value)))
                    if (scan_mode != null && !scan_mode.isEmpty() && scan_mode.equals(getResources().getString(R.string.scan_mode_tampered)))
                    {
                        ToastUtils.showToast(SettingsActivity.this, "Label-cut detection may be desired during tamper mode of scanning. Disabling label cut will be reported to monitoring portal.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
                    }
            }
        }
    }

    /**
     * Returns true for each key it handles. For a checkbox, the toggle has already stored its new
     * value when this listener runs, so the reads below see the new state. integrated_barcode,
     * smart_forensic and digital_forensic reach none of the branches and return false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equalsIgnoreCase("purge_cache")) {
            showConfirmationDialog();
            return true;
        }
        if (key.equalsIgnoreCase("restore_default")){
            showRestoreDefaultConfirmationDialog();
            return true;
        }
        if (key.equalsIgnoreCase("offline_barcode")) {
            showFetchDialog();
            return true;
        }
        if (key.equalsIgnoreCase("logs")) {
            startActivity(new Intent(this, ScanLogActivity.class));
            return true;
        }

        // IQR on turns off NFC, optical mode and qrcode and greys them out. IQR off re-enables all
        // three without changing their stored values.
        if (key.equals("iqr")) {
            boolean v = app_prefs.getBoolean("iqr", false);

            if (v) {
                app_prefs.edit().putBoolean("nfc", false).commit();
                app_prefs.edit().putBoolean("optical_mode", false).commit();

                app_prefs.edit().putBoolean("qrcode", false).commit();
                Preference qr = findPreference("qrcode");
                qr.setEnabled(false);
                Preference nfc = findPreference("nfc");
                nfc.setEnabled(false);
                Preference optical_mode_pref = findPreference("optical_mode");
                optical_mode_pref.setEnabled(false);
                app_prefs.edit().putBoolean("iqr", true).commit();
            } else{
                Preference qr = findPreference("qrcode");
                qr.setEnabled(true);
                Preference nfc = findPreference("nfc");
                nfc.setEnabled(true);
                Preference optical_mode_pref = findPreference("optical_mode");
                optical_mode_pref.setEnabled(true);
            }

            return true;
        }

        // Stored iqr is set to false in both branches. When qrcode is on, iqr is also greyed out.
        // When qrcode is off, iqr is enabled again.
        if (key.equals("qrcode")) {
            boolean v = app_prefs.getBoolean("qrcode", false);

            if (v) {
                Preference iqr  = findPreference("iqr");
                iqr.setEnabled(true);
                app_prefs.edit().putBoolean("iqr", false).commit();

                iqr.setEnabled(false);

            } else {
                Preference iqr  = findPreference("iqr");
                iqr.setEnabled(true);
                app_prefs.edit().putBoolean("iqr", false).commit();
            }
            return true;
        }

        return false;
    }

    /**
     * OK clears the batch counters and the recent id at once, then deletes the cached labels on a
     * background thread.
     */
    private void showConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
        LayoutInflater mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view=  mInflater.inflate(R.layout.item_dialog,null);
        builder.setView(view);
        TextView title=view.findViewById(R.id.title);
        TextView message=view.findViewById(R.id.message);

        title.setText("Purge Cache");
        message.setText("Are you sure and want to clear all the data saved for offline scanning?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = app_prefs.edit();
                // These keys are reset before the purge starts, so they are cleared even before
                // the cache rows are gone.
                editor.putString("batch_prfix", "");
                editor.putString("batch_start", "0");
                editor.putInt("batch_size", 0);
                editor.putString("recent_id", "0");
                editor.commit();
                new PurgeTask().execute();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog  alert = builder.create();
        alert.show();
    }

    /**
     * OK writes the default preference values and restarts the screen so every preference shows
     * the new values.
     */
    private void showRestoreDefaultConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogCustom);
        LayoutInflater mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view=  mInflater.inflate(R.layout.item_dialog,null);
        builder.setView(view);
        TextView title=view.findViewById(R.id.title);
        TextView message=view.findViewById(R.id.message);

        title.setText("Restore to Default");
        message.setText("Are you sure and want to restore to default setting options");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    SettingUtils.setDefaultPrefs(SettingsActivity.this, true);
                    ToastUtils.showToast(SettingsActivity.this, "Set to default.", ToastUtils.TOAST_TYPE_NEUTRAL, 100);
                    restartActivity();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog  alert = builder.create();
        alert.show();
    }

    /**
     * Fetches one barcode for offline use. Empty input does nothing and the dialog stays open. If
     * the barcode already exists for company_name, read in onCreate, only a toast is shown.
     * Otherwise NetworkService is started with fromWhere 3.
     */
    public void showFetchDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.fetch_dialog, null);
        builder.setView(view);

        final EditText barcode = view.findViewById(R.id.idField);
        Button fetch = view.findViewById(R.id.fetch);
        Button cancelFetch = view.findViewById(R.id.cancelFetch);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        barcode.setTextColor(Color.BLUE);
        fetch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcode.getText().toString() != null && !barcode.getText().toString().isEmpty()) {
                    alertDialog.dismiss();
                    DatabaseLabel db = new DatabaseLabel(SettingsActivity.this);
                    db.open();
                    if (!db.isLabelExists(barcode.getText().toString(), company_name)) {
                        db.close();
                        Intent msgIntent = new Intent(SettingsActivity.this, NetworkService.class);
                        msgIntent.putExtra("fromWhere", 3);
                        msgIntent.putExtra("barcode", barcode.getText().toString());
                        msgIntent.putExtra("company_name", app_prefs.getString("dep_name", null));
                        Log.i("SettingActivity", "Fetching data for " +app_prefs.getString("dep_name", null));
                        startService(msgIntent);
                    } else {
                        db.close();
                        ToastUtils.showToast(SettingsActivity.this, "Already in Cache", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        cancelFetch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Fixes the font scale at 1 so the system font size setting does not change text on this
     * screen. scaledDensity becomes density, so at density 2.0 a 14sp text is drawn at 28 pixels.
     */
    private void setScaling() {
        Configuration configuration = getResources().getConfiguration();
        float fontScale = 1;
        configuration.fontScale = fontScale;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration,
                metrics);
    }

    /**
     * Deletes the cached labels off the main thread. onPostExecute runs on the main thread and
     * recounts the rows for the purge title. It is started only from the purge confirmation, so
     * purge has already been found.
     */
    private class PurgeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            DatabaseLabel db = new DatabaseLabel(SettingsActivity.this);
            db.open();
            db.purgeCache();
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ToastUtils.showToast(SettingsActivity.this, "Cache Cleared", ToastUtils.TOAST_TYPE_NEUTRAL, Toast.LENGTH_SHORT);
            DatabaseLabel db = new DatabaseLabel(SettingsActivity.this);
            db.open();
            long count = db.countCacheRows();
            purge.setTitle(String.format("Purge Cache (%s)", count));
            db.close();
        }

    }

    /**
     * v true unchecks and locks optical mode and digital forensic. v false unlocks both unless
     * reusable_module is on, and with updateValues it also resets them to their defaults. Only
     * optical_mode_pref is null-checked, so the digital_forensic preference must exist whenever
     * optical mode does.
     */
    private void setCopyProof(boolean v, boolean updateValues) {

        if (optical_mode_pref==null){
            return;
        }
        if(v){
            optical_mode_pref.setChecked(false);
            optical_mode_pref.setEnabled(false);

            digforensic.setEnabled(false);

            digforensic.setChecked(false);

        }else{
            if (!app_prefs.getBoolean("reusable_module", false)){
                optical_mode_pref.setEnabled(true);
                digforensic.setEnabled(true);

                if (updateValues) {
                    optical_mode_pref.setChecked(SettingUtils.getDefaultBooleanPrefs(this, "optical_mode"));
                    digforensic.setChecked(SettingUtils.getDefaultBooleanPrefs(this, "digital_forensic"));
                }
            }

        }

    }

    /**
     * bool true unchecks and locks optical mode and smart forensic. bool false unlocks each only
     * where SettingUtils.getPrefState allows it and reusable_module is off, and with update it
     * restores defaults. Unlike setCopyProof, reset values are applied even to a preference left
     * disabled.
     */
    private void setDigiProof(boolean bool, boolean update){
        if (optical_mode_pref == null) return;

        if (bool) {
            optical_mode_pref.setChecked(false);
            optical_mode_pref.setEnabled(false);

            smart_forensic.setChecked(false);
            smart_forensic.setEnabled(false);
        }else
        {
            if (!app_prefs.getBoolean("reusable_module", false)) {

                if (SettingUtils.getPrefState(this, "optical_mode"))
                    optical_mode_pref.setEnabled(true);

                if (SettingUtils.getPrefState(this, "smart_forensic"))
                    smart_forensic.setEnabled(true);

                if (update) {
                    smart_forensic.setChecked(SettingUtils.getDefaultBooleanPrefs(this, "smart_forensic"));
                    optical_mode_pref.setChecked(SettingUtils.getDefaultBooleanPrefs(this, "optical_mode"));
                }

            }
        }


    }

    /**
     * Applies the same lock and unlock steps as setCopyProof, using the same two preferences.
     */
    private void setminiIqr(boolean miniiqr, boolean updateValues)
    {
        if (optical_mode_pref==null){
            return;
        }
        if(miniiqr){
            optical_mode_pref.setChecked(false);
            optical_mode_pref.setEnabled(false);

            digforensic.setEnabled(false);

            digforensic.setChecked(false);

        }else{
            if (!app_prefs.getBoolean("reusable_module", false)){
                optical_mode_pref.setEnabled(true);
                digforensic.setEnabled(true);

                if (updateValues) {
                    optical_mode_pref.setChecked(SettingUtils.getDefaultBooleanPrefs(this, "optical_mode"));
                    digforensic.setChecked(SettingUtils.getDefaultBooleanPrefs(this, "digital_forensic"));
                }
            }

        }

    }

    /**
     * reusable true forces the integrated barcode checked and locked, and optical mode and torch
     * unchecked and locked. reusable false always unlocks torch, unlocks the integrated barcode
     * where getPrefState allows, and unlocks optical mode unless smart_forensic is on. useDefaults
     * restores defaults. No field here is null-checked, so onResume must have found all three.
     */
    private void setReusableModule(boolean reusable, boolean useDefaults) {
        if (reusable) {

            integrated_barcode.setChecked(true);
            integrated_barcode.setEnabled(false);

            optical_mode_pref.setChecked(false);
            optical_mode_pref.setEnabled(false);
            torch.setChecked(false);
            torch.setEnabled(false);
        }else {
            if (SettingUtils.getPrefState(this, "integrated_barcode")) {
                integrated_barcode.setEnabled(true);
            }
            torch.setEnabled(true);
            if (useDefaults) {
                integrated_barcode.setChecked(SettingUtils.getDefaultBooleanPrefs(this, "integrated_barcode"));
                torch.setChecked(SettingUtils.getDefaultBooleanPrefs(this, "torch"));
            }
            // Optical mode stays locked while smart forensic is active
            if (!app_prefs.getBoolean("smart_forensic", false)) {
                optical_mode_pref.setEnabled(true);
                if (useDefaults) {
                    optical_mode_pref.setChecked(SettingUtils.getDefaultBooleanPrefs(this, "optical_mode"));
                }
            }
        }
    }

    /**
     * Runs before the new value is stored, and the return value decides whether it is saved. For
     * smart and digital forensic, the lock is applied here to the proposed value and again by
     * onSharedPreferenceChanged after the save. The database is opened for the queue checks and
     * closed before returning.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {

        boolean shouldUpdate = true;

        Log.i("Settings change ", "is instacne of "+String.valueOf(preference.getClass()));
        DatabaseLabel db = new DatabaseLabel(SettingsActivity.this);
        db.open();
        if (preference.getKey().contentEquals("reusable_module")) {
            setReusableModule((Boolean) o, true);
        }

        if (preference.getKey().contentEquals("smart_forensic")) {
                setCopyProof((Boolean) o, true);

        }
        if (preference.getKey().contentEquals("digital_forensic")) {
                setDigiProof((Boolean) o, true);

            }

        if (preference.getKey().equals("scanner_mode")) {
            // Set even when the switch is rejected below.
            ConfigHelper.scanModeChanged = true;
            String regularMode = getResources().getString(R.string.scanner_mode_regular);

            // A switch is rejected while either upload queue holds data and the chosen mode
            // differs from the stored one. Picking the current mode again passes.
            if ((!db.queueEmpty() || !db.trackTraceQueueEmpty()) && !app_prefs.getString("scanner_mode", regularMode).equals(o.toString())) {
                shouldUpdate = false;
                ToastUtils.showToast(SettingsActivity.this, "Please upload pending data before switching the mode of scanning.", ToastUtils.TOAST_TYPE_ERROR, 1000);
            }else {
                if (preference instanceof ListPreference) {
                    // Keeps the title text before the first "(" and appends the chosen entry in
                    // italics. For example "Scanner Mode (Regular)" with Semi Auto chosen becomes
                    // "Scanner Mode (Semi Auto)".
                    String title = preference.getTitle().toString().split("\\(+",-1)[0];
                    ListPreference listPref = (ListPreference) preference;
                    int index = listPref.findIndexOfValue(o.toString());
                    String entry = listPref.getEntries()[index].toString();
                    preference.setTitle(TextUtils.concat(title, "(", Html.fromHtml("<i>"+entry+"</i>"), ")"));
                }
                // The child count dialog opens only when the track-trace queue is empty.
                if (o.toString().equals("track_trace")) {
                    if (db.trackTraceQueueEmpty()) {
                        showTrackTraceCountDialog();
                    }
                    else{
                        ToastUtils.showToast(SettingsActivity.this, "Please upload pending data before switching the mode of scanning.", ToastUtils.TOAST_TYPE_ERROR, 1000);
                    }
                }

                // Semi-auto mode sets the auto scan limit to 250.
                if (o.toString().equals("semi_auto")) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
                    edit.putInt("auto_scan_limit", 250).commit();
                }
                if (!o.toString().equals("regular")) {
                    app_prefs.edit().putBoolean("delivery_mode", false).commit();
                    app_prefs.edit().putBoolean("optical_mode", false).commit();
                    app_prefs.edit().putBoolean("nfc", false).commit();
                    findPreference("delivery_mode").setEnabled(false);
                    findPreference("nfc").setEnabled(false);
                    findPreference("optical_mode").setEnabled(false);
                } else {
                    // Regular mode restores the enabled states from a separately named preference
                    // file. That file stores "true"/"false" strings, and a missing key parses as
                    // false, which leaves the preference disabled.
                    SharedPreferences sp = getSharedPreferences(getString(R.string.setting_pref_file_key), 0);
                    Map<String, ?> prefsMap = sp.getAll();
                    findPreference("did_mode").setEnabled(Boolean.parseBoolean((String)prefsMap.get("did_mode")));
                    findPreference("delivery_mode").setEnabled(Boolean.parseBoolean((String)prefsMap.get("delivery_mode")));
                    findPreference("optical_mode").setEnabled(Boolean.parseBoolean((String)prefsMap.get("optical_mode")));
                    findPreference("nfc").setEnabled(Boolean.parseBoolean((String)prefsMap.get("nfc")));
                }

                // Only the regular mode unlocks optical mode; the others keep the lock set above.
                if (o.toString().equals("track_trace")) {
                    app_prefs.edit().putBoolean("optical_mode", false).commit();
                    findPreference("optical_mode").setEnabled(false);
                } else{
                    // For regular this overrides the optical state just read from the file, so
                    // optical mode is always enabled in regular mode.
                    findPreference("optical_mode").setEnabled(o.toString().equals("regular"));
                }

            }
        }

        // Gives the other list preferences the same "Title (entry)" form used for scanner_mode.
        if ((preference.getKey().equals("scan_mode") || preference.getKey().equals("label_type") || preference.getKey().equals("barcode-type")||preference.getKey().equals("micro_labels")) && preference instanceof ListPreference) {
            String title = preference.getTitle().toString().split("\\(+",-1)[0];
            ListPreference listPref = (ListPreference) preference;
            int index = listPref.findIndexOfValue(o.toString());
            String entry = listPref.getEntries()[index].toString();
            preference.setTitle(TextUtils.concat(title, "(", Html.fromHtml("<i>"+entry+"</i>"), ")"));
        }

        db.close();
        return shouldUpdate;
    }

    /**
     * Asks for the child packet count, prefilled with auto_scan_limit minus one; a stored limit of
     * 10 shows 9. Save accepts 1 to 12 and stores the count plus one, so 5 stores 6 as both
     * auto_scan_limit and track_trace_limit. The dialog can only be closed with its buttons.
     */
    private void showTrackTraceCountDialog() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(SettingsActivity.this,R.style.AlertDialogCustom);

        View layout = getLayoutInflater().inflate(R.layout.track_trace_dialog,null);
        alertbox.setView(layout);
        final EditText input = layout.findViewById(R.id.etCount);
        Button saveButton = layout.findViewById(R.id.btn_save);
        Button cancelButton = layout.findViewById(R.id.btn_cancel);
        CheckBox labelScan = layout.findViewById(R.id.cbLabel);
        final AlertDialog alertDialog = alertbox.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Input child packet count");

        input.setText(Integer.toString(PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getInt("auto_scan_limit", 10) - 1));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().toString() != null && !input.getText().toString().isEmpty()) {
                    if (Integer.parseInt(input.getText().toString()) >= 1 && Integer.parseInt(input.getText().toString()) < 13) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                            // The label-scan checkbox is stored along with the limits, and only on
                            // a valid save.
                            pref.edit().putBoolean("label_scan_track_trace", labelScan.isChecked()).commit();
                            pref.edit().putInt("auto_scan_limit", Integer.parseInt(input.getText().toString()) + 1).commit();
                            pref.edit().putInt("track_trace_limit", Integer.parseInt(input.getText().toString()) + 1).commit();
                            alertDialog.dismiss();
                        }

                    } else {
                        ToastUtils.showToast(SettingsActivity.this, "Please input child package count between 1-12 range the box", ToastUtils.TOAST_TYPE_ERROR, 1000);
                    }
                } else {
                    ToastUtils.showToast(SettingsActivity.this, "Please input child package count in the box", ToastUtils.TOAST_TYPE_ERROR, 1000);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPreferenceChange has already let track_trace be saved, so cancel writes
                // regular back directly and restarts the screen to show it.
                app_prefs.edit().putString("scanner_mode", "regular").commit();
                restartActivity();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Reuses the launching intent. finish plays the slide transition, then a new instance reloads
     * everything from preferences.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
