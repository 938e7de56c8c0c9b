/*
 * Drives ScanActivity through four scanner modes: a numbered batch, semi-automatic scanning,
 * pre-packaged assets and track-and-trace. The tests run against a ReplacementServer, show the
 * activity synthetic camera frames from LabelFrames, and check the NetworkService intents it
 * starts. Each reported intent is run as a Robolectric service, so the upload reaches the server.
 * Results are read back through the host's results, the label database and the server's fetch
 * endpoint. Tests share the preferences, the host and the server; setUp must run in its order so
 * the host exists before a live server does.
 */
package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorvotra.smartdna6.LibraryHost;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.TestHost;
import com.quatano.tracker.DecodeHandler;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.ReplacementServer;

/** The continuous scanner modes, each from ScanActivity as ControllerActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    /**
     * Shared application; the preferences, the driver and the fetch helper all read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ScanDriver driver = new ScanDriver(app);
    private ReplacementServer server;
    private LibraryHost host;

    /**
     * The host is created while no server is listening. Only then is a fresh server started for
     * the test itself.
     */
    @Before
    public void setUp() throws IOException {
        // the host app (its login not done: no licence date is kept), then the server
        TestHost.startServer(app).stop();
        host = driver.host();
        // A new server is started for every test and stopped in tearDown.
        server = TestHost.startServer(app);
        // what an earlier login left: the settings and the company's configuration folder
        new File(Environment.getExternalStorageDirectory(), "Lorvotra/auth").mkdirs();
        // The url points at this server's company path. fetch later reuses it together with these
        // credentials.
        prefs.edit().putString("url", server.baseUrl() + "/examplecorp").putString("userName", "admin")
                .putString("password", "admin123").putString("dep_name", "examplecorp")
                .putBoolean("auto_scan_flag", true).commit();
        // These are static fields, so they outlive a single test. Clearing them starts each test
        // with no earlier code stored in them.
        DecodeHandler.prevBarcode = "";
        DecodeHandler.prevBarcode1 = "";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Batch of three from A100001. An out-of-order code gets a popup instead of a report. The last
     * code in sequence ends the scan, clears auto_scan_flag and starts an upload with fromWhere 6.
     */
    @Test
    public void aBatchIsTakenInSequenceAndUploadedAtItsLastCode() {
        // as ControllerActivity's batch popup leaves them for A100001, size 3
        prefs.edit().putString("scanner_mode", "auto_scan").putString("batch_prfix", "A").putString("batch_start", "100001")
                .putInt("batch_size", 3).putString("recent_id", "0").putString("start_point", "0").commit();
        ScanActivity scan = driver.start(101).get();
        assertEquals("Registered", take(scan, "A100001").getStringExtra("status"));

        // take returns null here because the screen started a popup activity rather than reporting
        // to NetworkService.
        assertNull(take(scan, "A100003"));
        assertEquals("ID- A100003 is not in sequence.", popup(scan).message.getText().toString());
        // The rejected code started no service, so nothing was queued for it.
        assertNull(shadowOf(app).getNextStartedService());

        take(scan, "A100002");
        assertEquals("Registered", take(scan, "A100003").getStringExtra("status"));
        assertTrue(scan.isFinishing());
        assertFalse(prefs.getBoolean("auto_scan_flag", true));
        SequenceAlertPopup end = popup(scan);
        assertEquals("Batch completed, uploading data to server.", end.message.getText().toString());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(6, upload.getIntExtra("fromWhere", -1));
        run(upload);
        // The completion popup closes only after the upload has run.
        assertTrue(TestHost.await(end::isFinishing));
        assertEquals(700, host.last().getResponseCode());
        // After the batch has been uploaded, start_point is back at "0".
        assertEquals("0", prefs.getString("start_point", null));
        assertTrue(fetch("A100002").startsWith("6.99|"));
    }

    /**
     * The same code is taken only once while it stays in view. scan_counter counts the two
     * distinct codes, and the bell's upload sends both.
     */
    @Test
    public void semiAutoQueuesEachLabelOnceAndTheBellUploadsThem() {
        prefs.edit().putString("scanner_mode", "semi_auto").commit();
        ScanActivity scan = driver.start(101).get();
        take(scan, "A200001");
        // still under the camera: not taken again
        assertFalse(taken(scan, "A200001"));
        take(scan, "A200002");
        assertEquals(2, prefs.getInt("scan_counter", 0));
        scan.onBackPressed();

        upload("semi_auto");
        assertEquals("Data uploaded successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(700, host.last().getResponseCode());
        assertTrue(fetch("A200001").startsWith("6.99|"));
    }

    /**
     * Pre-packaging records only the first, second and last asset of a package. These are queued
     * as registrations, and none are queued as verifications.
     */
    @Test
    public void prePackagedAssetsHaveTheirOwnRegistry() {
        prefs.edit().putString("scanner_mode", "pre_packaging").commit();
        ScanActivity scan = driver.start(101).get();
        // the first, second and last asset of a package
        for (String code : new String[]{"300001", "300002", "300009"}) {
            assertEquals("Registered", take(scan, code).getStringExtra("status"));
        }
        scan.onBackPressed();
        DatabaseLabel db = new DatabaseLabel(app);
        db.open();
        // registration waits for no verification, verification waits for these
        assertEquals(0, db.pendingPrePackagingVerifyUpload());
        assertEquals(3, db.pendingPrePackagingRegisterUpload());

        upload("pre_packaging");
        assertEquals(700, host.last().getResponseCode());
        assertTrue(db.queueEmpty());
        assertTrue(fetch("300009").startsWith("6.99|"));
        // The same fetch returns "none" once scanner_mode is regular. The lookup therefore depends
        // on the stored mode, and these assets are not in the regular registry.
        prefs.edit().putString("scanner_mode", "regular").commit();
        assertEquals("none", fetch("300009"));
    }

    /**
     * 300005 is not next to 300001, so the upload rejects the whole package. It clears the queue
     * without sending anything.
     */
    @Test
    public void aPackageScannedWithoutTwoAdjacentAssetsIsDroppedUnsent() {
        prefs.edit().putString("scanner_mode", "pre_packaging").commit();
        ScanActivity scan = driver.start(101).get();
        for (String code : new String[]{"300001", "300005", "300009"}) {
            take(scan, code);
        }
        scan.onBackPressed();

        upload("pre_packaging");
        assertEquals("WRONG ASSETS SCANNED - SCAN 1st, 2nd and Last ASSET", ShadowToast.getTextOfLatestToast());
        DatabaseLabel db = new DatabaseLabel(app);
        db.open();
        assertTrue(db.queueEmpty());
        assertEquals("none", fetch("300005"));
    }

    /**
     * A track-trace limit of 3 means two children and then a parent. Children are only queued; the
     * parent's scan sends the group.
     */
    @Test
    public void trackAndTraceUploadsAParentWithItsChildren() {
        // as the settings' child count dialog leaves them for 2 children
        prefs.edit().putString("scanner_mode", "track_trace").putInt("auto_scan_limit", 3).putInt("track_trace_limit", 3).commit();
        ScanActivity scan = driver.start(101).get();
        // A child's report carries fromWhere 7. run does not wait for that service to stop itself.
        assertEquals(7, take(scan, "C400001").getIntExtra("fromWhere", -1));
        take(scan, "C400002");
        // No result has reached the host while only children have been scanned.
        assertTrue(host.results.isEmpty());
        DatabaseLabel db = new DatabaseLabel(app);
        db.open();
        // a child taken is in the queue, the parent not yet
        assertFalse(db.isTrackTraceLabelUnique("C400002"));
        assertTrue(db.isTrackTraceLabelUnique("P400001"));
        take(scan, "P400001");
        // The upload runs on its own, so the test waits for the host to get a result.
        assertTrue(TestHost.await(() -> !host.results.isEmpty()));
        assertEquals(700, host.last().getResponseCode());

        // Each child's record ends with its parent's code. The parent's record has "none" in that
        // place.
        assertTrue(fetch("C400001").endsWith("|P400001|0"));
        assertTrue(fetch("P400001").endsWith("|none|0"));
        assertEquals(0, db.getDataCount());
    }

    // Shows the code with a label until the scan is reported to NetworkService (then run as
    // Android runs it) or the screen starts a popup. Gives the report.
    private Intent take(ScanActivity scan, String code) {
        // The camera shadow lets the test push preview frames straight into the activity's
        // callback.
        ShadowCamera camera = ScanDriver.camera(scan);
        // One frame is built once and fed repeatedly. Both QR code and label stay the same on each
        // call.
        byte[] frame = LabelFrames.nv21(code, LabelFrames.Label.sample(), LabelFrames.WIDTH, LabelFrames.HEIGHT);
        // A one-element array, so the lambda can hand back the intent it found.
        Intent[] report = {null};
        // Frames are fed until the activity either starts a service or starts an activity.
        // Otherwise the wait fails the test.
        assertTrue(TestHost.await(() -> {
            camera.invokePreviewCallback(frame);
            report[0] = shadowOf(app).getNextStartedService();
            // peek leaves the started activity in place, so popup can still take it.
            return report[0] != null || shadowOf(scan).peekNextStartedActivity() != null;
        }));
        // A started popup produces no service intent. Then nothing is run and null is returned.
        if (report[0] != null) {
            run(report[0]);
        }
        return report[0];
    }

    // Whether the code in view is taken once the label has been read again
    private boolean taken(ScanActivity scan, String code) {
        ShadowCamera camera = ScanDriver.camera(scan);
        byte[] frame = LabelFrames.nv21(code, LabelFrames.Label.sample(), LabelFrames.WIDTH, LabelFrames.HEIGHT);
        // Counts frames only after isLabelScanned turns true, because && skips the increment
        // before that. The loop therefore stops on the eighth frame after the label is read: 0
        // through 6 fail the > 6 test and 7 passes.
        int[] frames = {0};
        TestHost.await(() -> {
            camera.invokePreviewCallback(frame);
            // The await result is not asserted. If the time runs out, the check below simply reads
            // the current state.
            return scan.isLabelScanned && frames[0]++ > 6;
        });
        // A code counts as taken when the label is not allowed or the private barcode field, read
        // by reflection, is set.
        return !scan.isLabelallowed || ReflectionHelpers.getField(scan, "barcode") != null;
    }

    private SequenceAlertPopup popup(ScanActivity scan) {
        // getNextStartedActivity consumes the intent, so each popup can be taken only once.
        Intent started = shadowOf(scan).getNextStartedActivity();
        assertEquals(SequenceAlertPopup.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SequenceAlertPopup.class, started).setup().get();
    }

    /**
     * Builds the service from the reported intent and delivers one start command, as the system
     * would.
     */
    private void run(Intent intent) {
        NetworkService service = Robolectric.buildService(NetworkService.class, intent).create().startCommand(0, 1).get();
        // Track-and-trace reports (fromWhere 7) are not expected to stop themselves. Every other
        // report must.
        if (intent.getIntExtra("fromWhere", -1) != 7) {
            assertTrue(TestHost.await(() -> shadowOf(service).isStoppedBySelf()));
        }
    }

    // Logged in after the scans, the host asks for the upload; the mode is set again as the user
    // sets it after a login. ControllerActivity's bell starts NetworkService.
    private void upload(String mode) {
        // A new host is created now that the server is up, standing for the login after the scans.
        host = driver.host();
        prefs.edit().putString("scanner_mode", mode).commit();
        // uploadData makes the host start ControllerActivity. That activity is then built from the
        // host's started intent.
        SmartDnaLibrary.getInstance().uploadData(host);
        Robolectric.buildActivity(ControllerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Lets the main looper run the posted bell tap and the service start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the scan screen, left with Back, is not started again
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(ScanActivity.class.getName()));
        }
        // Drains every started service and runs only the NetworkService ones.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(NetworkService.class.getName())) {
                run(started);
            }
        }
    }

    /**
     * Asks the server's /fetch for a code. In these tests it returns a "|"-separated record, or
     * "none" for a code it does not know.
     */
    private String fetch(String code) {
        return new WebserviceHelper(app).fetchDataFromUrl(prefs.getString("url", null) + "/fetch", "admin", "admin123",
                code, "examplecorp", "NA");
    }
}
