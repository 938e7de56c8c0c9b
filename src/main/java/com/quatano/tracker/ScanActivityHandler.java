package com.quatano.tracker;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.ScanActivity;
import com.quatano.tracker.camera.CameraManager;

/**
 * Runs on the main thread and owns the decode thread. Every decode_failed from the DecodeHandler
 * asks the camera for the next preview frame; the first decode_succeeded stops the frames and
 * hands the scan to the activity.
 */
public final class ScanActivityHandler extends Handler {

    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final ScanActivity activity;
    private final CameraManager cameraManager;
    private final DecodeThread decodeThread;
    private State state;

    private final Runnable autoFocus = new Runnable() {
        @Override
        public void run() {
            if (state != State.DONE) {
                cameraManager.requestAutoFocus(ScanActivityHandler.this, R.id.auto_focus);
            }
        }
    };

    public ScanActivityHandler(ScanActivity activity, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(activity);
        decodeThread.start();
        cameraManager.startPreview();
        // A fixed-focus camera is always as sharp as it gets.
        activity.isCurrentlyFocused = !cameraManager.isAutoFocusSupported();
        activity.isAutofoused = activity.isCurrentlyFocused;
        cameraManager.requestAutoFocus(this, R.id.auto_focus);
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode_failed) {
            // Sent at the start of every decode, so the next frame is on its way while this one
            // is decoded.
            if (state == State.PREVIEW) {
                cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            }
        } else if (message.what == R.id.decode_succeeded) {
            // Sent again on each frame while the scan stays complete; only the first one counts.
            if (state == State.PREVIEW) {
                state = State.SUCCESS;
                activity.handleDecode((Result) message.obj);
            }
        } else if (message.what == R.id.auto_focus) {
            activity.isCurrentlyFocused = message.arg1 == 1;
            activity.isAutofoused = activity.isCurrentlyFocused;
            postDelayed(autoFocus, AUTO_FOCUS_INTERVAL_MS);
        }
    }

    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            // Wait at most half a second; the decode in progress should finish by then.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.auto_focus);
        removeCallbacks(autoFocus);
    }

    /**
     * Starts (again) asking for frames, for the first scan or the next one in continuous modes.
     */
    public void restartPreviewAndDecode() {
        state = State.PREVIEW;
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        activity.viewfinderView.drawViewfinder();
    }
}
