package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotra.smartdna6.LibraryHost;
import com.lorvotra.smartdna6.Communicators.ScanData;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.TestHost;
import com.quatano.tracker.DecodeHandler;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

/**
 * The library's register, verify and upload jobs, from the scan (behind ControllerActivity's
 * licence checks) or the host's uploadData, to the replacement server and the host's scanData.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterVerifyUploadTest {

    private static final String A = "A100001", B = "A100002", UNKNOWN = "A100009";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final ScanDriver driver = new ScanDriver(context);
    private final LabelFrames.Label label = LabelFrames.Label.sample();
    private ReplacementServer server;

    @Before
    public void setUp() throws IOException {
        // set at login: this install has logged in to examplecorp before
        prefs.edit().putString("scanner_mode", "regular").putString("dep_name", "examplecorp")
                .putBoolean("no_sms_screen", true).commit();
        DecodeHandler.prevBarcode = "";
        DecodeHandler.prevBarcode1 = "";
        CredentialReader.showdialogbox = 0;
        // no server yet: the host's login fails (no licence date is stored), its callback stays
        TestHost.startServer(context).stop();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void labelsRegisteredOnlineAreOnTheServerAndVerificationsReachTheHostWithOrWithoutPopup() throws IOException {
        LibraryHost host = driver.host();
        server = TestHost.startServer(context);
        // as the login sets them from the server's configuration
        prefs.edit().putString("url", server.baseUrl() + "/examplecorp")
                .putString("smartdna_prod_url", server.baseUrl() + "/smartdna_prod").commit();

        for (String code : new String[]{A, B}) {
            send(driver.scan(101, code, label));
            assertEquals(Arrays.asList(300, 700), codes(host));
            assertEquals("0", record(code)[13]);
        }
        String registered = record(A)[11];
        // registered already: the scan says so and reports nothing
        assertNull(driver.scan(101, A, label));
        assertEquals(Arrays.asList(301), codes(host));

        for (boolean popup : new boolean[]{false, true}) {
            prefs.edit().putBoolean("popupToggle", popup).commit();
            send(driver.scan(103, A, label));
            ScanData verified = host.results.get(0);
            assertEquals(Arrays.asList(200, 700), codes(host));
            assertEquals(A, verified.getAssetCode());
            assertEquals(registered, verified.getRegistrationTime());
            assertEquals("Not found", verified.getProductDetails());
            // verifications the server had counted before this one
            assertEquals(popup ? "1" : "0", verified.getVerificationCount());
            send(driver.scan(103, B, label.moved(0, 0.57, 0.82)));
            assertEquals(Arrays.asList(201, 700), codes(host));
            send(driver.scan(103, UNKNOWN, label));
            assertEquals(Arrays.asList(202, 700), codes(host));
        }
        // the server counts the verification reports (Verified and Tampered), and the unknown code
        // stays unregistered
        assertEquals("2", record(A)[13]);
        assertEquals("2", record(B)[13]);
        assertEquals("none", fetch(UNKNOWN));
    }

    @Test
    public void aDuplicateReachesTheHostAsDiscrepantWithOrWithoutPopup() {
        LibraryHost host = driver.host();
        prefs.edit().putString("regProductDets", "FC01,BN01").commit();
        // as ProcessScanResults starts it for a label the reader finds duplicate
        HashMap<String, String> values = new HashMap<>();
        values.put("XXbarcodeXX", A);
        values.put("XXstatusXX", "Duplicate");
        values.put("XXreg_timeXX", "January 01,2024,10:00AM");
        values.put("XXproductDetailsXX", "FC01,BN01");
        values.put("XXvrfcn_countXX", "3");
        Intent intent = new Intent(context, VerificationPopupActivity.class).putExtra("status", "Duplicate")
                .putExtra("msg_values", values);

        prefs.edit().putBoolean("popupToggle", false).commit();
        Robolectric.buildActivity(VerificationPopupActivity.class, intent).setup();
        prefs.edit().putBoolean("popupToggle", true).commit();
        VerificationPopupActivity popup = Robolectric.buildActivity(VerificationPopupActivity.class, intent).setup().get();
        // no profile images downloaded: the verdict image is the asset fake.png (red)
        Drawable shown = ((ImageView) popup.findViewById(R.id.ver_resp)).getDrawable();
        assertEquals(Color.rgb(0xc8, 0x28, 0x28), ((BitmapDrawable) shown).getBitmap().getPixel(0, 0));
        // the popup reports when it is dismissed
        assertEquals(1, host.results.size());
        popup.findViewById(R.id.dismiss_btn).performClick();
        assertEquals(2, host.results.size());
        for (ScanData result : host.results) {
            assertEquals(303, result.getResponseCode());
            assertEquals("Duplicate", result.getStatus());
            assertEquals("January 01,2024,10:00AM", result.getRegistrationTime());
            assertEquals("FC01,BN01", result.getProductDetails());
            assertEquals("3", result.getVerificationCount());
        }
        // the message shows a detail with a $ as it reads
        prefs.edit().putString("txt_msg", "XXbarcodeXX: XXproductDetailsXX").commit();
        values.put("XXproductDetailsXX", "FC01 at $5");
        popup = Robolectric.buildActivity(VerificationPopupActivity.class, intent.putExtra("msg_values", values)).setup().get();
        assertEquals(A + ": FC01 at $5", ((TextView) popup.findViewById(R.id.ver_msg)).getText().toString());
    }

    @Test
    public void offlineScansAndTheirImageAreUploadedAndTheQueuesEmpty() throws IOException {
        LibraryHost host = driver.host();
        // offline: NetworkService queues the reports; in delivery mode the bypassed signature's
        // image goes to the file queue
        Intent first = driver.scan(101, A, label);
        send(first);
        prefs.edit().putBoolean("delivery_mode", true).putBoolean("bypass_signature", true).commit();
        send(driver.scan(101, B, label));
        assertEquals(Arrays.asList(300, 300), codes(host));
        assertEquals(Arrays.asList(2L, 1L, 2L), queued());

        server = TestHost.startServer(context);
        host = driver.host();
        ControllerActivity home = upload(host);
        assertEquals(Arrays.asList(700), codes(host));
        assertEquals(Arrays.asList(0L, 0L, 0L), queued());
        // the last "done" found the queues empty and closed the screen
        assertTrue(home.isFinishing());
        assertEquals("0", record(A)[13]);
        assertEquals("0", record(B)[13]);
        String[] images = server.dataDir().resolve("signature").toFile().list();
        assertTrue(images.length == 1 && images[0].startsWith(B + "_admin_"));

        // the first label's report queued once more: the server has that label already
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        send(first);
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(1L, (long) queued().get(0));
        upload(host);
        assertEquals(Arrays.asList(701), codes(host));
        assertEquals(Arrays.asList(0L, 0L, 0L), queued());
    }

    @Test
    public void reportsAndBitmasksThatWereNotSentStayQueued() throws IOException {
        server = TestHost.startServer(context);
        prefs.edit().putString("url", server.baseUrl() + "/examplecorp")
                .putString("smartdna_prod_url", "http://127.0.0.1:1").commit(); // no bitmask server
        DatabaseLabel db = new DatabaseLabel(context);
        db.open();
        for (String status : new String[]{"Verified", "Registered"}) {
            db.addToServerQueue(A, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, "", 1700000000000L, "1.5", "none", 0, 30, status,
                    "admin", "0.0|0.0", "admin123", "none", "Shoes,B42", "none", "examplecorp", "", "", "", 0.1, 0.2, 0.3, "mask");
        }
        db.close();
        Intent upload = new Intent(context, NetworkService.class).putExtra("fromWhere", 0);
        NetworkService service = Robolectric.buildService(NetworkService.class, upload).create().get();
        // the registration's check finds no network, as when it drops
        service.webserviceHelper = new WebserviceHelper(service) {
            @Override
            public String fetchDataFromUrl(String url, String user, String password, String code, String company, String mode) {
                return null;
            }
        };
        service.onStartCommand(upload, 0, 1);
        assertTrue(TestHost.await(() -> shadowOf(service).isStoppedBySelf()));
        // the verification was sent; the unchecked registration and the bitmasks wait
        assertEquals(Arrays.asList(1L, 0L, 2L), queued());
    }

    // The host asks for an upload: ControllerActivity taps its bell and starts NetworkService,
    // which is run as the system would.
    private ControllerActivity upload(LibraryHost host) {
        SmartDnaLibrary.getInstance().uploadData(host);
        ControllerActivity home = Robolectric.buildActivity(ControllerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (Intent service; (service = shadowOf(home.getApplication()).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(NetworkService.class.getName())) {
                send(service);
            }
        }
        return home;
    }

    private void send(Intent report) {
        NetworkService service = Robolectric.buildService(NetworkService.class, report).create().startCommand(0, 1).get();
        assertTrue(TestHost.await(() -> shadowOf(service).isStoppedBySelf()));
    }

    // Reports, files and bitmasks waiting for upload
    private List<Long> queued() {
        DatabaseLabel db = new DatabaseLabel(context);
        db.open();
        List<Long> counts = Arrays.asList(db.countQueueRows(), db.countFileQueueRows(), (long) db.getFromCentralQueue().getCount());
        db.close();
        return counts;
    }

    private static List<Integer> codes(LibraryHost host) {
        List<Integer> codes = new ArrayList<>();
        for (ScanData result : host.results) {
            codes.add(result.getResponseCode());
        }
        host.results.clear();
        return codes;
    }

    private String fetch(String code) {
        return new WebserviceHelper(context, 16000, 10000).fetchDataFromUrl(server.baseUrl() + "/examplecorp/fetch",
                "admin", "admin123", code, "examplecorp", "NA");
    }

    private String[] record(String code) {
        return fetch(code).split("\\|");
    }
}
