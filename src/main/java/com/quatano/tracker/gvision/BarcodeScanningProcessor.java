package com.quatano.tracker.gvision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

import java.util.List;

// SKELETON: members only, to be written.
public class BarcodeScanningProcessor {
    public interface onBarcodes {
        void onBarcodes(List<FirebaseVisionBarcode> barcodes);
    }

    public BarcodeScanningProcessor(onBarcodes callback) {
    }
}
