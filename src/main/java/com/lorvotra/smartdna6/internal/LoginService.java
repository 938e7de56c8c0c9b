/*
 * Saves a user's login in the local label database. When the database's recent user value differs
 * from the new user type, it resets the scanner mode to regular. All work runs synchronously in
 * onStartCommand, which then stops the service.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.lorvotra.smartdna6.R;

public class LoginService extends Service {
    SharedPreferences app_prefs;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Service", "Service Started");
        app_prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // These extras are set by InitScannerService's LoginTask.
        String userName = intent.getStringExtra("userName");
        String password = intent.getStringExtra("password");
        String userType = intent.getStringExtra("userType");

        DatabaseLabel dbLabel = new DatabaseLabel(this);
        dbLabel.open();

        // Read before the new credentials are saved, so the comparison is against the previous
        // login and not this one.
        String recentUser = dbLabel.getRecentUser();
        if (recentUser != null) {
            if (!recentUser.equals(userType)) {
                SharedPreferences.Editor editor = app_prefs.edit();
                editor.putString("scanner_mode", getResources().getString(R.string.scanner_mode_regular));
                editor.commit();

            }
        }

        // Deleting first keeps a single row per user name when the same user logs in again.
        dbLabel.deleteUser(userName);
        dbLabel.saveCredentials(userName, password, userType);
        dbLabel.close();
        // The database is closed before stopping, since nothing else in the service uses it
        // afterwards.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
