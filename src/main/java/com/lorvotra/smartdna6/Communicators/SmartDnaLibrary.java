/*
 * Sets up a shared library instance that logs a user into a scanning service and then opens the
 * scan, registration, settings and upload screens for the host app. Builder.build creates the
 * instance or reuses it. The constructor saves the credentials and starts a background fetch of a
 * deployment config JSON; if that fails it falls back to a cached copy on disk whose MD5 is
 * checked. On the building thread, selectCompany copies the chosen company's entries into three
 * preference stores and starts LoginTask. LoginTask logs in online, or offline against a local
 * database. onLoginComplete records the login, starts services and reports success. The four
 * screen entry points require a finished login and applied config; otherwise they return
 * LOGIN_ERROR through the registered ScanResultsCallBack.
 */
package com.lorvotra.smartdna6.Communicators;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.goodiebag.pinview.Pinview;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.ControllerActivity;
import com.lorvotra.smartdna6.internal.DatabaseLabel;
import com.lorvotra.smartdna6.internal.LoadProfileService;
import com.lorvotra.smartdna6.internal.Log;
import com.lorvotra.smartdna6.internal.LoginService;
import com.lorvotra.smartdna6.internal.SMSReceiver;
import com.lorvotra.smartdna6.internal.SettingUtils;
import com.lorvotra.smartdna6.internal.Utils;
import com.lorvotra.smartdna6.internal.WebserviceHelper;
import com.lorvotra.smartdna6.internal.utils.MD5;
import com.lorvotra.smartdna6.internal.utils.NetworkUtils;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared instance in a static field that only Builder.build assigns; the screen entry
 * points and setDefaultValues read state through getInstance(), so they act on the most recently
 * built instance.
 */
public class SmartDnaLibrary {

    /**
     * Receives ScanData results and is replaced on every call to register, verify, openSettings or
     * uploadData by casting the passed context or activity; sendData needs one of those calls
     * first, or this is still null.
     */
    private ScanResultsCallBack scanResultsCallBack;
    /**
     * Null until the first Builder.build, so getInstance() returns null before that.
     */
    private static SmartDnaLibrary smartDnaLibrary;
    /**
     * Written into preferences as "lib_version" during config selection and as "app_version" at
     * login.
     */
    public static String lib_version = "0.1.37";

    /**
     * jObject is the whole config document; depListjObject is its "dep_list" object, keyed by
     * company name plus a "smartdna_prod" entry. Both are set on the fetch thread and read by
     * selectCompany after the handoff to the building thread.
     */
    private JSONObject jObject, depListjObject;
    /**
     * Default app preferences: credentials, login state, company config and verification responses
     * all go here.
     */
    private SharedPreferences appconfig;
    /**
     * Per-company default values, filled from "label_type", "barcode-type" and the config's
     * "default_value" object.
     */
    private SharedPreferences default_sharedPref;
    /**
     * Per-company enabled flags, filled from the config's "set_enabled" object.
     */
    private SharedPreferences settings_sharedPref;
    private WebserviceHelper webserviceHelper;
    private String companyName;
    private FlashToggle flashToggle;
    private LibraryLOG libraryLOG;

    private Context context;
    /**
     * referenceModified "1" forces a standard barcode type and "0" a non-standard one; null or any
     * other value uses the config's own "barcode-type".
     */
    private String user, pwd, referenceModified;
    /**
     * Stored as the "popupToggle" preference; a null value fails on unboxing in selectCompany and
     * ends in the failure path.
     */
    private Boolean popupToggle;
    /**
     * Set only by onLoginComplete; isLoginDone also checks the matching preference.
     */
    private boolean LoginDone = false;
        /**
         * Becomes true only after selectCompany has committed every store, and is reset to false
         * when selectCompany fails; the screen entry points require it.
         */
        private boolean depListLoaded = false;

    public enum TrackingType {
        QR, BARCODE
    }

    public enum TrackingReference {
        STANDARD, CUSTOM, LEGACY, NONSTANDARD, NONE
    }

    /**
     * HIDE stores "flash_toggle" as true and SHOW as false, in setDefaultValues.
     */
    public enum FlashToggle {
        SHOW, HIDE
    }

    public enum IQRExternalScan {
        AllOWED, NOT_ALLOWED
    }

    public enum IQRMode {
        ON, OFF
    }

    public enum DarkLightMode {
        ON, OFF
    }

    public enum SurfaceType {
        FLAT, CURVED,NONE
    }

    /**
     * ENABLE and DISABLE switch the shared Log.LOG flag in setDefaultValues.
     */
    public enum LibraryLOG {
        ENABLE, DISABLE
    }

    public enum Forensic {
        ENABLE, DISABLE
    }

    public enum SmartTracking {
        ENABLE, DISABLE
    }

    private SmartTracking smartTracking;
    private SurfaceType surfaceType;
    private DarkLightMode darkLightMode;
    private TrackingReference trackingReference;
    private TrackingType trackingType;
    private OnLoginComplete loginCompleteCallback;

    /**
     * onLoginFailure receives either a fixed message or the raw server reply. Builder.build calls
     * onLoginSuccess immediately when it reuses a logged-in instance.
     */
    public interface OnLoginComplete {
        void onLoginSuccess();

        void onLoginFailure(String message);
    }

    /**
     * The order matters: credentials go into preferences before the config fetch starts, because
     * selectCompany and onLoginComplete read them back from there. getDepList creates a Handler on
     * the current thread, so this must run on a thread that has a Looper, normally the main
     * thread.
     */
    private SmartDnaLibrary(String user, String pwd, String companyName, Context context, FlashToggle flashToggle, LibraryLOG libraryLOG, String referenceModified, Boolean popupToggle, OnLoginComplete loginCompleteCallback) {
        appconfig = PreferenceManager.getDefaultSharedPreferences(context);
        default_sharedPref = context.getSharedPreferences(
                context.getString(R.string.default_value_pref_file_key), Context.MODE_PRIVATE);
        settings_sharedPref = context.getSharedPreferences(
                context.getString(R.string.setting_pref_file_key), Context.MODE_PRIVATE);
        webserviceHelper = new WebserviceHelper(context, 16000, 10000);
        this.companyName = companyName;
        this.flashToggle = flashToggle;
        this.libraryLOG = libraryLOG;
        this.context = context;
        this.referenceModified = referenceModified;
        this.popupToggle = popupToggle;
        this.loginCompleteCallback = loginCompleteCallback;
        this.user = user;
        this.pwd = pwd;
        Log.e("Trace-Test-1 ", "Entered region 1");

        // Two separate synchronous commits; later steps read these keys and fall back to the
        // fields only when the keys are missing.
        appconfig.edit().putString("userName", this.user).commit();
        appconfig.edit().putString("password", this.pwd).commit();

        // A freshly constructed object always has this flag false, so every construction starts a
        // new config fetch.
        if (!depListLoaded) {
            Log.e("deplist", "Test Deplist Loaded");
            getDepList(context, companyName);
        }
    }

    /**
     * Same as the full constructor, but with no callback, so login success and failure are not
     * reported to the caller.
     */
    private SmartDnaLibrary(String user, String pwd, String companyName, Context context, FlashToggle flashToggle, LibraryLOG libraryLOG, String referenceModified, Boolean popupToggle) {
        this(user, pwd, companyName, context, flashToggle, libraryLOG, referenceModified, popupToggle, null);
    }

    /**
     * Set phone number for regular scanning.
     *
     * @param phoneNumber valid mobile number
     */
    public void setPhoneNumber(String phoneNumber) {
        // Stores the same number under two keys in one synchronous commit; configurePhoneNumber
        // calls this after OTP success, or directly when no OTP URL is configured.
        SharedPreferences.Editor editor = appconfig.edit();
        editor.putString("MOBILE_NUMBER", phoneNumber);
        editor.putString("mobile_number_reg", phoneNumber);
        editor.commit();
    }

    /**
     * Get the current instance of SmartDnALibrary
     *
     * @return SmartDnALibrary instance
     */
    public static SmartDnaLibrary getInstance() {
            // May return an instance other than the one a caller holds, if build has since created
            // a new one.
            return smartDnaLibrary;
    }

    /**
     * Fetches the config off the main thread, then posts selectCompany back to the building
     * thread. On a network failure with no valid cached file, it reports CONFIG_ERROR and stops,
     * and no login is tried.
     */
    private void getDepList(final Context context, final String companyName) {
        // Bound to the building thread's Looper; it carries the failure callback and selectCompany
        // back to that thread.
        final Handler mainHandler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The URL comes from the "config_url" preference, with a built-in default. A
                    // null result or the literal string "timeout" sends control to the on-disk
                    // fallback.
                    String jsonString = webserviceHelper.fetchJsonFromS3(appconfig.getString("config_url", "https://config.example/dep_list.json"), 1);

                    if (jsonString != null && !jsonString.equals("timeout")) {
                        jObject = new JSONObject(jsonString);
                        depListjObject = jObject.getJSONObject("dep_list");
                    } else {
                        // The cached copy sits under external storage; it is used only when its
                        // MD5 matches the stored "json_MD5" value, so a missing or changed file
                        // fails the check.
                        String depListPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Lorvotra" + File.separator + "auth" + File.separator + "dep_list.json";
                        if (MD5.checkMD5(appconfig.getString("json_MD5", ""), new File(depListPath))) {
                            jsonString = Utils.readFromFile(depListPath);
                            jObject = new JSONObject(jsonString);
                            depListjObject = jObject.getJSONObject("dep_list");
                        } else {
                            // The failure is posted, not called directly, so the callback runs on
                            // the building thread like every other callback.
                            if (loginCompleteCallback != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loginCompleteCallback.onLoginFailure(ScanMesseges.CONFIG_ERROR);
                                    }
                                });
                            }
                            return;
                        }
                    }
                } catch (
                        JSONException e)
                {
                    // Parse errors are only printed, and control still reaches selectCompany.
                    // There depListjObject is null, the NullPointerException is caught, and the
                    // caller gets the offline failure message.
                    e.printStackTrace();
                } catch (
                        Exception e)
                {
                    e.printStackTrace();
                }

                // The handoff matters: selectCompany starts an AsyncTask, which has to be executed
                // from the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectCompany(companyName);
                    }
                });
            }
        };

        // A plain thread keeps the network and file reads off the calling thread.
        new Thread(runnable).start();

    }


    /**
     * Copies the named company's config into preferences and then starts login. Required keys are
     * read with getString, so a missing key throws before the first commit and nothing from this
     * editor is saved. A failure after that commit leaves earlier stores written and later ones
     * unwritten.
     */
    private void selectCompany(String companyName) {
        try {
            // An unknown company name throws JSONException here and takes the failure path.
            JSONObject companyJObject = depListjObject.getJSONObject(companyName);
            // The "smartdna_prod" entry is also required; its URL is stored apart from the
            // company's own URL.
            JSONObject smartDNAcompanyJObject = depListjObject.getJSONObject("smartdna_prod");
            SharedPreferences.Editor editor = appconfig.edit();
            SharedPreferences.Editor editor_default = default_sharedPref.edit();
            editor.putString("smartdna_prod_url", smartDNAcompanyJObject.getString("dep_url"));

            editor.putString("dep_name", companyName);
            Log.e("settings Key = dep_name ", "settings Value = " + companyName);


            // LoginTask builds its login endpoint from this "url" value.
            editor.putString("url", companyJObject.getString("dep_url"));
            Log.e("settings Key = url", "settings Value = " + companyJObject.getString("dep_url"));

            editor.putString("iqr_tol", companyJObject.getString("iqr_tol"));

            editor.putString("cloneproof_primary", companyJObject.getString("cloneproof_primary"));
            editor.putString("cloneproof_secondary", companyJObject.getString("cloneproof_secondary"));
            editor.putString("cloneproof_breakpoint", companyJObject.getString("cloneproof_breakpoint"));
            editor.putString("cloneproof_gray_primary", companyJObject.getString("cloneproof_gray_primary"));
            editor.putString("cloneproof_gray_secondary", companyJObject.getString("cloneproof_gray_secondary"));

            editor.putString("depType", companyJObject.getString("dep_type"));
            Log.e("settings Key = depType", "settings Value = " + companyJObject.getString("dep_type"));

            editor.putString("operator", companyJObject.getString("operator"));
            Log.e("settings Key = operator", "settings Value = " + companyJObject.getString("operator"));

            editor.putString("scanner_mode_perms", companyJObject.getString("scanner_mode_perms"));
            editor.putString("mnumber_mandatory", companyJObject.getString("mnumber_mandatory"));
            Log.e("settings Key = mnumber_mandatory", "settings Value = " + companyJObject.getString("mnumber_mandatory"));

            editor.putString("tolerance", companyJObject.getString("tolerance"));
            Log.e("settings Key = tolerance", "settings Value = " + companyJObject.getString("tolerance"));

            editor.putString("gateway_id", companyJObject.getString("gateway_id"));
            Log.e("settings Key = gateway_id", "settings Value = " + companyJObject.getString("gateway_id"));

            // Stored as an int; a non-numeric value throws NumberFormatException, which is caught
            // below.
            editor.putInt("auto_scan_limit", Integer.parseInt(companyJObject.getString("auto_scan_limit")));
            Log.e("settings Key = auto_scan_limit", "settings Value = " + companyJObject.getString("auto_scan_limit"));

            editor.putString("contact_point", companyJObject.getString("contact_point"));
            Log.e("settings Key = contact_point", "settings Value = " + companyJObject.getString("contact_point"));

            editor.putString("label_type", companyJObject.getString("label_type"));
            Log.e("settings Key = label_type", "settings Value = " + companyJObject.getString("label_type"));

            editor.putString("license_period", companyJObject.getString("license_period"));

            // Optional keys get fixed fallbacks: "none" here and "NA" for otp_url. A missing
            // license_valid_until is removed so an earlier company's value does not remain; a
            // missing micro_labels leaves any earlier value in place.
            if (companyJObject.has("min_lib_version")) {
                editor.putString("min_lib_version", companyJObject.getString("min_lib_version"));
            } else {
                editor.putString("min_lib_version", "none");
            }
            editor.putString("lib_version", lib_version);
            // Example: referenceModified "1" gives "standard-barcode", "0" gives
            // "nostandard-barcode", and null or "2" copies the config value. The same choice is
            // made again for the default-value store below.
            if (referenceModified != null && referenceModified.equalsIgnoreCase("1")) {
                editor.putString("barcode-type", "standard-barcode");
                Log.e("settings Key = barcode-type", "standard");
            } else if (referenceModified != null && referenceModified.equalsIgnoreCase("0")) {
                editor.putString("barcode-type", "nostandard-barcode");
                Log.e("settings Key = barcode-type", "nonstandard");
            } else {
                editor.putString("barcode-type", companyJObject.getString("barcode-type"));

                Log.e("settings Key = barcode-type", "settings Value = " + companyJObject.getString("barcode-type"));
            }
            // Boolean.parseBoolean yields true only for "true" in any letter case; every other
            // string stores false.
            editor.putBoolean("pod_picture", Boolean.parseBoolean(companyJObject.getString("pod_picture")));
            editor.putBoolean("bypass_signature", Boolean.parseBoolean(companyJObject.getString("bypass_signature")));
            Log.e("settings Key = pod_picture", "settings Value = " + companyJObject.getString("pod_picture"));

            editor.putBoolean("tertiary_track_trace", Boolean.parseBoolean(companyJObject.getString("tertiary_track_trace")));
            Log.e("settings Key = tertiary_track_trace", "settings Value = " + companyJObject.getString("tertiary_track_trace"));

            editor.putBoolean("loyalty_scan", Boolean.parseBoolean(companyJObject.getString("loyalty_scan")));
            Log.e("settings Key = loyalty_scan", "settings Value = " + companyJObject.getString("loyalty_scan"));

            editor.putBoolean("iqr_external_refrence", Boolean.parseBoolean(companyJObject.getString("iqr_external_refrence")));
            Log.e("settings Key = iqr_external_refrence", "settings Value = " + companyJObject.getString("iqr_external_refrence"));

            if (companyJObject.has("micro_labels")) {
                editor.putString("micro_labels", companyJObject.getString("micro_labels"));
            }

            if (companyJObject.has("otp_url")) {
                editor.putString("otp_url", companyJObject.getString("otp_url"));
            } else
                editor.putString("otp_url", "NA");

            if (companyJObject.has("license_valid_until")) {
                editor.putString("license_valid_until", companyJObject.getString("license_valid_until"));
            } else {
                editor.remove("license_valid_until");
            }

            editor.putBoolean("popupToggle", popupToggle);
            Log.e("Show Default Pop-up", popupToggle.toString());

            // The whitelist key is required, so a missing key throws. A device is allowed when its
            // lowercased manufacturer or model contains any entry. Example: entry "Pixel" and
            // model "Pixel 7" give "pixel 7", which contains "pixel", so blacklist_phone is false.
            // An empty array also gives false.
            JSONArray whitelistArray = jObject.getJSONArray("whitelist_make_model");
            if (whitelistArray != null && whitelistArray.length() > 0) {
                String manufacturer = Build.MANUFACTURER;
                String device = Build.MODEL;
                manufacturer = manufacturer.toLowerCase();
                device = device.toLowerCase();
                boolean isBlacklisted = true;

                //Check whitelists
                for (int index = 0; index < whitelistArray.length(); index++) {
                    if (manufacturer.contains(whitelistArray.getString(index).toLowerCase()) || device.contains(whitelistArray.getString(index).toLowerCase())) {
                        isBlacklisted = false;
                        break;
                    }
                }
                editor.putBoolean("blacklist_phone", isBlacklisted);
            } else
                editor.putBoolean("blacklist_phone", false);

            // Commits the main company settings before the other stores are filled.
            editor.commit();

            // Uses a separate editor on the default-value store; it commits only after the
            // "default_value" entries below are added.
            editor_default.putString("label_type", companyJObject.getString("label_type"));
            if (referenceModified != null && referenceModified.equalsIgnoreCase("1")) {
                editor_default.putString("barcode-type", "standard-barcode");
                Log.e("settings Key = barcode-type", "standard");
            } else if (referenceModified != null && referenceModified.equalsIgnoreCase("0")) {
                editor_default.putString("barcode-type", "nostandard-barcode");
                Log.e("settings Key = barcode-type", "nonstandard");
            } else {
                editor_default.putString("barcode-type", companyJObject.getString("barcode-type"));

                Log.e("settings Key = barcode-type", "settings Value = " + companyJObject.getString("barcode-type"));
            }

            // Each "set_enabled" key is copied as a string into the settings store under the same
            // name.
            JSONObject flagsJSONObject = companyJObject.getJSONObject("set_enabled");
            SharedPreferences.Editor editor_settings = settings_sharedPref.edit();
            Iterator<String> flagsIterator = flagsJSONObject.keys();
            while (flagsIterator.hasNext()) {
                String key = flagsIterator.next();
                String value = flagsJSONObject.getString(key);
                editor_settings.putString(key, value);
            }
            editor_settings.commit();

            // These puts share an editor with the label_type and barcode-type writes above, so a
            // "default_value" key with one of those names replaces them when this editor commits.
            JSONObject defaultValJSONObject = companyJObject.getJSONObject("default_value");
            Iterator<String> defaultValIterator = defaultValJSONObject.keys();
            while (defaultValIterator.hasNext()) {
                String key = defaultValIterator.next();
                String value = defaultValJSONObject.getString(key);
                Log.e("settings Key = " + key, "settings Value = " + value);

                editor_default.putString(key, value);
            }
            editor_default.commit();

            // The verification response entries go into the main preferences under their own keys.
            JSONObject response_Verify = companyJObject.getJSONObject("verification_response");
            SharedPreferences.Editor editor_Verify = appconfig.edit();
            Iterator<String> defaultVerify = response_Verify.keys();
            while (defaultVerify.hasNext()) {
                String key = defaultVerify.next();
                String value = response_Verify.getString(key);

                editor_Verify.putString(key, value);
            }
            editor_Verify.commit();

            // Called only after all three stores are committed.
            SettingUtils.setDefaultPrefs(context);
            // Set before login starts, so onLoginComplete sees the config as applied.
            depListLoaded = true;
            String userName = appconfig.getString("userName", user);
            String password = appconfig.getString("password", pwd);

            String[] credentials = {userName, password};
            // Runs login in the background with the stored credentials; its result decides between
            // onLoginComplete and onLoginFailure.
            new LoginTask(context).execute(credentials);

        } catch (NullPointerException | NumberFormatException | JSONException e) {
            e.printStackTrace();
            depListLoaded = false;
            if (loginCompleteCallback != null) {
                loginCompleteCallback.onLoginFailure("You are offline, try again once online!");
            }
        }
    }


    /**
     * Called only from LoginTask when the reply is one of the four role names. It commits the
     * login state before starting services, and calls the success callback last.
     */
    private void onLoginComplete(String userType, Context context, boolean guest) {

        LoginDone = true;
        SharedPreferences.Editor editor = appconfig.edit();
        editor.putBoolean("LoginDone", true);
        editor.putString("userType", userType);
        Log.e("settings Key = userType ", "settings Value = " + userType);

        editor.putBoolean("no_sms_screen", true);
        Log.e("settings Key = sms", "settings Value = false");

        // Format is the current milliseconds followed by "_0".
        editor.putString("counter", String.valueOf(System.currentTimeMillis()) + "_0");

        editor.putBoolean("previous_login_guest", guest);
        Log.e("settings Key = previous_login_guest", "settings Value = " + guest);
        editor.putBoolean("demo", false);
        Log.e("settings Key = demo", "settings Value = false");

        editor.putLong("login_time", System.currentTimeMillis());
        Log.e("settings Key = login_time", "settings Value = " + System.currentTimeMillis());

        editor.putString("app_version", lib_version);

        editor.putString("scanner_mode", "regular");
        Log.e("settings Key = scanner_mode", "settings Value = regular");

        // LoginTask allows offline login later only when this value equals the company being
        // built.
        editor.putString("last_login_company", companyName);
        editor.commit();


        Log.e("Smart Dna Login Time", " " + System.currentTimeMillis());


        SettingUtils.setDefaultPrefs(context, true);

        // The service gets the stored credentials, with the fields as fallback, and the role from
        // the login reply.
        Intent serviceIntent = new Intent(context, LoginService.class);
        serviceIntent.putExtra("userName", appconfig.getString("userName", user));
        serviceIntent.putExtra("password", appconfig.getString("password", pwd));
        serviceIntent.putExtra("userType", userType);
        context.startService(serviceIntent);

        // The profile service starts only when the config was applied.
        if (depListLoaded) {
            Intent intent = new Intent(context, LoadProfileService.class);
            context.startService(intent);
        }
        if (loginCompleteCallback != null) {
            loginCompleteCallback.onLoginSuccess();
        }
    }

    /**
     * Both the in-memory flag and the stored flag must be true; the stored flag defaults to true,
     * so a missing key counts as logged in, but a stored false makes this false.
     */
    public boolean isLoginDone() {
        // ControllerActivity's logout clears the "LoginDone" setting
        return LoginDone && appconfig.getBoolean("LoginDone", true);
    }

    /**
     * The context must be an Activity that implements ScanResultsCallBack, or the casts throw.
     * Operator accounts get USER_ERROR instead of the registration screen.
     */
    public void register(Context context) {
        scanResultsCallBack = (ScanResultsCallBack) context;
        String message;

        if (isLoginDone() && depListLoaded) {
            if (appconfig.getString("userType", "").equalsIgnoreCase("operator")) {
                message = ScanMesseges.USER_ERROR;
                ScanData data = new ScanData(ScanCodes.USER_ERROR, message, "", "", "", "","", "", "", "");
                getInstance().sendData(data);
            } else {
                // Applies the flash and logging choices before the screen opens.
                setDefaultValues();
                Activity activity = (Activity) context;
                Intent intent = new Intent(activity, ControllerActivity.class);
                intent.putExtra("fromLogin", true);
                intent.putExtra("userName", user);
                // Across the four entry points, the extras differ only in "openedFor".
                intent.putExtra("from", 1);
                intent.putExtra("openedFor", "register");
                activity.startActivity(intent);
            }
        } else {
            message = ScanMesseges.LOGIN_ERROR;
            ScanData data = new ScanData(ScanCodes.LOGIN_ERROR, message, "", "", "", "", "", "", "", "");
            getInstance().sendData(data);
        }

    }

    /**
     * Same gate as register, but every role may open verification.
     */
    public void verify(Activity activity) {
        scanResultsCallBack = (ScanResultsCallBack) activity;
        String message;
        if (isLoginDone() && depListLoaded) {
            setDefaultValues();
            Intent intent = new Intent(activity, ControllerActivity.class);
            intent.putExtra("fromLogin", true);
            intent.putExtra("userName", user);
            intent.putExtra("from", 1);
            intent.putExtra("openedFor", "verification");
            activity.startActivity(intent);
        } else {
            message = ScanMesseges.LOGIN_ERROR;
            ScanData data = new ScanData(ScanCodes.LOGIN_ERROR, message, "", "", "", "", "", "", "", "");
            getInstance().sendData(data);
        }
    }

    /**
     * Opens the settings screen after the same login and config check.
     */
    public void openSettings(Activity activity) {
        scanResultsCallBack = (ScanResultsCallBack) activity;
        String message;
        if (isLoginDone() && depListLoaded) {
            setDefaultValues();
            Intent intent = new Intent(activity, ControllerActivity.class);
            intent.putExtra("fromLogin", true);
            intent.putExtra("userName", user);
            intent.putExtra("from", 1);
            intent.putExtra("openedFor", "setting");
            activity.startActivity(intent);
        } else {
            message = ScanMesseges.LOGIN_ERROR;
            ScanData data = new ScanData(ScanCodes.LOGIN_ERROR, message, "", "", "", "", "", "", "", "");
            getInstance().sendData(data);
        }
    }

    /**
     * Opens the upload screen after the same login and config check.
     */
    public void uploadData(Activity activity) {
        scanResultsCallBack = (ScanResultsCallBack) activity;
        String message;
        if (isLoginDone() && depListLoaded) {
            setDefaultValues();
            Intent intent = new Intent(activity, ControllerActivity.class);
            intent.putExtra("fromLogin", true);
            intent.putExtra("userName", user);
            intent.putExtra("from", 1);
            intent.putExtra("openedFor", "upload");
            activity.startActivity(intent);
        } else {
            message = ScanMesseges.LOGIN_ERROR;
            ScanData data = new ScanData(ScanCodes.LOGIN_ERROR, message, "", "", "", "", "", "", "", "");
            getInstance().sendData(data);
        }
    }

    /**
     * Forwards to whichever callback the last entry-point call registered.
     */
    public void sendData(ScanData data) {
        scanResultsCallBack.scanData(data);
    }

    /**
     * Defaults are popup on, flash shown and logging on. When an instance already exists, user
     * name, password and company name must be set, because build compares them with contentEquals,
     * which throws on null.
     */
    public static class Builder {
        private Context context;
        private String userName, password, companyName, referenceModified;
        private Boolean popupToggle = true;
        private FlashToggle flashToggle = FlashToggle.SHOW;
        private LibraryLOG libraryLOG = LibraryLOG.ENABLE;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setReference(String referenceModified) {
            this.referenceModified = referenceModified;
            return this;
        }

        public Builder setPopupToggle(Boolean popupToggle) {
            this.popupToggle = popupToggle;
            return this;
        }

        public Builder setCompanyName(String companyName) {
            this.companyName = companyName;
            return this;
        }

        public Builder setFlashToggle(FlashToggle flashToggle) {
            this.flashToggle = flashToggle;
            return this;
        }

        public Builder setLibraryLog(LibraryLOG libraryLOG) {
            this.libraryLOG = libraryLOG;
            return this;
        }

        public SmartDnaLibrary build() {
            return build(false,null);
        }

        /**
         * Example: the same user, password and company with login done returns the existing
         * instance and calls onLoginSuccess at once, with no network call. A changed password, or
         * force set to true, builds a new instance that fetches config and logs in again. A reused
         * instance keeps its original context, reference, popup, flash and log settings.
         */
        public SmartDnaLibrary build(boolean force,OnLoginComplete onLoginComplete) {
            Log.e("Trace-Test-1 ", "Entered region 2");
            // Each check short-circuits, so the field comparisons run only when an instance
            // exists.
            boolean buildNew = smartDnaLibrary == null;
            buildNew = buildNew || !smartDnaLibrary.user.contentEquals(userName);
            buildNew = buildNew || !smartDnaLibrary.pwd.contentEquals(password);
            buildNew = buildNew || !smartDnaLibrary.companyName.contentEquals(companyName);
            buildNew = buildNew || !smartDnaLibrary.isLoginDone();
            if(force || buildNew) {
                smartDnaLibrary = new SmartDnaLibrary(userName, password, companyName, context, flashToggle, libraryLOG, referenceModified, popupToggle,onLoginComplete);
            }else if(onLoginComplete != null){
                onLoginComplete.onLoginSuccess();
            }
            return smartDnaLibrary;
        }
    }

    /**
     * Reads getInstance() rather than this, so the settings come from the most recently built
     * instance; Log.LOG is a shared static flag.
     */
    public void setDefaultValues() {
        switch (getInstance().flashToggle) {
            case HIDE:
                getInstance().appconfig.edit().putBoolean("flash_toggle", true).commit();
                break;
            case SHOW:
                getInstance().appconfig.edit().putBoolean("flash_toggle", false).commit();
                break;
        }
        switch (getInstance().libraryLOG) {
            case ENABLE:
                Log.LOG = true;
                break;
            case DISABLE:
                Log.LOG = false;
                break;
        }
    }

    /**
     * Get counts of pending upload data records and files on device
     *
     * @return Pending data count
     */
    public String getPendingCount() {
        return
                "D (" + appconfig.getString("pending_record", "") + ") F (" + appconfig.getString("pending_file", "") + ")";
    }

    /**
     * Produces a role name, an error string, or null for an exception; onPostExecute turns that
     * into a callback.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        /**
         * Timing is measured only on the online path, so offline logins keep timeElapsed at 0 and
         * skip the slow-connection warnings.
         */
        long start = 0, end = 0, timeElapsed = 0;
        Context context;

        public LoginTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String url = appconfig.getString("url", null);
            // Built from the "url" preference that selectCompany wrote.
            final String loginUrl = url + "/login";
            String userName = strings[0];
            String password = strings[1];
            Log.i("UserDetails", userName);
            try {
                String resp;
                // Online logins go to the server. Offline logins are allowed only if the last
                // successful login was for this company, and are checked against the local
                // database. Otherwise the reply is "invalid user".
                if (NetworkUtils.isOnline(context)) {
                    start = System.currentTimeMillis();
                    resp = webserviceHelper.loginToUrl(loginUrl, userName, password);
                    end = System.currentTimeMillis();
                    timeElapsed = end - start;

                } else if (appconfig.getString("last_login_company", "").equals(companyName)) {
                    //attempt to login in offline mode
                    DatabaseLabel databaseLabel = new DatabaseLabel(context);
                    databaseLabel.open();
                    resp = databaseLabel.getVerified(userName, password);
                    databaseLabel.close();

                    Log.i("Login", "Offline  username:" + userName);

                } else {
                    resp = "invalid user";
                }
                return resp;
            } catch (Exception e) {
                return null;
            }
        }


        @Override
        protected void onPostExecute(String resp) {
            super.onPostExecute(resp);
            String message;
            if (resp == null) {
                message = "Network or Unknown Error";
                if (loginCompleteCallback != null) {
                    loginCompleteCallback.onLoginFailure(message);
                }
            } else if (resp.equalsIgnoreCase("invalid user")) {
                message = "Authentication failed.";
                Log.e("Offline Login Response SmartDNA", " username or password");

                if (loginCompleteCallback != null) {
                    loginCompleteCallback.onLoginFailure(message);
                }

            } else if (resp.equalsIgnoreCase("invalid access")) {
                message = "Authentication failed.";
                Log.e("Login Response SmartDNA", " Operator is not allowed to login in offline mode!");

                if (loginCompleteCallback != null) {
                    loginCompleteCallback.onLoginFailure(message);
                }
            } else if (resp.equalsIgnoreCase("admin") || resp.equalsIgnoreCase("operator") ||
                    resp.equalsIgnoreCase("vendor") || resp.equalsIgnoreCase("auditor")) {
                // Replies slower than 2000 ms are only logged; the login still completes.
                if (timeElapsed > 0 && timeElapsed > 2000) {
                    message = " You are having slow internet connection and the scanning process may be slow";
                    Log.e("Login Response SmartDNA", message);

                }

                // Always records a non-guest login.
                onLoginComplete(resp, context, false);
            } else {

                // These messages are only logged; the failure callback gets the raw reply.
                if (!NetworkUtils.isOnline(context)) {
                    message = "You have logged in offline mode";
                    Log.e("Login Response SmartDNA", message);

                }

                if (timeElapsed > 0 && timeElapsed > 2000) {
                    message = "You are having slow internet connection and the scanning process may be slow";
                    Log.e("Login Response SmartDNA", message);
                }

                if (loginCompleteCallback != null) {
                    loginCompleteCallback.onLoginFailure(resp);
                }

            }
        }
    }

    /**
     * Shows a dialog where the number and country code are each entered twice. When an OTP URL is
     * configured, the user confirms consent, an SMS is requested, and a worker thread polls for an
     * auto-read code. A code entered in the pin view is checked on the server, and only a match
     * saves the number. Without an OTP URL, the number is saved as soon as the fields pass
     * validation.
     */
    public void configurePhoneNumber(final Activity activity) {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.configure_mobile_number, null);
        mBuilder.setView(view);

        final EditText numberField = view.findViewById(R.id.numberField);
        final EditText numberConfirmField = view.findViewById(R.id.numberField2);
        final EditText countryCode = view.findViewById(R.id.countryCode);
        final EditText countryCodeConfirmField = view.findViewById(R.id.countryCode2);


        final Button confirm = view.findViewById(R.id.confMNumber);
        final Button cncl = view.findViewById(R.id.confCancelChange);
        final Button dismiss = view.findViewById(R.id.dismiss);
        final TextView msg = view.findViewById(R.id.msgtxt);
        final ProgressBar prg = view.findViewById(R.id.prg);
        final LinearLayout num = view.findViewById(R.id.num);
        final LinearLayout otp = view.findViewById(R.id.otp);
        final Pinview pin = view.findViewById(R.id.pinView);
        final Map user_intent = new HashMap();
        // The OTP section stays hidden until the user agrees to receive the SMS.
        otp.setVisibility(View.GONE);
        final AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All four fields must be non-empty, or only the "empty" toast is shown.
                if (numberField.getText().toString() != null && !numberField.getText().toString().isEmpty()
                        && numberConfirmField.getText().toString() != null && !numberConfirmField.getText().toString().isEmpty()
                        && countryCode.getText().toString() != null && !countryCode.getText().toString().isEmpty()
                        && countryCodeConfirmField.getText().toString() != null && !countryCodeConfirmField.getText().toString().isEmpty()) {

                    // Only the first number and first country code are validated; the confirm
                    // fields just need to match them, ignoring case.
                    if (Utils.isValidNumber(numberField.getText().toString()) && Utils.isValidCountryCode(countryCode.getText().toString())) {


                        if (!numberField.getText().toString().equalsIgnoreCase(numberConfirmField.getText().toString()) ||
                                !countryCode.getText().toString().equalsIgnoreCase(countryCodeConfirmField.getText().toString())) {

                            ToastUtils.showToast(activity, "The numbers are not matching", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
                        } else {
                            // Created on the UI thread inside the click handler, so the worker can
                            // post the auto-read code back to the pin view.
                            final Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {

                                    //Create the dialog:
                                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                                    LayoutInflater inflater = (LayoutInflater) activity
                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                    View mView = inflater.inflate(R.layout.item_dialog, null);
                                    mBuilder.setView(mView);
                                    TextView title = mView.findViewById(R.id.title);
                                    TextView tvmessage = mView.findViewById(R.id.message);
                                    title.setText("Confirm");
                                    tvmessage.setText("I agree to SMS alpha-numeric secret  code to: " + countryCode.getText().toString() + numberField.getText().toString());

                                    mBuilder.setPositiveButton("Yes",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    user_intent.put("continue", true);
                                                    num.setVisibility(View.GONE);
                                                    otp.setVisibility(View.VISIBLE);
                                                    dialog.dismiss();
                                                    // The SMS is requested only after consent; the
                                                    // country code and number are joined with no
                                                    // separator.
                                                    sendSMS(activity, countryCode.getText().toString() + numberField.getText().toString());
                                                }
                                            });

                                    mBuilder.setNegativeButton("No",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    user_intent.put("continue", false);
                                                    dialog.dismiss();
                                                }
                                            });

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog dialog = mBuilder.create();
                                            dialog.setCancelable(false);
                                            dialog.show();
                                        }
                                    });
                                    // Polls once a second, up to 90 times (about 90 seconds, the
                                    // same as the countdown below), and stops early once the
                                    // receiver flag is set. The worker thread blocks for the whole
                                    // wait.
                                    for (int i = 0; i < 90; i++) {
                                        if (SMSReceiver.numberConfigured) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pin.setValue(SMSReceiver.activationCode);
                                                }
                                            });
                                            break;
                                        } else
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException ignored) {
                                            }
                                    }
                                }
                            };


                            // The default "NA" means the config had no otp_url, so the number is
                            // saved and the dialog closed with no SMS step.
                            if (!appconfig.getString("otp_url", "NA").equalsIgnoreCase("NA"))
                                new Thread(r).start();
                            else {
                                String phoneNumber = countryCode.getText().toString() + numberField.getText().toString();
                                setPhoneNumber(phoneNumber);
                                dialog.dismiss();
                            }


                        }
                    } else {
                        ToastUtils.showToast(activity, "Incorrect Number.", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);

                    }
                } else {
                    ToastUtils.showToast(activity, "None of the fields should be empty", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
                }
            }
        });


        // Starts when the dialog opens, not when the SMS is sent. It updates every second, and
        // after 90 seconds it asks for manual entry and hides the progress bar.
        new CountDownTimer(90000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                msg.setText(" Waiting for SMS: " + (millisUntilFinished / 1000) + "s");
            }

            @Override
            public void onFinish() {
                msg.setText("Enter OTP Manually");
                prg.setVisibility(View.GONE);
            }
        }.start();


        // Each completed pin starts a new background check with the number as it is currently
        // typed.
        pin.setPinViewEventListener(new Pinview.PinViewEventListener() {
            @Override
            public void onDataEntered(Pinview pinview, boolean fromUser) {
                final String otp = pin.getValue();
                final String phoneNumber = countryCode.getText().toString() + numberField.getText().toString();

                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return WebserviceHelper.otpMatchApi(activity, phoneNumber, otp);
                    }

                    @Override
                    protected void onPostExecute(Boolean isMatched) {
                        // A failed match keeps the dialog open so the code can be entered again.
                        if (!isMatched) {
                            ToastUtils.showToast(activity, "OTP Verification failed...", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
                        } else {
                            setPhoneNumber(phoneNumber);
                            dialog.dismiss();
                        }
                    }
                }.execute();
            }
        });

        // Closes without saving, and warns that no number is configured.
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showToast(activity, "Mobile number not configured.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
                dialog.dismiss();
            }
        });

        // Closes without saving and without a warning.
        cncl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();


    }

    /**
     * Requests an OTP in the background. A result of -1 means the request was rate limited, 0
     * means sending failed, and any other value means it was sent. Only after a send does it start
     * the Play services SMS Retriever, which listens for a matching message for a limited time and
     * delivers it by broadcast.
     */
    private void sendSMS(final Context mContext, final String phoneNumber) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                return WebserviceHelper.sendOtpApi(mContext, phoneNumber);
            }

            @Override
            protected void onPostExecute(Integer code) {
                if (code == -1)
                    ToastUtils.showToast(mContext, "Too many OTP requests in a short time...", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
                else if (code == 0)
                    ToastUtils.showToast(mContext, "SMS sending failed...", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
                else {
                    ToastUtils.showToast(mContext, "SMS sent...", ToastUtils.TOAST_TYPE_SUCCESS, Toast.LENGTH_SHORT);

                    // Setup success or failure is only logged; a manual OTP entry still works if
                    // the retriever fails.
                    Task<Void> task = SmsRetriever.getClient(mContext).startSmsRetriever();
                    // Listen for on success and on failure listeners.
                    task.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.e("LoginActivity", "setting up sms retriever successful");

                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            Log.e("LoginActivity", "setting up sms retriever failed");
                        }
                    });

                }
            }
        }.execute();
    }
}
