/*
 * Keeps one configuration object for the whole process in a static field, created on the first
 * getInstance call and reused after that. Scan mode, tag type, label size and retrieval delay are
 * read from the default SharedPreferences on each call, with a default used when a key is missing.
 * User, role and location are held only in fields, changed by login, logout and setLocation, so
 * they are lost when the process ends. The public key and value constants give other code the same
 * preference names and option values.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class holds the application configurations.
 *
 *
 */
public class ConfigHelper {

    private static final String TAG = "ConfigHelper";

    private static ConfigHelper instance;
    private Context context;

    SharedPreferences prefs;

    //preference keys
    public static final String KEY_ADMIN_PREFERENCE = "adminPref";
    public static final String KEY_LABEL_PREFERENCE = "labelPref";
    public static final String KEY_TAGGING_PREFERENCE = "tagPref";
    public static final String KEY_CAPTURE_MODE_PREFERENCE = "capture_mode";
    public static final String KEY_UPLOAD_URL_PREFERENCE = "uploadURL";
    public static final String KEY_UPLOAD_RETRIEVAL_DELAY = "retrievalDelay";
    public static final String TAG_QRCODE = "QR-code";
    public static final String TAG_BARCODE = "Barcode";
    public static final String TAG_OCR = "OCR";
    public static final String TAG_25 = "25mm";
    public static final String TAG_35 = "35mm";
    public static final String CAPTURE_MODE_CONTINUOUS = "Continuous";
    public static final String CAPTURE_MODE_DISCRETE = "Discrete";
    public static final String BATCH_START_KEY = "batch_start";
    public static final String BATCH_SIZE_KEY = "batch_size";
    public static final String BATCH_PREFIX_KEY = "batch_prfix";
    public static final String BATCH_RECENT_KEY = "recent_id";
    public static final String GUEST_USERNAME = "operator";
    public static final String GUEST_PASSWORD = "GUEST_PASSWORD_PLACEHOLDER";
    public  static final  String DEP_LIST_URL="https://cdn.example/dep_list.json";
    public  static final  String DEP_LIST_CIPHER_URL="http://www.config-host.example/dep_config.php";
    public  static final  String CONF_URL="http://www.config-host.example/config.json";
    public static final String RECENTTLY_SCANNED_ID ="recently_scanned_id";
    public static boolean scanModeChanged = false;

    /**
     * Only the Context passed on the first call is kept, and later arguments are ignored.
     */
    public static ConfigHelper getInstance(Context context){
        if(instance == null){
            instance = new ConfigHelper(context);
        }
        return instance;
    }

    /**
     * These start empty and are never written to preferences.
     */
    private String username = "";
    private String role = "";
    private String location = "";

    private ConfigHelper(Context context){
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getUser(){
        return username;
    }

    public String getRole(){
        return role;
    }

    /**
     * Returns CAPTURE_MODE_DISCRETE until a capture mode has been stored.
     */
    public String getScanMode(){
        return prefs.getString(KEY_CAPTURE_MODE_PREFERENCE, CAPTURE_MODE_DISCRETE);
    }

    public String getTagPref(){
        return prefs.getString(KEY_TAGGING_PREFERENCE, TAG_OCR);
    }

    public String getLabelPref(){
        return prefs.getString(KEY_LABEL_PREFERENCE, TAG_25);}

    /**
     * After logout, getUser and getRole return null, not the empty strings they start with.
     */
    public void logout(){
        this.username = null;
        this.role = null;
    }

    public void login(String username, String role){
        this.username = username;
        this.role = role;
    }

    public String getLocation(){
        // The fallback text is stored in the field, so later calls return it without checking
        // again.
        if(this.location == null ||  this.location.isEmpty()){ this.location = "Location not found";}
        return this.location;
    }

    public void setLocation(String location){
        this.location = location;
    }

    /**
     * The delay is stored as a string. A missing key gives "15", so the result is 15. Text such as
     * "abc" fails to parse, logs a warning and keeps the default 15, while "30" gives 30.
     */
    public int getRetrievalDelay(){
        int retrievalDelay = 15;
        try{
            retrievalDelay = Integer.parseInt(prefs.getString(KEY_UPLOAD_RETRIEVAL_DELAY, "15"));
        }
        catch (NumberFormatException e){
            Log.w(TAG, "Retrieval delay parse failed, using default");
        }
        return retrievalDelay;
    }
}
