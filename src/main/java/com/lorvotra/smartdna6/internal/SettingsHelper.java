/*
 * Gives the app one shared object that reads scan, tagging, label and upload settings from the
 * default SharedPreferences and keeps the signed-in user, role and location in memory only.
 * getInstance creates it on the first call with that call's context and returns the same object
 * afterwards. Each getter supplies its own default when a key is unset.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Singleton giving access to the app settings and the logged-in user.
 */
public class SettingsHelper {
    public static final String KEY_CAPTURE_MODE_PREFERENCE = "capture_mode";
    public static final String CAPTURE_MODE_CONTINUOUS = "Continuous";
    public static final String CAPTURE_MODE_DISCRETE = "Discrete";
    private static final String TAG = "SettingsHelper";
    public static final String TAG_BARCODE = "Barcode";
    public static final String TAG_OCR = "OCR";
    public static final String TAG_QRCODE = "QR-code";
    public static final String TAG_35 = "35mm";
    public static final String TAG_25 = "25mm";
    public static final String KEY_ADMIN_PREFERENCE = "adminPref";
    public static final String KEY_LABEL_PREFERENCE = "labelPref";
    public static final String KEY_TAGGING_PREFERENCE = "tagPref";
    public static final String KEY_UPLOAD_URL_PREFERENCE = "uploadURL";
    public static final String KEY_UPLOAD_RETRIEVAL_DELAY = "retrievalDelay";
    private static SettingsHelper instance;
    private Context context;
    SharedPreferences prefs;
    private String username = "";
    private String role = "";
    private String location = "";

    private SettingsHelper(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The context of the first call is the one kept; later contexts are ignored.
     */
    public static SettingsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsHelper(context);
        }
        return instance;
    }

    public String getUser() {
        return this.username;
    }

    public String getRole() {
        return this.role;
    }

    public String getScanMode() {
        return prefs.getString(KEY_CAPTURE_MODE_PREFERENCE, CAPTURE_MODE_DISCRETE);
    }

    public String getTagPref() {
        return prefs.getString(KEY_TAGGING_PREFERENCE, TAG_OCR);
    }

    public String getLabelPref() {
        return prefs.getString(KEY_LABEL_PREFERENCE, TAG_25);
    }


    /**
     * After logout, getUser and getRole return null, not the empty strings they hold before any
     * login.
     */
    public void logout() {
        this.username = null;
        this.role = null;
    }

    public void login(String username, String role) {
        this.username = username;
        this.role = role;
    }

    public String getLocation() {
        // A null or empty location is replaced and stored, so later calls return the placeholder
        // too.
        if (location == null || location.isEmpty())
            location = "Location not found";
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The setting is text: an unset key gives 15, while text that fails to parse, such as "abc",
     * gives 30 and logs a warning.
     */
    public int getRetrievalDelay() {
        int res;
        try {
            res = Integer.parseInt(prefs.getString(KEY_UPLOAD_RETRIEVAL_DELAY, "15"));
        } catch (NumberFormatException e) {
            res = 30;
            Log.w(TAG, "Retrieval delay parse failed, using default");
        }
        return res;
    }
}
