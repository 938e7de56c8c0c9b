/*
 * Hub screen that decides whether a registration or verification scan may start and then launches
 * ScanActivity with a "scanType" extra. Before launching, it checks license, library version,
 * battery, free storage, RAM, display density, CPU load, profile state and mode-specific
 * pending-upload limits. It also tracks queued uploads through DatabaseLabel and hands them to
 * NetworkService. Location comes from the fused location client, a Geocoder lookup, or a manual
 * latitude/longitude dialog. onCreate wires the views and handlers, onStart connects the client
 * and registers receivers, and onResume reads scanner_mode and the upload limit that every handler
 * depends on. Finally, 400 ms later, openSelected presses the button named by the "openedFor"
 * extra or closes the activity.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.lorvotra.smartdna6.Communicators.ScanCodes;
import com.lorvotra.smartdna6.Communicators.ScanData;
import com.lorvotra.smartdna6.Communicators.ScanMesseges;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.NetworkReceiver;
import com.lorvotra.smartdna6.internal.utils.NetworkUtils;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;
import com.quatano.tracker.ViewfinderView;
import com.quatano.tracker.gvision.BarcodeScanningProcessor;
import com.quatano.tracker.gvision.CameraSource;
import com.quatano.tracker.gvision.CameraSourcePreview;
import com.quatano.tracker.gvision.GraphicOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The Google API callbacks are implemented only so this activity can be handed to the client
 * builders in onCreate and showLocationDialog; all three callback bodies are empty.
 */
public class ControllerActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "[ControllerActivity]";
    /**
     * These six values are only written into the instance-state bundle in onSaveInstanceState and
     * read back in onCreate; no other code in this class reads or changes them.
     */
    double h2, h3, h1;
    /**
     * Passed as the "scanType" extra to ScanActivity and to scanWarning/setSeriesPopup so one flow
     * can serve both registration and verification.
     */
    private static final int REGISTER_BARCODE = 101;
    private static final int VERIFY_BARCODE = 103;
    /**
     * Request code for the settings screen, used by both the settings button and the "setting"
     * branch of openSelected.
     */
    private static final int REQUEST_SETTINGS = 105;
    public static final int RESTART_APP_COUNT = 25;
    public static int unsupported_flag;
    /**
     * Reset to the wall-clock millisecond time on every verification attempt that passes the first
     * license and version checks, just before the other per-scan statics are zeroed.
     */
    public static long starttime;
    /**
     * Display density copied on every verification attempt; the same value decides whether the
     * phone is flagged as unsupported.
     */
    public static double density;
    public boolean fromDisc = false;
    String barcode;
    SharedPreferences app_prefs;
    WebserviceHelper webserviceHelper;
    RelativeLayout register;
    String current_location, scanner_mode;
    /**
     * Row counts of the data queue (shown as D) and file queue (shown as F). Several code paths
     * refresh them: showPendingCount, the upload broadcast receiver and the mode checks. In
     * track_trace and pre_packaging the data count is overwritten with a mode-specific count, so
     * its meaning depends on the last writer. The fields are volatile, so a write on one thread is
     * visible to reads on another.
     */
    public static volatile long uploadPendingCount;
    public static volatile long uploadFilePendingCount;
    TextView current_address;
    private String brand;
    /**
     * Batch details for auto_scan registration, loaded from preferences just before setSeriesPopup
     * so that the popup can prefill the last batch.
     */
    int series_start_id, series_size, recent_scan_id;
    /**
     * Set per mode in onResume: the "track_trace_limit" pref (default 2) for track_trace, a fixed
     * 3 for pre_packaging, or the "auto_scan_limit" pref (default 250) otherwise. When either
     * pending count reaches it while online, the upload bell is clicked automatically; for
     * example, 250 queued rows in regular mode triggers an upload.
     */
    private int auto_scan_limit;
    /**
     * Shared by the broadcast receiver, showPendingCount and the company dialog. showPendingCount
     * closes it at the end, so every caller opens it first.
     */
    private static DatabaseLabel dbHelper;
    private long login_time;
    String uploadPendingMess;
    Button uploadPendingBell;
    RelativeLayout settingsButton, verify, logoutButton;
    ImageView getLocIcon;
    TextView uploadPendingTv;
    LinearLayout progressLayout;
    /**
     * Parsed from the "counter" pref, stored as "<start millis>_<scan count>" with default "00_0";
     * for example, "5000_3" gives a session that began at millisecond 5000 and holds three scans.
     */
    List<String> sessionCounter;
    /**
     * onResume closes the activity while this is false. It becomes true whenever the activity has
     * a launching intent, overriding any restored value, and false on logout or re-login.
     */
    public boolean logged;
    private NetworkReceiver networkReceiver = null;
    BroadcastReceiver receiver;
    int choice;
    /**
     * CPU usage sampled once per onStart; verification shows a performance warning when it is
     * nonzero and above 80.
     */
    private float cpu_stat;
    double d1, d2, d3;
    public boolean profile_loaded;
    private ProgressDialog progressDialog;
    private GoogleApiClient mGoogleClient;
    /**
     * Makes onResume run GPSTask once per activity instance in non-regular modes, or again after
     * ConfigHelper.scanModeChanged is raised.
     */
    private boolean firstRunSaveLocation = true;
    String userType, series_prifix, userName;
    private String contact_details;
    TextView company_name, contact_text, contact_point;
    private float scale;
    /**
     * Reads of the track-trace pending count loop without sleeping until this is no longer 1, so
     * another thread must reset it before they can continue; volatile makes that reset visible to
     * the looping thread.
     */
    public static volatile int TrackTraceUpdate;
    /**
     * Limits the foreign-company dialog in showPendingCount to one showing per activity instance.
     * The flag is cleared the first time pending records exist, even when the company matches.
     */
    private boolean companyChecked = true;
    /**
     * openSelected acts on the "openedFor" extra only while this is true. After it presses
     * register, verify or upload, this and scannerStarted go false, so the next onResume closes
     * the activity once the launched screen returns.
     */
    private boolean openedScanner = true;
    /**
     * Keys passed to Utils.getEditTextValue to prefill the dispatch field of the registration and
     * verification forms.
     */
    private static final int ET_REG_DISPATCH_ID = 1;
    private static final int ET_VER_DISPATCH_ID = 2;
    View dismissButton;
    /**
     * Free external storage in MiB, computed once in onCreate; values under 1500 raise the
     * low-memory warning on both scan buttons.
     */
    long megAvailable;
    StatFs stat;
    /**
     * Set to 1 whenever the low-storage warning is shown; this class never sets it back to 0.
     */
    static public int memwarn;
    // An external verify request starts verification as if the button was pressed
    private BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            verify.performClick();
        }
    };
    /**
     * Registered together with verifyReceiver in onStart and removed in onStop, so external verify
     * requests are only honoured while the activity is started.
     */
    private IntentFilter verifyFilter = new IntentFilter("com.smartdna.verify");
    private boolean scannerStarted = true;
    /**
     * Kept so manualLocation can tell whether its dialog is already on screen and avoid stacking a
     * second one.
     */
    private AlertDialog manualLocationDialog;

    /**
     * Binds views and preferences, builds the location client and defines every handler. No scan
     * starts here: openSelected, posted from onResume, presses the buttons.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase must be initialised before scanDispatchId builds a barcode processor based on
        // Firebase ML Vision.
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_controller);
        current_address = (TextView) findViewById(R.id.current_address);
        getLocIcon = (ImageView) findViewById(R.id.getLoc);
        Log.i("ControllerActivity", "On create");
        // Zeroes a static counter on ScanActivity each time this screen is created.
        ScanActivity.img_proc_counter = 0;
        progressLayout = (LinearLayout) findViewById(R.id.prg);
        scale = this.getResources().getDisplayMetrics().density;
        app_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        webserviceHelper = new WebserviceHelper(this);
        register = (RelativeLayout) findViewById(R.id.registerButton);
        verify = (RelativeLayout) findViewById(R.id.verifyButton);
        logoutButton = (RelativeLayout) findViewById(R.id.logoutButton);
        settingsButton = (RelativeLayout) findViewById(R.id.settingsButton);
        uploadPendingBell = (Button) findViewById(R.id.uploadPendingBell);
        uploadPendingTv = (TextView) findViewById(R.id.tvUplaodPending);
        company_name = (TextView) findViewById(R.id.company_name);
        contact_point = (TextView) findViewById(R.id.contact_point);
        contact_text = (TextView) findViewById(R.id.contact_text);
        // brand reads the same "dep_name" key as the company label but defaults to null instead of
        // "". showPendingCount compares it against the company of queued records.
        company_name.setText(app_prefs.getString("dep_name", ""));
        current_location = app_prefs.getString("current_location", null);
        barcode = app_prefs.getString("barcode", "");
        userType = app_prefs.getString("userType", "");
        profile_loaded = app_prefs.getBoolean("profile_loaded", false);
        brand = app_prefs.getString("dep_name", null);
        contact_details = app_prefs.getString("contact_point", "");
        dismissButton = findViewById(R.id.dismissButton);

        // Below density 2 the bell text is scaled to scale*6+0.5 sp; for example, density 1.5
        // gives 9.5 sp. At density 2 or higher the size from the layout is kept.
        if (scale < 2) {
            uploadPendingBell.setTextSize((float) (scale * 6 + 0.5));
        } else {
            if (scale < 1.5) {
                uploadPendingBell.setTextSize((float) (scale * 5 + 0.5));
            }
        }
        // The contact pref has the form "label_number". The part before "_" becomes the label, and
        // the part after it is shown as ": number" and linkified as a phone number; for example,
        // "Support_12345" yields "Support" and ": 12345". The value "NA" leaves both views
        // untouched.
        if (!contact_details.equals("NA")) {
            String contact[] = contact_details.split("_");
            contact_text.setText(contact[0]);
            if (contact.length > 1) {
                contact_point.setText(": " + contact[1]);
            }
            Linkify.addLinks(contact_point, Linkify.PHONE_NUMBERS);
        }
        Log.i("ControllerActivity", "start point " + app_prefs.getString("start_point", "0"));
        // StatFs on the external storage root, read below to compute megAvailable.
        stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The client is only built here. onStart connects it and onStop disconnects it, and
        // location lookups in the handlers and tasks query it.
        mGoogleClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // Handles upload-status messages sent over LocalBroadcastManager while the activity is
        // started. The pending counts are refreshed from the database first, so the "done" test
        // below uses fresh numbers.
        receiver = new BroadcastReceiver() {
            @Override

            // Define the callback for what to do when message is received

            public void onReceive(Context context, Intent intent) {

                String message = intent.getStringExtra("com.controlj.copame.backend.COPAService.COPA_MSG");
                // Each broadcast replaces the shared static helper with a new instance and closes
                // it again after counting.
                dbHelper = new DatabaseLabel(ControllerActivity.this);
                dbHelper.open();
                uploadPendingCount = dbHelper.countQueueRows();
                uploadFilePendingCount = dbHelper.countFileQueueRows();
                dbHelper.close();
                // Both warning messages share one confirmation dialog. "Yes" deletes the queue2
                // items for the image warning or the server queue for the plain warning, "No"
                // keeps everything, and the method returns without the checks below.
                if (message.equalsIgnoreCase("show_warning") || message.equalsIgnoreCase("show_image_warning")) {
                    final boolean deleteImage = message.equalsIgnoreCase("show_image_warning") ? true : false;
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (dbHelper != null) {
                                        dbHelper.open();
                                        if (deleteImage) {
                                            dbHelper.deleteItemsFromQueue2();
                                        } else {
                                            dbHelper.deleteServerQueue();
                                        }

                                        dbHelper.close();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this);
                    builder.setMessage("Data Upload Error - Do you want to delete and Proceed ?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                    return;
                }
                // Only a "done" message with both queues empty clears the bell, resets the
                // "scan_counter" and "bad_scans" prefs and closes the activity; "done" with rows
                // still pending leaves the bell as it is.
                if (message.equals("done") && uploadPendingCount == 0 && uploadFilePendingCount == 0) {
                    uploadPendingTv.setText("");
                    uploadPendingBell.setText("");
                    // setBackgroundDrawable is used up to API 16 and setBackground afterwards, the
                    // same split used in showPendingCount.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        uploadPendingBell.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.no_bell));
                    } else {
                        uploadPendingBell.setBackground(getResources()
                                .getDrawable(R.drawable.no_bell));
                    }
                    SharedPreferences.Editor editor = app_prefs.edit();
                    editor.putInt("scan_counter", 0);
                    editor.putInt("bad_scans", 0);
                    editor.commit();
                    finish();
                }
                if (message.equals("show_warning")) {
                    finish();
                }
            }
        };

        Intent i = getIntent();
        // Users of type "operator" never see the registration button; any other non-empty type
        // keeps it.
        if (userType != null && !userType.isEmpty()) {
            if (userType.equalsIgnoreCase("operator")) {
                register.setVisibility(View.GONE);
            }
        }
        // Free bytes are available blocks times block size, converted to MiB below. The pre-API-18
        // branch casts to long before multiplying so the product cannot overflow int. For example,
        // 2,000,000 blocks of 4096 bytes give 8,192,000,000 bytes, which becomes 7812 MiB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            megAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            megAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        megAvailable = megAvailable / 1048576;
        if (savedInstanceState != null) {
            barcode = savedInstanceState.getString("barcode");
            d1 = savedInstanceState.getDouble("d1");
            d2 = savedInstanceState.getDouble("d2");
            d3 = savedInstanceState.getDouble("d3");
            h1 = savedInstanceState.getDouble("h1");
            h2 = savedInstanceState.getDouble("h2");
            h3 = savedInstanceState.getDouble("h3");

            logged = savedInstanceState.getBoolean("logged");

        }
        // Any launching intent marks the session as logged in and overrides the value restored
        // from the bundle.
        if (i != null) {
            userName = i.getStringExtra("userName");
            logged = true;
            fromDisc = i.getBooleanExtra("fromDisc", false);
        }
        Log.i("ControllerActivity", "From login:" + i.getBooleanExtra("fromLogin", false));
        // Registration gates run in this order: license, then minimum library version, then
        // location refresh or manual entry, then an automatic upload when the limit is reached.
        // After that come the refusals for active upload, low battery and low storage, and finally
        // the mode-specific launch.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The license check is called with false here; the verification handler calls it
                // first with false and again with true after resetting its counters.
                if (!Utils.hasLicenseTime(ControllerActivity.this, false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
                    View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
                    builder.setView(dialog_layout);
                    TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
                    TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
                    dialog_title.setText("Registration License Expired");
                    dialog_message.setText("Please contact Lorvotra to renew the license");
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog cannot be cancelled, so "Ok" is the only exit, and it
                            // closes this screen.
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }

                // Same blocking dialog pattern as the license check, but for a library version
                // below the minimum Utils.minSupportedVersion accepts.
                if (!Utils.minSupportedVersion(ControllerActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
                    View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
                    builder.setView(dialog_layout);
                    TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
                    TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
                    dialog_title.setText("smartDNA® LIBRARY UPDATE ALERT");
                    dialog_message.setText("Please Update App to Continue Scanning");
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }


                System.gc();
                Log.i("ControllerActivity", "scanner mode " + scanner_mode);
                // With a last known fix, latitude and longitude are saved to prefs; otherwise the
                // manual location dialog opens. That dialog does not block, so the checks below
                // still run.
                if (LocationServices.FusedLocationApi.getLastLocation(mGoogleClient) != null) {
                    updateLocation();
                } else {
                    manualLocation();
                }

                // Triggers an upload before registration starts once either queue holds at least
                // auto_scan_limit rows and the device is online.
                if ((uploadPendingCount >= auto_scan_limit || uploadFilePendingCount >= auto_scan_limit) && NetworkUtils.isOnline(ControllerActivity.this)) {
                    uploadPendingBell.performClick();
                }
                // While NetworkService reports an upload in progress, registration is refused in
                // semi_auto and auto_scan modes; other modes ignore this flag.
                if ((NetworkService.uploading_data && (scanner_mode.equals("semi_auto") || scanner_mode.equals("auto_scan")))) {

                    ToastUtils.showToast(ControllerActivity.this, "Uploading data, please wait...", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
                } else if(getBatteryLevel(ControllerActivity.this)<5){
                    ScanData scanData =new ScanData(ScanCodes.LOW_BATTERY, ScanMesseges.LOW_BATTERY, "", "", "", "", "", "", "", "");
                    SmartDnaLibrary.getInstance().sendData(scanData);
                    stopScanning("Low Battery","Charge your phone battery to start scanning.");
                }
                else if (megAvailable < 1500) {
                    memwarn = 1;
                    // For one specific brand value the warning text is shown in English and Hindi;
                    // other brands get English only.
                    if (brand.equals("Pioneer")) {
                        scanWarning(REGISTER_BARCODE, "Low memory/अपर्याप्त मेमोरी (न्यूनतम २ जी.बी. फोन मेमोरी)", "Phone is running with low memory, scanning may slow down. For good scanning experince, please delete unused video,pictures or uninstalling unused apps.\n" +
                                        "फोन में मेमोरी कम है, स्कैनिंग धीमा हो सकता है। अच्छे अनुभव के लिए कृपया अनावश्यक अप्प्स ,फोटो अथवा वीडियो को हटा दीजिए।"
                        );
                    } else {
                        scanWarning(REGISTER_BARCODE, "Low memory", "Scanning may slow down. For good scanning experince please delete unused video,pictues or uninsatlling unused apps.");
                    }
                } else {
                    // For that same brand value, registration in regular mode is refused outright.
                    if (scanner_mode.equals("regular") && (brand.equals("Pioneer"))) {
                        ToastUtils.showToast(ControllerActivity.this, "Registration in regular mode is not allowed, please switch to semi-automated mode of scanning.", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
                    } else if (scanner_mode.equals("auto_scan")) {
                        // auto_scan loads the previous batch details from prefs, raises
                        // auto_scan_flag and asks for batch details. The batch start and recent id
                        // are stored as strings and parsed here.
                        series_prifix = app_prefs.getString("batch_prfix", "");
                        series_size = app_prefs.getInt("batch_size", 0);
                        series_start_id = Integer.parseInt(app_prefs.getString("batch_start", "0"));
                        recent_scan_id = Integer.parseInt(app_prefs.getString("recent_id", "0"));
                        Log.i("ControllerActivity", "Batch prefix, start id , recent id & size " + series_prifix + " ," + series_start_id + " , " + recent_scan_id + " & " + series_size);
                        SharedPreferences.Editor editor = app_prefs.edit();
                        // auto_scan_flag makes checkScanRestart relaunch a registration scan on
                        // every later onResume; no code in this class clears it.
                        editor.putBoolean("auto_scan_flag", true);
                        editor.commit();
                        setSeriesPopup(REGISTER_BARCODE);
                    } else if (scanner_mode.equals("semi_auto")) {
                        SharedPreferences.Editor editor = app_prefs.edit();
                        editor.putBoolean("auto_scan_flag", true);
                        editor.commit();
                        // With "did_mode" on, the dispatch/SKU form is shown first; otherwise
                        // ScanActivity opens directly. Every registration branch below uses the
                        // same pattern.
                        if (app_prefs.getBoolean("did_mode", false)) {
                            dispatchDetailsPopup("Register");
                        } else {
                            Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                            intent.putExtra("scanType", REGISTER_BARCODE);
                            startActivity(intent);
                        }
                    } else if (scanner_mode.equals("pre_packaging")) {
                        // pre_packaging registration starts only when no pre-packaging
                        // verification uploads are pending; any positive count produces a warning
                        // toast instead.
                        SharedPreferences.Editor editor = app_prefs.edit();
                        editor.putBoolean("auto_scan_flag", true);
                        editor.commit();
                        DatabaseLabel databaseLabel = new DatabaseLabel(ControllerActivity.this);
                        databaseLabel.open();
                        uploadPendingCount = databaseLabel.pendingPrePackagingVerifyUpload();
                        databaseLabel.close();
                        if (uploadPendingCount == 0) {
                            if (app_prefs.getBoolean("did_mode", false)) {
                                dispatchDetailsPopup("Register");
                            } else {
                                Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                                intent.putExtra("scanType", REGISTER_BARCODE);
                                startActivity(intent);
                            }
                        } else {
                            ToastUtils.showToast(ControllerActivity.this, uploadPendingCount + " Verification uploads are Pending, Registration can not be started.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);

                        }

                    } else if (scanner_mode.equals("track_trace")) {
                        // track_trace waits for TrackTraceUpdate to leave 1, counts pending
                        // track-trace rows and validates the stored data. It allows registration
                        // only below 25 pending; for example, 24 is accepted and 25 is refused.
                        // The flag is raised only when the scan is allowed.
                        DatabaseLabel databaseLabel = new DatabaseLabel(ControllerActivity.this);
                        databaseLabel.open();
                        while (TrackTraceUpdate == 1) {
                        }
                        uploadPendingCount = databaseLabel.pendingTrackTraceCount();
                        databaseLabel.validateTrackTraceData();
                        databaseLabel.close();
                        if (uploadPendingCount < 25) {
                            SharedPreferences.Editor editor = app_prefs.edit();
                            editor.putBoolean("auto_scan_flag", true);
                            editor.commit();
                            if (app_prefs.getBoolean("did_mode", false)) {
                                dispatchDetailsPopup("Register");
                            } else {
                                Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                                intent.putExtra("scanType", REGISTER_BARCODE);
                                startActivity(intent);
                            }
                        } else {
                            ToastUtils.showToast(ControllerActivity.this, uploadPendingCount + " uploads are Pending, registration can not be started.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);

                        }

                    } else {
                        if (app_prefs.getBoolean("did_mode", false)) {
                            dispatchDetailsPopup("Register");
                        } else {
                            Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                            intent.putExtra("scanType", REGISTER_BARCODE);
                            startActivity(intent);
                        }
                    }


                }
            }
        });
        // Verification gates run in this order: license, then version, then a reset of every
        // per-scan static, then a second license check with true. After that the RAM and density
        // flags are set, followed by the pending-upload, battery, storage, CPU and profile checks,
        // and finally the mode-specific launch.
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.hasLicenseTime(ControllerActivity.this, false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
                    View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
                    builder.setView(dialog_layout);
                    TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
                    TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
                    dialog_title.setText("Scanning License Expired");
                    dialog_message.setText("Please contact Lorvotra to renew the license");
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }

                if (!Utils.minSupportedVersion(ControllerActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
                    View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
                    builder.setView(dialog_layout);
                    TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
                    TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
                    dialog_title.setText("smartDNA® LIBRARY UPDATE ALERT");
                    dialog_message.setText("Please Update App to Continue Scanning");
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }


                // These static counters and lists on CredentialReader, MatchResult, ScanActivity
                // and ViewfinderView are zeroed so each verification starts from a clean state.
                // unsupported_phone is assigned true and later false, so it ends false.
                CredentialReader.showdialogbox = 0;
                CredentialReader.Dialogue4unsupportedPhone = 0;
                CredentialReader.lanterel_dupcount_count = 0;
                CredentialReader.lanterel_validQR_count = 0;
                CredentialReader.notSupportedphone = 0;
                CredentialReader.defocusCount = 0;
                if (CredentialReader.defocuslist.size() > 0) {
                    CredentialReader.defocuslist.clear();
                }
                CredentialReader.mini_forensic = 0;
                CredentialReader.setCountersZero();

                CredentialReader.blurrCount1 = 0;
                CredentialReader.blurrCount2 = 0;
                CredentialReader.blurrCount3 = 0;
                CredentialReader.blurrCount4 = 0;
                CredentialReader.duplicateCount1 = 0;
                CredentialReader.duplicateCount2 = 0;
                CredentialReader.rangeVal = 0;
                if (MatchResult.copy_proof.size() > 0)
                    MatchResult.copy_proof.clear();
                CredentialReader.frame_count = 0;
                CredentialReader.numCount = 0;
                starttime = System.currentTimeMillis();
                CredentialReader.absCount = 0;
                CredentialReader.breakVal = 0;
                CredentialReader.frameCount = 0;
                CredentialReader.initialDup = 0;
                CredentialReader.initialVal = 0;
                CredentialReader.redheight = 0;
                CredentialReader.unsupported_flag = 0;
                CredentialReader.unsupported_phone = true;
                ScanActivity.duplabel = 0;
                CredentialReader.duplicateWait = 0;
                CredentialReader.setting_done = false;
                CredentialReader.returnFlag = 0;
                CredentialReader.unsupported_phone = false;
                CredentialReader.X1 = 0;
                CredentialReader.changeHeight = 0;
                CredentialReader.height_val = 0;
                CredentialReader.checkheightchangecount = 0;
                CredentialReader.heightChangedlow = 0;
                CredentialReader.heightChangedhigh = 0;
                CredentialReader.guide = 0;
                CredentialReader.guide_iqr = 0;
                ViewfinderView.toggle_scaninfo = 0;
                CredentialReader.isDup_Blacklist = 0;
                if (CredentialReader.bigaxis_mini.size() > 0) {
                    CredentialReader.bigaxis_mini.clear();
                }
                if (CredentialReader.secondary_percent.size() > 0) {
                    CredentialReader.secondary_percent.clear();
                }
                if (CredentialReader.badPhonelistval.size() > 0) {
                    CredentialReader.badPhonelistval.clear();
                }
                if (!Utils.hasLicenseTime(ControllerActivity.this, true)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
                    View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
                    builder.setView(dialog_layout);
                    TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
                    TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
                    dialog_title.setText("Verification License Expired");
                    dialog_message.setText("Please contact Lorvotra to renew the license");
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    return;
                }

                // totalMem is the device's total RAM, so this value is total memory in MiB despite
                // the variable name. Under 1500 MiB the phone is flagged unsupported; for example,
                // 3 GiB gives 3072 and is not flagged.
                ActivityManager activityManager = (ActivityManager) (ControllerActivity.this.getSystemService(Context.ACTIVITY_SERVICE));
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long availableMegs = memoryInfo.totalMem / 1048576L;
                Log.i(TAG, "Memory available: " + availableMegs);
                if (availableMegs < 1500) {
                    CredentialReader.unsupported_flag = 1;
                }
                // Each of the three density ranges sets the same two flags. For example, 2.0 is
                // flagged, 2.75 is not, and a density under 1.0 matches none of the branches.
                density = getResources().getDisplayMetrics().density;
                Log.i(TAG, "display density =" + density);

                // densities from 2.4 upwards are supported
                if (density >= 2.0 && density < 2.4) {
                    CredentialReader.unsupported_flag = 1;
                    CredentialReader.notSupportedphone = 1;
                } else if (density >= 1.5 && density < 2.0) {
                    CredentialReader.unsupported_flag = 1;
                    CredentialReader.notSupportedphone = 1;
                } else if (density >= 1.0 && density < 1.5) {
                    CredentialReader.unsupported_flag = 1;
                    CredentialReader.notSupportedphone = 1;
                }

                // state 3 forces the phone into unsupported mode
                if (app_prefs.getInt("Default_Unsupported_Phone", 0) == 3) {
                    CredentialReader.unsupported_flag = 1;
                }


                Log.i("ControllerActivity", "scanner mode " + scanner_mode);
                // Unlike registration, verification only refreshes a known fix and never opens the
                // manual location dialog.
                if (LocationServices.FusedLocationApi.getLastLocation(mGoogleClient) != null) {

                    updateLocation();

                }
                // In auto_scan mode verification is refused while either queue holds rows. The
                // helper is closed on both the refusal path and the normal path.
                DatabaseLabel databaseLabel = new DatabaseLabel(ControllerActivity.this);
                databaseLabel.open();
                if ((uploadPendingCount >= auto_scan_limit || uploadFilePendingCount >= auto_scan_limit) && NetworkUtils.isOnline(ControllerActivity.this)) {
                    uploadPendingBell.performClick();
                }
                if (scanner_mode.equals("auto_scan")) {
                    if (!databaseLabel.queueEmpty() || !databaseLabel.queue2Empty()) {
                        databaseLabel.close();
                        ToastUtils.showToast(ControllerActivity.this, "Pending upload, verification can not be started.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
                        return;
                    }
                }
                databaseLabel.close();
                if ((NetworkService.uploading_data && (scanner_mode.equals("semi_auto") || scanner_mode.equals("auto_scan")))) {
                    ToastUtils.showToast(ControllerActivity.this, "Uploading data, please wait...", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
                } else if(getBatteryLevel(ControllerActivity.this)<5){
                    ScanData scanData =new ScanData(ScanCodes.LOW_BATTERY, ScanMesseges.LOW_BATTERY, "", "", "", "", "", "", "", "");
                    SmartDnaLibrary.getInstance().sendData(scanData);
                    stopScanning("Low Battery","Charge your phone battery to start scanning.");
                }
                else if (megAvailable < 1500) {
                    memwarn = 1;
                    if (brand.equals("Pioneer")) {
                        scanWarning(VERIFY_BARCODE, "Low memory/अपर्याप्त मेमोरी (न्यूनतम २ जी.बी. फोन मेमोरी)", "Phone is running with low memory, scanning may slow down. For good scanning experince, please delete unused video,pictures or uninstalling unused apps.\n" +
                                        "फोन में मेमोरी कम है, स्कैनिंग धीमा हो सकता है। अच्छे अनुभव के लिए कृपया अनावश्यक अप्प्स ,फोटो अथवा वीडियो को हटा दीजिए।"
                        );
                    } else {
                        scanWarning(VERIFY_BARCODE, "Low memory", "scanning may slow down. For good scanning experience please delete video,pictures or uninstall unused apps.");
                    }
                } else if (cpu_stat != 0 && cpu_stat > 80) {
                    scanWarning(VERIFY_BARCODE, "Performance warning", "Phone CPU is highly occupied, scanning may slow down.");
                } else {
                    // Without a loaded company profile, profileWarningPopup runs instead of a
                    // scan, and both of its buttons end by closing this screen.
                    if (!profile_loaded) {
                        profileWarningPopup();
                    } else {
                        if (scanner_mode.equals("auto_scan") || scanner_mode.equals("semi_auto")) {
                            // Continuous verification is allowed only for "admin" users. Those
                            // users get auto_verify_flag set, so checkScanRestart relaunches
                            // verification on later resumes, and start_point is reset to "0".
                            if (userType.equals("admin")) {

                                SharedPreferences.Editor editor = app_prefs.edit();
                                editor.putBoolean("auto_verify_flag", true);
                                editor.putString("start_point", "0");
                                editor.commit();
                                if (app_prefs.getBoolean("did_mode", false)) {
                                    dispatchDetailsPopup("Verified");
                                } else {
                                    Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                                    intent.putExtra("scanType", VERIFY_BARCODE);
                                    startActivity(intent);
                                }
                            } else {
                                // Other users may switch to regular mode, but only when both
                                // queues are empty; otherwise a toast asks them to upload first.
                                AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
                                View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
                                builder.setView(dialog_layout);
                                TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
                                TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
                                dialog_title.setText("Action not allowed");
                                dialog_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                dialog_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                                dialog_message.setText("Verification in continuous mode is not allowed, press 'OK' to switch in regular mode and continue.");
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        DatabaseLabel databaseLabel = new DatabaseLabel(ControllerActivity.this);
                                        databaseLabel.open();
                                        if (databaseLabel.queue2Empty() && databaseLabel.queueEmpty()) {
                                            SharedPreferences.Editor editor = app_prefs.edit();
                                            // Only the pref changes here; the scanner_mode field
                                            // keeps its old value until the next onResume reads
                                            // it.
                                            editor.putString("scanner_mode", "regular");
                                            editor.commit();
                                            if (app_prefs.getBoolean("did_mode", false)) {
                                                dispatchDetailsPopup("Verified");
                                            } else {
                                                Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                                                intent.putExtra("scanType", VERIFY_BARCODE);
                                                startActivity(intent);
                                            }
                                        } else {
                                            ToastUtils.showToast(ControllerActivity.this, "Please upload pending data before switching the mode of scanning.",
                                                    ToastUtils.TOAST_TYPE_ERROR, 1000);
                                        }
                                        databaseLabel.close();
                                    }
                                });
                                builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.show();
                                return;
                            }

                        } else if (scanner_mode.equals("track_trace")) {
                            // track_trace verification allows fewer than 3 pending rows; for
                            // example, 2 proceeds and 3 is refused.
                            DatabaseLabel databaseLabel1 = new DatabaseLabel(ControllerActivity.this);
                            databaseLabel1.open();
                            while (TrackTraceUpdate == 1) {
                            }
                            uploadPendingCount = databaseLabel1.pendingTrackTraceCount();
                            databaseLabel1.close();
                            if (uploadPendingCount < 3) {
                                if (app_prefs.getBoolean("did_mode", false)) {
                                    dispatchDetailsPopup("Verified");
                                } else {
                                    startVerificationActivity();
                                }
                            } else {
                                ToastUtils.showToast(ControllerActivity.this, uploadPendingCount + " uploads are Pending, verification can not be started.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);

                            }

                        } else if (scanner_mode.equals("pre_packaging")) {
                            // pre_packaging verification needs zero pending pre-packaging
                            // registration uploads and opens ScanActivity directly, without the
                            // dispatch form even when "did_mode" is on.
                            DatabaseLabel databaseLabel1 = new DatabaseLabel(ControllerActivity.this);
                            databaseLabel1.open();
                            uploadPendingCount = databaseLabel1.pendingPrePackagingRegisterUpload();
                            databaseLabel1.close();
                            if (uploadPendingCount == 0) {
                                startVerificationActivity();
                            } else {
                                ToastUtils.showToast(ControllerActivity.this, uploadPendingCount + " uploads are Pending, verification can not be started.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);

                            }

                        } else if (app_prefs.getBoolean("did_mode", false) && !scanner_mode.equals("pre_packaging")) {
                            dispatchDetailsPopup("Verified");
                        } else {
                            startVerificationActivity();
                        }
                    }

                }
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setting_intent = new Intent(ControllerActivity.this, SettingsActivity.class);
                startActivityForResult(setting_intent, REQUEST_SETTINGS);
                ControllerActivity.this.overridePendingTransition(R.anim.enter_from_left,
                        R.anim.exit_to_right);
            }
        });
        // Upload routing. An unfinished auto_scan batch (start_point other than "0") blocks the
        // upload. track_trace starts NetworkService with fromWhere 7 and offline_data 1. Other
        // modes start it with fromWhere 6 for the data queue and 4 for queue2. Offline, a toast is
        // shown and the counts are refreshed.
        uploadPendingBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isOnline(ControllerActivity.this)) {
                    // This editor writes to the same default preferences file as app_prefs,
                    // recording whether the device was online at upload time.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ControllerActivity.this).edit();
                    if (scanner_mode.equals("auto_scan") && !app_prefs.getString("start_point", "0").equals("0")) {
                        ToastUtils.showToast(ControllerActivity.this, "Batch scan incomplete, upload can not be started.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
                    } else if (scanner_mode.equals("track_trace")) {
                        DatabaseLabel databaseLabel1 = new DatabaseLabel(ControllerActivity.this);
                        databaseLabel1.open();
                        if (NetworkUtils.isOnline(ControllerActivity.this)) {
                            editor.putBoolean("online", true);
                            if (!databaseLabel1.trackTraceQueueEmpty()) {
                                Intent in = new Intent(ControllerActivity.this, NetworkService.class);
                                in.putExtra("fromWhere", 7);
                                in.putExtra("offline_data", 1);
                                startService(in);
                            }

                        } else {
                            editor.putBoolean("online", false);
                            if (!databaseLabel1.trackTraceQueueEmpty()) {
                                ToastUtils.showToast(ControllerActivity.this, "You are offline, try uploading again once online.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
                            }
                        }
                        databaseLabel1.close();
                        editor.commit();
                    } else if (scanner_mode.equals("pre_packaging")) {
                        DatabaseLabel databaseLabel1 = new DatabaseLabel(ControllerActivity.this);
                        databaseLabel1.open();
                        if (NetworkUtils.isOnline(ControllerActivity.this)) {
                            editor.putBoolean("online", true);
                            // Before uploading pre-packaging registrations, the asset ids from
                            // validateRegPrePackagingSanity are parsed to integers, skipping
                            // values that are not numbers, and then sorted.
                            if (!databaseLabel1.queueEmpty()) {
                                databaseLabel1.open();

                                long count = databaseLabel1.pendingPrePackagingRegisterUpload();
                                Log.i("regggg", "data " + count);
                                if (count > 0) {
                                    databaseLabel1.open();
                                    ArrayList<String> data = databaseLabel1.validateRegPrePackagingSanity();

                                    ArrayList<Integer> integers = new ArrayList<>();
                                    for (String str : data) {
                                        try {
                                            integers.add(Integer.parseInt(str));
                                        } catch (NumberFormatException nfe) {
                                            Log.w("NumberFormat", "Parsing failed! " + str + " can not be an integer");
                                        }
                                    }
                                    Collections.sort(integers);
                                    // the check compares the first three scanned assets
                                    if (integers.size() > 2) {

                                            // The batch is rejected only when neither adjacent gap
                                            // equals 1. For example, [10,11,40] and [10,20,21]
                                            // pass, while [10,20,40] purges the cache and calls
                                            // validatePrePackagingData with "3".
                                            if ((!((integers.get(1) - integers.get(0)) == 1)) && (!((integers.get(2) - integers.get(1)) == 1))) {
                                                ToastUtils.showToast(ControllerActivity.this, "WRONG ASSETS SCANNED - SCAN 1st, 2nd and Last ASSET", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
                                                databaseLabel1.open();
                                                databaseLabel1.purgeCache();
                                                databaseLabel1.validatePrePackagingData("3");
                                                databaseLabel1.close();
                                                data.clear();
                                                integers.clear();
                                            }


                                    }



                                }
                                // The queue is checked again after a possible purge, so the upload
                                // service starts only if rows remain.
                                databaseLabel1.open();
                                if (!databaseLabel1.queueEmpty()) {
                                    Log.i("Test123456","Test33");
                                    Intent in = new Intent(ControllerActivity.this, NetworkService.class);
                                    in.putExtra("fromWhere", 6);
                                    startService(in);
                                }
                            }
                            if (!databaseLabel1.queue2Empty()) {
                                Intent in = new Intent(ControllerActivity.this, NetworkService.class);
                                in.putExtra("fromWhere", 4);
                                startService(in);
                            }
                        }
                    }  else {
                        DatabaseLabel databaseLabel1 = new DatabaseLabel(ControllerActivity.this);
                        databaseLabel1.open();
                        if (NetworkUtils.isOnline(ControllerActivity.this)) {
                            editor.putBoolean("online", true);
                            if (!databaseLabel1.queueEmpty()) {
                                Intent in = new Intent(ControllerActivity.this, NetworkService.class);
                                in.putExtra("fromWhere", 6);
                                startService(in);
                            }
                            if (!databaseLabel1.queue2Empty()) {
                                Intent in = new Intent(ControllerActivity.this, NetworkService.class);
                                in.putExtra("fromWhere", 4);
                                startService(in);
                            }

                        } else {
                            editor.putBoolean("online", false);
                            if (!databaseLabel1.queueEmpty() || !databaseLabel1.queue2Empty()) {
                                ToastUtils.showToast(ControllerActivity.this, "You are offline, try uploading again once online.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
                            }
                        }
                        databaseLabel1.close();
                        editor.commit();
                    }
                } else {
                    ToastUtils.showToast(ControllerActivity.this, "You are offline, try uploading again once online.", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
                    // showPendingCount closes the helper, so it is opened here first.
                    dbHelper = new DatabaseLabel(ControllerActivity.this);
                    dbHelper.open();
                    showPendingCount();
                }


            }
        });
        getLocIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fetch runs only when online and when the location mode is high accuracy;
                // otherwise the manual entry dialog opens.
                if (NetworkUtils.isOnline(ControllerActivity.this) && checkLocationSetting(ControllerActivity.this)) {

                    FetchLocationTask locationTask = new FetchLocationTask(ControllerActivity.this);
                    locationTask.execute();
                } else {
                    ToastUtils.showToast(ControllerActivity.this, "Device is offilne, can't fetch location.", ToastUtils.TOAST_TYPE_ERROR, 100);
                    manualLocation();
                }
            }
        });


    }

    /**
     * Starts verification without any dispatch extras, the same path used when "did_mode" is off.
     */
    private void startVerificationActivity() {
        Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
        intent.putExtra("scanType", VERIFY_BARCODE);
        startActivity(intent);
    }

    /**
     * Scans a barcode into the given field through a camera dialog. The first barcode found is
     * placed before any existing text with a space; for example, "123" added to "ABC" gives "123
     * ABC". Preview stops on detection and on any dismissal.
     */
    private void scanDispatchId(EditText view) {
        final EditText input = view;
        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
        View cameraPreviewView = getLayoutInflater().inflate(R.layout.dialog_scanid, null);
        builder.setView(cameraPreviewView);
        final CameraSourcePreview preview = (CameraSourcePreview) cameraPreviewView.findViewById(R.id.cameraPreview);
        final GraphicOverlay graphicOverlay = (GraphicOverlay) cameraPreviewView.findViewById(R.id.cameraOverlay);

        final AlertDialog dialog = builder.create();
        CameraSource cameraSource = new CameraSource(ControllerActivity.this, graphicOverlay);
        cameraSource.setMachineLearningFrameProcessor(new BarcodeScanningProcessor(new BarcodeScanningProcessor.onBarcodes() {
            @Override
            public void onBarcodes(List<FirebaseVisionBarcode> firebaseVisionBarcodes) {
                if (firebaseVisionBarcodes.size() > 0) {
                    if (input.getText().toString().trim().length() > 0) {
                        input.setText(firebaseVisionBarcodes.get(0).getRawValue() + " " + input.getText().toString());
                    } else {
                        input.setText(firebaseVisionBarcodes.get(0).getRawValue());
                    }
                    preview.stop();
                    dialog.dismiss();
                }
            }
        }));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                preview.stop();
            }
        });
        dialog.show();
        // If the camera fails to start, the error is only printed and the dialog stays open
        // without a preview.
        try {
            preview.start(cameraSource, graphicOverlay);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the form when the activity is already finishing, for example after a gate above called
     * finish().
     */
    private void dispatchDetailsPopup(String msgtoshow) {
        final String ondetail = msgtoshow;

        if (!this.isFinishing()) {
            showDispatchAfterDelay(ondetail);
        }

    }

    /**
     * Shows the form at once. "Verified" builds the receive/dispatch verification form, and any
     * other value builds the SKU/dispatch registration form.
     */
    private void showDispatchAfterDelay(String ondetail) {
        if (ondetail.equals("Verified")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
            View dialog_layout = getLayoutInflater().inflate(R.layout.did_mode_ver, null);
            builder.setView(dialog_layout);
            final EditText et_dispatch = dialog_layout.findViewById(R.id.dispatch_id);
            RadioButton receive = dialog_layout.findViewById(R.id.receive);
            RadioButton dispatch = dialog_layout.findViewById(R.id.dispatch);
            final RadioGroup rgDRmode = (RadioGroup) dialog_layout.findViewById(R.id.rg);
            final CheckBox revLog = (CheckBox) dialog_layout.findViewById(R.id.revlog);
            SpannableStringBuilder ssb = new SpannableStringBuilder("Receive \n" +
                    "for receiving a consignment inwards to your level");
            // Each bold span covers only the first word: 7 characters for "Receive" and 8 for
            // "Dispatch".
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            receive.setText(ssb);
            ssb = new SpannableStringBuilder("Dispatch \n" +
                    "for dispatching a consignment outwards from your level");
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            dispatch.setText(ssb);
            dialog_layout.findViewById(R.id.scanDispatchId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanDispatchId(et_dispatch);
                }
            });
            dialog_layout.findViewById(R.id.clearDispatchId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    et_dispatch.setText("");
                }
            });
            et_dispatch.setText(Utils.getEditTextValue(ControllerActivity.this, ET_VER_DISPATCH_ID));
            final Button mSetDID = (Button) dialog_layout.findViewById(R.id.set_did);
            final Button mCancelChange = (Button) dialog_layout.findViewById(R.id.disCancelChange);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mSetDID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode code is "r" or "d" by radio choice, with an "R" prefix when the
                    // revLog box is ticked. When no radio button is checked the id is -1, which
                    // falls to the dispatch codes.
                    alertDialog.cancel();
                    String ciCheck;
                    if (revLog.isChecked()) {
                        if (rgDRmode.getCheckedRadioButtonId() == R.id.receive) {
                            ciCheck = "Rr";
                        } else {
                            ciCheck = "Rd";
                        }
                    } else {
                        if (rgDRmode.getCheckedRadioButtonId() == R.id.receive) {
                            ciCheck = "r";
                        } else {
                            ciCheck = "d";
                        }
                    }
                    String dispachID = et_dispatch.getText().toString();
                    if (!dispachID.isEmpty()) {

                        // Removes everything except letters, digits, underscore and whitespace;
                        // for example, "AB-12/3" becomes "AB123" and the user is told of the
                        // change. An empty field becomes "NA", so the extra reads something like
                        // "Rr|AB123".
                        String repl = dispachID.replaceAll("[^\\w\\s]", "");
                        if (!dispachID.equals(repl)) {
                            ToastUtils.showToast(ControllerActivity.this, "No special characters other than letter/digit/space allowed - Comment being amended to " + repl, ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
                            ToastUtils.showToast(ControllerActivity.this, "No special characters other than letter/digit/space allowed - Comment being amended to " + repl, ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
                            Log.i("ControllerActivity", "Dispatch= " + dispachID);
                            dispachID = repl;
                        }
                    } else {
                        dispachID = "NA";
                    }
                    Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                    intent.putExtra("scanType", VERIFY_BARCODE);
                    intent.putExtra("dispachID", ciCheck + "|" + dispachID);
                    intent.putExtra("dispachmode", ciCheck);
                    startActivity(intent);
                }
            });
            mCancelChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling the form closes this screen as well, not just the dialog.
                    alertDialog.cancel();
                    finish();

                }
            });
            alertDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
            // The registration form combines SKU and dispatch id as "sku|dispatch". An empty field
            // becomes "NA", so "NA|NA" is possible, and a non-empty SKU is remembered in
            // "last_sku" to prefill the next form.
            View dialog_layout = getLayoutInflater().inflate(R.layout.did_mode_reg, null);
            builder.setView(dialog_layout);
            final EditText et_dispatch = (EditText) dialog_layout.findViewById(R.id.dispatch_id);
            final EditText et_sku = (EditText) dialog_layout.findViewById(R.id.etSku);
            dialog_layout.findViewById(R.id.scanDispatchId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanDispatchId(et_dispatch);
                }
            });
            dialog_layout.findViewById(R.id.clearDispatchId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    et_dispatch.setText("");
                }
            });
            dialog_layout.findViewById(R.id.clearSku).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    et_sku.setText("");
                }
            });
            et_dispatch.setText(Utils.getEditTextValue(ControllerActivity.this, ET_REG_DISPATCH_ID));
            final Button mSetDID = (Button) dialog_layout.findViewById(R.id.set_did);
            final Button mCancelChange = (Button) dialog_layout.findViewById(R.id.disCancelChange);
            if (!app_prefs.getString("last_sku", "").isEmpty()) {
                et_sku.setText(app_prefs.getString("last_sku", ""));
            }
            final AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            mSetDID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                    String skuNo = et_sku.getText().toString();
                    if (skuNo.isEmpty()) {
                        skuNo = "NA";
                    } else {
                        app_prefs.edit().putString("last_sku", skuNo).commit();
                    }
                    String dispachID = et_dispatch.getText().toString();
                    if (dispachID.isEmpty()) {
                        dispachID = "NA";
                    }
                    Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                    intent.putExtra("scanType", REGISTER_BARCODE);
                    intent.putExtra("dispachID", skuNo + "|" + dispachID);
                    startActivity(intent);
                }
            });
            mCancelChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Offers a choice when queued records belong to another company. "Re-Login" clears LoginDone
     * and closes the screen. "Delete Records" clears every queue, redraws the bell and resets
     * "scan_counter".
     */
    private void showcompanyDialog(String company_name) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
        View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
        builder.setView(dialog_layout);
        TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
        TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
        dialog_title.setText("Attention");
        dialog_message.setText("You already have " + company_name + "'s scan records pending to upload " +
                "you can re-login and upload or delete records and " +
                "continue");
        builder.setPositiveButton("Re-Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ControllerActivity.this).edit();
                editor.putBoolean("LoginDone", false);
                editor.commit();
                finish();

                logged = false;
            }
        }).setNegativeButton("Delete Records", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (dbHelper == null) {
                    dbHelper = new DatabaseLabel(ControllerActivity.this);
                }
                // showPendingCount, which showed this dialog, closed it
                dbHelper.open();
                dbHelper.clearAllQueue();
                showPendingCount();
                app_prefs.edit().putInt("scan_counter", 0).commit();
            }
        }).setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Runs on every onResume. Each raised flag relaunches its scan type, and when both flags are
     * set both activities are started, verification last.
     */
    private void checkScanRestart() {
        Log.i("ControllerActivity", "in checkscan ");
        if (app_prefs.getBoolean("auto_scan_flag", false)) {
            Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
            intent.putExtra("scanType", REGISTER_BARCODE);
            startActivity(intent);
        }

        if (app_prefs.getBoolean("auto_verify_flag", false)) {
            Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
            intent.putExtra("scanType", VERIFY_BARCODE);
            startActivity(intent);
        }
    }

    /**
     * Asks the VM to run finalizers and garbage collection; the VM is free to ignore these hints.
     */
    public void freeMemory() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
        cpu_stat = Utils.readCPUUsage();
        registerReceiver(verifyReceiver, verifyFilter);
        LocalBroadcastManager.getInstance(ControllerActivity.this).
                registerReceiver(receiver, new IntentFilter("com.controlj.copame.backend.COPAService.REQUEST_PROCESSED"));
        mGoogleClient.connect();
        choice = -1;
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleClient.disconnect();
        unregisterReceiver(verifyReceiver);
        unregisterReceiver(networkReceiver);
        LocalBroadcastManager.getInstance(ControllerActivity.this).
                unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("barcode", barcode);
        savedInstanceState.putDouble("d1", d1);
        savedInstanceState.putDouble("d2", d2);
        savedInstanceState.putDouble("d3", d3);
        savedInstanceState.putDouble("h1", h1);
        savedInstanceState.putDouble("h2", h2);
        savedInstanceState.putDouble("h3", h3);
        savedInstanceState.putBoolean("logged", logged);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanner_mode = app_prefs.getString("scanner_mode", getResources().getString(R.string.scanner_mode_regular));
        if (scanner_mode.equals("track_trace")) {
            auto_scan_limit = app_prefs.getInt("track_trace_limit", 2);
        } else if (scanner_mode.equals("pre_packaging")) {
            auto_scan_limit = 3;
        } else auto_scan_limit = app_prefs.getInt("auto_scan_limit", 250);
        // When ScanActivity reports a duplicate, showForensicInstruction is called before anything
        // else in onResume.
        if (ScanActivity.isDuplicate) {
            showForensicInstruction();
        }
        login_time = app_prefs.getLong("login_time", 0);
        getLocIcon.setImageResource(R.drawable.gps_off_icon);
        // With no stored location, a background fetch starts only if the last fetch is more than
        // 60 s old and high accuracy is on; for example, a fetch 30 s ago is skipped. The
        // placeholder text and manual dialog are shown meanwhile.
        if (current_location == null) {
            long time = app_prefs.getLong("recent_lfetch_time", 0);
            if (System.currentTimeMillis() - time > 60 * 1000) {
                if (checkLocationSetting(ControllerActivity.this)) {
                    FetchLocationTask task = new FetchLocationTask(ControllerActivity.this);
                    task.execute();
                }
            }
            current_address.setText("Unknown location, touch gps icon to set current location.");
            manualLocation();
        } else {
            current_address.setText(current_location);
        }
        current_address.setGravity(Gravity.CENTER_HORIZONTAL);
        // A new helper is opened because showPendingCount reads from it and closes it.
        dbHelper = new DatabaseLabel(ControllerActivity.this);
        dbHelper.open();
        showPendingCount();
        // scannerStarted is false after openSelected launched a scan, so returning from that scan
        // closes this screen.
        if (!scannerStarted) {
            finish();
        }
        // Logs the session age in seconds and the scan count from the "<millis>_<count>" pref; a
        // value without "_" would fail the get(1) lookup.
        sessionCounter = Arrays.asList(app_prefs.getString("counter", "00_0").split("_"));
        Log.i("ControllerActivity", "Current session time " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - Long.parseLong(sessionCounter.get(0)))
                + " and total scans in current session " + Integer.parseInt(sessionCounter.get(1))
        );

        if (!logged) {
            finish();
        }
        // Non-regular modes run GPSTask on the first resume or after a mode change. Regular mode
        // instead asks the user to enable high-accuracy location when it is off.
        if (!scanner_mode.equals(getResources().getString(R.string.scanner_mode_regular))) {
            if (ConfigHelper.scanModeChanged || firstRunSaveLocation) {
                saveLocationTurnOffGPS();
                ConfigHelper.scanModeChanged = false;
                firstRunSaveLocation = false;
            }
        } else if (!checkLocationSetting(this)) {
            showLocationDialog();
        }
        // track_trace is left out of the automatic upload on resume; its register and verify paths
        // use their own pending limits.
        if (!scanner_mode.equals("track_trace")) {
            if (uploadPendingCount >= auto_scan_limit || uploadFilePendingCount >= auto_scan_limit) {
                if (NetworkUtils.isOnline(ControllerActivity.this))
                    uploadPendingBell.performClick();
            }
        }

        // The 400 ms delay lets onResume finish and the UI settle before openSelected presses a
        // button or closes the screen.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openSelected();
            }
        }, 400);
        checkScanRestart();
    }

    /**
     * Precondition: dbHelper is open; it is closed before returning. The bell shows "D(n)" and
     * "F(m)" on two lines, for example "D(3)" over "F(0)". It is cleared when both counts are 0,
     * and the counts are stored as strings in "pending_record" and "pending_file".
     */
    private void showPendingCount() {
        if (!scanner_mode.equals("track_trace")) {
            uploadPendingCount = dbHelper.countQueueRows();
            uploadFilePendingCount = dbHelper.countFileQueueRows();
        } else {
            // In track_trace the data count comes from the track-trace table after waiting for
            // TrackTraceUpdate to leave 1; the file count uses the same query in both modes.
            while (TrackTraceUpdate == 1) {
            }
            uploadPendingCount = dbHelper.pendingTrackTraceCount();
            uploadFilePendingCount = dbHelper.countFileQueueRows();
        }

        uploadPendingMess = "<font color=#FFFFFF>D(" + uploadPendingCount + ")</font> <br>" +
                "<font color=#FFFFFF>F(" + uploadFilePendingCount + ")</font>";
        if (uploadPendingCount == 0 && uploadFilePendingCount == 0) {
            uploadPendingTv.setText("");
            uploadPendingBell.setText("");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                uploadPendingBell.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.no_bell));
            } else {
                uploadPendingBell.setBackground(getResources()
                        .getDrawable(R.drawable.no_bell));
            }
        } else {
            String company_name;
            if (scanner_mode.equals("track_trace")) {
                company_name = dbHelper.companyInTrackTraceQueue();
            } else {
                company_name = dbHelper.companyInQueue();
            }
            // The foreign-company dialog appears only when the queued records carry a company name
            // that differs from brand and the dialog has not yet been considered in this activity
            // instance.
            if (!company_name.isEmpty() && !company_name.equals(brand) && companyChecked) {
                showcompanyDialog(company_name);
            }
            companyChecked = false;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                uploadPendingBell.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.bell_9));

            } else {
                uploadPendingBell.setBackground(getResources()
                        .getDrawable(R.drawable.bell_9));
            }
            uploadPendingBell.setText(Html.fromHtml(uploadPendingMess));
            uploadPendingTv.setText("Touch icon to upload pending/offline data.");
        }
        dbHelper.close();
        app_prefs.edit().putString("pending_record", String.valueOf(uploadPendingCount)).commit();
        app_prefs.edit().putString("pending_file", String.valueOf(uploadFilePendingCount)).commit();
    }

    /**
     * Acts on the "openedFor" extra: "register", "verification" or "upload" press the matching
     * button, and "setting" opens settings and closes this screen. A null or empty value, or a
     * second call after a launch, closes the screen. Any other non-empty value leaves it open.
     */
    private void openSelected() {
        String openFor = getIntent().getStringExtra("openedFor");
        if (openedScanner) {
            if (openFor != null) {
                if (openFor.equals("register")) {
                    progressLayout.setVisibility(View.INVISIBLE);
                    openedScanner = false;
                    scannerStarted = false;
                    register.performClick();

                } else if (openFor.equals("verification")) {
                    progressLayout.setVisibility(View.INVISIBLE);
                    openedScanner = false;
                    scannerStarted = false;
                    verify.performClick();
                } else if (openFor.equals("setting")) {
                    progressLayout.setVisibility(View.INVISIBLE);
                    Intent setting_intent = new Intent(this, SettingsActivity.class);
                    startActivityForResult(setting_intent, REQUEST_SETTINGS);
                    overridePendingTransition(R.anim.enter_from_left,
                            R.anim.exit_to_right);
                    finish();
                } else if (openFor.equals("upload")) {
                    // Upload keeps a progress view visible and closes the screen 30 s later
                    // whether or not the upload has finished.
                    progressLayout.setVisibility(View.VISIBLE);
                    openedScanner = false;
                    scannerStarted = false;
                    uploadPendingBell.performClick();
                    Handler handlerClose = new Handler();
                    handlerClose.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 30000);
                } else if (openFor.isEmpty()) {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Finishes every activity in the task and starts a fresh instance of this screen with
     * CLEAR_TOP.
     */
    public static void restartApp(Activity activity) {
        activity.finishAffinity();
        Intent i = new Intent(activity, ControllerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);

    }

    /**
     * Opens a helper only when none exists and leaves it open, unlike showPendingCount, which
     * closes it.
     */
    private void updateUploadCounters() {
        if (dbHelper == null) {
            dbHelper = new DatabaseLabel(ControllerActivity.this);
            dbHelper.open();
        }
        uploadPendingCount = dbHelper.countQueueRows();
        uploadFilePendingCount = dbHelper.countFileQueueRows();
    }

    /**
     * Returns true only for high-accuracy mode (value 3, the platform's high-accuracy constant).
     * Before KitKat the mode is derived from the allowed-providers string with the same numbering:
     * GPS and network give 3, GPS alone 1, network alone 2. A missing setting or empty string
     * gives 0.
     */
    private boolean checkLocationSetting(Context context) {
        int locationMode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = 0;

            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationProviders)) {
                if (locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationMode = 3; // High accuracy
                } else if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
                    locationMode = 1; // Device only
                } else if (locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationMode = 2; // Battery saving
                } else {
                    locationMode = 0;
                }
            } else {
                locationMode = 0;
            }
        }
        return locationMode == 3;
    }

    /**
     * Uses a separate client, connected only for this request, to ask the platform whether
     * high-accuracy settings are met. When they can be fixed, the system resolution dialog is
     * launched with request code 1000, and the client disconnects after the result.
     */
    private void showLocationDialog() {
        final GoogleApiClient mClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mClient.connect();
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Requests updates every 30 s, and no faster than every 5 s; these intervals only describe
        // the request passed to the settings check.
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.

                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            status.startResolutionForResult(ControllerActivity.this, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
                mClient.disconnect();
            }
        });

    }

    /**
     * Only starts GPSTask to fetch and store a location; no GPS setting is changed here.
     */
    private void saveLocationTurnOffGPS() {
        GPSTask task = new GPSTask(this);
        task.execute();
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
        View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
        builder.setView(dialog_layout);
        TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
        TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
        dialog_title.setText("Logout");
        dialog_message.setText("Do you really want to logout?");
        // "Yes" is attached to the negative slot and "No" to the positive slot, so their screen
        // positions follow the dialog theme's placement for those roles.
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ControllerActivity.this).edit();
                editor.putBoolean("LoginDone", false);
                editor.commit();

                // Clearing logged together with LoginDone makes any later onResume of this
                // instance close it as well.
                logged = false;
                finish();
            }
        });
        builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a progress dialog and, after 5 s on a background scheduler, posts back through a
     * Handler made on the calling thread to dismiss it and start the launcher activity.
     */
    public void restartApp() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Restarting...");
        progressDialog.show();
        final Handler handler = new Handler();
        ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor();

        // relaunch the app's launcher activity after 5 seconds
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        Intent launchIntent = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                });
            }
        }, 5, TimeUnit.SECONDS);
    }

    /**
     * Tries for up to 5 s, polling once a second, to get a last known fix, then geocodes it and
     * stores the address, latitude and longitude. It also records "recent_lfetch_time", which
     * onResume uses for its 60 s throttle.
     */
    private class FetchLocationTask extends AsyncTask<Void, Void, Boolean> {
        Context c;

        public FetchLocationTask(Context c) {
            this.c = c;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean status = false;
            // The geocoder lookup and the polling loop block, which is why they run in
            // doInBackground.
            Location mlocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleClient);
            long locStartTime = app_prefs.getLong("locStartTime1", 0);
            long start = System.currentTimeMillis();
            while (mlocation == null && ((System.currentTimeMillis() - start) < 5000)) {
                mlocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleClient);
                // If the previous attempt began less than 2 minutes before this one, the first
                // null poll sets status true and stops polling. For example, a start 60 s earlier
                // ends the loop at once, and onPostExecute then uses whatever address is already
                // stored.
                if (locStartTime > 0) {
                    long diff = start - locStartTime;
                    if (diff < 120000/*2min*/) {
                        status = true;
                        break;
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            SharedPreferences.Editor editor = app_prefs.edit();
            // The attempt start time is saved even when no fix arrives, so the next attempt within
            // 2 minutes also stops early.
            editor.putLong("locStartTime1", start);
            if (mlocation != null) {
                current_location = getAddress(mlocation.getLatitude(), mlocation.getLongitude());
                editor.putFloat("lat", (float) mlocation.getLatitude());
                editor.putFloat("long", (float) mlocation.getLongitude());
                editor.putString("current_location", current_location);
                status = true;
            }
            editor.putLong("recent_lfetch_time", System.currentTimeMillis());
            editor.commit();
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // The address is read back from prefs because doInBackground only wrote the field on
            // the background thread.
            current_location = app_prefs.getString("current_location", null);
            if (status) {
                if (current_location == null) {
                    current_address.setText("Unknown location, touch gps icon to set current location.");
                    manualLocation();
                } else {
                    // getAddress stores this placeholder text when geocoding fails or finds
                    // nothing, so matching it sends the user to manual entry instead of showing it
                    // as an address.
                    if (current_location.equals("Unknown location, touch gps icon to set current location.")) {
                        manualLocation();
                    } else {
                        current_address.setText(current_location);
                        getLocIcon.setImageResource(R.drawable.gps_on_icon);
                    }
                }
                current_address.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                manualLocation();
            }
        }
    }

    /**
     * Works like FetchLocationTask but keeps its throttle in "locStartTime" rather than
     * "locStartTime1", so the two tasks throttle independently. It does not touch
     * "recent_lfetch_time".
     */
    private class GPSTask extends AsyncTask<Void, Void, Boolean> {
        Context c;

        public GPSTask(Context c) {
            this.c = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean status = false;
            Location mlocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleClient);
            long locStartTime = app_prefs.getLong("locStartTime", 0);
            long start = System.currentTimeMillis();
            while (mlocation == null && ((System.currentTimeMillis() - start) < 5000)) {
                mlocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleClient);
                if (locStartTime > 0) {
                    long diff = start - locStartTime;
                    if (diff < 120000/*2min*/) {
                        status = true;
                        break;
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            SharedPreferences.Editor editor = app_prefs.edit();
            editor.putLong("locStartTime", start);
            if (mlocation != null) {
                current_location = getAddress(mlocation.getLatitude(), mlocation.getLongitude());
                editor.putFloat("lat", (float) mlocation.getLatitude());
                editor.putFloat("long", (float) mlocation.getLongitude());
                editor.putString("current_location", current_location);
                status = true;
            }
            editor.commit();
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // Unlike FetchLocationTask, this task reads the field set in the background and shows
            // nothing when status is false.
            if (status) {
                if (current_location == null) {
                    current_address.setText("Unknown location, touch gps icon to set current location.");
                    manualLocation();
                } else {
                    if (current_location.equals("Unknown location, touch gps icon to set current location.")) {
                        manualLocation();
                    } else {
                        current_address.setText(current_location);
                        getLocIcon.setImageResource(R.drawable.gps_on_icon);
                    }
                }
                current_address.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    /**
     * Collects the batch start and size for an auto_scan registration. Start must have at least 6
     * characters and size must be at most 2000; for example, 2001 is rejected. The prefix and
     * numeric part are split by Utils before saving.
     */
    private void setSeriesPopup(final int c) {
        final int scanType = c;
        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this);
        View customPopUpView = getLayoutInflater().inflate(R.layout.set_series_popup, null);
        builder.setView(customPopUpView);

        final TextView popTitle = (TextView) customPopUpView.findViewById(R.id.popTitle);
        final EditText seriesStart = (EditText) customPopUpView.findViewById(R.id.seriesStart);
        final EditText seriesSize = (EditText) customPopUpView.findViewById(R.id.seriesSize);
        final TextView errorMess = (TextView) customPopUpView.findViewById(R.id.errorMessage);
        final Button okBtn = (Button) customPopUpView.findViewById(R.id.okBtn);
        final Button cnlBtn = (Button) customPopUpView.findViewById(R.id.cnlBtn);
        final CheckBox batchType = (CheckBox) customPopUpView.findViewById(R.id.batchType);
        popTitle.setText("Batch Details");

        // The previous batch is prefilled only when both the start id and size are nonzero.
        if (series_start_id != 0 && series_size != 0) {
            seriesStart.setText(series_prifix + app_prefs.getString("batch_start", "0"));
            seriesSize.setText(String.valueOf(series_size));
        }


        final AlertDialog alertDialog = builder.create();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String start = seriesStart.getText().toString();
                String size = seriesSize.getText().toString();
                if (!start.isEmpty() && !size.isEmpty()) {
                    if (start.length() >= 6) {
                        if (Integer.parseInt(size) <= 2000) {
                            String prefix = Utils.getPrefix(start);
                            String startId = Utils.barcodeInt(start);
                            int seriesSize = Integer.parseInt(size);
                            Log.i("ControllerActivity", "Batch prefix, start id & size: " + prefix + "," + startId + " & " + seriesSize);
                            SharedPreferences.Editor editor = app_prefs.edit();
                            editor.putString("batch_prfix", prefix);
                            editor.putString("batch_start", startId);
                            editor.putInt("batch_size", seriesSize);
                            // The editor is not committed yet, so app_prefs still returns the
                            // previous batch_start here. Progress resets only when both the prefix
                            // and the start id change. For example, a new prefix with the same
                            // start keeps progress unless the box is ticked, which resets
                            // start_point and recent_id and calls rollBack.
                            if (!prefix.equals(series_prifix) && !(app_prefs.getString("batch_start", "0").equals(startId))) {
                                editor.putString("start_point", "0");
                                editor.putString("recent_id", "0");
                                DatabaseLabel db = new DatabaseLabel(ControllerActivity.this);
                                db.open();
                                db.rollBack();
                                db.close();
                            } else {
                                if (batchType.isChecked()) {
                                    editor.putString("recent_id", "0");
                                    editor.putString("start_point", "0");
                                    DatabaseLabel db = new DatabaseLabel(ControllerActivity.this);
                                    db.open();
                                    db.rollBack();
                                    db.close();
                                }
                            }

                            editor.commit();
                            alertDialog.dismiss();
                            Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                            intent.putExtra("scanType", scanType);
                            startActivity(intent);
                        } else {
                            errorMess.setText("Please enter batch size less than or equal to 2000");
                        }
                    } else {
                        errorMess.setText("Invalid entry");
                    }
                } else {
                    errorMess.setText("Empty fields not allowed");
                }
            }
        });
        cnlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Both buttons send PROFILE_NOT_LOADED through SmartDnaLibrary.getInstance() and close the
     * screen. "Load" also starts LoadProfileService, but only when online; offline it shows a
     * toast and the screen stays open.
     */
    private void profileWarningPopup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
        View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
        builder.setView(dialog_layout);
        TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
        TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
        dialog_title.setText("Load company details");
        dialog_message.setText("Company details not found, press 'Load' to try again or 'Skip' to continue with default settings.");
        dialog_message.setTextColor(getResources().getColor(R.color.red_color));
        builder.setPositiveButton("Load", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (NetworkUtils.isOnline(ControllerActivity.this)) {
                    Intent load_profile_intent = new Intent(ControllerActivity.this, LoadProfileService.class);
                    startService(load_profile_intent);
                    ScanData scanData =new ScanData(ScanCodes.PROFILE_NOT_LOADED, ScanMesseges.PROFILE_NOT_LOADED, "", "", "", "", "", "", "", "");
                    SmartDnaLibrary.getInstance().sendData(scanData);
                    finish();
                } else {
                    ToastUtils.showToast(ControllerActivity.this, "Please check your internet connectivity and try again..", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
                }

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ScanData scanData =new ScanData(ScanCodes.PROFILE_NOT_LOADED, ScanMesseges.PROFILE_NOT_LOADED, "", "", "", "", "", "", "", "");
                SmartDnaLibrary.getInstance().sendData(scanData);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Closes the activity; the low-battery notice reaches the library through the ScanData the
     * callers send before this call.
     */
    private void stopScanning(String title, String msg) {
        finish();
    }

    /**
     * A non-cancellable warning with one "Continue" button. Continue starts ScanActivity directly
     * unless one of the boolean prefs "auto_scan", "semi_auto" or "pre_packaging" is true; those
     * keys are separate from the scanner_mode string.
     */
    private void scanWarning(final int scanType, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerActivity.this, R.style.AlertDialogCustom);
        View dialog_layout = ((LayoutInflater) ControllerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dialog, null);
        builder.setView(dialog_layout);
        TextView dialog_title = (TextView) dialog_layout.findViewById(R.id.title);
        TextView dialog_message = (TextView) dialog_layout.findViewById(R.id.message);
        dialog_title.setText(title);
        dialog_title.setTextSize(16);
        dialog_message.setText(msg);
        dialog_message.setTextSize(14);
        dialog_message.setTextColor(getResources().getColor(R.color.red_color));
        builder.setCancelable(false);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // On that continuous path auto_scan_flag is raised. Registration reloads the batch
                // and opens setSeriesPopup, while verification launches nothing further here.
                if ((app_prefs.getBoolean("auto_scan", false) || app_prefs.getBoolean("semi_auto", false) || app_prefs.getBoolean("pre_packaging", false))) {
                    SharedPreferences.Editor editor = app_prefs.edit();
                    editor.putBoolean("auto_scan_flag", true);
                    editor.commit();
                    if (scanType == REGISTER_BARCODE) {
                        series_prifix = app_prefs.getString("batch_prfix", "");
                        series_size = app_prefs.getInt("batch_size", 0);
                        series_start_id = Integer.parseInt(app_prefs.getString("batch_start", "0"));
                        recent_scan_id = Integer.parseInt(app_prefs.getString("recent_id", "0"));
                        setSeriesPopup(REGISTER_BARCODE);
                    }
                } else {
                    Intent intent = new Intent(ControllerActivity.this, ScanActivity.class);
                    intent.putExtra("scanType", scanType);
                    startActivity(intent);

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Returns "small" when the height is under 1280 px and the width under 720 px, and "normal"
     * otherwise; for example, 480x800 is small and 720x1280 is normal.
     */
    public String screenSize() {
        String size = "normal";
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;
        Log.i("ViewfinderView", "Screen Heigh:" + heightPixels + " Screen Width:" + widthPixels);
        if (heightPixels < 1280 && widthPixels < 720) {
            size = "small";
        } else {
            if (heightPixels < 800 && widthPixels < 480) {
                size = "smaller";
            }
        }
        return size;
    }

    /**
     * Builds one address line from the first Geocoder result. With several lines they are joined
     * by commas and ended with a period, so "A" and "B" give "A,B.". A single line is appended as
     * is. No result or an IOException yields the placeholder text that the location tasks test
     * for.
     */
    public String getAddress(double latitude, double longitude) {
        StringBuilder result = new StringBuilder();

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                int maxAddressLineIndex = address.getMaxAddressLineIndex();
                if (maxAddressLineIndex > 0) {
                    for (int i = 0; i <= maxAddressLineIndex; i++) {
                        String addressLine = null;
                        String addressAppend = ",";
                        if (i == address.getMaxAddressLineIndex()) {
                            addressAppend = ".";
                        }
                        addressLine = address.getAddressLine(i) + addressAppend;
                        result.append(addressLine);
                    }
                } else {
                    try {

                        result.append(address.getAddressLine(0));

                    } catch (Exception ex) {

                    }
                }
            } else {
                result.append("Unknown location, touch gps icon to set current location.");
            }
        } catch (IOException ignored) {
            result.append("Unknown location, touch gps icon to set current location.");
        }

        return (result.toString());
    }

    /**
     * Reads the sticky battery broadcast and returns level/scale*100; for example, 4 of 100 gives
     * 4.0, which is under the 5 percent limit. A missing level or scale returns 50, which never
     * blocks scanning.
     */
    public float getBatteryLevel(Context context) {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra("level", -1);
        double batteryScale = batteryIntent.getIntExtra("scale", -1);
        if (level >= 0 && batteryScale > 0) {
            float batteryLevel = (float) level / (float) batteryScale * 100.0f;
            Log.i("ControllerActivity", "Current battery level " + batteryLevel);
            return batteryLevel;
        }
        Log.i("ControllerActivity", "Current battery level not found.");
        return 50.0f;
    }

    /**
     * Callers check for a non-null last location first; only latitude and longitude are stored,
     * and the displayed address is left as it is.
     */
    private void updateLocation() {
        Location mlocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleClient);
        SharedPreferences.Editor editor = app_prefs.edit();
        editor.putFloat("lat", (float) mlocation.getLatitude());
        editor.putFloat("long", (float) mlocation.getLongitude());
        editor.commit();
        Log.i("ControllerActivity", "current geocodes:" + mlocation.getLatitude() + "&" + mlocation.getLongitude());

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Bounds are inclusive, so exactly -90 and 90 are accepted.
     */
    public boolean isValidLat(double latitude) {
        if (latitude < -90 || latitude > 90) {
            Log.e("Manual Location", "wrong Latitude value");
            return false;
        }
        return true;
    }

    /**
     * Bounds are inclusive, so exactly -180 and 180 are accepted.
     */
    public boolean isValidLng(double longitude) {
        if (longitude < -180 || longitude > 180) {
            Log.e("Manual Location", "wrong Longitude value");
            return false;
        }
        return true;
    }

    // The location typed by the user when it cannot be fetched: latitude and longitude.
    private void manualLocation() {
        // Opening is skipped while the dialog is showing, because the registration click, onResume
        // and both location tasks can all ask for it.
        if (manualLocationDialog != null && manualLocationDialog.isShowing()) {
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText latitude = new EditText(this);
        final EditText longitude = new EditText(this);
        latitude.setHint("Latitude");
        longitude.setHint("Longitude");
        // The decimal, signed number keypad allows values such as -33.5 to be typed.
        int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitude.setInputType(decimal);
        longitude.setInputType(decimal);
        form.addView(latitude);
        form.addView(longitude);
        manualLocationDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setTitle("Enter current location")
                .setView(form)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Both fields must parse and fall within range; for example, "12.5"
                            // and "77.25" are stored as "12.5, 77.25". Otherwise, with bad text or
                            // a longitude of -200, a toast appears and the dialog still closes, so
                            // the user must reopen it.
                            double lat = Double.parseDouble(latitude.getText().toString());
                            double lng = Double.parseDouble(longitude.getText().toString());
                            if (isValidLat(lat) && isValidLng(lng)) {
                                current_location = lat + ", " + lng;
                                app_prefs.edit().putFloat("lat", (float) lat).putFloat("long", (float) lng)
                                        .putString("current_location", current_location).commit();
                                current_address.setText(current_location);
                                return;
                            }
                        } catch (NumberFormatException e) {
                            Log.w("Manual Location", "not a number");
                        }
                        ToastUtils.showToast(ControllerActivity.this, "Invalid location, try again.", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showForensicInstruction() {
    }
}
