/*
 * start opens the back camera, sets NV21 frames and continuous focus where the camera offers it,
 * and starts a preview that passes every frame to the processor set through
 * setMachineLearningFrameProcessor. Frames that arrive while no processor is set are dropped. stop
 * undoes this and shuts the processor down. Both methods lock this object, and calling start while
 * the camera is already open does nothing.
 */
package com.quatano.tracker.gvision;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera, shows its preview on the given surface and hands every preview frame
 * (NV21) to the frame processor.
 */
public class CameraSource {

    private final Context context;
    private Camera camera;
    private BarcodeScanningProcessor frameProcessor;
    private int previewWidth, previewHeight;

    public CameraSource(Context context, GraphicOverlay overlay) {
        this.context = context;
    }

    public void setMachineLearningFrameProcessor(BarcodeScanningProcessor processor) {
        frameProcessor = processor;
    }

    synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("Camera not available", e);
        }
        if (camera == null) {
            throw new IOException("No back-facing camera");
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // Read after setParameters, so these are the camera's landscape preview dimensions, which
        // is the layout of the NV21 buffers even when the display is turned.
        Camera.Size size = parameters.getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // In portrait only the on-screen preview is turned by 90 degrees; the frames still reach
        // the processor unrotated.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.setDisplayOrientation(90);
        }
        camera.setPreviewDisplay(holder);
        // Frames arrive on the thread that opened the camera, here the main thread.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (frameProcessor != null) {
                    frameProcessor.process(data, previewWidth, previewHeight);
                }
            }
        });
        camera.startPreview();
    }

    synchronized void stop() {
        if (camera != null) {
            // The callback is cleared first, so no frame reaches the processor while the camera is
            // being stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (frameProcessor != null) {
            // A stopped processor skips every later frame, so a later start needs a new processor
            // set before frames are decoded again.
            frameProcessor.stop();
        }
    }
}
