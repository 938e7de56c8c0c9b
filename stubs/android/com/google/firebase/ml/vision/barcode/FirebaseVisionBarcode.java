/*
 * Stand-in for Firebase ML Vision's barcode result (firebase-ml-vision is not served here):
 * it carries the decoded value of one barcode; the decoding itself is done by ZXing.
 */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {

    private final String rawValue;

    public FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
