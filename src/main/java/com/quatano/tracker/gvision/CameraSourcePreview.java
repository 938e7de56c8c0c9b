/*
 * Starts a CameraSource on its own SurfaceView only once a start has been requested and the
 * surface exists. start() records the source and the request, and the surface callback records
 * when the surface exists. Both then call startIfReady(), so whichever event comes second starts
 * the camera.
 */
package com.quatano.tracker.gvision;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.lorvotra.smartdna6.internal.Log;

import java.io.IOException;

/**
 * Shows the camera preview under its child views (the GraphicOverlay). The camera source starts
 * once both start() was called and the preview surface exists.
 */
public class CameraSourcePreview extends FrameLayout {

    private static final String TAG = "CameraSourcePreview";
    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * Set by start(), and cleared by stop() and by startIfReady() just before it hands the holder
     * to the source.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // A surface callback cannot throw IOException, so the failure is only logged
                    // here; start() passes the same failure to its caller instead.
                    Log.e(TAG, "Could not start camera source: " + e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        // FrameLayout draws children in order, so views added after this one, such as an overlay,
        // draw over the preview.
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // Clearing the request first means a recreated surface will not start the source again
            // without a new start() call.
            startRequested = false;
            cameraSource.start(surfaceView.getHolder());
        }
    }
}
