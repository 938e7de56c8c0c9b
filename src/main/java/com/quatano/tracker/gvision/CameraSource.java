package com.quatano.tracker.gvision;

import android.content.Context;

// SKELETON: members only, to be written.
public class CameraSource {
    public CameraSource(Context context, GraphicOverlay overlay) {
    }

    public void setMachineLearningFrameProcessor(BarcodeScanningProcessor processor) {
    }
}
