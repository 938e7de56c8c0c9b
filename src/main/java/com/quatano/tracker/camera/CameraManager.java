package com.quatano.tracker.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.lorvotra.smartdna6.internal.Log;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera (android.hardware.Camera), runs its preview in portrait and hands single
 * preview frames to a handler on request. The rects it gives are in view coordinates of the
 * portrait screen: the barcode window on top and the square label window below it.
 */
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();
    // Whole frames are decoded, so the preview is kept at or below full HD.
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    private final Context context;
    private final PreviewCallback previewCallback = new PreviewCallback();
    private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback();
    private Camera camera;
    private Point screenResolution;
    private Point cameraResolution;
    private boolean previewing;
    private boolean autoFocusSupported;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back camera");
            }
        }
        camera.setPreviewDisplay(holder);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int pixels = size.width * size.height;
            if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        autoFocusSupported = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        if (autoFocusSupported) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("torch", false)
                && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);

        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
        screenResolution = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenResolution);
        Log.i(TAG, "Preview " + cameraResolution + " on screen " + screenResolution);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            autoFocusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * The next preview frame is sent to the handler as message.what = message, obj = the NV21
     * bytes, arg1 = width, arg2 = height. One request gives one frame.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            previewCallback.resolution = cameraResolution;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * The result of one focus run is sent to the handler as message.what = message, arg1 = 1 when
     * focused.
     */
    public synchronized void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing && autoFocusSupported) {
            autoFocusCallback.setHandler(handler, message);
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException re) {
                Log.w(TAG, "Unexpected exception while focusing: " + re);
            }
        }
    }

    /**
     * The last preview frame handed out (NV21, of getCameraResolution's size), or null.
     */
    public byte[] getLastFrame() {
        return previewCallback.lastFrame;
    }

    public synchronized Point getCameraResolution() {
        return cameraResolution;
    }

    public boolean isAutoFocusSupported() {
        return autoFocusSupported;
    }

    /**
     * The barcode window: three quarters of the screen width, a sixth of its height, near the top.
     */
    public synchronized Rect getFramingRect() {
        if (screenResolution == null) {
            return null;
        }
        int width = screenResolution.x * 3 / 4;
        int left = (screenResolution.x - width) / 2;
        int top = screenResolution.y / 12;
        return new Rect(left, top, left + width, top + screenResolution.y / 6);
    }

    /**
     * The label window: a square as wide as the barcode window, centred in the part of the view
     * below it. A new Rect on every call.
     */
    public synchronized Rect getLabelRect(int viewHeight) {
        Rect framingRect = getFramingRect();
        if (framingRect == null) {
            return null;
        }
        int height = viewHeight > 0 ? viewHeight : screenResolution.y;
        int side = framingRect.width();
        int top = Math.max(framingRect.bottom, framingRect.bottom + (height - framingRect.bottom - side) / 2);
        return new Rect(framingRect.left, top, framingRect.right, top + side);
    }

    /**
     * The barcode window in preview-frame coordinates. The preview is landscape while the screen
     * is portrait, so x and y swap.
     */
    public synchronized Rect getFramingRectInPreview() {
        Rect rect = getFramingRect();
        if (rect == null || cameraResolution == null) {
            return null;
        }
        rect.left = rect.left * cameraResolution.y / screenResolution.x;
        rect.right = rect.right * cameraResolution.y / screenResolution.x;
        rect.top = rect.top * cameraResolution.x / screenResolution.y;
        rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
        return rect;
    }

    /**
     * The whole frame is searched, so a code anywhere in it decodes.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    private static final class PreviewCallback implements Camera.PreviewCallback {
        private Handler handler;
        private int message;
        Point resolution;
        volatile byte[] lastFrame;

        void setHandler(Handler handler, int message) {
            this.handler = handler;
            this.message = message;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler target = handler;
            // One frame per request: frames that come without one are dropped.
            if (target != null && resolution != null) {
                handler = null;
                lastFrame = data;
                target.obtainMessage(message, resolution.x, resolution.y, data).sendToTarget();
            }
        }
    }

    private static final class AutoFocusCallback implements Camera.AutoFocusCallback {
        private Handler handler;
        private int message;

        void setHandler(Handler handler, int message) {
            this.handler = handler;
            this.message = message;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Handler target = handler;
            if (target != null) {
                handler = null;
                target.obtainMessage(message, success ? 1 : 0, 0).sendToTarget();
            }
        }
    }
}
