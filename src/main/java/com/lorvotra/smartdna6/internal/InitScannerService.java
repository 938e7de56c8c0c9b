/*
 * Sets up the scanner for one deployment. A worker thread downloads the deployment list JSON, then
 * a runnable posted back to the main thread checks the app version, copies the chosen deployment's
 * settings into three preference stores, starts LoadProfileService and runs LoginTask. The worker
 * writes fields such as jObject, depListjObject, version_code and update_required, and the posted
 * runnable reads them. The credentials and dep_name from the start intent stay in fields until
 * LoginTask stores them. Each reported outcome goes through broadcastInitResponse, which sends a
 * numeric code to the action the caller named and stops the service.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.NetworkUtils;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitScannerService extends Service{
    SharedPreferences appconfig;
    String init_service_id;
    JSONObject jObject;
    JSONObject configObject;
    JSONObject depListjObject;
    String username,password;
    String dep_name;
    /**
     * Static, so the code set by the last LoginTask persists across service instances; LoginTask
     * uses 1 for login ok, 2 for invalid user, 3 for no network and 4 for a failed request.
     */
    private static int loginResponse = 1;

    /**
     * Filled from the config block of the downloaded JSON and compared against the installed
     * version code in the first version gate.
     */
    boolean update_required=false;
    /**
     * Taken from the deployment entry rather than the config block, and used by the second version
     * gate after the settings are saved.
     */
    boolean app_update = false;
    int version_code=0;


    @Override
    public void onCreate() {
        super.onCreate();
        appconfig = PreferenceManager.getDefaultSharedPreferences(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            // The result broadcast is sent on this action string, so the caller must register a
            // receiver for it.
            init_service_id = intent.getStringExtra("INIT_RECEIVER_ID");
            dep_name=intent.getStringExtra("dep_name");
            username=intent.getStringExtra("username");
            password=intent.getStringExtra("password");
        }

        final WebserviceHelper webserviceHelper = new WebserviceHelper(this, 16000, 10000);
        // Created on the main thread, so runnables posted to it run there while the download runs
        // on its own thread.
        final Handler handler = new Handler();
        final Intent service_intent = new Intent(this, LoadProfileService.class);

        final Runnable r = new Runnable() {
            public void run() {
                try {
                    // If the fetch returns null or parsing throws, the fields keep their previous
                    // values; on a first start depListjObject stays null, and the lookup on the
                    // main thread throws NullPointerException, which is reported as code 3.
                    String depResult=webserviceHelper.fetchJsonFromS3(appconfig.getString("dep_list_url", ConfigHelper.DEP_LIST_URL),1);
                    if(depResult!=null)
                    {
                        jObject = new JSONObject(depResult);
                        configObject = jObject.getJSONObject("config");
                        // A non-numeric version_code throws here and is caught below, so
                        // update_required and depListjObject are not set on this run.
                        version_code=Integer.parseInt(configObject.getString("version_code"));
                        // Only the text true, in any letter case, turns the flag on; any other
                        // text leaves it false.
                        update_required=Boolean.parseBoolean(configObject.getString("update_required"));
                        depListjObject = jObject.getJSONObject("dep_list");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any code or call to a method that needs to be run on
                // the UI thread
                handler.post(new Runnable() {
                    public void run() {
                        try {

                            // getJSONObject throws JSONException when dep_name is not a key of
                            // dep_list, which ends in code 3 before anything is written.
                            JSONObject depObject=depListjObject.getJSONObject(dep_name);
                            // Example: installed version 40, remote version_code 42 and
                            // update_required true gives code 5 and saves no settings; with
                            // update_required false the deployment is stored as usual.
                            if((Utils.getVersionCode(InitScannerService.this)<version_code) && update_required)
                            {
                                ToastUtils.showToast(InitScannerService.this,
                                        "Update of smartDNA scanner is required from Google play store", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
                                broadcastInitResponse(5);
                            }
                            else {
                                if (depObject != null) {
                                    SharedPreferences.Editor editor = appconfig.edit();
                                    SharedPreferences.Editor labelEditor = getSharedPreferences(
                                            getString(R.string.default_value_pref_file_key),
                                            Context.MODE_PRIVATE).edit();

                                    // A missing whitelist_make_model key throws JSONException,
                                    // reported as code 3 before any preference is committed.
                                    JSONArray whiteListArray = jObject.getJSONArray("whitelist_make_model");
                                    if(whiteListArray!=null&&whiteListArray.length()>0)
                                    {
                                        boolean set_value=true;
                                        String manufacturer = android.os.Build.MANUFACTURER;
                                        String model = android.os.Build.MODEL;
                                        manufacturer=manufacturer.toLowerCase();
                                        model=model.toLowerCase();
                                        // Each entry is matched case-insensitively as a substring
                                        // of the manufacturer or the model; an entry abc matches
                                        // model abc 12 and clears blacklist_phone, and with no
                                        // match the phone stays blacklisted.
                                        for(int i=0;i<whiteListArray.length();i++)
                                        {
                                            if(manufacturer.contains(whiteListArray.getString(i).toLowerCase())||model.contains(whiteListArray.getString(i).toLowerCase()))
                                            {
                                                set_value=false;
                                                break;
                                            }
                                        }
                                        editor.putBoolean("blacklist_phone", set_value);
                                    }
                                    else
                                        editor.putBoolean("blacklist_phone",false);
                                    Log.i("Blacklist","blacklist phone init "+appconfig.getBoolean("blacklist_phone",false));

                                    editor.putString("dep_name", dep_name);
                                    editor.putString("url", depObject.getString("dep_url"));
                                    editor.putString("depType", depObject.getString("dep_type"));
                                    editor.putString("operator", depObject.getString("operator"));
                                    editor.putString("scanner_mode_perms", depObject.getString("scanner_mode_perms"));
                                    editor.putString("mnumber_mandatory", depObject.getString("mnumber_mandatory"));
                                    editor.putString("tolerance", depObject.getString("tolerance"));
                                    editor.putString("iqr_tol", depObject.getString("iqr_tol"));

                                    editor.putString("cloneproof_primary", depObject.getString("cloneproof_primary"));
                                    editor.putString("cloneproof_secondary", depObject.getString("cloneproof_secondary"));
                                    editor.putString("cloneproof_breakpoint", depObject.getString("cloneproof_breakpoint"));
                                    editor.putString("cloneproof_gray_primary", depObject.getString("cloneproof_gray_primary"));
                                    editor.putString("cloneproof_gray_secondary", depObject.getString("cloneproof_gray_secondary"));
                                    editor.putString("gateway_id", depObject.getString("gateway_id"));
                                    // Stored as an int; a non-numeric value throws
                                    // NumberFormatException, reported as code 3, and since the
                                    // commit comes later none of these edits are saved.
                                    editor.putInt("auto_scan_limit",Integer.parseInt(depObject.getString("auto_scan_limit")));
                                    editor.putString("contact_point", depObject.getString("contact_point"));



                                    // These flags follow the same rule: only true in any letter
                                    // case gives true.
                                    editor.putBoolean("pod_picture", Boolean.parseBoolean(depObject.getString("pod_picture")));
                                    editor.putBoolean("iqr_external_refrence", Boolean.parseBoolean(depObject.getString("iqr_external_refrence")));
                                    editor.putBoolean("tertiary_track_trace", Boolean.parseBoolean(depObject.getString("tertiary_track_trace")));

                                    editor.putBoolean("loyalty_scan", Boolean.parseBoolean(depObject.getString("loyalty_scan")));

                                    if(depObject.has("micro_labels"))
                                        editor.putString("micro_labels",depObject.getString("micro_labels"));

                                    // Stores NA when the deployment has no otp_url, so readers
                                    // always find a value.
                                    editor.putString("otp_url",depObject.has("otp_url")?depObject.getString("otp_url"):"NA");

                                    // Only a true value is written; false or a missing key leaves
                                    // any lowend_phone value saved earlier unchanged.
                                    if(depObject.has("lowend_phone"))
                                    {
                                        if (Boolean.parseBoolean(depObject.getString("lowend_phone")))
                                            editor.putBoolean("lowend_phone", true);
                                    }
                                    // Committed before the remaining lookups, so if a later key is
                                    // missing these deployment settings stay saved while the label
                                    // and setting files are not.
                                    editor.commit();
                                    // Read after the commit, so a missing app_update key gives
                                    // code 3 with the settings above already stored.
                                    app_update=Boolean.parseBoolean(depObject.getString("app_update"));

                                    // These go to the label preference file and are saved together
                                    // with the default_value entries by one commit below.
                                    labelEditor.putString("label_type", depObject.getString("label_type"));
                                    labelEditor.putString("barcode-type", depObject.getString("barcode-type"));

                                        if (depObject.has("micro_labels"))
                                            labelEditor.putString("micro_labels", depObject.getString("micro_labels"));

                                    JSONObject settingSet = depObject.getJSONObject("set_enabled");
                                    SharedPreferences.Editor setting_editor = getSharedPreferences(getString(R.string.setting_pref_file_key),
                                            Context.MODE_PRIVATE).edit();
                                    // Every key of set_enabled is copied as a string into the
                                    // settings preference file; keys already there that are absent
                                    // from the object are kept.
                                    for (Iterator iterator = settingSet.keys(); iterator.hasNext(); ) {
                                        String k = (String) iterator.next();
                                        setting_editor.putString(k, settingSet.getString(k));
                                    }
                                    setting_editor.commit();

                                    JSONObject label_object = depObject.getJSONObject("default_value");
                                    for (Iterator iterator = label_object.keys(); iterator.hasNext(); ) {
                                        String k = (String) iterator.next();
                                        labelEditor.putString(k, label_object.getString(k));
                                    }
                                    labelEditor.commit();

                                    JSONObject ver_object = depObject.getJSONObject("verification_response");
                                    // A fresh editor on the default preferences; its
                                    // verification_response entries are committed only on the
                                    // branch that goes on to login.
                                    editor = appconfig.edit();
                                    for (Iterator iterator = ver_object.keys(); iterator.hasNext(); ) {
                                        String k = (String) iterator.next();
                                        editor.putString(k, ver_object.getString(k));
                                    }

                                    // Second version gate using the deployment's app_update flag;
                                    // by now the deployment, setting and label preferences are
                                    // saved, but the verification_response entries are not
                                    // committed.
                                    if((Utils.getVersionCode(InitScannerService.this)<version_code) && app_update)
                                    {
                                        ToastUtils.showToast(InitScannerService.this,
                                                "Update of smartDNA scanner is required from Google play store", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
                                        broadcastInitResponse(5);
                                    }
                                    else {
                                        editor.commit();
                                        // Started after the commit above so LoadProfileService
                                        // reads the new dep_name and any image URL keys that
                                        // verification_response supplied.
                                        InitScannerService.this.startService(service_intent);
                                        String credentials[] = new String[2];
                                        credentials[0] = username;
                                        credentials[1] = password;
                                        // LoginTask builds its login address from the url saved
                                        // from dep_url above, so it must run after that commit.
                                        new LoginTask(InitScannerService.this).execute(credentials);

                                    }
                                }
                            }
                        } catch (NullPointerException | NumberFormatException e) {
                            e.printStackTrace();
                            broadcastInitResponse(3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            broadcastInitResponse(3);
                        }
                    }
                });
            }
        };

        Thread t = new Thread(r);
        t.start();

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Logs in against the deployment server off the main thread; onPostExecute runs on the main
     * thread, maps the reply to a response code and broadcasts it.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        Context context;
        WebserviceHelper webserviceHelper;

        public LoginTask(Context context) {
            this.context = context;
        }
        @Override
        protected String doInBackground(String... credentials) {
            webserviceHelper = new WebserviceHelper(context, 10000, 10000);
            String baseUrl = appconfig.getString("url", null);
            // The login address is the stored deployment url with /login appended.
            String login_url = baseUrl + "/login";
            String result;
            String userName = credentials[0];
            String userPassword = credentials[1];
            Log.i("UserDetails", userName);
            try {
                // When offline no request is made and the result is the marker network_error,
                // which onPostExecute maps to code 3.
                if (NetworkUtils.isOnline(context)) {
                    result = webserviceHelper.loginToUrl(login_url, userName, userPassword);
                } else {
                    result = "network_error";
                }
            } catch (Exception e) {
                // Any failure of the request returns null, which onPostExecute reports as code 4.
                return null;
            }
            Log.i("INIT_SERVICES","initialize login response "+result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {
                // Matching is case-insensitive, so a reply of Invalid User also gives code 2.
                if (result.equalsIgnoreCase("invalid user")) {
                    loginResponse=2;
                } else if (result.equalsIgnoreCase("network_error")) {
                    loginResponse = 3;
                }
                else if (result!=null&&(result.equalsIgnoreCase("operator")||result.equalsIgnoreCase("vendor"))) {
                    SettingUtils.setDefaultPrefs(context, false);

                    SharedPreferences.Editor editor = appconfig.edit();
                    editor.putBoolean("demo", false);
                    editor.putString("userName", username);
                    editor.putString("password", password);
                    editor.putString("userType", result);
                    editor.putBoolean("previous_login_guest", false);
                    editor.putBoolean("no_sms_screen",true);
                    editor.commit();

                    // LoginService records the user in the local database, with the server reply
                    // as the user type.
                    Intent serviceIntent = new Intent(context, LoginService.class);
                    serviceIntent.putExtra("userName", username);
                    serviceIntent.putExtra("password", password);
                    serviceIntent.putExtra("userType", result);
                    context.startService(serviceIntent);
                    loginResponse=1;
                } else {
                    SettingUtils.setDefaultPrefs(context, false);

                    SharedPreferences.Editor editor = appconfig.edit();
                    editor.putString("userName", username);
                    editor.putString("password", password);
                    editor.putString("userType", result);
                    editor.putBoolean("previous_login_guest", false);
                    editor.putBoolean("no_sms_screen",true);
                    editor.commit();

                    Intent serviceIntent = new Intent(context, LoginService.class);
                    serviceIntent.putExtra("userName", username);
                    serviceIntent.putExtra("password", password);
                    serviceIntent.putExtra("userType", result);
                    context.startService(serviceIntent);

                    loginResponse=1;
                }
            } else {
                loginResponse = 4;
            }

            broadcastInitResponse(loginResponse);
        }
    }

    /**
     * Sends the code as LOGIN_RESPONSE on the caller's action and then stops the service, so it
     * must be the last step on each path that reports.
     */
    private void broadcastInitResponse(int response)
    {
        Log.i("INITRECEIVERID","result receiver id final "+init_service_id);
        Intent intent=new Intent();
        intent.setAction(init_service_id);
        intent.putExtra("LOGIN_RESPONSE",response);
        sendBroadcast(intent);
        stopSelf();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; it offers no binding.
        return null;
    }
}
