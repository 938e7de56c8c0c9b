/*
 * Downloads the deployment's display images and the deployment list on a worker thread. Then, on
 * the main thread, it records in the default preferences whether dep_list.json is present under
 * the external storage auth directory, and stops itself. Image URLs are read from the default
 * preferences with fallbacks, so values stored before this service starts decide what is fetched.
 * profile_loaded depends only on whether that file exists, so a copy left by an earlier run also
 * counts as loaded.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;

public class LoadProfileService extends Service{

    SharedPreferences appconfig;
    String AUTH_WORK_DIR;

    File fake_img;
    File ver_img;
    File logo_img;
    File qr_img;
    File dep;

    @Override
    public void onCreate() {
        appconfig = PreferenceManager.getDefaultSharedPreferences(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final Handler handler = new Handler(); // handler to
        // run the result step
        // on the main thread
        // after the
        // separate thread.

        final Runnable r = new Runnable() {
            public void run() {

                // Falls back to smartdna_prod when no deployment is stored; the name becomes a
                // directory segment of the default logo URL.
                String dep_name=appconfig.getString("dep_name","smartdna_prod");
                WebserviceHelper webserviceHelper = new WebserviceHelper(LoadProfileService.this, 16000, 10000);

                // The second argument is the file name for each download; the results of these
                // fetches are not checked.
                webserviceHelper.fetchImageFromS3(
                        appconfig.getString("verification_logo",
                                "https://assets.example/deps/"+dep_name+"/logo.png"),
                        "verification_logo.png");

                webserviceHelper.fetchImageFromS3(
                        appconfig.getString("tampered_img", "https://assets.example/tampered_img.png"),
                        "tampered_img.png");

                webserviceHelper.fetchImageFromS3(
                        appconfig.getString("verified_img", "https://assets.example/verified_img.png"),
                        "verified_img.png");

                webserviceHelper.fetchImageFromS3(
                        appconfig.getString("qr_img", "https://assets.example/validQR.png"),
                        "validQR.png");


                // Refreshes the deployment list with the same URL and arguments InitScannerService
                // uses; the return value is ignored and only the file's presence is tested below.
                webserviceHelper.fetchJsonFromS3(appconfig.getString("dep_list_url", ConfigHelper.DEP_LIST_URL),1);

                // Any code or call to a method that needs to be run on
                // the UI thread
                handler.post(new Runnable() {
                    public void run() {
                        // Builds the auth directory path as Lorvotra/auth under the external
                        // storage root.
                        AUTH_WORK_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
                        AUTH_WORK_DIR = AUTH_WORK_DIR +  File.separator + "Lorvotra"
                                + File.separator + "auth";
                        logo_img = new File(AUTH_WORK_DIR + File.separator + "verification_logo.png");
                        ver_img = new File(AUTH_WORK_DIR + File.separator + "verified_img.png");
                        fake_img = new File(AUTH_WORK_DIR + File.separator + "tampered_img.png");
                        qr_img = new File(AUTH_WORK_DIR + File.separator + "validQR.png");
                        dep = new File(AUTH_WORK_DIR + File.separator + "dep_list.json");

                        SharedPreferences.Editor editor = appconfig.edit();
                        // The flag is written on each run, so a deleted list file resets it to
                        // false.
                        if (dep.exists()) {
                            editor.putBoolean("profile_loaded", true);
                        } else {
                            editor.putBoolean("profile_loaded", false);
                        }
                        editor.commit();

                        // Stops the service only after the flag has been committed.
                        stopSelf();

                    }

                });

            }
        };

        Thread t = new Thread(r);
        t.start();

        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
