package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.LibraryHost;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.TestHost;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives scans in tests as the host app and the system do: a host that logs in and receives the
 * library's results, ScanActivity started behind ControllerActivity's checks, the shadow camera
 * showing label frames, and the popup that a scan starts.
 */
public class ScanDriver {

    public static final String CODE = "A100001";

    public final Context context;
    /** The last activity a scan started (a popup, ShowOrrActivity, SMSActivity ...), or null. */
    public Intent started;

    public ScanDriver(Context context) {
        this.context = context;
    }

    // The host app: it logs in (to the replacement server when one runs) and asks for a scan.
    public LibraryHost host() {
        TestHost.login(context, "examplecorp", "admin", "admin123");
        LibraryHost host = Robolectric.buildActivity(LibraryHost.class).setup().get();
        SmartDnaLibrary.getInstance().register(host);
        host.results.clear();
        return host;
    }

    // Shows the label to the camera until the scan ends; gives the report sent to NetworkService
    // and runs the result popup that was started, as the system would.
    public Intent scan(int scanType, LabelFrames.Label label) {
        return scan(scanType, CODE, label);
    }

    // The same with another code on the label's QR code
    public Intent scan(int scanType, String code, LabelFrames.Label label) {
        return scan(new Intent(context, ScanActivity.class).putExtra("scanType", scanType), code, label);
    }

    // The same for ScanActivity started with the intent ControllerActivity gave it
    public Intent scan(Intent intent, String code, LabelFrames.Label label) {
        ActivityController<ScanActivity> controller = start(intent);
        ScanActivity activity = controller.get();
        ShadowCamera camera = camera(activity);
        byte[] frame = LabelFrames.nv21(code, label, LabelFrames.WIDTH, LabelFrames.HEIGHT);
        assertTrue(TestHost.await(() -> {
            camera.invokePreviewCallback(frame);
            return activity.isFinishing();
        }));
        controller.pause().stop().destroy();
        started = shadowOf(activity).getNextStartedActivity();
        if (started != null && started.getComponent().getClassName().equals(VerificationPopupActivity.class.getName())) {
            // shown as a popup (popupToggle), it reports on Dismiss
            View dismiss = Robolectric.buildActivity(VerificationPopupActivity.class, started).setup().get().findViewById(R.id.dismiss_btn);
            if (dismiss != null) {
                dismiss.performClick();
            }
        }
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    // Started as ControllerActivity starts it once its licence check has passed; the system
    // then creates the preview surface.
    public ActivityController<ScanActivity> start(int scanType) {
        return start(new Intent(context, ScanActivity.class).putExtra("scanType", scanType));
    }

    public ActivityController<ScanActivity> start(Intent intent) {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        SurfaceView preview = controller.get().findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return controller;
    }

    public static ShadowCamera camera(ScanActivity activity) {
        Camera camera = ReflectionHelpers.getField(activity.getCameraManager(), "camera");
        return shadowOf(camera);
    }

    // A preview frame of the shadow camera's size with the code as a QR code and the label
    public static byte[] frame(LabelFrames.Label label) {
        return LabelFrames.nv21(CODE, label, LabelFrames.WIDTH, LabelFrames.HEIGHT);
    }

    // Waits until the decode thread has handled the frames sent to it, then lets the main thread
    // handle what it sent back.
    public static void drain(ScanActivity activity) throws InterruptedException {
        Object decodeThread = ReflectionHelpers.getField(activity.getHandler(), "decodeThread");
        Handler decoder = ReflectionHelpers.callInstanceMethod(decodeThread, "getHandler");
        CountDownLatch done = new CountDownLatch(1);
        decoder.post(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
