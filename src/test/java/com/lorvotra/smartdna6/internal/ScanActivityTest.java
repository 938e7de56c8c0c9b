package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvotra.smartdna6.Communicators.ScanCodes;
import com.lorvotra.smartdna6.R;
import com.quatano.tracker.DecodeHandler;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private static final String CODE = "A100001";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        prefs().edit().putString("scanner_mode", "regular").commit();
        DecodeHandler.prevBarcode = "";
        DecodeHandler.prevBarcode1 = "";
    }

    @Test
    public void verificationTakesAFrameOnlyWhenTheDecoderAsksForOne() throws Exception {
        ScanActivity activity = start(103).get();
        ShadowCamera camera = camera(activity);
        assertTrue(camera.isPreviewing());
        byte[] frame = qrFrame();

        camera.invokePreviewCallback(frame);
        // no decode_failed has asked for a second frame yet: this one is dropped
        camera.invokePreviewCallback(frame);
        drain(activity);
        assertEquals(CODE, DecodeHandler.prevBarcode);
        assertEquals("", DecodeHandler.prevBarcode1);

        // decode_failed (handled on the main thread) asked for the next frame
        camera.invokePreviewCallback(frame);
        drain(activity);
        assertEquals(CODE, DecodeHandler.prevBarcode1);
        assertFalse(activity.isBarcodeScanned);

        // the third read in a row is taken
        camera.invokePreviewCallback(frame);
        drain(activity);
        assertTrue(activity.isBarcodeScanned);
        assertEquals(CODE, ReflectionHelpers.getField(activity, "barcode"));
        assertTrue(activity.viewfinderView.isBarcodeScanned);
    }

    @Test
    public void registrationReadsAQrCodeAtOnceAndFeedsTheLabelReaderUntilPaused() throws Exception {
        prefs().edit().putBoolean("qrcode", true).commit();
        ActivityController<ScanActivity> controller = start(101);
        ScanActivity activity = controller.get();
        ShadowCamera camera = camera(activity);
        byte[] frame = qrFrame();

        camera.invokePreviewCallback(frame);
        await(() -> activity.isBarcodeScanned);
        assertEquals(CODE, ReflectionHelpers.getField(activity, "barcode"));
        // the first label task skips its frame (every sixth one), the next hands it to the reader
        await(() -> ScanActivity.img_proc_counter >= 1 && !activity.isLabelScanning);
        camera.invokePreviewCallback(frame);
        await(() -> ScanActivity.img_proc_counter >= 2 && !activity.isLabelScanning);

        Thread decodeThread = ReflectionHelpers.getField(activity.getHandler(), "decodeThread");
        assertTrue(decodeThread.isAlive());
        controller.pause();
        // R.id.quit ended the decode thread's looper
        assertFalse(decodeThread.isAlive());
        assertTrue(camera.isReleased());
        assertNull(activity.getHandler());
    }

    @Test
    public void measurementsMatchTheRegistrationWithinTheToleranceEitherWay() {
        double[] registered = {1.30, 2.00, 3.00, 4.00, 5.00, 6.00};
        // exactly at the tolerance, below and above; h at tolerance + 1.0
        assertTrue(Utils.withinTolerance(registered, new double[]{0.80, 2.50, 3.00, 2.50, 6.50, 6.00}, 0.5));
        assertFalse(Utils.withinTolerance(registered, new double[]{0.79, 2.00, 3.00, 4.00, 5.00, 6.00}, 0.5));
        assertFalse(Utils.withinTolerance(registered, new double[]{1.30, 2.51, 3.00, 4.00, 5.00, 6.00}, 0.5));
        assertFalse(Utils.withinTolerance(registered, new double[]{1.30, 2.00, 3.00, 2.49, 5.00, 6.00}, 0.5));
        assertFalse(Utils.withinTolerance(registered, new double[]{1.30, 2.00, 3.00, 4.00, 5.00, Double.NaN}, 0.5));
        assertTrue(Utils.withinTolerance(registered, new double[]{2.30, 2.00, 3.00, 4.00, 5.00, 8.00}, 1.0));
    }

    @Test
    public void theScanIsDecidedFromTheRegistrationAndTheReading() {
        ScanActivity verify = start(103).get();
        ScanActivity register = start(101).get();
        String record = "1.3|2.0|3.0|888|4.0|5.0|6.0|FC01,BN01|NA|NA|+910000000000|January 01,2024,10:00AM|[]|3";
        MatchResult near = reading(3, 1.0, 2.2, 3.0, 4.5, 5.0, 6.0);

        assertEquals("Verified", verify.new Scan(CODE, near).decide(record));
        assertEquals("3", prefs().getString("vrfcn_count_" + CODE, null));
        assertEquals("Tampered", verify.new Scan(CODE, reading(3, 1.9, 2.0, 3.0, 4.0, 5.0, 6.0)).decide(record));
        assertEquals("Unregistered", verify.new Scan(CODE, near).decide("none"));
        assertEquals("Tampered", verify.new Scan(CODE, reading(5, 1, 1, 1, 0, 0, 0)).decide(record));
        assertEquals("Label Error", verify.new Scan(CODE, reading(3, 0, 2.0, 3.0, 4.0, 5.0, 6.0)).decide(record));
        ScanActivity.Scan anomaly = verify.new Scan(CODE, near);
        assertNull(anomaly.decide("anomaly"));
        assertEquals(ScanCodes.ASSET_VERIFICATION_ANOMALY, anomaly.code);

        assertEquals("Registered", register.new Scan(CODE, near).decide("none"));
        assertEquals("Registered", register.new Scan(CODE, near).decide(null));
        assertEquals("Label Error", register.new Scan(CODE, reading(6, 1, 1, 1, 0, 0, 0)).decide("none"));
        ScanActivity.Scan again = register.new Scan(CODE, near);
        assertNull(again.decide(record));
        assertEquals(ScanCodes.ASSET_ALREADY_REGISTERD, again.code);
        assertTrue(Arrays.equals(new double[]{1.3, 2.0, 3.0, 4.0, 5.0, 6.0}, again.fetched));
    }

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

    // Started as ControllerActivity starts it once its licence check has passed; the system
    // then creates the preview surface.
    private ActivityController<ScanActivity> start(int scanType) {
        Intent intent = new Intent(context, ScanActivity.class).putExtra("scanType", scanType);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        SurfaceView preview = controller.get().findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return controller;
    }

    private static ShadowCamera camera(ScanActivity activity) {
        Camera camera = ReflectionHelpers.getField(activity.getCameraManager(), "camera");
        return shadowOf(camera);
    }

    // A 640x480 NV21 preview frame (the shadow camera's size) with a QR code in it.
    private static byte[] qrFrame() throws Exception {
        int width = 640, height = 480;
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (qr.get(x, y)) {
                    frame[(y + 90) * width + x + 170] = 0;
                }
            }
        }
        return frame;
    }

    // Waits until the decode thread has handled the frames sent to it, then lets the main thread
    // handle what it sent back.
    private static void drain(ScanActivity activity) throws InterruptedException {
        Object decodeThread = ReflectionHelpers.getField(activity.getHandler(), "decodeThread");
        Handler decoder = ReflectionHelpers.callInstanceMethod(decodeThread, "getHandler");
        CountDownLatch done = new CountDownLatch(1);
        decoder.post(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
