package com.lorvotra.smartdna6.internal;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bytedeco.javacpp.indexer.IntIndexer;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Moments;
import org.bytedeco.opencv.opencv_core.Point2f;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.RotatedRect;
import org.bytedeco.opencv.opencv_core.Size;

/**
 * The label reader: measures the printed label in one BGR preview frame.
 *
 * The label (S = label_size mm, the labelPref setting, 25 by default), dark ink on white:
 * - a ring of outer diameter S and width S/25 (its midline radius, 0.48 S, gives the scale);
 * - a filled central circle at the centre;
 * - the reference mark: a ring with a hole of half its diameter, centred 0.36 S from the centre;
 * - three large, three medium and three small filled dots, placed per label (its "DNA"),
 *   at least S/25 apart, inside 0.42 S of the centre, not within 20 degrees of the reference,
 *   and dots of one size at least 10 degrees apart around the centre (so their order holds).
 * Mark diameters are the Circle sizes in fiftieths of S: central 8, reference 6.2, large 6,
 * medium 5, small 2 (for 25 mm: 4, 3.1, 3, 2.5, 1 mm).
 *
 * The reading, in mm from the central circle and rotation-free (angles from the reference):
 * dist1..3 = centre distance of the large dots, in angle order from the reference;
 * dist_h1..3 = their arc from the reference line (centre distance times angle in radians), so
 * that a dot moved sideways shows too; j1..j3 = centre distance of the medium dots, in angle
 * order; angle = degrees from the reference to the first large dot.
 * The small dots are classified and left out of the reading.
 */
public class CredentialReader {
    private static final String TAG = "CredentialReader";
    // label radius in px, as a share of the frame height
    private static final double MIN_RADIUS = 0.15, MAX_RADIUS = 0.35;
    private static final double MAX_AXIS_RATIO = 1.06;
    private static final double MIN_SHARPNESS = 0.3;
    private static final double DARK = 50;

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
    private final SettingsHelper settings;
    private Mat binary;

    public CredentialReader(ScanActivity context, SettingsHelper settings, LabelResultCallback view, int width, int height) {
        this.context = context;
        this.settings = settings;
        WORK_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Lorvotra";
    }

    /**
     * Resets the counters of a scan that ControllerActivity does not reset one by one.
     */
    public static void setCountersZero() {
        ref_not_found = 0;
    }

    /**
     * Reads one frame. Returns null when there is nothing to read (licence dialog, dark frame,
     * no label, blurred frame); otherwise a MatchResult: status 3 with labelFound and orrDecoded
     * (read), 8 (label too small or too large), 9 (label tilted), 11 (reference not found, or
     * found out of place), 10 (dots missing). Only 8 and a misplaced reference also set
     * orrDecoded, so that DecodeHandler hands them to the activity.
     */
    public MatchResult execute(IplImage src) {
        instance++;
        if (!licensed())
            return null;
        int labelSize;
        try {
            labelSize = Integer.parseInt(settings.getLabelPref().replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            context.runOnUiThread(new SettingsLoadErrorToast(this));
            return null;
        }

        Mat gray = new Mat();
        opencv_imgproc.cvtColor(opencv_core.cvarrToMat(src), gray, opencv_imgproc.COLOR_BGR2GRAY);
        opencv_imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        if (opencv_core.mean(gray).get(0) < DARK) {
            context.runOnUiThread(new FlashHintToast(this));
            return null;
        }
        binary = new Mat();
        opencv_imgproc.threshold(gray, binary, 0, 255, opencv_imgproc.THRESH_BINARY_INV | opencv_imgproc.THRESH_OTSU);

        // outer boundaries of the dark blobs, each with the holes it has
        MatVector contours = new MatVector();
        Mat hierarchy = new Mat();
        opencv_imgproc.findContours(binary, contours, hierarchy, opencv_imgproc.RETR_CCOMP, opencv_imgproc.CHAIN_APPROX_NONE);
        if (contours.size() == 0)
            return null;
        List<Circle> blobs = new ArrayList<>();
        IntIndexer tree = hierarchy.createIndexer();
        for (int i = 0; i < contours.size(); i++) {
            if (tree.get(0, i, 3) >= 0)
                continue;
            Circle blob = circle(contours.get(i), labelSize);
            for (int k = tree.get(0, i, 2); k >= 0; k = tree.get(0, k, 0))
                blob.in_circles.add(circle(contours.get(k), labelSize));
            blobs.add(blob);
        }

        // the label: the largest round ring with a thin wall
        Collections.sort(blobs, new LargestBlobFirst(this));
        Circle label = null;
        for (Circle blob : blobs) {
            if (blob.fit > 0.8 && hole(blob, 0.7) != null) {
                label = blob;
                break;
            }
        }
        if (label == null)
            return null;
        Circle inner = hole(label, 0.7);
        MatchResult result = new MatchResult();
        result.label_size = labelSize;
        result.height = label.radius;
        MatchResult.label_x = label.x;
        MatchResult.label_y = label.y;
        MatchResult.label_radius = label.radius;

        double rows = gray.rows();
        if (label.radius < MIN_RADIUS * rows || label.radius > MAX_RADIUS * rows) {
            result.status = MatchResult.MATCH_HEIGHT_INVALID;
            result.wrong_height = true;
            result.orrDecoded = true;
            if (label.radius < MIN_RADIUS * rows) {
                heightChangedhigh++;
                context.runOnUiThread(new ReduceHeightToast(this));
            } else {
                heightChangedlow++;
                context.runOnUiThread(new IncreaseHeightToast(this));
            }
            return result;
        }
        if (label.long_axis > MAX_AXIS_RATIO * label.short_axis) {
            result.status = MatchResult.MATCH_ALIGNMENT_INVALID;
            result.misaligned = true;
            context.runOnUiThread(new FlattenLabelToast(this));
            return result;
        }
        if (sharpness(gray, label) < MIN_SHARPNESS) {
            if (++blurrCount1 >= 3) {
                blurrCount1 = 0;
                context.runOnUiThread(new DirtyLensToast(this));
            }
            return null;
        }
        blurrCount1 = 0;

        // scale from the ring's midline, which does not move with the threshold level
        double mm = (label.radius + inner.radius) / 2 / (0.48 * labelSize);
        List<Circle> marks = new ArrayList<>();
        for (Circle blob : blobs) {
            if (blob != label && inner.containsCircle(blob)) {
                blob.cenDist = Math.hypot(blob.x - label.x, blob.y - label.y) / mm;
                marks.add(blob);
            }
        }
        Collections.sort(marks, new NearestMarkFirst(this));
        if (marks.isEmpty() || marks.get(0).cenDist > labelSize / 25.0)
            return null;
        Circle central = marks.remove(0);

        // the reference: the ring mark nearest to where the design puts it
        Circle reference = null;
        List<Circle> dots = new ArrayList<>();
        for (Circle mark : marks) {
            mark.cenDist = Math.hypot(mark.x - central.x, mark.y - central.y) / mm;
            if (hole(mark, 0.1) == null)
                dots.add(mark);
            else if (reference == null || Math.abs(mark.cenDist - 0.36 * labelSize) < Math.abs(reference.cenDist - 0.36 * labelSize))
                reference = mark;
        }
        result.status = MatchResult.MATCH_REF_ERROR;
        if (reference == null) {
            if (ref_not_found < 10) {
                threshold_output = opencv_core.cvIplImage(binary);
                context.runOnUiThread(new ReferenceNotFoundToast(this));
            }
            return result;
        }
        result.refcendist = reference.cenDist;
        MatchResult.ref_x = reference.x;
        MatchResult.ref_y = reference.y;
        MatchResult.ref_radius = reference.radius;
        if (Math.abs(reference.cenDist - 0.36 * labelSize) > labelSize / 25.0
                || Math.abs(2 * reference.radius / mm - reference.ref_circle * labelSize / 50) > labelSize / 33.0) {
            result.orrDecoded = true;
            context.runOnUiThread(new ReferenceErrorToast(this));
            return result;
        }
        result.referenceFound = true;

        // dots: polar places around the central circle, angles counter-clockwise from the reference
        double zero = Math.atan2(central.y - reference.y, reference.x - central.x);
        List<Circle> sized = new ArrayList<>();
        for (Circle dot : dots) {
            dot.centerAngle = Math.toDegrees(Math.atan2(central.y - dot.y, dot.x - central.x) - zero);
            dot.centerAngle = (dot.centerAngle + 720) % 360;
            if (2 * dot.radius / mm > (dot.sm_circle + dot.md_circle) * labelSize / 100.0)
                sized.add(dot);
        }
        if (sized.size() < 6) {
            result.status = MatchResult.MATCH_LABEL_ERROR;
            return result;
        }
        Collections.sort(sized, new LargestDotFirst(this));
        List<Circle> large = new ArrayList<>(sized.subList(0, 3));
        List<Circle> medium = new ArrayList<>(sized.subList(3, 6));
        Collections.sort(large, new LargeDotsByAngle(this));
        Collections.sort(medium, new MediumDotsByAngle(this));

        result.dist1 = large.get(0).cenDist;
        result.dist2 = large.get(1).cenDist;
        result.dist3 = large.get(2).cenDist;
        result.dist_h1 = large.get(0).cenDist * Math.toRadians(large.get(0).centerAngle);
        result.dist_h2 = large.get(1).cenDist * Math.toRadians(large.get(1).centerAngle);
        result.dist_h3 = large.get(2).cenDist * Math.toRadians(large.get(2).centerAngle);
        result.j1 = medium.get(0).cenDist;
        result.j2 = medium.get(1).cenDist;
        result.j3 = medium.get(2).cenDist;
        result.angle = large.get(0).centerAngle;
        result.status = MatchResult.MATCH_CREDENTIAL_REGISTERED;
        result.labelFound = true;
        result.orrDecoded = true;
        Log.i(TAG, "label d " + result.getD1() + " " + result.getD2() + " " + result.getD3()
                + " h " + result.getH1() + " " + result.getH2() + " " + result.getH3() + " angle " + result.getAngle());
        return result;
    }

    /**
     * False, with the licence dialog posted, when the licence date kept in the settings cannot be
     * read or has passed. No date set is no failure.
     */
    private boolean licensed() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String until = prefs.getString("license_valid_until", null);
            if (until == null || until.isEmpty() || new SimpleDateFormat("yyyy-MM-dd").parse(until).getTime() > new Date().getTime())
                return true;
            context.runOnUiThread(new LicenseExpiredDialog(this));
        } catch (Exception e) {
            context.runOnUiThread(new LicenseLoadErrorDialog(this));
        }
        return false;
    }

    /**
     * A blob of one contour: centroid, radius of its area, area over its enclosing circle (fit)
     * and its fitted ellipse's axes.
     */
    private static Circle circle(Mat contour, int labelSize) {
        Moments m = opencv_imgproc.moments(contour);
        double area = Math.max(m.m00(), 1e-9);
        float[] enclosing = new float[1];
        opencv_imgproc.minEnclosingCircle(contour, new Point2f(), enclosing);
        Circle c = new Circle(m.m10() / area, m.m01() / area, Math.sqrt(area / Math.PI), labelSize);
        c.area = area;
        c.carea = Math.PI * enclosing[0] * enclosing[0];
        c.fit = area / Math.max(c.carea, 1e-9);
        if (contour.rows() >= 5) {
            RotatedRect e = opencv_imgproc.fitEllipse(contour);
            c.long_axis = Math.max(e.size().width(), e.size().height());
            c.short_axis = Math.min(e.size().width(), e.size().height());
        }
        return c;
    }

    /**
     * The largest round hole of the blob that covers at least the given share of its area.
     */
    private static Circle hole(Circle blob, double share) {
        Circle best = null;
        for (Circle in : blob.in_circles) {
            if (in.area >= share * blob.area && in.fit > 0.8 && (best == null || in.area > best.area))
                best = in;
        }
        return best;
    }

    /**
     * Steepest 3 px step of grey inside the label over its contrast: near 1 when the edges are
     * sharp, well below when the lens or label blurs them.
     */
    private static double sharpness(Mat gray, Circle label) {
        int x = Math.max((int) (label.x - label.radius), 0), y = Math.max((int) (label.y - label.radius), 0);
        Mat roi = new Mat(gray, new Rect(x, y, Math.min((int) (2 * label.radius), gray.cols() - x),
                Math.min((int) (2 * label.radius), gray.rows() - y)));
        Mat gradient = new Mat();
        opencv_imgproc.morphologyEx(roi, gradient, opencv_imgproc.MORPH_GRADIENT,
                opencv_imgproc.getStructuringElement(opencv_imgproc.MORPH_RECT, new Size(3, 3)));
        double[] min = new double[1], max = new double[1], steep = new double[1];
        opencv_core.minMaxLoc(roi, min, max, null, null, null);
        opencv_core.minMaxLoc(gradient, null, steep, null, null, null);
        return steep[0] / Math.max(max[0] - min[0], 1);
    }
}
