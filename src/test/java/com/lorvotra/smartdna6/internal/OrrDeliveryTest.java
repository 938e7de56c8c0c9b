/*
 * Checks what follows a scan with optical_mode on. A registration goes to the SMS screen, and a
 * verification goes through the confirmation screen to a loyalty notification. A delivery goes to
 * the signature screen. Other tests cover a report queued offline and sent once a connectivity
 * broadcast brings the network back, a shadowed frame conversion slow enough to raise the
 * slow-device popup, and the smart tag log list built from a JSON extra. The network state is
 * switched by online, which replaces the ConnectivityManager shadow's active network. Each
 * reported intent is executed by run, which waits for NetworkService to stop itself. setUp resets
 * the preferences and the static scan state that the tests share.
 */
package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.NormalizeCorrection;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotra.smartdna6.LibraryHost;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.TestHost;
import com.quatano.tracker.DecodeHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class OrrDeliveryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ScanDriver driver = new ScanDriver(app);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * One sample label is shared by every scan in this class.
     */
    private final LabelFrames.Label label = LabelFrames.Label.sample();

    @Before
    public void setUp() {
        prefs.edit().putString("scanner_mode", "regular").putString("dep_name", "examplecorp").commit();
        DecodeHandler.prevBarcode = "";
        DecodeHandler.prevBarcode1 = "";
        // Static, so it is reset to 0 before each test like the DecodeHandler fields.
        CredentialReader.showdialogbox = 0;
    }

    @Test
    public void afterTheOpticalCheckTheScanGoesToConfirmationSignatureOrTheUpload() throws Exception {
        // the company's server answers every report with a loyalty reply
        HttpServer loyalty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        loyalty.createContext("/", exchange -> {
            // Every request gets HTTP 200 with the same body, whatever its path.
            byte[] reply = "Success-P8".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        loyalty.start();
        // The replacement server is started and stopped at once, so no library server answers from
        // here on.
        TestHost.startServer(app).stop();
        online(false);
        driver.host();
        // The library url and the connectivity check both point at the loyalty server, so it
        // receives the report and the check succeeds.
        int port = loyalty.getAddress().getPort();
        prefs.edit().putBoolean("optical_mode", true).putString("url", "http://127.0.0.1:" + port + "/examplecorp")
                .putString("connectivity_check", "127.0.0.1:" + port).commit();

        // registration: the profile goes with the report, the SMS screen gets the scan time
        driver.scan(101, label);
        // Scan request 101 is a registration. shown waits for the asynchronous result text.
        ShowOrrActivity registration = shown(driver.started, "Result:Label credentials registered successfuly.");
        registration.findViewById(R.id.skipBtn).performClick();
        Intent report = shadowOf(app).getNextStartedService();
        // The report sent after Skip carries orrcred 1.
        assertEquals(1, report.getIntExtra("orrcred", 0));
        Intent sms = shadowOf(registration).getNextStartedActivity();
        assertEquals(SMSActivity.class.getName(), sms.getComponent().getClassName());
        // The SMS screen gets the report's time extra as a decimal string. For example, a time of
        // 1234 would arrive as "1234".
        assertEquals(String.valueOf(report.getLongExtra("time", 0)), sms.getStringExtra("current_time"));
        // Still offline when this runs.
        run(report);

        // verification: the confirmation screen takes an email address and sends the report on
        driver.scan(103, label);
        ShowOrrActivity verification = shown(driver.started, "Result:Original Label");
        verification.findViewById(R.id.skipBtn).performClick();
        // Skip on the verification result starts the confirmation screen, which is built from that
        // intent.
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class,
                shadowOf(verification).getNextStartedActivity()).setup().get();
        ((EditText) confirmation.findViewById(R.id.emailID)).setText("qa@example.com");
        confirmation.findViewById(R.id.submitButton).performClick();
        Intent verified = shadowOf(app).getNextStartedService();
        // The confirmed verification is a report with fromWhere 2 that carries the entered
        // address.
        assertEquals(2, verified.getIntExtra("fromWhere", 0));
        assertEquals("Verified", verified.getStringExtra("status"));
        assertEquals("qa@example.com", verified.getStringExtra("email_id"));
        Intent home = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(ControllerActivity.class.getName(), home.getComponent().getClassName());
        // Only FLAG_ACTIVITY_CLEAR_TOP is set; the comparison is exact, not a bit test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());

        // online, the loyalty reply is shown as a notification that opens the library
        online(true);
        // The verification report runs online against the loyalty server. The server is stopped
        // once the service has stopped itself.
        run(verified);
        loyalty.stop(0);
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Loyalty claimed successfully", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("examplecorp", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ControllerActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // delivery: the signature follows the optical check
        online(false);
        // With delivery_mode on, Skip finishes the result screen and goes to SignatureActivity
        // instead of the confirmation screen.
        prefs.edit().putBoolean("delivery_mode", true).commit();
        driver.scan(103, label);
        ShowOrrActivity delivery = shown(driver.started, "Result:Original Label");
        delivery.findViewById(R.id.skipBtn).performClick();
        assertTrue(delivery.isFinishing());
        Intent signature = shadowOf(delivery).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
        assertEquals("Verified", signature.getStringExtra("status"));
    }

    @Test
    public void scansQueuedOfflineAreUploadedWhenTheNetworkReturnsToTheUploadScreen() throws Exception {
        // No server and no network, so the registration below is run offline.
        TestHost.startServer(app).stop();
        online(false);
        driver.host();
        run(driver.scan(101, label));
        // logged in after scanning (the upload has no licence check), asked to upload while offline
        ReplacementServer server = TestHost.startServer(app);
        try {
            online(true);
            LibraryHost host = driver.host();
            // Offline again before the upload request, so the bell only shows the offline toast.
            online(false);
            SmartDnaLibrary.getInstance().uploadData(host);
            ControllerActivity screen = Robolectric.buildActivity(ControllerActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("You are offline, try uploading again once online.", ShadowToast.getTextOfLatestToast());

            // Clears earlier services so the next one found is the one the broadcast triggers.
            shadowOf(app).clearStartedServices();
            online(true);
            // A connectivity broadcast while online makes the upload screen start an upload with
            // fromWhere 6.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs pending main-looper work so the receiver's service start is recorded.
            ScanDriver.idle();
            Intent upload = shadowOf(app).getNextStartedService();
            assertEquals(6, upload.getIntExtra("fromWhere", 0));
            run(upload);
            assertEquals(700, host.last().getResponseCode());
            DatabaseLabel db = new DatabaseLabel(app);
            db.open();
            assertTrue(db.queueEmpty());
            db.close();
            // Once the queue is empty, the upload screen finishes itself.
            assertTrue(screen.isFinishing());
        } finally {
            // Stops the server even if an assertion above fails.
            server.stop();
        }
    }

    /** A phone whose frame conversion takes longer than DecodeHandler allows (400 ms). */
    @Implements(NormalizeCorrection.class)
    public static class SlowPhone {
        @Implementation
        protected static void iplToCvMat(byte[] nv21, int width, int height, long matAddress) {
            // Parks the calling thread for 450 ms, 50 ms past the allowed time, on every frame
            // conversion.
            LockSupport.parkNanos(450_000_000L);
        }
    }

    /**
     * Config applies the SlowPhone shadow to this test only.
     */
    @Test
    @Config(shadows = SlowPhone.class)
    public void aPhoneTooSlowForTheScanIsToldSo() {
        ScanActivity scan = driver.start(103).get();
        ShadowCamera camera = ScanDriver.camera(scan);
        byte[] frame = ScanDriver.frame(label);
        // Frames are fed until the scan screen starts an activity, which is expected to be the
        // delay popup.
        assertTrue(TestHost.await(() -> {
            camera.invokePreviewCallback(frame);
            return shadowOf(scan).peekNextStartedActivity() != null;
        }));
        DelayPopupActivity popup = Robolectric.buildActivity(DelayPopupActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        // The popup's title starts with the slow-device message, and its dismiss button closes it.
        assertTrue(((TextView) popup.findViewById(R.id.title)).getText().toString().startsWith("Device running Slow"));
        popup.findViewById(R.id.dismiss_btn).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void theSmartTagLogOfAVerificationOpensAsAList() {
        // the result popup as ProcessScanResults starts it with a smart tag's data (no tag reader in
        // the tree supplies nfcData yet)
        HashMap<String, String> values = new HashMap<>();
        values.put("XXbarcodeXX", ScanDriver.CODE);
        values.put("XXstatusXX", "Verified");
        // Three readings under "n", each with "l" coordinates and a "d" value. The list below gets
        // one row per reading.
        String log = "{\"t\":\"1700000000000\",\"n\":[{\"l\":\"12.97,77.59\",\"d\":\"4.5\"},"
                + "{\"l\":\"12.30,76.64\",\"d\":\"5.0\"},{\"l\":\"12.42,75.74\",\"d\":\"6.5\"}]}";
        // nfcData and nfcUID are the extras the popup reads for the smart tag line.
        VerificationPopupActivity popup = Robolectric.buildActivity(VerificationPopupActivity.class,
                new Intent(app, VerificationPopupActivity.class).putExtra("status", "Verified").putExtra("msg_values", values)
                        .putExtra("nfcData", log).putExtra("nfcUID", "04A1B2")).setup().get();
        TextView smartId = popup.findViewById(R.id.smart_txt);
        assertTrue(smartId.getText().toString().startsWith("Smart ID: 04A1B2"));
        // Tapping the Smart ID line starts SmartTrackingActivity, which is built from that intent.
        smartId.performClick();
        SmartTrackingActivity list = Robolectric.buildActivity(SmartTrackingActivity.class,
                shadowOf(popup).getNextStartedActivity()).setup().get();
        ListAdapter rows = ((ListView) list.findViewById(R.id.list_view)).getAdapter();
        assertEquals(3, rows.getCount());
        // Row 1 is the second reading, "12.30,76.64" with "5.0".
        SmartDataModel second = (SmartDataModel) rows.getItem(1);
        assertEquals("15,Nov (06:43)", second.time);
        assertEquals("Mysore - 12.30,76.64", second.latlng);
        // The "d" value is shown with a °C suffix.
        assertEquals("5.0°C", second.temp);
    }

    @Test
    public void aSmartTagLogWithoutReadingsOpensAsAnEmptyList() {
        // A log with only "t" and no "n" array gives an adapter with no rows.
        SmartTrackingActivity list = Robolectric.buildActivity(SmartTrackingActivity.class,
                new Intent(app, SmartTrackingActivity.class).putExtra("data", "{\"t\":\"1700000000000\"}")).setup().get();
        assertEquals(0, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    private static ShowOrrActivity shown(Intent intent, String result) {
        ShowOrrActivity activity = Robolectric.buildActivity(ShowOrrActivity.class, intent).setup().get();
        TextView text = activity.findViewById(R.id.orrVerRes);
        // The result text is filled in after setup. The helper waits for the "Result:" prefix,
        // then compares the whole line.
        assertTrue(TestHost.await(() -> text.getText().toString().startsWith("Result:")));
        assertEquals(result, text.getText().toString());
        return activity;
    }

    private void online(boolean on) {
        // Online means a connected Wi-Fi network; offline means no active network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
                : null);
    }

    private static void run(Intent service) {
        NetworkService started = Robolectric.buildService(NetworkService.class, service).create().startCommand(0, 1).get();
        // Unlike ModesTest's run, every service here must stop itself, whatever its fromWhere.
        assertTrue(TestHost.await(() -> shadowOf(started).isStoppedBySelf()));
    }
}
