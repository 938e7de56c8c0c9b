package com.lorvotra.smartdna6.internal;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.opencv.opencv_core.IplImage;

// SKELETON: members only, to be written.
public class CredentialReader {
    public static int instance_lock, instance;
    public static boolean qrmode, iqrmode;
    public static int redheight, numCount, frame_count;
    public static double bestHeight, bestHeight_iqr;
    public static int showdialogbox, Dialogue4unsupportedPhone, lanterel_dupcount_count, lanterel_validQR_count;
    public static int notSupportedphone, defocusCount, mini_forensic;
    public static List<Double> defocuslist = new ArrayList<>();
    public static int blurrCount1, blurrCount2, blurrCount3, blurrCount4, duplicateCount1, duplicateCount2;
    public static int rangeVal, absCount, breakVal, frameCount, initialDup, initialVal;
    public static int unsupported_flag;
    public static boolean unsupported_phone;
    public static int duplicateWait, returnFlag, X1, changeHeight, height_val, checkheightchangecount;
    public static int heightChangedlow, heightChangedhigh, guide, guide_iqr, isDup_Blacklist;
    public static boolean setting_done;
    public static List<Double> bigaxis_mini = new ArrayList<>();
    public static List<Double> secondary_percent = new ArrayList<>();
    public static List<Double> badPhonelistval = new ArrayList<>();
    public static int ref_not_found;
    public static boolean mode;

    ScanActivity context;
    int warningToastCount;
    String WORK_DIR;
    IplImage threshold_output;

    public CredentialReader(ScanActivity context, SettingsHelper settings, LabelResultCallback view, int width, int height) {
        this.context = context;
    }

    public static void setCoutersZero() {
    }

    public MatchResult execute(IplImage src) {
        return null;
    }
}
