package com.quatano.tracker;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.DecodeHintType;
import com.lorvotra.smartdna6.internal.ScanActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread whose looper runs the DecodeHandler. Preview frames are decoded here, off the main
 * thread; R.id.quit ends the looper and with it the thread.
 */
final class DecodeThread extends Thread {

    private final ScanActivity activity;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(ScanActivity activity) {
        super("DecodeThread");
        this.activity = activity;
    }

    /**
     * Waits until the thread has built its DecodeHandler.
     */
    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
