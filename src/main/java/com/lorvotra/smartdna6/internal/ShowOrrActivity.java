/*
 * Shows the outcome of matching a captured label image, then sends the scan data on to the next
 * step. onCreate copies the scan values from the launching intent into fields and runs
 * ColorProfiler on a background thread. That thread unpacks the returned code into a verdict, a
 * result message and a sound, then posts the display work back to the UI thread through a Handler.
 * The skip button and the back key share one four-way routing rule over status, the delivery_mode
 * preference and isDiscrepant. The matching thread writes result, isDiscrepant, orr_forensic and
 * angle, and the routing reads them, so what gets forwarded depends on whether matching has ended.
 * Sounds play on a shared single-thread scheduler.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import in.neoandroid.ColorProfiler;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Activity that shows the ORR verification result of the scanned label.
 * Depending on the status it forwards the scan data to the next activity or to NetworkService,
 * whose functionality is to send information to server.
 */

public class ShowOrrActivity extends Activity {
    /**
     * Scan values read from the "result…" extras, plus the location. They are forwarded unchanged,
     * except that angle is replaced by the current profile byte once matching ends.
     */
    double d1, d2, d3, h1, h2, h3, j1, j2, j3, angle, latitude, longitude;
    /**
     * Values read from the "fetch…" extras. fetchAngle is the only one used in matching, where it
     * is XORed with the current profile byte. The rest are only forwarded.
     */
    double fd1, fd2, fd3, fh1, fh2, fh3, fj1, fj2, fj3, fetchAngle;
    ArrayList<Integer> copy_proof;
    ArrayList<Integer> fcopy_proof;
    /**
     * result starts as "Unknown" and is replaced only by the matching thread. Routing compares it
     * by exact text, so a registration scan counts as successful only after matching has set the
     * registered message.
     */
    String barcode, result = "Unknown", file2, url, webcred, status, username, password, bitMask;
    ImageView orrImage;
    TextView displayResult;
    Button skipButton;
    long current_time;
    /**
     * orr_code holds the packed code from ColorProfiler, and orr_forensic holds its top byte as
     * the verdict. prof and prof_cnt hold the profile byte and the number of bits that differ from
     * fetchAngle.
     */
    int fromWhere, orr_code, orr_forensic, prof, prof_cnt;
    private ProgressDialog progressDialog;
    private MediaPlayer mp;
    /**
     * Static, so one scheduler thread is shared by every instance of this activity. Sounds
     * scheduled from several screens therefore run one after another.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    public static boolean passSingleImage = false;
    WebserviceHelper webserviceHelper;
    String productDetails;
    String company_name;
    /**
     * Set only on a failed registration. It keeps the skip and back routing away from the
     * Confirmation and Signature screens.
     */
    boolean isDiscrepant = false;
    String imageDir, color_profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showorr);
        skipButton = findViewById(R.id.skipBtn);
        orrImage = findViewById(R.id.orrRegImage);
        displayResult = findViewById(R.id.orrVerRes);
        Intent intent = this.getIntent();
        if (intent != null) {
            barcode = intent.getStringExtra("barcode");
            file2 = intent.getStringExtra("f2");
            // fromWhere defaults to 2 when the extra is absent. It is not read here, only
            // forwarded.
            fromWhere = intent.getIntExtra("fromWhere", 2);
            d1 = intent.getDoubleExtra("resultd1", 0.0);
            d2 = intent.getDoubleExtra("resultd2", 0.0);
            d3 = intent.getDoubleExtra("resultd3", 0.0);
            h1 = intent.getDoubleExtra("resulth1", 0.0);
            h2 = intent.getDoubleExtra("resulth2", 0.0);
            h3 = intent.getDoubleExtra("resulth3", 0.0);
            j1 = intent.getDoubleExtra("resultj1", 0.0);
            j2 = intent.getDoubleExtra("resultj2", 0.0);
            j3 = intent.getDoubleExtra("resultj3", 0.0);
            angle = intent.getDoubleExtra("resultAngle",0.0);
            copy_proof = intent.getIntegerArrayListExtra("resultCopyProof");
            fd1 = intent.getDoubleExtra("fetchd1", 0.0);
            fd2 = intent.getDoubleExtra("fetchd2", 0.0);
            fd3 = intent.getDoubleExtra("fetchd3", 0.0);
            fh1 = intent.getDoubleExtra("fetchh1", 0.0);
            fh2 = intent.getDoubleExtra("fetchh2", 0.0);
            fh3 = intent.getDoubleExtra("fetchh3", 0.0);
            fj1 = intent.getDoubleExtra("fetchj1", 0.0);
            fj2 = intent.getDoubleExtra("fetchj2", 0.0);
            fj3 = intent.getDoubleExtra("fetchj3", 0.0);
            fcopy_proof = intent.getIntegerArrayListExtra("fetchCopyProof");
            fetchAngle = intent.getDoubleExtra("fetchAngle", 0.0);
            url = intent.getStringExtra("url");
            // current_time defaults to 0 when absent. The SMS route forwards it as a String, and
            // the other routes forward it as a long.
            current_time = intent.getLongExtra("time", 0);
            webcred = intent.getStringExtra("webcred");
            color_profile = intent.getStringExtra("color_profile");
            status = intent.getStringExtra("status");
            username = intent.getStringExtra("user");
            latitude = intent.getDoubleExtra("latitude", 0.0);
            longitude = intent.getDoubleExtra("longitude", 0.0);
            password = intent.getStringExtra("password");
            bitMask = intent.getStringExtra("bitmask");
            productDetails = intent.getStringExtra("productDetails");
            company_name = intent.getStringExtra("company_name");
        }
        Log.i("Processing Images", "Image files " + file2);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing data...");
        // The dialog stays up until the posted UI task, or onDestroy, dismisses it.
        progressDialog.show();

        // The window is positioned after show(): gravity TOP plus a y offset of 120 pixels places
        // it near the top of the screen.
        progressDialog.getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams wmlp = progressDialog.getWindow().getAttributes();

        wmlp.y = 120;   //y position
        progressDialog.getWindow().setAttributes(wmlp);

        // The Handler is created here on the main thread, so anything posted to it runs on the UI
        // thread. That is where the views below must be changed.
        final Handler handler = new Handler();
        final Runnable processTask = new Runnable() {
            public void run() {
                // This value is replaced at once by the matcher's result. It only matters if a log
                // or read happens before the call returns.
                orr_code = 1000;
                ColorProfiler colorProfiler = new ColorProfiler();
                Log.i("Processing Images", "track exception");
                // The same captured file is passed as both image arguments. The result is narrowed
                // to int, and its bytes are read separately below: bits 24–31 give the verdict,
                // 16–23 the profile, and 8–15 and 0–7 the two illumination values logged below.
                orr_code = (int) colorProfiler.matchProfiles(file2,file2, 120, barcode, 30, 30);

                // Default sound for a verdict that no branch below handles.
                int forensic_cred = R.raw.forensic_cred_unknown;
                // An arithmetic shift, so a code with bit 31 set gives a negative verdict. No
                // branch below lists a negative value.
                orr_forensic = (orr_code >> 24);
                Log.i("ORR", "orr_code and orr_forensic: " + orr_code + " and " + orr_forensic);
                Log.i("ORR", "outer and inner illum: " + ((orr_code >> 8) & 0xFF) + " and " + ((orr_code & 0xFF)) + " _" + ((orr_code & 0xFF000000) >> 24));
                // Override to Original when both illumination bytes are strong. For example, bytes
                // 150 and 160 sum to 310 > 290 and 160 > 155, so the verdict becomes 1. Bytes 140
                // and 150 sum to 290, which is not above it, so the verdict is kept.
                if( ((((orr_code >> 8) & 0xFF) + (orr_code & 0xFF)) > 290 ) &&  ((orr_code & 0xFF) > 155))
                {
                    orr_forensic = 1;     //if everything looks great, but the result still says tampered, then force it to be an original
                }
                // Profile byte in the range 0–255.
                prof = (orr_code & 0xFF0000) >> 16;

                Log.i("ORR", "fetched orr_prof,orr_prof and prof_cnt before XOR: " + fetchAngle + ", " + prof + " and " + Long.bitCount(prof));
                // angle keeps the current profile byte from before the XOR. That byte is what the
                // routes forward as resultAngle.
                angle = prof;
                // Only verification scans are compared with the fetched profile. A fetchAngle of
                // 888 skips the comparison. status is dereferenced here, so the intent must carry
                // it.
                if(status.equals("Registered")==false && fetchAngle != 888) {
                    // Counts the profile bits that differ. For example, fetchAngle 176 (10110000)
                    // XOR prof 79 (01001111) gives 255, with 8 bits set, which is above 5, so the
                    // verdict becomes 0. This runs after the illumination override, so it can undo
                    // it.
                    prof = (int) fetchAngle ^ prof;
                    prof_cnt = Long.bitCount(prof);
                    Log.i("ORR", "fetched orr_prof,current orr_prof and prof_cnt after XOR: " + fetchAngle + ", " + prof + " and " + prof_cnt);

                    if (prof_cnt > 5)
                        orr_forensic = 0;
                }

                // Registration succeeds for any verdict outside the five listed. This includes a
                // verdict of 1 from the override above.
                if (status.equals("Registered") && orr_forensic != 0 && orr_forensic != 2 && orr_forensic != 3 && orr_forensic != 70 && orr_forensic != 80) {
                    result = "Label credentials registered successfuly.";
                    forensic_cred = R.raw.registered;
                } else if (status.equals("Registered") && (orr_forensic == 0 || orr_forensic == 2 || orr_forensic == 3 || orr_forensic == 70 || orr_forensic == 80)) {
                    result = "Label found discrepant , failed to register.";
                    // Read by the skip and back routing on the UI thread.
                    isDiscrepant = true;
                } else {
                    // Verification path. Verdict 3, and any unlisted verdict whose full orr_code
                    // is not 10, 20 or 30, leaves result as "Unknown" and keeps the unknown sound.
                    // Those three codes (an image not read or not compared) have a top byte of 0,
                    // so they are no duplicate.
                    if (orr_forensic == 0 && orr_code != 10 && orr_code != 20 && orr_code != 30) {
                        result = "Duplicate Label";
                        forensic_cred = R.raw.forensic_cred_tampered;
                    } else if (orr_forensic == 1) {
                        result = "Original Label";
                        forensic_cred = R.raw.forensic_cred_original;
                    } else if (orr_forensic == 2) {
                        result = "Scanning in dark";
                        forensic_cred = R.raw.scanning_in_dark;
                    } else if (orr_forensic == 70)
                    {
                        result = "please keep label within view and rescan";
                    } else if (orr_forensic == 80) {
                        result = " Please keep label within view and rescan!";
                    } else if (orr_code == 10) {
                        result = file2 + " not found";
                    } else if (orr_code == 20) {
                        result = file2 + " not found";
                    } else if (orr_code == 30) {
                        result = "could not verify ORR, please rescan";
                    }
                }
                // Only the two illumination bytes remain after this. The verdict and profile were
                // already taken from the upper bytes, so the tests above must stay before this
                // mask.
                orr_code &= 0xFFFF;
                Log.i("ORR", "orr_code and orr_forensic: " + orr_code + " and " + orr_forensic);

                // Copies into final locals so the posted runnable reads the values as they stand
                // now.
                final String toast_message = result;
                final String toast_file2 = file2;
                final int audio_message = forensic_cred;
                // Runs on the UI thread, because the handler belongs to the main looper.
                handler.post(new Runnable() {
                    public void run() {

                        progressDialog.dismiss();
                        File captured_file = new File(toast_file2);
                        // The captured image is deleted once matching has used it, so the same
                        // file path is matched only once.
                        if (captured_file.exists()) captured_file.delete();
                        // These message strings are matched exactly, both here and in the skip and
                        // back handlers. Any change to the texts set above must be made in all
                        // three places. Messages not listed keep TOAST_TYPE_SUCCESS and the default colour.
                        int toastStatus = ToastUtils.TOAST_TYPE_SUCCESS;
                        if (toast_message.equals("Original Label")) {
                            displayResult.setTextColor(Color.GREEN);
                            // Repeats the default so every branch states its toast type.
                            toastStatus = ToastUtils.TOAST_TYPE_SUCCESS;
                        } else if (toast_message.equals("Duplicate Label")) {
                            // Both failure messages swap in the forensic image and show red text.
                            orrImage.setImageResource(R.drawable.foren);
                            displayResult.setTextColor(Color.RED);
                            toastStatus = ToastUtils.TOAST_TYPE_ERROR;
                        }
                        else if (toast_message.equals("Label credentials registered successfuly.")) {
                            displayResult.setTextColor(Color.BLUE);
                            // setTextSize with a plain number uses scaled pixels. The two
                            // registration messages are longer, so they get a size of 16.
                            displayResult.setTextSize(16);
                            toastStatus = ToastUtils.TOAST_TYPE_SUCCESS;
                        }
                        else if (toast_message.equals("Label found discrepant , failed to register.")) {
                            orrImage.setImageResource(R.drawable.foren);
                            displayResult.setTextColor(Color.RED);
                            displayResult.setTextSize(16);
                            toastStatus = ToastUtils.TOAST_TYPE_ERROR;
                        }
                        ToastUtils.showToast(ShowOrrActivity.this, toast_message, toastStatus, Toast.LENGTH_LONG);
                        // The "Result:" prefix goes only on the on-screen text, not on the toast.
                        displayResult.setText("Result:" + toast_message);
                        // The sound starts about 2 seconds after the result is shown.
                        audio_result(audio_message);

                    }
                });
            }


        };
        // Matching runs off the UI thread. The thread is not kept, and onCreate returns while it
        // works.
        Thread matchThread = new Thread(processTask);
        matchThread.start();


        // The skip button and onBackPressed apply the same routing, in the same order, with the
        // same extras.
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Route 1 is a verification scan outside delivery mode that is not discrepant. A
                // Duplicate verdict still takes this route, because isDiscrepant is set only for
                // registrations. This screen is not finished here.
                if (status.equals("Registered") == false && PreferenceManager.getDefaultSharedPreferences(ShowOrrActivity.this).getBoolean("delivery_mode", false) == false && !isDiscrepant) {
                    Intent intent = new Intent(ShowOrrActivity.this, ConfirmationActivity.class);
                    intent.putExtra("fromWhere", fromWhere);
                    intent.putExtra("barcode", barcode);
                    intent.putExtra("resultd1", d1);
                    intent.putExtra("resultd2", d2);
                    intent.putExtra("resultd3", d3);
                    intent.putExtra("resulth1", h1);
                    intent.putExtra("resulth2", h2);
                    intent.putExtra("resulth3", h3);
                    intent.putExtra("resultj1", j1);
                    intent.putExtra("resultj2", j2);
                    intent.putExtra("resultj3", j3);
                    intent.putExtra("resultCopyProof", copy_proof);
                    intent.putExtra("resultAngle", angle);
                    intent.putExtra("fetchd1", fd1);
                    intent.putExtra("fetchd2", fd2);
                    intent.putExtra("fetchd3", fd3);
                    intent.putExtra("fetchh1", fh1);
                    intent.putExtra("fetchh2", fh2);
                    intent.putExtra("fetchh3", fh3);
                    intent.putExtra("fetchj1", fj1);
                    intent.putExtra("fetchj2", fj2);
                    intent.putExtra("fetchj3", fj3);
                    intent.putExtra("fetchAngle", fetchAngle);
                    intent.putExtra("fetchCopyProof", fcopy_proof);
                    intent.putExtra("url", url);
                    intent.putExtra("time", current_time);
                    intent.putExtra("webcred", webcred);
                    intent.putExtra("color_profile", color_profile);
                    // The final verdict, after the illumination override and the profile XOR.
                    intent.putExtra("orrcred", orr_forensic);
                    intent.putExtra("status", status);
                    intent.putExtra("user", username);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("password", password);
                    intent.putExtra("bitmask", bitMask);
                    intent.putExtra("productDetails", productDetails);
                    intent.putExtra("company_name", company_name);
                    startActivity(intent);
                } else if (PreferenceManager.getDefaultSharedPreferences(ShowOrrActivity.this).getBoolean("delivery_mode", false) == true && !isDiscrepant) {
                        // finish() only marks this activity to close, so the startActivity call
                        // below still runs.
                        finish();
                        Intent intent = new Intent(ShowOrrActivity.this, SignatureActivity.class);
                        intent.putExtra("fromWhere", fromWhere);
                        intent.putExtra("barcode", barcode);
                        intent.putExtra("resultd1", d1);
                        intent.putExtra("resultd2", d2);
                        intent.putExtra("resultd3", d3);
                        intent.putExtra("resulth1", h1);
                        intent.putExtra("resulth2", h2);
                        intent.putExtra("resulth3", h3);
                        intent.putExtra("resultj1", j1);
                        intent.putExtra("resultj2", j2);
                        intent.putExtra("resultj3", j3);
                        intent.putExtra("resultAngle", angle);
                        intent.putExtra("resultCopyProof", copy_proof);
                        intent.putExtra("fetchd1", fd1);
                        intent.putExtra("fetchd2", fd2);
                        intent.putExtra("fetchd3", fd3);
                        intent.putExtra("fetchh1", fh1);
                        intent.putExtra("fetchh2", fh2);
                        intent.putExtra("fetchh3", fh3);
                        intent.putExtra("fetchj1", fj1);
                        intent.putExtra("fetchj2", fj2);
                        intent.putExtra("fetchj3", fj3);
                        intent.putExtra("fetchAngle", fetchAngle);
                        intent.putExtra("fetchCopyProof", fcopy_proof);
                        intent.putExtra("url", url);
                        intent.putExtra("time", current_time);
                        intent.putExtra("webcred", webcred);
                        intent.putExtra("color_profile", color_profile);
                        intent.putExtra("orrcred", orr_forensic);
                        intent.putExtra("status", status);
                        intent.putExtra("user", username);
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("password", password);
                        intent.putExtra("bitmask", bitMask);
                        intent.putExtra("productDetails", productDetails);
                        intent.putExtra("company_name", company_name);
                        startActivity(intent);
                } else if (status.equals("Registered") && result.equals("Label credentials registered successfuly.") )
                {
                    finish();
                        //call the network service
                        Intent intent = new Intent(ShowOrrActivity.this, NetworkService.class);
                        intent.putExtra("fromWhere", fromWhere);
                        intent.putExtra("barcode", barcode);
                        intent.putExtra("resultd1", d1);
                        intent.putExtra("resultd2", d2);
                        intent.putExtra("resultd3", d3);
                        intent.putExtra("resulth1", h1);
                        intent.putExtra("resulth2", h2);
                        intent.putExtra("resulth3", h3);
                        intent.putExtra("resultj1", j1);
                        intent.putExtra("resultj2", j2);
                        intent.putExtra("resultj3", j3);
                        intent.putExtra("resultCopyProof", copy_proof);
                        intent.putExtra("fetchd1", fd1);
                        intent.putExtra("fetchd2", fd2);
                        intent.putExtra("fetchd3", fd3);
                        intent.putExtra("fetchh1", fh1);
                        intent.putExtra("fetchh2", fh2);
                        intent.putExtra("fetchh3", fh3);
                        intent.putExtra("fetchj1", fj1);
                        intent.putExtra("fetchj2", fj2);
                        intent.putExtra("fetchj3", fj3);
                        intent.putExtra("fetchCopyProof", fcopy_proof);
                        intent.putExtra("url", url);
                        intent.putExtra("time", current_time);
                        intent.putExtra("webcred", webcred);
                        intent.putExtra("color_profile", color_profile);
                        intent.putExtra("orrcred", orr_forensic);
                        intent.putExtra("resultAngle", angle);
                        intent.putExtra("status", status);
                        intent.putExtra("user", username);
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("password", password);
                        intent.putExtra("bitmask", bitMask);
                        intent.putExtra("productDetails", productDetails);
                        intent.putExtra("company_name", company_name);
                        // Only this route sets email_id, fixed to "none".
                        intent.putExtra("email_id", "none");
                        // NetworkService is started as a service. The SMS screen below opens
                        // regardless of how the service does.
                        startService(intent);

                        //start an SMSActivity with this information
                        Intent sms_intent = new Intent(ShowOrrActivity.this, SMSActivity.class);
                        // The SMS intent uses short keys such as "d1" and "h1", not the "resultd1"
                        // keys of the other intents, and carries only these values.
                        sms_intent.putExtra("barcode", barcode);
                        sms_intent.putExtra("d1", d1);
                        sms_intent.putExtra("d2", d2);
                        sms_intent.putExtra("d3", d3);
                        sms_intent.putExtra("resultAngle", angle);
                        sms_intent.putExtra("h1", h1);
                        sms_intent.putExtra("h2", h2);
                        sms_intent.putExtra("h3", h3);
                        sms_intent.putExtra("productDetails", productDetails);
                        sms_intent.putExtra("company_name", company_name);
                        // the scan time of the SMS text, as ProcessScanResults sends it
                        sms_intent.putExtra("current_time", String.valueOf(current_time));
                        startActivity(sms_intent);
                } else
                    {
                        // Route 4 covers failed registrations, registrations still unmatched, and
                        // any other case. CLEAR_TOP returns to an existing ControllerActivity and
                        // closes the screens above it.
                        Intent controllerIntent = new Intent(ShowOrrActivity.this, ControllerActivity.class);
                        controllerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(controllerIntent);
                    }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed() is not called, so the back key never just closes this screen. Only
        // routes 2 and 3 finish it.
        if (status.equals("Registered") == false && PreferenceManager.getDefaultSharedPreferences(ShowOrrActivity.this).getBoolean("delivery_mode", false) == false && !isDiscrepant) {

            Intent intent = new Intent(ShowOrrActivity.this, ConfirmationActivity.class);
            intent.putExtra("fromWhere", fromWhere);
            intent.putExtra("barcode", barcode);
            intent.putExtra("resultd1", d1);
            intent.putExtra("resultd2", d2);
            intent.putExtra("resultd3", d3);
            intent.putExtra("resulth1", h1);
            intent.putExtra("resulth2", h2);
            intent.putExtra("resulth3", h3);
            intent.putExtra("resultj1", j1);
            intent.putExtra("resultj2", j2);
            intent.putExtra("resultj3", j3);
            intent.putExtra("resultAngle", angle);
            intent.putExtra("resultCopyProof", copy_proof);
            intent.putExtra("fetchd1", fd1);
            intent.putExtra("fetchd2", fd2);
            intent.putExtra("fetchd3", fd3);
            intent.putExtra("fetchh1", fh1);
            intent.putExtra("fetchh2", fh2);
            intent.putExtra("fetchh3", fh3);
            intent.putExtra("fetchj1", fj1);
            intent.putExtra("fetchj2", fj2);
            intent.putExtra("fetchj3", fj3);
            intent.putExtra("fetchAngle", fetchAngle);
            intent.putExtra("fetchCopyProof", fcopy_proof);
            intent.putExtra("url", url);
            intent.putExtra("time", current_time);
            intent.putExtra("webcred", webcred);
            intent.putExtra("color_profile", color_profile);
            intent.putExtra("orrcred", orr_forensic);
            intent.putExtra("status", status);
            intent.putExtra("user", username);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("password", password);
            intent.putExtra("bitmask", bitMask);
            intent.putExtra("productDetails", productDetails);
            intent.putExtra("company_name", company_name);
            startActivity(intent);
        } else if (PreferenceManager.getDefaultSharedPreferences(ShowOrrActivity.this).getBoolean("delivery_mode", false) == true && !isDiscrepant) {
            finish();
            Intent intent = new Intent(ShowOrrActivity.this, SignatureActivity.class);
            intent.putExtra("fromWhere", fromWhere);
            intent.putExtra("barcode", barcode);
            intent.putExtra("resultd1", d1);
            intent.putExtra("resultd2", d2);
            intent.putExtra("resultd3", d3);
            intent.putExtra("resulth1", h1);
            intent.putExtra("resulth2", h2);
            intent.putExtra("resulth3", h3);
            intent.putExtra("resultj1", j1);
            intent.putExtra("resultj2", j2);
            intent.putExtra("resultj3", j3);
            intent.putExtra("resultAngle", angle);
            intent.putExtra("resultCopyProof", copy_proof);
            intent.putExtra("fetchd1", fd1);
            intent.putExtra("fetchd2", fd2);
            intent.putExtra("fetchd3", fd3);
            intent.putExtra("fetchh1", fh1);
            intent.putExtra("fetchh2", fh2);
            intent.putExtra("fetchh3", fh3);
            intent.putExtra("fetchj1", fj1);
            intent.putExtra("fetchj2", fj2);
            intent.putExtra("fetchj3", fj3);
            intent.putExtra("fetchAngle", fetchAngle);
            intent.putExtra("fetchCopyProof", fcopy_proof);
            intent.putExtra("url", url);
            intent.putExtra("time", current_time);
            intent.putExtra("webcred", webcred);
            intent.putExtra("color_profile", color_profile);
            intent.putExtra("orrcred", orr_forensic);
            intent.putExtra("status", status);
            intent.putExtra("user", username);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("password", password);
            intent.putExtra("bitmask", bitMask);
            intent.putExtra("productDetails", productDetails);
            intent.putExtra("company_name", company_name);
            startActivity(intent);
        } else if (status.equals("Registered") && result.equals("Label credentials registered successfuly.") ) {
            finish();
            //call the network service
            Intent intent = new Intent(ShowOrrActivity.this, NetworkService.class);
            intent.putExtra("fromWhere", fromWhere);
            intent.putExtra("barcode", barcode);
            intent.putExtra("resultd1", d1);
            intent.putExtra("resultd2", d2);
            intent.putExtra("resultd3", d3);
            intent.putExtra("resulth1", h1);
            intent.putExtra("resulth2", h2);
            intent.putExtra("resulth3", h3);
            intent.putExtra("resultj1", j1);
            intent.putExtra("resultj2", j2);
            intent.putExtra("resultj3", j3);
            intent.putExtra("resultCopyProof", copy_proof);
            intent.putExtra("fetchd1", fd1);
            intent.putExtra("fetchd2", fd2);
            intent.putExtra("fetchd3", fd3);
            intent.putExtra("fetchh1", fh1);
            intent.putExtra("fetchh2", fh2);
            intent.putExtra("fetchh3", fh3);
            intent.putExtra("fetchj1", fj1);
            intent.putExtra("fetchj2", fj2);
            intent.putExtra("fetchj3", fj3);
            intent.putExtra("fetchCopyProof", fcopy_proof);
            intent.putExtra("url", url);
            intent.putExtra("time", current_time);
            intent.putExtra("webcred", webcred);
            intent.putExtra("color_profile", color_profile);
            intent.putExtra("orrcred", orr_forensic);
            intent.putExtra("resultAngle", angle);
            intent.putExtra("status", status);
            intent.putExtra("user", username);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("password", password);
            intent.putExtra("bitmask", bitMask);
            intent.putExtra("productDetails", productDetails);
            intent.putExtra("company_name", company_name);
            intent.putExtra("email_id", "none");
            startService(intent);
            //start an SMSActivity with this information
            Intent sms_intent = new Intent(ShowOrrActivity.this, SMSActivity.class);
            sms_intent.putExtra("barcode", barcode);
            sms_intent.putExtra("d1", d1);
            sms_intent.putExtra("d2", d2);
            sms_intent.putExtra("d3", d3);
            sms_intent.putExtra("resultAngle", angle);
            sms_intent.putExtra("h1", h1);
            sms_intent.putExtra("h2", h2);
            sms_intent.putExtra("h3", h3);
            sms_intent.putExtra("productDetails", productDetails);
            sms_intent.putExtra("company_name", company_name);
            sms_intent.putExtra("current_time", String.valueOf(current_time));
            startActivity(sms_intent);
        } else {
            Intent controllerIntent = new Intent(ShowOrrActivity.this, ControllerActivity.class);
            controllerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(controllerIntent);
        }

    }

    @Override
    protected void onDestroy() {
        // The progress dialog goes with this screen, so the dismiss posted by a matching that
        // ends later finds it already dismissed.
        progressDialog.dismiss();
        // super.onDestroy() runs after the dismiss, as the activity lifecycle requires.
        super.onDestroy();
    }


    /**
     * Plays the given raw resource on the shared worker 2 seconds after the call. Any player this
     * activity already holds is stopped and released first; the new one is released when it ends.
     */
    void audio_result(final int audio_message) {
        // Runs on the worker thread, not the UI thread. mp is the only state shared between calls.
        final Runnable playThis = new Runnable() {
            @Override
            public void run() {
                //release the previous media player before creating a new one
                if (mp != null) {
                    mp.stop();
                    mp.release();
                }
                // The new player is loaded from the raw resource id chosen by the matching code.
                mp = MediaPlayer.create(ShowOrrActivity.this, audio_message);
                // The clip plays once, so its player is released when it ends.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        // Releases the finished player passed in by the callback. The mp field is
                        // not cleared.
                        player.release();
                    }
                });
                mp.start();
            }
        };
        // Returns at once; the sound plays 2 seconds later on the shared scheduler thread.
        worker.schedule(playThis, 2, TimeUnit.SECONDS);
    }
}
