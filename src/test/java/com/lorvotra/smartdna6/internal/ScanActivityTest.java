/*
 * Robolectric tests of the scan screen, mostly driven through ScanDriver. They cover how the
 * decode thread takes frames and repeats reads, the viewfinder overlay in each preference mode,
 * and the tolerance check on six measurements. They also cover the verdict a Scan reaches from a
 * registration record and a reading, the offline register-then-verify path through
 * NetworkService's cache, and the expired-licence stop. Each test starts from setUp, which sets
 * the scanner mode and clears the decoder's remembered barcodes, so a code read in one test cannot
 * count as a repeat in the next.
 */
package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.lorvotra.smartdna6.LibraryHost;
import com.lorvotra.smartdna6.Communicators.ScanCodes;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.TestHost;
import com.quatano.tracker.DecodeHandler;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * The text carried by the QR code in every frame these tests build; the read barcodes are
     * compared against it.
     */
    private static final String CODE = ScanDriver.CODE;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One driver per test, sharing this context, so a test can start several activities through
     * it.
     */
    private final ScanDriver driver = new ScanDriver(context);

    @Before
    public void setUp() {
        // Tests that need other settings write them to this same store before starting the
        // activity.
        prefs().edit().putString("scanner_mode", "regular").commit();
        // The decoder keeps the last two codes read in static fields that outlive any activity;
        // clearing them makes each test's first frame count as a first read.
        DecodeHandler.prevBarcode = "";
        DecodeHandler.prevBarcode1 = "";
        // as ControllerActivity resets it before a verification
        CredentialReader.showdialogbox = 0;
    }

    /**
     * Verification (scan type 103) takes a code only after three reads in a row: the first goes to
     * prevBarcode, the second to prevBarcode1, and only the third sets isBarcodeScanned, the
     * private barcode field and the viewfinder's flag.
     */
    @Test
    public void verificationTakesAFrameOnlyWhenTheDecoderAsksForOne() throws Exception {
        ScanActivity activity = driver.start(103).get();
        ShadowCamera camera = ScanDriver.camera(activity);
        assertTrue(camera.isPreviewing());
        // A frame holding only the QR code, with no label drawn.
        byte[] frame = ScanDriver.frame(null);

        // The decoder takes this first frame; its result is the first read.
        camera.invokePreviewCallback(frame);
        // no decode_failed has asked for a second frame yet: this one is dropped
        camera.invokePreviewCallback(frame);
        // drain waits until the decode thread is done and then runs the main looper, so
        // decode_failed's request for the next frame is handled before the next callback.
        ScanDriver.drain(activity);
        assertEquals(CODE, DecodeHandler.prevBarcode);
        // Only one read is recorded, because the second callback was dropped.
        assertEquals("", DecodeHandler.prevBarcode1);

        // decode_failed (handled on the main thread) asked for the next frame
        camera.invokePreviewCallback(frame);
        ScanDriver.drain(activity);
        assertEquals(CODE, DecodeHandler.prevBarcode1);
        // Two equal reads are not yet enough.
        assertFalse(activity.isBarcodeScanned);

        // the third read in a row is taken
        camera.invokePreviewCallback(frame);
        ScanDriver.drain(activity);
        assertTrue(activity.isBarcodeScanned);
        assertEquals(CODE, ReflectionHelpers.getField(activity, "barcode"));
        assertTrue(activity.viewfinderView.isBarcodeScanned);
    }

    /**
     * Registration (scan type 101) with the qrcode preference takes the code on the first frame.
     * Pausing then stops the decode thread, releases the camera and clears the handler.
     */
    @Test
    public void registrationTakesAQrCodeAtOnceAndPausingEndsTheDecodeThread() throws Exception {
        prefs().edit().putBoolean("qrcode", true).commit();
        ActivityController<ScanActivity> controller = driver.start(101);
        ScanActivity activity = controller.get();
        ShadowCamera camera = ScanDriver.camera(activity);

        camera.invokePreviewCallback(ScanDriver.frame(null));
        ScanDriver.drain(activity);
        assertTrue(activity.isBarcodeScanned);
        assertEquals(CODE, ReflectionHelpers.getField(activity, "barcode"));

        // The decode thread is a private field of the activity's handler, reached by reflection.
        Thread decodeThread = ReflectionHelpers.getField(activity.getHandler(), "decodeThread");
        assertTrue(decodeThread.isAlive());
        controller.pause();
        // R.id.quit ended the decode thread's looper
        assertFalse(decodeThread.isAlive());
        assertTrue(camera.isReleased());
        assertNull(activity.getHandler());
    }

    /**
     * The decode message carries the frame's width and height in arg1 and arg2. The larger frame
     * is sent straight to the decode handler, bypassing the camera callback, to show that the
     * decoder uses those arguments.
     */
    @Test
    public void aCameraWithALargerPreviewThanTheFramesBeforeStillDecodes() throws Exception {
        ScanActivity activity = driver.start(103).get();
        ScanDriver.camera(activity).invokePreviewCallback(ScanDriver.frame(null));
        ScanDriver.drain(activity);
        // One read is already recorded, so the 1280x720 frame has to produce the second.
        assertEquals(CODE, DecodeHandler.prevBarcode);
        // the next frame as a camera with a 1280x720 preview sends it
        Object decodeThread = ReflectionHelpers.getField(activity.getHandler(), "decodeThread");
        Handler decoder = ReflectionHelpers.callInstanceMethod(decodeThread, "getHandler");
        decoder.obtainMessage(R.id.decode, 1280, 720, LabelFrames.nv21(CODE, null, 1280, 720)).sendToTarget();
        ScanDriver.drain(activity);
        assertEquals(CODE, DecodeHandler.prevBarcode1);
    }

    /**
     * Each start follows the preferences written just before it, so every overlay shows the mode
     * set for that activity.
     */
    @Test
    public void theViewfinderDrawsItsInstructionsAndCornersInEachMode() {
        // iqr mode with 10 mm labels, before the code is read
        prefs().edit().putBoolean("iqr", true).putString("micro_labels", "10mm").commit();
        // The instruction text is matched as drawn, with its line breaks and spaces.
        assertTrue(overlay(driver.start(103).get()).contains("\nFit Label in Rectangle \n Avoid Glare,If Any"));
        // iqr mode with Pioneer's QR code
        prefs().edit().putString("micro_labels", "none").putString("dep_name", "Pioneer").putBoolean("qrcode", true).commit();
        String pioneer = overlay(driver.start(103).get());
        assertTrue(pioneer.contains("\nKeep QRcode\ninside the\nSquare"));
        // The canvas description names the bitmaps drawn, so the corner images show up by name.
        assertTrue(pioneer.contains("corner_top_left_white"));
        // an integrated barcode, once the label is read
        prefs().edit().putBoolean("iqr", false).putBoolean("qrcode", false).putBoolean("integrated_barcode", true)
                .putString("dep_name", "examplecorp").commit();
        ScanActivity integrated = driver.start(103).get();
        // Marking the label as read should switch the corners to green; idle lets whatever the
        // main looper has queued run before the overlay is drawn again.
        integrated.viewfinderView.drawSuccessLABEL();
        ScanDriver.idle();
        assertTrue(overlay(integrated).contains("corner_top_left_green"));
    }

    /**
     * Six registered values are compared pairwise with six readings. With tolerance 0.5, a d1 of
     * 1.30 against 0.80 is off by 0.50 and passes, while 0.79 fails. For the h values, 4.00
     * against 2.50 is off by 1.50 and passes, while 2.49 fails.
     */
    @Test
    public void measurementsMatchTheRegistrationWithinTheToleranceEitherWay() {
        double[] registered = {1.30, 2.00, 3.00, 4.00, 5.00, 6.00};
        // exactly at the tolerance, below and above; h at tolerance + 1.0
        assertTrue(Utils.withinTolerance(registered, new double[]{0.80, 2.50, 3.00, 2.50, 6.50, 6.00}, 0.5));
        assertFalse(Utils.withinTolerance(registered, new double[]{0.79, 2.00, 3.00, 4.00, 5.00, 6.00}, 0.5));
        assertFalse(Utils.withinTolerance(registered, new double[]{1.30, 2.51, 3.00, 4.00, 5.00, 6.00}, 0.5));
        assertFalse(Utils.withinTolerance(registered, new double[]{1.30, 2.00, 3.00, 2.49, 5.00, 6.00}, 0.5));
        // A NaN reading fails the match.
        assertFalse(Utils.withinTolerance(registered, new double[]{1.30, 2.00, 3.00, 4.00, 5.00, Double.NaN}, 0.5));
        // With tolerance 1.0, d1 off by 1.0 and h3 off by 2.0 both pass.
        assertTrue(Utils.withinTolerance(registered, new double[]{2.30, 2.00, 3.00, 4.00, 5.00, 8.00}, 1.0));
    }

    /**
     * The record is pipe-separated. fetched shows that the six registered values are fields 0–2
     * and 4–6 (1.3, 2.0, 3.0, 4.0, 5.0, 6.0), skipping field 3. After a Verified decision, the
     * record's last field is stored as the verification count for the code.
     */
    @Test
    public void theScanIsDecidedFromTheRegistrationAndTheReading() {
        ScanActivity verify = driver.start(103).get();
        ScanActivity register = driver.start(101).get();
        String record = "1.3|2.0|3.0|888|4.0|5.0|6.0|FC01,BN01|NA|NA|+910000000000|January 01,2024,10:00AM|[]|3";
        // Off by 0.2 in d2 and 0.5 in h1, so within the tolerance.
        MatchResult near = reading(3, 1.0, 2.2, 3.0, 4.5, 5.0, 6.0);

        assertEquals("Verified", verify.new Scan(CODE, near).decide(record));
        assertEquals("3", prefs().getString("vrfcn_count_" + CODE, null));
        // d1 off by 0.6 by itself gives Tampered.
        assertEquals("Tampered", verify.new Scan(CODE, reading(3, 1.9, 2.0, 3.0, 4.0, 5.0, 6.0)).decide(record));
        // A record of "none" means no registration exists.
        assertEquals("Unregistered", verify.new Scan(CODE, near).decide("none"));
        // A reading with status 5 and distances far from the record also gives Tampered.
        assertEquals("Tampered", verify.new Scan(CODE, reading(5, 1, 1, 1, 0, 0, 0)).decide(record));
        // A zero d1 gives Label Error even though the other five values match.
        assertEquals("Label Error", verify.new Scan(CODE, reading(3, 0, 2.0, 3.0, 4.0, 5.0, 6.0)).decide(record));
        // An "anomaly" record gives no status string; the outcome is only in code.
        ScanActivity.Scan anomaly = verify.new Scan(CODE, near);
        assertNull(anomaly.decide("anomaly"));
        assertEquals(ScanCodes.ASSET_VERIFICATION_ANOMALY, anomaly.code);

        // Registration goes ahead when the record is "none" or null.
        assertEquals("Registered", register.new Scan(CODE, near).decide("none"));
        assertEquals("Registered", register.new Scan(CODE, near).decide(null));
        // A reading with status 6 stops a registration with Label Error.
        assertEquals("Label Error", register.new Scan(CODE, reading(6, 1, 1, 1, 0, 0, 0)).decide("none"));
        // An existing record stops a registration, and the values parsed from that record are kept
        // in fetched.
        ScanActivity.Scan again = register.new Scan(CODE, near);
        assertNull(again.decide(record));
        assertEquals(ScanCodes.ASSET_ALREADY_REGISTERD, again.code);
        assertTrue(Arrays.equals(new double[]{1.3, 2.0, 3.0, 4.0, 5.0, 6.0}, again.fetched));
    }

    @Test
    public void aLabelRegisteredOfflineVerifiesFromTheCacheAndAMovedDotDoesNot() throws Exception {
        // a phone with no network: the server cannot be reached; the company is set as at login
        TestHost.startServer(context).stop();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs().edit().putString("dep_name", "examplecorp").commit();
        LibraryHost host = driver.host();
        LabelFrames.Label label = LabelFrames.Label.sample();

        // scan returns the report Intent meant for NetworkService.
        Intent report = driver.scan(101, label);
        assertEquals("Registered", report.getStringExtra("status"));
        assertEquals(ScanCodes.ASSET_REGISTERD, host.last().getResponseCode());
        // NetworkService queues the report and keeps the reading for offline verification
        NetworkService service = Robolectric.buildService(NetworkService.class, report).create().startCommand(0, 1).get();
        assertTrue(TestHost.await(() -> shadowOf(service).isStoppedBySelf()));

        assertEquals("Verified", driver.scan(103, label).getStringExtra("status"));
        assertEquals(ScanCodes.ASSET_VERIFIED, host.last().getResponseCode());
        // a large dot 1 mm further out
        assertEquals("Tampered", driver.scan(103, label.moved(0, 0.57, 0.82)).getStringExtra("status"));
        assertEquals(ScanCodes.ASSET_TAMPERED, host.last().getResponseCode());

        // optical mode: ShowOrrActivity takes the verdict, with the frame it was read on
        prefs().edit().putBoolean("optical_mode", true).commit();
        // In optical mode no service report is sent. The started ShowOrrActivity gets the status,
        // and in f2 the path of the saved frame, whose width equals the camera frames'.
        assertNull(driver.scan(103, label));
        assertEquals(ShowOrrActivity.class.getName(), driver.started.getComponent().getClassName());
        assertEquals("Verified", driver.started.getStringExtra("status"));
        assertEquals(LabelFrames.WIDTH, BitmapFactory.decodeFile(driver.started.getStringExtra("f2")).getWidth());
    }

    @Test
    public void aLicenceThatHasRunOutStopsTheScanAndGoesHome() throws Exception {
        ReplacementServer server = TestHost.startServer(context);
        try {
            LibraryHost host = driver.host();
            // The login leaves a validity date in the past, so the licence has run out.
            assertEquals("2000-01-01", prefs().getString("license_valid_until", ""));
            // Set so the test can see the flag cleared on the way out.
            prefs().edit().putBoolean("auto_scan_flag", true).commit();
            ActivityController<ScanActivity> controller = driver.start(101);
            ScanActivity activity = controller.get();
            ShadowCamera camera = ScanDriver.camera(activity);
            byte[] frame = ScanDriver.frame(LabelFrames.Label.sample());
            // The frame is sent again on each poll until a dialog appears.
            assertTrue(TestHost.await(() -> {
                camera.invokePreviewCallback(frame);
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }));
            // Confirming the dialog finishes the scan and starts ControllerActivity.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ScanDriver.idle();
            assertTrue(activity.isFinishing());
            assertEquals(ControllerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertFalse(prefs().getBoolean("auto_scan_flag", true));
            // No report is queued for NetworkService.
            for (Intent started : shadowOf(activity.getApplication()).getAllStartedServices()) {
                assertFalse(started.getComponent().getClassName().equals(NetworkService.class.getName()));
            }
            // The host receives no result.
            assertTrue(host.results.isEmpty());
        } finally {
            server.stop();
        }
    }

    /**
     * A reading with the given status and the label found and decoded; the distances are d1–d3 and
     * h1–h3 in the order decide compares them.
     */
    private static MatchResult reading(int status, double d1, double d2, double d3, double h1, double h2, double h3) {
        MatchResult m = new MatchResult();
        m.status = status;
        m.labelFound = true;
        m.orrDecoded = true;
        m.dist1 = d1;
        m.dist2 = d2;
        m.dist3 = d3;
        m.dist_h1 = h1;
        m.dist_h2 = h2;
        m.dist_h3 = h3;
        return m;
    }

    // What the scan screen's overlay draws in one frame: bitmaps, then texts, one a line
    private static String overlay(ScanActivity activity) {
        // A full-screen sized canvas, so every part of the overlay has room to be drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        activity.viewfinderView.draw(canvas);
        // The description lists the bitmaps drawn; the text history then adds each drawn string.
        StringBuilder drawn = new StringBuilder(shadowOf(canvas).getDescription());
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.append('\n').append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return drawn.toString();
    }

    /**
     * The default store the tests write settings to and read counts from.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
