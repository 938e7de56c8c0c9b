/*
 * Exercises ControllerActivity's dispatch ID flow under Robolectric. The first test opens the home
 * screen with did_mode set and taps the scan button. It then creates the preview surface by hand
 * and feeds preview frames to the camera the OpenedCamera shadow kept, until a QR code fills the
 * dispatch field. The second test opens the dispatch dialogs through the private
 * dispatchDetailsPopup method and checks the extras of the Intent each one starts. It also pushes
 * a registration through ScanDriver, then restores a server and network and finds Verify stopped
 * by an expired licence dialog.
 */
package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvotra.smartdna6.LibraryHost;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.TestHost;
import com.quatano.tracker.DecodeHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DispatchIdScanTest.OpenedCamera.class)
public class DispatchIdScanTest {

    /** ShadowCamera that remembers the camera the scanner opened, so the test can feed it frames. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static, so the test can reach the camera after the library opened it; it holds only the
         * most recent open.
         */
        static Camera last;

        @Implementation
        protected static Camera open() {
            // The assignment keeps Robolectric's camera and also returns it to the library.
            return last = ShadowCamera.open();
        }
    }

    @Test
    public void cameraFramesWithABarcodeFillTheDispatchField() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // did_mode makes the home screen ask for a dispatch ID first; dep_name and
        // current_location are preset for it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("did_mode", true)
                .putString("dep_name", "Acme").putString("current_location", "Gate 2").commit();
        // StatFs on external storage then reports the registered block counts instead of none.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        // A sticky battery broadcast at level 80 of scale 100, which any later query for
        // ACTION_BATTERY_CHANGED receives.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));

        // The library opens its home screen for registration; did_mode asks for the dispatch ID first.
        Robolectric.buildActivity(ControllerActivity.class,
                new Intent(context, ControllerActivity.class).putExtra("openedFor", "register")).setup();
        // Runs 500 ms of the home screen's posted work so the dispatch dialog is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog didDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText dispatchId = didDialog.findViewById(R.id.dispatch_id);
        // Tapping scan opens a second dialog with the camera preview.
        didDialog.findViewById(R.id.scanDispatchId).performClick();

        AlertDialog cameraDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup preview = cameraDialog.findViewById(R.id.cameraPreview);
        // The preview's first child is the SurfaceView the scanner draws on.
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // the window system creates the preview's surface
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric never creates surfaces, so surfaceCreated is called on every registered
        // callback; the scanner opens and starts the camera from it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = OpenedCamera.last;
        assertTrue(shadowOf(camera).isPreviewing());

        // A white frame and a frame with the QR code for "DSP 4711", both at the 640x480 preview
        // size.
        byte[] blank = frame(null);
        byte[] withCode = frame(new QRCodeWriter().encode("DSP 4711", BarcodeFormat.QR_CODE, 640, 480));
        // A one-element array, so the lambda can count the frames it sent.
        int[] frames = {0};
        // the camera streams frames until the scanner has read one
        assertTrue(TestHost.await(() -> {
            // Each poll sends one frame: blank for the first three, then the one with the code,
            // until the field fills.
            shadowOf(camera).invokePreviewCallback(frames[0]++ < 3 ? blank : withCode);
            return dispatchId.getText().length() > 0;
        }));
        assertEquals("DSP 4711", dispatchId.getText().toString());
        // Once the code is read, the camera dialog closes and the camera is released.
        assertFalse(cameraDialog.isShowing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void theDispatchDialogsHandTheirChoicesToTheScanBehindTheLicenceCheck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("did_mode", true)
                .putString("scanner_mode", "regular").putString("dep_name", "examplecorp").commit();
        // Clears the last barcodes DecodeHandler keeps statically, so an earlier scan cannot make
        // this one a repeat.
        DecodeHandler.prevBarcode = "";
        DecodeHandler.prevBarcode1 = "";
        CredentialReader.showdialogbox = 0;
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept to be restored later.
        NetworkInfo connected = network.getActiveNetworkInfo();
        // Starting and stopping a server writes its URLs and signs the install, then leaves those
        // URLs pointing at a closed port.
        TestHost.startServer(context).stop();
        // With no active network, the library runs offline.
        shadowOf(network).setActiveNetworkInfo(null);
        ScanDriver driver = new ScanDriver(context);
        driver.host();

        // the dialogs as Register and Verify open them once the licence check has passed
        ControllerActivity home = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        // Verify dialog: ID "DSP/47 11" with the revlog box checked.
        Intent verify = dispatch(home, "Verified", dialog -> {
            ((EditText) dialog.findViewById(R.id.dispatch_id)).setText("DSP/47 11");
            ((CheckBox) dialog.findViewById(R.id.revlog)).setChecked(true);
        });
        // The Verified popup starts the scan with scanType 103.
        assertEquals(103, verify.getIntExtra("scanType", 0));
        // The slash is dropped from the ID ("DSP/47 11" becomes "DSP47 11") and the mode "Rr" is
        // prefixed with a '|'.
        assertEquals("Rr|DSP47 11", verify.getStringExtra("dispachID"));
        assertEquals("Rr", verify.getStringExtra("dispachmode"));
        // Choosing the dispatch radio button gives mode "d" instead.
        assertEquals("d", dispatch(home, "Verified", dialog -> ((RadioButton) dialog.findViewById(R.id.dispatch))
                .setChecked(true)).getStringExtra("dispachmode"));
        // Register dialog: SKU "SKU9" and dispatch ID "D1".
        Intent register = dispatch(home, "Register", dialog -> {
            ((EditText) dialog.findViewById(R.id.etSku)).setText("SKU9");
            ((EditText) dialog.findViewById(R.id.dispatch_id)).setText("D1");
        });
        // the SKU and dispatch ID are registered with the asset
        assertEquals("SKU9|D1", driver.scan(register, ScanDriver.CODE, LabelFrames.Label.sample()).getStringExtra("productDetails"));

        // after a login the company's licence has run out: Verify stops at the check, before the dialog
        ReplacementServer server = TestHost.startServer(context);
        // A reachable server again; the finally block stops it even if an assertion fails.
        try {
            shadowOf(network).setActiveNetworkInfo(connected);
            LibraryHost host = driver.host();
            // verify starts ControllerActivity from the host; Robolectric only records that start,
            // so the next line builds the activity from the recorded Intent.
            SmartDnaLibrary.getInstance().verify(host);
            Robolectric.buildActivity(ControllerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
            // The licence check ends in this dialog before any dispatch dialog opens.
            assertEquals("Scanning License Expired", title.getText().toString());
        } finally {
            server.stop();
        }
    }

    /**
     * Calls the private popup for the given purpose, lets the caller fill the dialog, taps set_did
     * and returns the Intent that tap started.
     */
    private static Intent dispatch(ControllerActivity home, String purpose, Consumer<AlertDialog> choose) {
        ReflectionHelpers.callInstanceMethod(home, "dispatchDetailsPopup", ReflectionHelpers.ClassParameter.from(String.class, purpose));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.accept(dialog);
        dialog.findViewById(R.id.set_did).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** A 640x480 NV21 preview frame: the code's dark modules black on white, or all white. */
    private static byte[] frame(BitMatrix code) {
        // 640*480 luma bytes plus half as many chroma bytes, 460800 in all; 128 leaves the chroma
        // neutral.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Dark modules become 0 (black) and everything else 255 (white); a null code
                // leaves the frame all white.
                nv21[y * 640 + x] = (byte) (code != null && code.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }
}
