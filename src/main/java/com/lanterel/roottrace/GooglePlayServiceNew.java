package com.lanterel.roottrace;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Asks the user to turn location on: checks the location settings through Google Play services
 * and, when they are not met, shows the system dialog that turns them on.
 */
public class GooglePlayServiceNew {

    private static final int REQUEST_CHECK_SETTINGS = 1000;
    private final Activity activity;

    public GooglePlayServiceNew(Activity activity) {
        this.activity = activity;
        showLocationDialog();
    }

    private void showLocationDialog() {
        GoogleApiClient client = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .build();
        client.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(client, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                Status status = result.getStatus();
                // Only a missing setting that the user can fix is asked for; the answer is not
                // awaited, since the caller has no onActivityResult.
                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                        // The dialog could not be shown; location stays off.
                    }
                }
            }
        });
    }
}
