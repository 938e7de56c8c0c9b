package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.zxing.Result;
import com.quatano.tracker.ViewfinderView;
import com.quatano.tracker.camera.CameraManager;

// SKELETON: members only, to be written.
public class ScanActivity extends Activity {
    public static int img_proc_counter;
    public static double o_x, o_y, o_z;
    public static String scanner_mode = "regular";
    public static int duplabel;
    public static boolean isDuplicate;
    public static boolean isShakingToUI;

    CoordinatorLayout cor;
    public ViewfinderView viewfinderView;
    public int labelType;
    public boolean integratedBarcode;
    public boolean isLabelScanned, isBarcodeScanned, isOrrScanned;
    public boolean isMisaligned, isAutofoused, isShakingToScan;
    public volatile boolean isLabelScanning;
    public boolean isCurrentlyFocused;
    public int nonFocusedFramesCount;
    public boolean isLowEndPhone;
    public boolean isLabelallowed;
    public boolean drawShake;
    public View manualButton;
    String apiscanStatus = "";
    boolean isFinished;

    public Handler getHandler() {
        return null;
    }

    public CameraManager getCameraManager() {
        return null;
    }

    public void handelBarcode(Result rawResult) {
    }

    public void handelLabel(MatchResult matchResult) {
    }

    public void handelOrr(MatchResult matchResult) {
    }

    public void showCleanLensWarning() {
    }

    void showHelp() {
    }

    void launchHome() {
    }
}
