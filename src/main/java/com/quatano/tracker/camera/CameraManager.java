package com.quatano.tracker.camera;

import android.graphics.Rect;

import com.google.zxing.PlanarYUVLuminanceSource;

// SKELETON: members only, to be written.
public class CameraManager {
    public Rect getFramingRect() {
        return null;
    }

    public Rect getLabelRect(int viewHeight) {
        return null;
    }

    public Rect getFramingRectInPreview() {
        return null;
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return null;
    }
}
