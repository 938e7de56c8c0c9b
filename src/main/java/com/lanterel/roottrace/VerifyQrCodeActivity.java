/*
 * Runs the verify screen. On create it logs into the SmartDna library behind a non-cancelable
 * progress dialog. If all four runtime permissions are held, it then checks GPS and uploads
 * pending records when online; otherwise it requests the permissions. Tapping verify starts
 * library verification, and the result arrives through scanData, which stores it in a field. On
 * the next onResume the response code chooses the success, failure or phone-configuration dialog.
 * The field is cleared after the dialog transaction runs, and the success dialog reads it back
 * through getScanData while it is still set.
 */
package com.lanterel.roottrace;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.lorvotra.smartdna6.Communicators.ScanCodes;
import com.lorvotra.smartdna6.Communicators.ScanData;
import com.lorvotra.smartdna6.Communicators.ScanResultsCallBack;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;

public class VerifyQrCodeActivity extends AppCompatActivity implements View.OnClickListener, SmartDnaLibrary.OnLoginComplete, ScanResultsCallBack {

    private SharedPreferences appconfig;
    private ConstraintLayout verifyQrCode, clTips;
    private ProgressDialog progressDialog = null;
    private static final int REQUEST_PERMISSION = 100;
    private ScanData scanData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_qr_code);
        // appconfig must be set before initView, because initLib reads the library credentials
        // from it.
        appconfig = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // initView calls initLib first, so the login dialog appears and login starts before
        // permissions are checked.
        initView();
        initializeClickListeners();
        // Every one of the four permissions must be granted. If any is missing, all four are
        // requested and the GPS and upload checks are skipped in this call.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            checkGPSEnabled();
            // Pending counts are stored as strings; missing keys default to "0", and a non-numeric
            // value makes Integer.valueOf throw NumberFormatException.
            int pendingRec = Integer.valueOf(appconfig.getString("pending_record", "0"));
            int pendingFile = Integer.valueOf(appconfig.getString("pending_file", "0"));
            // Example: pending_record "3" and pending_file "0" with an active connection triggers
            // an upload; with both at "0" nothing is uploaded.
            if (isNetworkConnected() && (pendingRec > 0 || pendingFile > 0)) {
                SmartDnaLibrary.getInstance().uploadData(VerifyQrCodeActivity.this);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE},
                    REQUEST_PERMISSION);
        }
    }

    /**
     * Dismisses only a showing dialog but always drops the reference, so a second call does
     * nothing.
     */
    private void hideLoginProgressDialog() {
        if (null != progressDialog) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        progressDialog = null;
    }

    public void checkGPSEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; other location providers being on does not stop the
        // prompt.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSEnableDialog();
        }
    }

    private void showGPSEnableDialog() {
        new GooglePlayServiceNew(VerifyQrCodeActivity.this);
    }

    private void initializeClickListeners() {
        verifyQrCode.setOnClickListener(this);
        clTips.setOnClickListener(this);
    }

    private void initView() {
        initLib();
        verifyQrCode = findViewById(R.id.verifyQrCode);
        clTips = findViewById(R.id.clTips);
    }

    private void initLib() {
        showLoginProgressDialog();
        // This activity implements OnLoginComplete and is passed to build; both login callbacks
        // below close the progress dialog.
        new SmartDnaLibrary.Builder(getApplicationContext())
                .setCompanyName("examplecorp")
                .setUserName(appconfig.getString("lib_user", "examplecorp_admin"))
                .setPassword(appconfig.getString("lib_pass", "YOUR_LIB_PASSWORD"))
                .setPopupToggle(false)
                .setFlashToggle(SmartDnaLibrary.FlashToggle.SHOW)
                .setLibraryLog(SmartDnaLibrary.LibraryLOG.DISABLE)
                .setReference("none")
                .build(false, this);
    }

    private void showLoginProgressDialog() {
        // Closing any earlier dialog first keeps a single progress dialog referenced; it cannot be
        // cancelled, so it stays up until a login callback.
        hideLoginProgressDialog();
        progressDialog = new ProgressDialog(VerifyQrCodeActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Trying to login...");
        progressDialog.show();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.verifyQrCode:
                // This activity implements ScanResultsCallBack; the result of verification is
                // expected back through scanData below.
                SmartDnaLibrary.getInstance().verify(this);
                break;
            case R.id.clTips:
                startActivity(new Intent(this, GeneralInfoActivity.class));
                break;
        }
    }

    @Override
    public void onLoginSuccess() {
        hideLoginProgressDialog();
        Toast.makeText(VerifyQrCodeActivity.this, "Login Successful", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoginFailure(String loginFailedMsg) {
        hideLoginProgressDialog();
        Toast.makeText(VerifyQrCodeActivity.this, "Error: "+loginFailedMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void scanData(ScanData scanData) {
        // Null results are ignored, so an earlier result not yet shown stays stored.
        if (scanData != null) {
            this.scanData = scanData;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored scan is shown once: it is cleared once its dialog has been added (and has read
        // it), so a later resume shows no dialog again until the next scan.
        if (scanData != null) {
            // 200 shows success, 201 shows "Tampered", 303 shows "Duplicate" and 205 shows the
            // phone-configuration dialog. Any other code shows nothing but is still cleared.
            if (scanData.getResponseCode() == ScanCodes.ASSET_VERIFIED) {
                onSuccess();
            } else if (scanData.getResponseCode() == ScanCodes.ASSET_TAMPERED) {
                onFailure("Tampered");
            } else if (scanData.getResponseCode() == ScanCodes.DISCREPANT_LABEL) {
                onFailure("Duplicate");
            } else if (scanData.getResponseCode() == ScanCodes.ASSET_VALID_QR){
                onPhoneConfigurationFailure();
            }
            // Running the pending transaction now lets the new dialog read the scan before the
            // next line clears it.
            getSupportFragmentManager().executePendingTransactions();
            scanData = null;
        }
    }

    private void onFailure(String status) {
        FailureDialogFragment failureDialogFragment = new FailureDialogFragment();
        Bundle args = new Bundle();
        // The failure dialog gets its status label through arguments under the "Status" key.
        args.putString("Status", status);
        failureDialogFragment.setArguments(args);
        failureDialogFragment.show(getSupportFragmentManager(),"dialog");
    }

    private void onSuccess() {
        SuccessDialogFragment successDialogFragment = new SuccessDialogFragment();
        successDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The success and phone-configuration dialogs share the tag "scanData"; the failure dialog
        // uses "dialog".
        successDialogFragment.show(getSupportFragmentManager(), "scanData");
    }

    private void onPhoneConfigurationFailure() {
        PhoneConfigFailureDialogFragment phoneConfigFailureDialogFragment = new PhoneConfigFailureDialogFragment();
        phoneConfigFailureDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        phoneConfigFailureDialogFragment.show(getSupportFragmentManager(), "scanData");
    }

    /**
     * Returns null except between a delivered result and the end of the following onResume.
     */
    public ScanData getScanData() {
        return scanData;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, as well as when one exists but is not
        // connected.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }
}
