/*
 * CameraSource passes each preview frame to process, which lets only one frame at a time through
 * to a single worker thread. There ZXing's MultiFormatReader searches the whole frame, and the
 * resulting list is posted back to the main thread for the onBarcodes callback. The busy flag is
 * the only gate between frames. stop shuts down the worker, so no new frame starts and a result
 * still in flight is not handed to the callback.
 */
package com.quatano.tracker.gvision;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands camera frames to the barcode detector (ZXing) on a worker thread, one frame at a time, and
 * reports each frame's barcodes on the main thread. Frames that arrive while one is being decoded
 * are dropped.
 */
public class BarcodeScanningProcessor {

    public interface onBarcodes {
        void onBarcodes(List<FirebaseVisionBarcode> barcodes);
    }

    private final onBarcodes callback;
    /**
     * Used only from the one worker thread of detector, so decodes never run on it at the same
     * time.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final ExecutorService detector = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Read and written on the main thread only.
    private boolean busy;

    public BarcodeScanningProcessor(onBarcodes callback) {
        this.callback = callback;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER makes the reader spend more time on each frame; frames that arrive during
        // that time are dropped by the busy check.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    void process(final byte[] nv21, final int width, final int height) {
        // Runs on the main thread for each frame. While a decode is pending, or after stop, the
        // frame is skipped rather than queued, so at most one frame is ever in flight.
        if (busy || detector.isShutdown()) {
            return;
        }
        busy = true;
        detector.execute(new Runnable() {
            @Override
            public void run() {
                final List<FirebaseVisionBarcode> barcodes = detect(nv21, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // busy is cleared on the main thread before the shutdown check, so it
                        // never stays set, and the next frame can be accepted as soon as this
                        // result has been handled.
                        busy = false;
                        if (!detector.isShutdown()) {
                            callback.onBarcodes(barcodes);
                        }
                    }
                });
            }
        });
    }

    void stop() {
        detector.shutdown();
    }

    /**
     * Returns zero or one barcode: decodeWithState finds a single code, and a frame without one
     * throws ReaderException, which leaves the list empty. The reset in finally clears the reader
     * for the next frame whether or not the decode worked.
     */
    private List<FirebaseVisionBarcode> detect(byte[] nv21, int width, int height) {
        List<FirebaseVisionBarcode> barcodes = new ArrayList<FirebaseVisionBarcode>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            barcodes.add(new FirebaseVisionBarcode(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            reader.reset();
        }
        return barcodes;
    }
}
