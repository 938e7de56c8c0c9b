/*
 * The scan screen ties camera, sensor and decoder callbacks into one decision per scan. Decode
 * callbacks store the accepted code in barcode and the label reading in matchResult, while the
 * accelerometer listener keeps the shake flags current. handleDecode hands both to a ResultTask,
 * which saves the frame when needed, asks the server for the registered record and lets
 * Scan.decide turn it into a status string or a ScanCodes code on a pool thread. process then
 * stores bad labels and queues the result in continuous modes, resetting for the next label, or
 * sends it once through ShowOrrActivity, the SMS gateway or processData and finishes. Static
 * fields here and in DecodeHandler and CredentialReader are shared with the decoder, so resets
 * must clear both sides.
 */
package com.lorvotra.smartdna6.internal;

import android.NormalizeCorrection;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lorvotra.smartdna6.Communicators.ScanCodes;
import com.lorvotra.smartdna6.Communicators.ScanData;
import com.lorvotra.smartdna6.Communicators.ScanMesseges;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;
import com.lorvotra.smartdna6.internal.utils.NetworkUtils;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;
import com.quatano.tracker.DecodeHandler;
import com.quatano.tracker.ScanActivityHandler;
import com.quatano.tracker.ViewfinderView;
import com.quatano.tracker.camera.CameraManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;

/**
 * The scan screen. It shows the camera preview under a ViewfinderView and feeds preview frames to
 * the DecodeHandler (through ScanActivityHandler), which reports the code (handelBarcode) and the
 * label with its measurement (handelLabel, handelOrr). Once all are in, the result is decided here
 * and handed to ProcessScanResults, or to ShowOrrActivity in optical mode.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {
    private static final String TAG = "ScanActivity";
    /**
     * Values of the scanType intent extra. VERIFY_BARCODE is the default when the extra is
     * missing, and every value other than REGISTER_BARCODE is treated as a verification in decide
     * and process.
     */
    private static final int REGISTER_BARCODE = 101;
    private static final int VERIFY_BARCODE = 103;
    // Change of the accelerometer reading (m/s^2, summed over the axes) between two samples that
    // counts as shaking.
    private static final double SHAKE_THRESHOLD = 1.5;

    public static int img_proc_counter;
    // The latest accelerometer reading in m/s^2 (flat, face up: about 0, 0, 9.8).
    public static double o_x, o_y, o_z;
    public static String scanner_mode = "regular";
    public static int duplabel;
    /**
     * Set true when decide returns Duplicate. Nothing in this class clears it again.
     */
    public static boolean isDuplicate;
    /**
     * Static copy of isShakingToScan, rewritten on every accelerometer event.
     */
    public static boolean isShakingToUI;

    CoordinatorLayout cor;
    public ViewfinderView viewfinderView;
    // 0: the round label that CredentialReader reads.
    public int labelType;
    public boolean integratedBarcode;
    public boolean isLabelScanned, isBarcodeScanned, isOrrScanned;
    public boolean isMisaligned, isAutofoused, isShakingToScan;
    public volatile boolean isLabelScanning;
    public boolean isCurrentlyFocused;
    public int nonFocusedFramesCount;
    public boolean isLowEndPhone;
    public boolean isLabelallowed;
    public boolean drawShake;
    public View manualButton;
    String apiscanStatus = "";
    boolean isFinished;

    private CameraManager cameraManager;
    /**
     * Read from other threads through getHandler. It is null from onPause until initCamera builds
     * the next one.
     */
    private volatile ScanActivityHandler handler;
    private boolean hasSurface;
    private SharedPreferences app_prefs;
    private WebserviceHelper webserviceHelper;
    private GoogleApiClient mGoogleApiClient;
    private SensorManager sensorManager;
    private int scanType;
    private String dispachID, dispachmode;
    /**
     * Written by handelBarcode, possibly on the decode thread, and read by handleDecode on the
     * main thread. Null means no accepted code yet.
     */
    private volatile String barcode;
    private MatchResult matchResult;
    /**
     * Each flag stops a repeat: lensWarningShown and delayShown for the life of this activity,
     * helpOpen only until the next onResume.
     */
    private boolean lensWarningShown, delayShown, helpOpen;
    // continuous modes: the code last taken with a good result, which stays under the camera
    private volatile String lastTaken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan);
        cor = findViewById(R.id.cor);
        viewfinderView = findViewById(R.id.viewfinder_view);
        manualButton = findViewById(R.id.manual_button);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showManualEntry();
            }
        });

        app_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        webserviceHelper = new WebserviceHelper(this, 16000, 10000);
        Intent intent = getIntent();
        // A missing extra means verification, so the registration branches run only when the
        // caller asks for them.
        scanType = intent.getIntExtra("scanType", VERIFY_BARCODE);
        dispachID = intent.getStringExtra("dispachID");
        dispachmode = intent.getStringExtra("dispachmode");

        // Static, so the decoder sees the same mode. The modes this class tests for are regular,
        // auto_scan and track_trace.
        scanner_mode = app_prefs.getString("scanner_mode", getResources().getString(R.string.scanner_mode_regular));
        integratedBarcode = app_prefs.getBoolean("integrated_barcode", false);
        isLowEndPhone = app_prefs.getBoolean("lowend_phone", false);
        // The reader's QR and IQR switches are static, so they are set here for every scan screen
        // before any frame is decoded.
        CredentialReader.qrmode = app_prefs.getBoolean("qrcode", false);
        CredentialReader.iqrmode = app_prefs.getBoolean("iqr", false);
        // Opens the gate in handleDecode for the first decision on this screen.
        isLabelallowed = true;
        // A new scan: the reader runs again on the coming frames.
        DecodeHandler.invoke = 0;

        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helpOpen = false;
        // A new CameraManager on each resume, because onPause closes the driver. The viewfinder
        // gets it before any frame is drawn.
        cameraManager = new CameraManager(getApplication());
        viewfinderView.setActivity(this);
        viewfinderView.setCameraManager(cameraManager);
        // Cleared so that initCamera builds a fresh ScanActivityHandler for the new camera
        // manager.
        handler = null;

        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        // hasSurface survives pause, so a returning activity opens the camera at once instead of
        // waiting for surfaceCreated.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            // The camera opens once the surface exists (surfaceCreated).
            surfaceHolder.addCallback(this);
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // Devices without an accelerometer simply never set the shake flags, which then stay
            // false.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        // The decode handler is stopped and waited for before the camera driver closes, so no
        // decode is left running against a closed camera.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        cameraManager.closeDriver();
        sensorManager.unregisterListener(this);
        // Without a surface the callback added in onResume is still registered; it is removed so
        // that a surface created while paused does not open the camera.
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onBackPressed() {
        // The user ends the scan: ControllerActivity must not start it again.
        stopAutoRestart();
        super.onBackPressed();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // Both onResume and surfaceCreated can reach this, so a camera that is already open is
        // left alone.
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // The handler is built only after openDriver succeeds, so it always starts with an
            // open camera.
            if (handler == null) {
                handler = new ScanActivityHandler(this, cameraManager);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to open the camera, checked or runtime, ends the screen after a toast.
            Log.e(TAG, "Camera could not be opened", e);
            ToastUtils.showToast(this, "Camera could not be opened, please try again.", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against a second surfaceCreated opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera itself is closed in onPause.
        hasSurface = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        double x = event.values[0], y = event.values[1], z = event.values[2];
        // Shaking is the summed absolute change per axis. Example: previous 0, 0, 9.8 and new 0.9,
        // 0.4, 9.3 give 0.9 + 0.4 + 0.5 = 1.8, which is above 1.5, so both flags become true.
        isShakingToScan = Math.abs(x - o_x) + Math.abs(y - o_y) + Math.abs(z - o_z) > SHAKE_THRESHOLD;
        isShakingToUI = isShakingToScan;
        // The current reading becomes the baseline for the next event. Because the statics start
        // at 0, 0, 0, the first event in a process compares against no gravity and, lying flat,
        // reports shaking.
        o_x = x;
        o_y = y;
        o_z = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Returns null while paused or before the camera opens, so callers must check for null.
     */
    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * A code was read, on the decode thread (or the main thread for an integrated barcode or a
     * manual entry). In a batch registration a code out of the batch sequence is not taken.
     */
    public void handelBarcode(Result rawResult) {
        if (rawResult == null) {
            return;
        }
        final String code = rawResult.getText();
        // While the last accepted code stays under the camera it is dropped, and the scanned flag
        // is cleared so the decoder keeps looking.
        if (code.equals(lastTaken)) {
            // the label just taken, not yet moved away: not queued twice
            isBarcodeScanned = false;
            return;
        }
        // Only batch registration in auto_scan mode checks the code against the stored batch
        // start, size, prefix and most recent ID.
        if (scanType == REGISTER_BARCODE && scanner_mode.equals("auto_scan")) {
            int valid;
            try {
                valid = Utils.validateID(this, app_prefs.getInt("batch_size", 0), app_prefs.getString("batch_start", "0"),
                        Utils.barcodeInt(code), app_prefs.getString("recent_id", "0"), Utils.getPrefix(code),
                        app_prefs.getString("batch_prfix", ""));
            } catch (NumberFormatException e) {
                // A number that cannot be parsed while validating counts as out of sequence (1),
                // so the sequence popup opens.
                valid = 1;
            }
            if (valid != 0) {
                // A rejected code is not kept, and the flag is cleared so the next frame can
                // supply another code.
                isBarcodeScanned = false;
                // 2 is the code scanned last, still under the camera: nothing to say.
                if (valid == 1) {
                    // The popup is started on the main thread because this method can run on the
                    // decode thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(ScanActivity.this, SequenceAlertPopup.class).putExtra("barcode", code));
                        }
                    });
                }
                return;
            }
        }
        // Only an accepted code reaches the field that handleDecode reads.
        barcode = code;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewfinderView.drawSuccessBarcode();
            }
        });
    }

    /**
     * The reader's result for a label, on the main thread; or DecodeHandler's slow-phone report
     * (delay) on a background thread.
     */
    public void handelLabel(final MatchResult matchResult) {
        if (matchResult == null) {
            return;
        }
        // A delay report carries no reading, so it never reaches the decision fields.
        if (matchResult.delay) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // delayShown is read and set on the main thread, so the popup opens at most
                    // once per screen.
                    if (!delayShown) {
                        delayShown = true;
                        startActivity(new Intent(ScanActivity.this, DelayPopupActivity.class));
                    }
                }
            });
            return;
        }
        // Recorded before the status check, so even a rejected reading updates the misalignment
        // flag.
        isMisaligned = matchResult.misaligned;
        if (matchResult.status == MatchResult.MATCH_VOID_ERROR || matchResult.status == MatchResult.MATCH_HEIGHT_INVALID) {
            // Not a reading to decide on (DecodeHandler leaves the label unscanned): the reader
            // looks at the next frames.
            DecodeHandler.invoke = 0;
            // Only a void label gets a toast. An invalid height is dropped silently, and the
            // reader simply tries the following frames.
            if (matchResult.status == MatchResult.MATCH_VOID_ERROR) {
                ContextToastUtils.showToast(cor, this, ScanMesseges.VOID_LABEL, ContextToastUtils.TOAST_TYPE_ERROR, 0);
            }
            return;
        }
        // Stored for handleDecode and for the identity check in handelOrr. A later reading
        // replaces an earlier one until a decision is made.
        this.matchResult = matchResult;
        viewfinderView.drawSuccessLABEL();
    }

    public void handelOrr(MatchResult matchResult) {
        // This is a reference comparison, so only the measurement that belongs to the reading
        // already stored marks ORR success, and a late result from an earlier label is ignored.
        if (matchResult != null && matchResult == this.matchResult && matchResult.orrDecoded) {
            viewfinderView.drawSuccessORR();
        }
    }

    /**
     * Code, label and measurement are all in (ScanActivityHandler on decode_succeeded).
     */
    public void handleDecode(Result rawResult) {
        if (!isLabelallowed) {
            // decided already (a scan taken up again after a pause)
            return;
        }
        // A success signal without both parts starts the scan over instead of deciding on half the
        // data.
        if (barcode == null || matchResult == null) {
            resetScan();
            return;
        }
        // Closed before the task starts so that a second decode_succeeded cannot start another
        // ResultTask. resetScan opens it again.
        isLabelallowed = false;
        ResultTask task = new ResultTask(barcode, matchResult);
        // Only optical and delivery modes need the frame on disk, so other modes skip copying it.
        if (app_prefs.getBoolean("optical_mode", false) || app_prefs.getBoolean("delivery_mode", false)) {
            task.frame = cameraManager.getLastFrame();
            task.frameSize = cameraManager.getCameraResolution();
        }
        // Runs on the pool executor rather than the default serial one, so the network fetch is
        // not queued behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on the decode thread while frames stay out of focus.
     */
    public void showCleanLensWarning() {
        // Checked and set on the calling thread, so the toast shows at most once per screen.
        if (lensWarningShown) {
            return;
        }
        lensWarningShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContextToastUtils.showToast(cor, ScanActivity.this, "Camera out of focus, clean the lens and hold the phone steady", ContextToastUtils.TOAST_TYPE_WARNING, 0);
            }
        });
    }

    /**
     * The troubleshooting tips; the reader asks for them after repeated failures.
     */
    void showHelp() {
        if (helpOpen) {
            return;
        }
        // Set before starting the activity; onResume clears it when the user returns, so the tips
        // can open again on a later failure.
        helpOpen = true;
        startActivity(new Intent(this, TroubleshootActivity.class));
    }

    void launchHome() {
        // The auto-restart flags are cleared before the controller starts, so it does not reopen
        // scanning by itself.
        stopAutoRestart();
        Intent home = new Intent(this, ControllerActivity.class);
        // CLEAR_TOP brings back an existing ControllerActivity and drops the activities above it
        // instead of stacking a new one.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
        finish();
    }

    private void stopAutoRestart() {
        // commit rather than apply, so both flags are written before the caller starts another
        // activity or finishes.
        app_prefs.edit().putBoolean("auto_scan_flag", false).putBoolean("auto_verify_flag", false).commit();
    }

    private void showManualEntry() {
        // A manual entry is refused once a code is already in.
        if (isBarcodeScanned) {
            return;
        }
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setTitle("Enter asset code")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = input.getText().toString().trim();
                        if (!code.isEmpty()) {
                            // The flag is set before handelBarcode, which clears it again when the
                            // code is rejected.
                            isBarcodeScanned = true;
                            handelBarcode(new Result(code, null, null, BarcodeFormat.CODE_128));
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Clears the scan and asks for frames again (continuous modes, or a decode_succeeded that
     * came without a reading).
     */
    private void resetScan() {
        // Both halves of the decision are dropped, so handleDecode cannot pair a new code with an
        // old reading.
        barcode = null;
        matchResult = null;
        isBarcodeScanned = false;
        isLabelScanned = false;
        isOrrScanned = false;
        isMisaligned = false;
        // Reopens the handleDecode gate that was closed for the previous decision.
        isLabelallowed = true;
        DecodeHandler.invoke = 0;
        // the reader's count of the read it made, as a new DecodeHandler clears it: else it
        // reads no label again on this screen
        CredentialReader.instance = 0;
        viewfinderView.reDrawUI();
        // The handler is null while paused; then only the fields are cleared and decoding resumes
        // on the next initCamera.
        if (handler != null) {
            handler.restartPreviewAndDecode();
        }
    }

    /**
     * A reading is sound when all three distances are positive and finite and all three heights
     * are zero or more and finite. Example: distances 3.1, 2.9, 0 fail at the third, because 0 is
     * not greater than 0.
     */
    static boolean isSound(MatchResult m) {
        double[] d = {m.dist1, m.dist2, m.dist3};
        double[] h = {m.dist_h1, m.dist_h2, m.dist_h3};
        for (int i = 0; i < 3; i++) {
            // The comparisons are negated so that NaN also fails, since every comparison with NaN
            // is false.
            if (!(d[i] > 0) || !(h[i] >= 0) || Double.isInfinite(d[i]) || Double.isInfinite(h[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * One scan: the code, the reading and what the registration says about them.
     */
    class Scan {
        final String barcode;
        final MatchResult m;
        String status;
        // set instead of a status when the scan goes to no ProcessScanResults call
        int code;
        /**
         * Whether the device was online when the task ran; an offline regular scan may go to the
         * SMS gateway.
         */
        boolean online;
        /**
         * True when a server record was parsed or a cached label was loaded.
         */
        boolean record;
        /**
         * Order is d1, d2, d3, h1, h2, h3, the same from parse and from fromCache.
         */
        double[] fetched = new double[6];
        // 888: no registered ORR profile to compare with (ShowOrrActivity)
        double fetchedAngle = 888;
        /**
         * Only fromCache fills these; after a server record they stay 0.
         */
        double[] fetchedJ = new double[3];
        /**
         * Only fromCache fills this; after a server record it stays empty.
         */
        ArrayList<Integer> fetchedCopyProof = new ArrayList<>();
        String productDetails = "Not found";
        String regTime = "NA";

        Scan(String barcode, MatchResult m) {
            this.barcode = barcode;
            this.m = m;
        }

        /**
         * Reads a /fetch record d1|d2|d3|angle|h1|h2|h3|productDetails|.|.|mobile|time|x|count.
         */
        boolean parse(String fetched) {
            if (fetched == null) {
                return false;
            }
            // Pattern.quote is needed because a bare "|" is regex alternation and would split
            // between every character. Example: "3.1|2.9|4.0|12|0.5|0.6|0.7" gives seven fields,
            // the minimum accepted.
            String[] f = fetched.trim().split(Pattern.quote("|"));
            if (f.length < 7) {
                return false;
            }
            try {
                for (int i = 0; i < 3; i++) {
                    // Fields 0 to 2 are the distances and fields 4 to 6 the heights; field 3, the
                    // angle, is read separately below.
                    this.fetched[i] = Double.valueOf(f[i].trim());
                    this.fetched[i + 3] = Double.valueOf(f[i + 4].trim());
                }
                fetchedAngle = Double.valueOf(f[3].trim());
            } catch (NumberFormatException e) {
                return false;
            }
            if (f.length > 7) {
                productDetails = f[7].trim();
            }
            if (f.length > 11) {
                regTime = f[11].trim();
            }
            // The optional fields go to preferences: field 12 to child_parent in track_trace mode,
            // or to smart_data when it contains "[", and field 13 to a per-code verification count
            // that sendData later reads back.
            SharedPreferences.Editor editor = app_prefs.edit();
            if (f.length > 12) {
                if (scanner_mode.equals("track_trace")) {
                    editor.putString("child_parent", f[12].trim());
                } else if (f[12].contains("[")) {
                    editor.putString("smart_data", f[12].trim());
                }
            }
            if (f.length > 13) {
                editor.putString("vrfcn_count_" + barcode, f[13].trim());
            }
            editor.commit();
            return true;
        }

        boolean fromCache() {
            // The offline label store is opened, queried and closed for this one lookup.
            DatabaseLabel db = new DatabaseLabel(ScanActivity.this);
            db.open();
            // Looked up by code and the stored department name, so the same code under another
            // department is not found.
            SmartLabel label = db.fetchLabel(barcode, app_prefs.getString("dep_name", ""));
            db.close();
            if (label == null) {
                return false;
            }
            fetched = new double[]{label.getD1(), label.getD2(), label.getD3(), label.getH1(), label.getH2(), label.getH3()};
            fetchedAngle = label.getAngle();
            fetchedJ = new double[]{label.getJ1(), label.getJ2(), label.getJ3()};
            // A null from the cache keeps the default shown in the field.
            if (label.getCopyProof() != null) {
                fetchedCopyProof = label.getCopyProof();
            }
            if (label.getProductDetails() != null) {
                productDetails = label.getProductDetails();
            }
            if (label.getScanTime() != null) {
                regTime = label.getScanTime();
            }
            return true;
        }

        /**
         * The status string the rest of the library expects, or null with code set.
         */
        String decide(String reply) {
            boolean register = scanType == REGISTER_BARCODE;
            boolean iqr = app_prefs.getBoolean("iqr", false);
            // Tamper readings are decided before the server reply is looked at, so they need no
            // network.
            if (m.status == MatchResult.MATCH_CREDENTIAL_INTRUSION || m.status == MatchResult.MATCH_CREDENTIAL_INTRUSION_LINECUT) {
                // "Tampered" / "Tampered with line cut"; a broken label cannot be registered
                return register ? "Label Error" : MatchResult.getStatus(m.status);
            }
            if (m.status == MatchResult.MATCH_REF_ERROR) {
                return "Label Error";
            }
            // An anomaly reply yields a code instead of a status, which process reports as an
            // error.
            if (reply != null && reply.trim().equalsIgnoreCase("anomaly")) {
                code = register ? ScanCodes.ASSET_REGISTERATION_ANOMALY : ScanCodes.ASSET_VERIFICATION_ANOMALY;
                return null;
            }
            // A reply starting with none means the server holds no record; it also has too few
            // fields for parse to accept.
            boolean none = reply != null && reply.trim().startsWith("none");
            record = parse(reply);
            // The cache is tried only when verifying and the reply is null or "timeout". Example:
            // offline gives a null reply, so fromCache decides whether a record exists.
            if (!record && !none && !register && (reply == null || reply.equals("timeout"))) {
                // offline, or the server did not answer: the labels cached for offline use
                record = fromCache();
            }
            if (register) {
                // Without IQR, any existing record blocks registration; with IQR, registration
                // continues and apiscanStatus records that the code was known.
                if (record && !iqr) {
                    code = ScanCodes.ASSET_ALREADY_REGISTERD;
                    return null;
                }
                // IQR: a code registered already (internally) is now registered externally
                apiscanStatus = record ? "Internal" : "";
                if (m.statusIQR == MatchResult.MATCH_ABSOLUTE_DUPLICATE) {
                    return "Discrepant Label";
                }
                return isSound(m) ? "Registered" : "Label Error";
            }
            // For verification a none reply wins over any IQR status.
            if (none) {
                return "Unregistered";
            }
            // An IQR status other than these four falls through to the record comparison below.
            switch (m.statusIQR) {
                case MatchResult.MATCH_ABSOLUTE_VERIFIED:
                    return "Verified";
                case MatchResult.MATCH_ABSOLUTE_TAMPERED:
                    return "Tampered";
                case MatchResult.MATCH_ABSOLUTE_DUPLICATE:
                    isDuplicate = true;
                    return "Duplicate";
                case MatchResult.MATCH_VALID_QR:
                    return "Valid QR Only";
            }
            if (!record) {
                return "Unregistered";
            }
            if (!isSound(m)) {
                return "Label Error";
            }
            double[] measured = {m.getD1(), m.getD2(), m.getD3(), m.getH1(), m.getH2(), m.getH3()};
            // Compares the six stored values with the six measured ones, in the same d1 to h3
            // order, using the tolerance from preferences.
            return Utils.withinTolerance(fetched, measured, tolerance()) ? "Verified" : "Tampered";
        }
    }

    private double tolerance() {
        try {
            // The preference is stored as text; when it cannot be parsed the value falls back to
            // 0.5, and catching RuntimeException also covers the NullPointerException parseDouble
            // throws on null.
            return Double.parseDouble(app_prefs.getString("tolerance", "0.5"));
        } catch (RuntimeException e) {
            return 0.5;
        }
    }

    private class ResultTask extends AsyncTask<Void, Void, Scan> {
        private final Scan scan;
        /**
         * Set by handleDecode only in optical or delivery mode, before the task is executed.
         */
        byte[] frame;
        Point frameSize;

        ResultTask(String barcode, MatchResult matchResult) {
            scan = new Scan(barcode, matchResult);
        }

        @Override
        protected Scan doInBackground(Void... params) {
            // The preview frame is written as an image before the network call, so the file exists
            // before ShowOrrActivity opens.
            if (frame != null && frameSize != null) {
                // the scanned frame, read by ShowOrrActivity (f2) and the delivery-mode signature
                // image (CombineImage)
                File dir = new File(Environment.getExternalStorageDirectory(), "Lorvotra");
                dir.mkdirs();
                // Mat rows are the frame height and columns its width, with three 8-bit channels.
                Mat bgr = new Mat(frameSize.y, frameSize.x, opencv_core.CV_8UC3);
                NormalizeCorrection.iplToCvMat(frame, frameSize.x, frameSize.y, bgr.address());
                // Each scan overwrites the same 1_frame.png, so only the latest frame is kept.
                opencv_imgcodecs.imwrite(new File(dir, "1_frame.png").getPath(), bgr);
                // Frees the native matrix memory once it is written.
                bgr.release();
            }
            scan.online = NetworkUtils.isOnline(ScanActivity.this);
            String reply = null;
            // The fetch sends the credentials, the code, the department and the dispatch mode, or
            // "NA" when none was given.
            if (scan.online) {
                reply = webserviceHelper.fetchDataFromUrl(app_prefs.getString("url", null) + "/fetch",
                        app_prefs.getString("userName", ""), app_prefs.getString("password", ""), scan.barcode,
                        app_prefs.getString("dep_name", ""), dispachmode != null ? dispachmode : "NA");
            }
            // decide also reads the cache and writes preferences, so it stays on this background
            // thread.
            scan.status = scan.decide(reply);
            Log.i(TAG, "Scan of " + scan.barcode + ": " + scan.status + " / " + scan.code);
            return scan;
        }

        @Override
        protected void onPostExecute(Scan scan) {
            if (isFinishing()) {
                return;
            }
            process(scan);
        }
    }

    private void process(Scan scan) {
        // Written first, because sendData reads the product details back from this preference.
        app_prefs.edit().putString("regProductDets", scan.productDetails).commit();
        // A null status means decide chose a code, and the message is picked from that code.
        if (scan.status == null) {
            String msg = scan.code == ScanCodes.ASSET_ALREADY_REGISTERD ? ScanMesseges.ASSET_ALREADY_REGISTERED
                    : scan.code == ScanCodes.ASSET_REGISTERATION_ANOMALY ? ScanMesseges.ASSET_REGISTRATION_ANOMALY
                    : ScanMesseges.ASSET_VERIFICATION_ANOMALY;
            ToastUtils.showToast(this, msg, ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
            // Regular mode reports and closes; the continuous modes start over for the next label.
            if (scanner_mode.equals("regular")) {
                sendData(scan, scan.code, msg);
                finish();
            } else {
                resetScan();
            }
            return;
        }
        String status = scan.status;
        MatchResult m = scan.m;
        boolean register = scanType == REGISTER_BARCODE;
        boolean good = status.equals("Registered") || status.equals("Verified");
        long time = System.currentTimeMillis();
        // A registration takes the current time as its registration time, replacing any fetched
        // one.
        if (register) {
            scan.regTime = Utils.formattedTime(String.valueOf(time));
        }
        // Every result other than Registered or Verified is also stored locally as a bad label.
        if (!good) {
            DatabaseLabel db = new DatabaseLabel(this);
            db.open();
            db.registerBadLabel(scan.barcode, status, app_prefs.getString("dep_name", ""));
            db.close();
        }

        String user = app_prefs.getString("userName", "");
        String password = app_prefs.getString("password", "");
        String company = app_prefs.getString("dep_name", "");
        // registration: the did-mode sku|dispatch entry goes with the asset
        String productDetails = register ? (dispachID != null ? dispachID : "Not found") : scan.productDetails;
        int fromWhere = register ? 1 : 2;
        double[] f = scan.fetched;
        ProcessScanResults psr = new ProcessScanResults();

        // Continuous means any mode but regular, except verification in track_trace. Example:
        // track_trace with registration is continuous, while track_trace with verification takes
        // the single-result path below.
        boolean continuous = !scanner_mode.equals("regular") && !(scanner_mode.equals("track_trace") && !register);
        if (continuous) {
            if (scanner_mode.equals("track_trace")) {
                psr.processTrackTraceScan(this, false, null, m, 7, time, scan.regTime, app_prefs, scan.barcode, status,
                        mGoogleApiClient, "none", 1000, "none", f[0], f[1], f[2], f[3], f[4], f[5], m.getAngle(), scan.fetchedAngle,
                        user, password, productDetails, company, scan.fetchedCopyProof, scan.fetchedJ[0], scan.fetchedJ[1], scan.fetchedJ[2]);
            } else {
                // queued; uploaded in one go at the end of a batch or from ControllerActivity
                psr.processAutoScan(this, false, null, m, 5, time, scan.regTime, app_prefs, scan.barcode, status,
                        mGoogleApiClient, "none", 1000, "none", f[0], f[1], f[2], f[3], f[4], f[5], m.getAngle(), scan.fetchedAngle,
                        user, password, productDetails, company, scan.fetchedCopyProof, scan.fetchedJ[0], scan.fetchedJ[1], scan.fetchedJ[2]);
            }
            if (good) {
                // Only good results are remembered, so a bad label can be scanned again at once.
                lastTaken = scan.barcode;
            }
            // Good and bad results are counted under separate preference keys.
            String counter = good ? "scan_counter" : "bad_scans";
            SharedPreferences.Editor editor = app_prefs.edit();
            editor.putInt(counter, app_prefs.getInt(counter, 0) + 1);
            editor.putString("recently_scanned_id", scan.barcode);
            boolean batch = register && scanner_mode.equals("auto_scan");
            if (batch) {
                // The numeric part of the code becomes the most recent ID that handelBarcode
                // checks the next code against.
                editor.putString("recent_id", Utils.barcodeInt(scan.barcode));
            }
            editor.commit();
            // The scan is reset before any popup starts, so frames are read again on return.
            resetScan();
            // isLast decides whether this code closes the batch.
            if (batch && Utils.isLast(this, scan.barcode)) {
                // the batch is complete: SequenceAlertPopup uploads it
                startActivity(new Intent(this, SequenceAlertPopup.class).putExtra("barcode", scan.barcode));
                stopAutoRestart();
                finish();
            } else if (!good) {
                startActivity(new Intent(this, SequenceAlertPopup.class).putExtra("barcode", scan.barcode).putExtra("status", status));
            } else {
                ToastUtils.showToast(this, scan.barcode + " " + status, ToastUtils.TOAST_TYPE_SUCCESS, Toast.LENGTH_SHORT);
            }
            return;
        }

        String gateway = app_prefs.getString("gateway_id", "NA");
        // The optical check needs a good registration, or a record to compare against when
        // verifying.
        if (app_prefs.getBoolean("optical_mode", false) && scanner_mode.equals("regular") && (register ? good : scan.record)) {
            startShowOrr(scan, fromWhere, time, user, password, productDetails, company);
        } else if (!scan.online && scanner_mode.equals("regular") && gateway != null && !gateway.isEmpty()
                && !gateway.equalsIgnoreCase("NA") && !gateway.equalsIgnoreCase("none")) {
            // offline: the report goes to the SMS gateway
            psr.processSmsScan(this, m, time, scan.regTime, app_prefs, scan.barcode, app_prefs.getString("MOBILE_NUMBER", "none"),
                    gateway, status, mGoogleApiClient, "none", fromWhere, user, m.getAngle(), password, productDetails, company, "");
            // The offline report still reaches the host app through sendData.
            sendData(scan, status);
        } else {
            // processData gets the intent's external-call flag and receiver ID along with the
            // measured and fetched values.
            psr.processData(this, getIntent().getBooleanExtra("EXTERNAL_CALL", false), getIntent().getStringExtra("RESULT_RECEIVER_ID"),
                    m, fromWhere, time, scan.regTime, app_prefs, scan.barcode, status, mGoogleApiClient, "none", 1000, "none",
                    f[0], f[1], f[2], f[3], f[4], f[5], m.getAngle(), scan.fetchedAngle, user, password, productDetails, company,
                    "", "", scan.fetchedCopyProof, scan.fetchedJ[0], scan.fetchedJ[1], scan.fetchedJ[2], "none");
            sendData(scan, status);
        }
        // Avoids a second finish when the activity is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Results that VerificationPopupActivity does not report reach the host app from here.
     */
    private void sendData(Scan scan, String status) {
        // Only these three statuses map to a code; any other status sends nothing from here.
        if (status.equals("Registered")) {
            sendData(scan, ScanCodes.ASSET_REGISTERD, ScanMesseges.ASSET_REGISTERD);
        } else if (status.equals("Unregistered")) {
            sendData(scan, ScanCodes.ASSET_UNREGISTERED, ScanMesseges.ASSET_UNREGISTERED);
        } else if (status.equals("Label Error")) {
            sendData(scan, ScanCodes.LABEL_ERROR, ScanMesseges.LABEL_ERROR);
        }
    }

    private void sendData(Scan scan, int code, String msg) {
        // A scan decided by code has a null status, which is sent as an empty string.
        String status = scan.status != null ? scan.status : "";
        // Product details and the verification count come from the preferences written by process
        // and parse.
        SmartDnaLibrary.getInstance().sendData(new ScanData(code, msg, scan.barcode, status, scan.regTime,
                app_prefs.getString("regProductDets", "Not found"), app_prefs.getString("vrfcn_count_" + scan.barcode, "0"), "", "", ""));
    }

    private void startShowOrr(Scan scan, int fromWhere, long time, String user, String password, String productDetails, String company) {
        MatchResult m = scan.m;
        Intent intent = new Intent(this, ShowOrrActivity.class);
        intent.putExtra("barcode", scan.barcode);
        // the frame the reader keeps for the optical check
        intent.putExtra("f2", Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Lorvotra"
                + File.separator + "1_frame.png");
        intent.putExtra("fromWhere", fromWhere);
        intent.putExtra("resultd1", m.getD1());
        intent.putExtra("resultd2", m.getD2());
        intent.putExtra("resultd3", m.getD3());
        intent.putExtra("resulth1", m.getH1());
        intent.putExtra("resulth2", m.getH2());
        intent.putExtra("resulth3", m.getH3());
        intent.putExtra("resultj1", m.getJ1());
        intent.putExtra("resultj2", m.getJ2());
        intent.putExtra("resultj3", m.getJ3());
        intent.putExtra("resultAngle", m.getAngle());
        // Taken from the static field on MatchResult, not from this scan's reading.
        intent.putExtra("resultCopyProof", MatchResult.copy_proof);
        intent.putExtra("fetchd1", scan.fetched[0]);
        intent.putExtra("fetchd2", scan.fetched[1]);
        intent.putExtra("fetchd3", scan.fetched[2]);
        intent.putExtra("fetchh1", scan.fetched[3]);
        intent.putExtra("fetchh2", scan.fetched[4]);
        intent.putExtra("fetchh3", scan.fetched[5]);
        intent.putExtra("fetchj1", scan.fetchedJ[0]);
        intent.putExtra("fetchj2", scan.fetchedJ[1]);
        intent.putExtra("fetchj3", scan.fetchedJ[2]);
        intent.putExtra("fetchCopyProof", scan.fetchedCopyProof);
        intent.putExtra("fetchAngle", scan.fetchedAngle);
        // ShowOrrActivity gets the register endpoint, built from the stored base URL.
        intent.putExtra("url", app_prefs.getString("url", null) + "/register/");
        intent.putExtra("time", time);
        intent.putExtra("webcred", String.valueOf(m.getD1()));
        intent.putExtra("color_profile", "none");
        intent.putExtra("status", scan.status);
        intent.putExtra("user", user);
        // The stored coordinates are floats, widened to double for the extras.
        intent.putExtra("latitude", (double) app_prefs.getFloat("lat", 0));
        intent.putExtra("longitude", (double) app_prefs.getFloat("long", 0));
        intent.putExtra("password", password);
        intent.putExtra("bitmask", "none");
        intent.putExtra("productDetails", productDetails);
        intent.putExtra("company_name", company);
        startActivity(intent);
    }
}
