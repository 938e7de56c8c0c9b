/*
 * Draws an overlay on the camera preview. It darkens the area outside the scan rectangles, draws
 * corner brackets whose color (red, white or green) and position follow the scan-state flags, and
 * adds instruction text, a blinking animation, scan counters and the result points reported by the
 * decoder. The constructor reads its settings from the default SharedPreferences and decodes every
 * bitmap once. setCameraManager and setActivity must both be called before onDraw does any work:
 * onDraw returns while cameraManager is null and then reads fields of activity. Scan progress
 * arrives through the drawSuccess methods, the LabelResultCallback methods and
 * addPossibleResultPoint, which set fields and request a redraw. While no result bitmap is shown,
 * onDraw reschedules itself every 40 ms, and this drives the blink counters and the laser pulse.
 */
package com.quatano.tracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.ResultPoint;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.CredentialReader;
import com.lorvotra.smartdna6.internal.LabelResultCallback;
import com.lorvotra.smartdna6.internal.Log;
import com.lorvotra.smartdna6.internal.ScanActivity;
import com.quatano.tracker.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View implements LabelResultCallback {
    boolean QR = false;
    /**
     * Set by drawSuccessLABEL, drawSuccessBarcode and drawSuccessORR, and cleared together by
     * reDrawUI. onDraw picks bracket colors, positions and text from isLabelScanned and
     * isBarcodeScanned.
     */
    public boolean isLabelScanned = false;
    public boolean isBarcodeScanned = false;
    public boolean isORRScanned = false;
    /**
     * Recomputed from the label rect on every onDraw, so a value stored by drawLabelCircle lasts
     * only until the next frame.
     */
    public Point labelCenter;
    /**
     * Set by drawCenterCircle. It must be non-null whenever drawCenter is true, because onDraw
     * reads center.x and center.y.
     */
    public Point center;
    /**
     * Once drawCenterCircle sets this, it stays true; reDrawUI does not clear it.
     */
    public boolean drawCenter = false;
    public boolean drawLabel = false;
    boolean blink = true;
    /**
     * Counts onDraw calls. Every 12th call it resets to zero and flips rectBlink, so at the 40 ms
     * animation interval the brackets switch between their inset and flush positions about every
     * 480 ms.
     */
    private int toggleDelay = 0;
    /**
     * Counts frames while the parallel instruction bitmap is shown. At 60 frames (about 2.4 s at
     * 40 ms) it hides the bitmap by clearing display_finstruction.
     */
    private int forensicToggleDelay = 0;
    private boolean rectBlink = false;
    /**
     * Supplies the manual-entry button, the misalignment and shake flags and the UI thread for the
     * post methods. onDraw dereferences it without a null check, so setActivity must run before
     * the first draw with a camera manager.
     */
    private ScanActivity activity;
    double centerRadius;
    double labelRadius;
    public CameraManager cameraManager;
    /**
     * When true, the label rect's top is snapped to the framing rect's top, and no mask, laser
     * line or code hint is drawn.
     */
    boolean integratedBarcode = false;
    /**
     * True only when the micro_labels preference equals the 10 mm value string. In that case the
     * iqr cutout is a plain rectangle instead of a rounded one.
     */
    boolean miniIQR = false;
    String[] iqr_scan_instruction, qc_scan_instruction, label_scan_instruction;
    /**
     * Display density, used to turn dp offsets into pixels as n * scale + 0.5f. For example, 18 dp
     * at density 3 becomes 54.5 px.
     */
    float scale;
    SharedPreferences app_prefs;
    String brand;
    String labelType;
    /**
     * Created only in iqr_mode, so drawSuccessIndicator must only be called in that mode.
     */
    ProgressDialog progress;
    /**
     * Holds a short description of the label configuration, built once in the constructor from the
     * exss flag or from labelType.
     */
    StringBuilder configText;
    /**
     * Alpha steps for the laser line, one per frame, rising from 0 to 255 and falling back. A full
     * pulse is eight frames, or 320 ms at 40 ms per frame.
     */
    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private static final long ANIMATION_DELAY = 40L;
    /**
     * 0xA0 is 160. Current result points use this alpha, and the previous frame's points use half
     * of it (80).
     */
    private static final int CURRENT_POINT_OPACITY = 0xA0;
    private static final int MAX_RESULT_POINTS = 20;
    /**
     * Used as the radius of the current result points and as the margin added around the framing
     * rect when the next partial redraw is scheduled.
     */
    private static final int POINT_SIZE = 6;
    /**
     * Static, so each new instance overwrites it. It holds the align_new drawable when line-cut is
     * enabled and the align drawable otherwise.
     */
    private static Bitmap level;
    private final Paint paint;
    private final int maskColor;
    private final int resultColor;
    private final int laserColor;
    private final int resultPointColor;
    private int scannerAlpha;
    private List<ResultPoint> possibleResultPoints;
    private List<ResultPoint> lastPossibleResultPoints;
    /**
     * While non-null, onDraw paints this bitmap over the framing rect and stops scheduling
     * animation frames.
     */
    private Bitmap resultBitmap;
    /**
     * Green brackets mark a completed stage. Some placement code takes offsets from another color
     * set's size (for example, red brackets placed with white widths), so the three color sets are
     * expected to share dimensions.
     */
    private Bitmap top_left_green;
    private Bitmap top_right_green, bottom_left_green, bottom_right_green;
    private Bitmap top_left_white;
    private Bitmap top_right_white, bottom_left_white, bottom_right_white;
    private Bitmap parallel_instruction;
    /**
     * Scaled to 75% in the constructor. It is drawn below the label in iqr_mode before a barcode
     * is scanned, for two specific brand values.
     */
    private Bitmap domino;

    /**
     * scaninfo1 and scaninfo2 are scaled to 80% and alternate according to the parity of
     * CredentialReader.frame_count once a barcode has been scanned in iqr_mode.
     */
    private Bitmap scaninfo1;
    private Bitmap scaninfo2;
    private Bitmap top_left_red;
    private Bitmap top_right_red, bottom_left_red, bottom_right_red;
    /**
     * Assigned in onDraw only when integratedBarcode is false, with the QR text or the barcode
     * text depending on the mode.
     */
    String codeHint;
    /**
     * Static flag that other code can raise. onDraw shows the parallel instruction bitmap while it
     * is true, and clears it after 60 frames in optical mode for labels that are not of the edge
     * type.
     */
    public static boolean display_finstruction = false;
    /**
     * Incremented on each frame that shows a scaninfo bitmap. It is not read in this class.
     */
    public static int toggle_scaninfo;
    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Density is read once here, so later density changes are not picked up by this instance.
        scale = context.getResources().getDisplayMetrics().density;
        app_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // May be null. Every brand comparison in onDraw checks for null first.
        brand = app_prefs.getString("dep_name", null);
        // onDraw compares this with the literal "regular" to decide whether to draw the scan
        // counters.
        scanner_mode = app_prefs.getString("scanner_mode", getResources().getString(R.string.scanner_mode_regular));

        // Compared case-insensitively with the edge type value to choose the line-cut notice and
        // the optical-mode instruction.
        labelType=app_prefs.getString("label_type",getResources().getString(R.string.type_normal_value));

        integratedBarcode = app_prefs.getBoolean("integrated_barcode", false);
        isQrCode = app_prefs.getBoolean("qrcode", false);
        iqr_mode = app_prefs.getBoolean("iqr", false);
        // equalsIgnoreCase is called on the stored preference string, so the "none" entry is the
        // fallback when the key is absent.
        miniIQR = app_prefs.getString("micro_labels", context.getString(R.string.micro_labels_entry_none))
                .equalsIgnoreCase(context.getString(R.string.micro_labels_value_10mm));
        // Instruction lines shown on the scan screen, one entry per line
        if (!miniIQR)
            iqr_scan_instruction = "Fit Label in Circle Above \n Avoid Glare,If Any".split("\n");
        else
            iqr_scan_instruction = "Fit Label in Rectangle \n Avoid Glare,If Any".split("\n");
        // Three entries; onDraw reads indices 0 to 2. In iqr_mode the next line replaces it with
        // another three-entry array.
        qc_scan_instruction = "उपयुक्त ऊँचाई से \nसफेद-आयताकार बॉक्स के\nहरा होने तक स्कैन करें".split("\n");
        if (iqr_mode)
            qc_scan_instruction = "Keep QRcode\ninside the\nSquare".split("\n");
        // Three lines; onDraw reads indices 0 to 2.
        label_scan_instruction = "फोन को नीचे लाते हुए लोगो\nऔर बाहरी लाल आयताकार बॉक्स के\nअन्दर गोल लेबल को स्कैन करें".split("\n");
        // In iqr_mode, a horizontal progress dialog with a range of 0 to 100 is shown at once. It
        // is anchored to the top, moved 200 px down and not dimmed, so the preview stays visible.
        // drawSuccessIndicator updates its value.
        if (iqr_mode) {
            progress = new ProgressDialog(getContext());
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMax(100);
            progress.getWindow().setGravity(Gravity.TOP);
            WindowManager.LayoutParams params = progress.getWindow().getAttributes();
            params.y = 200;
            progress.getWindow().setAttributes(params);
            progress.getWindow().setDimAmount(0.0f);
            progress.show();
        }
        // A preference set to exss overrides the label type in the description.
        configText = new StringBuilder();
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("exss", false)) {
            configText.append("Extra small label (<=20mm)");
        } else {
            configText.append(
                    labelType + " label"
            );
        }
        // line-cut also decides, in onDraw, whether the label-cut notice is drawn.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("line-cut", false)) {
            level = BitmapFactory.decodeResource(getResources(), R.drawable.align_new);
        } else {
            level = BitmapFactory.decodeResource(getResources(), R.drawable.align);
        }
        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        laserColor = resources.getColor(R.color.viewfinder_laser);
        resultPointColor = resources.getColor(R.color.possible_result_points);
        scannerAlpha = 0;
        // Starts with room for 5 points. addPossibleResultPoint caps it at 20 and trims it back to
        // 10.
        possibleResultPoints = new ArrayList<>(5);
        lastPossibleResultPoints = null;
        top_left_green = BitmapFactory.decodeResource(resources, R.drawable.corner_top_left_green);
        top_right_green = BitmapFactory.decodeResource(resources, R.drawable.corner_top_right_green);
        bottom_left_green = BitmapFactory.decodeResource(resources, R.drawable.corner_bottom_left_green);
        bottom_right_green = BitmapFactory.decodeResource(resources, R.drawable.corner_bottom_right_green);
        top_left_white = BitmapFactory.decodeResource(getResources(), R.drawable.corner_top_left_white);
        top_right_white = BitmapFactory.decodeResource(getResources(), R.drawable.corner_top_right_white);
        bottom_left_white = BitmapFactory.decodeResource(getResources(), R.drawable.corner_bottom_left_white);
        bottom_right_white = BitmapFactory.decodeResource(getResources(), R.drawable.corner_bottom_right_white);
        parallel_instruction = BitmapFactory.decodeResource(resources, R.drawable.orr_scan_instruction);
        domino = BitmapFactory.decodeResource(resources, R.drawable.dominoprint2);
        // Scaled to three quarters with filtering; for example, a 400 x 200 source becomes 300 x
        // 150. The (int) casts truncate fractional sizes.
        domino = Bitmap.createScaledBitmap(domino, (int) (domino.getWidth() * 0.75), (int) (domino.getHeight() * 0.75), true);
        scaninfo1 = BitmapFactory.decodeResource(resources, R.drawable.scaninfo1);
        // An 80% scale; for example, 500 x 250 becomes 400 x 200.
        scaninfo1 = Bitmap.createScaledBitmap(scaninfo1, (int) (scaninfo1.getWidth() * 0.8), (int) (scaninfo1.getHeight() * 0.8), true);
        scaninfo2 = BitmapFactory.decodeResource(resources, R.drawable.scaninfo2);
        scaninfo2 = Bitmap.createScaledBitmap(scaninfo2, (int) (scaninfo2.getWidth() * 0.8), (int) (scaninfo2.getHeight() * 0.8), true);
        top_left_red = BitmapFactory.decodeResource(getResources(), R.drawable.corner_top_left_red);
        top_right_red = BitmapFactory.decodeResource(getResources(), R.drawable.corner_top_right_red);
        bottom_left_red = BitmapFactory.decodeResource(getResources(), R.drawable.corner_bottom_left_red);
        bottom_right_red = BitmapFactory.decodeResource(getResources(), R.drawable.corner_bottom_right_red);

    }

    /**
     * Both strings are rebuilt on every frame from the scan_counter and bad_scans preferences when
     * counters are shown.
     */
    String badScans;
    String counterStr;
    /**
     * Read from the iqr preference. It switches on the dimmed overlay with a cutout, the progress
     * dialog and the inset bracket layout.
     */
    private boolean iqr_mode;

    /**
     * Until this is called, onDraw returns without drawing anything.
     */
    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;

    }

    /**
     * Both fields are static and written on every iqr_mode frame: height_1 for micro labels,
     * view_height otherwise. They are not read in this class.
     */
    public static int height_1;
    public static int view_height;

    /**
     * Draws one frame in layers: manual-button placement, notices, the mask, brackets and text,
     * counters, then either the result bitmap or the laser line with result points and the iqr
     * cutout. The later layers draw over the earlier ones.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }
        // The label rect depends on the view height, so it is fetched on every frame.
        Rect framingRect = cameraManager.getFramingRect();
        Rect labelRect = cameraManager.getLabelRect(getHeight());
        
        
        // Either rect can be null while the camera is still being configured; the frame is then
        // left blank.
        if (framingRect == null || labelRect == null) {
            return;
        }

        // This mutates the Rect returned by getLabelRect for the rest of this frame.
        if (integratedBarcode)
            labelRect.top = framingRect.top;

        // The manual-entry button is sized to the framing rect and repositioned by its margins on
        // every frame, so its tap area follows the framing rect.
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(framingRect.width(),
                framingRect.height());
        lparams.setMargins(framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
        activity.manualButton.setLayoutParams(lparams);


        // Integer center of the label rect; for example, (100, 200, 500, 600) gives (300, 400).
        labelCenter = new Point((labelRect.left + labelRect.width() / 2), (labelRect.top + labelRect.height() / 2));

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // A new red, bold, 18 dp text paint is created each frame, so color and style changes made
        // later in the frame do not carry over to the next one.
        Paint textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.RED);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(18 * scale + 0.5f);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setColor(Color.RED);
        // The label-cut notice needs line-cut to be on, either misalignment or a label type other
        // than edge, and optical mode to be off. For example, with labelRect.top = 500, the white
        // disk has radius 200, the text size is 27 and the lines are 31 px and 62 px apart, all
        // from integer division.
        if ((activity.isMisaligned || !labelType.equalsIgnoreCase(getResources().getString(R.string.type_edge_value))) && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("line-cut", false)) {
            if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("optical_mode", false)) {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(labelCenter.x, (float) (labelCenter.y * .90), (labelRect.top / 5) * 2, paint);
                textPaint.setTextSize(labelRect.top / 18);
                canvas.drawText("DEMO FEATURE: LABEL-CUT", labelCenter.x, (float) (labelCenter.y * .90) - 24, textPaint);
                canvas.drawText("MAY SLOW DOWN SCANNING,", labelCenter.x, (float) (labelCenter.y * .90) - 24 + (labelRect.top / 16), textPaint);
                canvas.drawText("DISABLE IF NOT REQUIRED.", labelCenter.x, (float) (labelCenter.y * .90) - 24 + (labelRect.top / 8), textPaint);
            }
        }


        Paint shakePaint = new Paint();

        // A 30 px dot 50 px above the bottom edge, red while ScanActivity reports shaking and
        // green otherwise.
        if (activity.drawShake) {
            if (ScanActivity.isShakingToUI) {
                shakePaint.setColor(Color.RED);
            } else shakePaint.setColor(Color.GREEN);
            canvas.drawCircle(width / 2, height - 50, 30, shakePaint);
        }
        

        // Drawn centered horizontally, with its top a third of its height above the label center.
        if (display_finstruction) {
            if (!labelType.equalsIgnoreCase(getResources().getString(R.string.type_edge_value)) && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("optical_mode", false)) {
                canvas.drawBitmap(parallel_instruction, labelCenter.x - parallel_instruction.getWidth() / 2, labelCenter.y - parallel_instruction.getHeight() / 3, null);

                forensicToggleDelay++;
                // The modulo check fires on the 60th frame, and resetting to zero starts a fresh
                // count for the next time the flag is raised.
                if (forensicToggleDelay % 60 == 0) {
                    forensicToggleDelay = 0;
                    display_finstruction = false;
                }
            }
        }


        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);

        // In iqr_mode this paint first darkens the whole canvas with half-transparent black. Later
        // it gets a CLEAR transfer mode to erase a hole at rect.
        Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = null;
        float radView = 0;
        if (iqr_mode) {
            Log.i("ViewfinderView", "canScreen Heigh:" + height + " canScreen Width:" + width);
            dimPaint.setColor(0x80000000);
            dimPaint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(dimPaint);
            // Micro labels shrink the cutout radius to 70%.
            float radfactor = 1;
            if (miniIQR) {
                radfactor = 0.7f;
            }


            // Worked values for a 1080 x 1920 canvas. redheight 1 without micro labels gives
            // radView = 600 * 1.12 * 1920 / 1920 / 2 = 336, then 1080 * 336 / 1296 = 280 and
            // view_height = 140. With micro labels it gives 0.7 * 550 / 2 = 192.5 and height_1 =
            // 160.
            if (CredentialReader.redheight == 1) {
                if (miniIQR) {
                    radView = (float) (radfactor * 550 * height / 1920 / 2);
                    double curve = (1080 * radView);
                    double redHeight = (curve / (width * 1.2));
                    height_1 = (int) redHeight;
                    Log.i("NfcDemo", "height_1_1 : " + height_1);
                } else {
                    radView = (float) (radfactor * 600 * 1.12 * height / 1920 / 2);
                    double curve = (1080 * radView);
                    double redHeight = (curve / (width * 1.2));
                    view_height = (int) redHeight;
                    view_height = (int) (view_height * 0.5);
                }

            } else {
                if (!miniIQR) {
                    // At 1080 x 1920: 540 * 1.12 * 0.9 / 2 = 272.16 for radView, 1080 * 272.16 /
                    // 1296 = 226.8 cast to 226, and 226 * 0.8 cast to 180 for view_height.
                    radView = (float) (radfactor * 540 * 1.12 * 9 / 10 * height / 1920 / 2);
                    double curve = (1080 * radView);
                    double redHeight = (curve / (width * 1.2));
                    view_height = (int) redHeight;
                    view_height = (int) (view_height * 0.8);
                } else {
                    // With micro labels at height 1920: 500 * 0.7 * 0.9 / 2 = 157.5 for radView.
                    radView = (float) (500 * radfactor * 9f / 10f * height / 1920 / 2);
                    double curve = (1080 * radView);
                    double redHeight = (curve / (width * 1.2));
                    height_1 = (int) redHeight;
                    Log.i("NfcDemo", "height_1 : " + height_1);
                }


            }

            Log.i("NfcDemo", "radView : " + radView);
            Log.i("NfcDemo", "radView viewheight : " + view_height);
            // A square of side 2 * radView centered on the canvas; for example, radView 336 on
            // 1080 x 1920 gives (204, 624, 876, 1296).
            rect = new RectF(width / 2 - radView, height / 2 - radView, width / 2 + radView, height / 2 + radView);
            // A stored best height replaces the computed radius for non-micro labels. A zero
            // bestHeight_iqr gives width * 252 / 1080, which is 252 on a 1080 px canvas. Otherwise
            // the factor is 1.7, or 1.9 when redheight is 2; for example, bestHeight_iqr 150 on a
            // 1080 px canvas gives 255 or 285.
            if (app_prefs.getInt("best_height_iqr", 0) > 0 && !miniIQR) {
                if (CredentialReader.bestHeight_iqr == 0) {
                    radView = (float) (width * 251.99999999999997 / 1080);
                } else {
                    radView = (float) (width * (CredentialReader.bestHeight_iqr * 1.7) / 1080);
                }
                if (CredentialReader.redheight == 2) {
                    radView = (float) (width * (CredentialReader.bestHeight_iqr * 1.9) / 1080);
                }
                rect = new RectF(width / 2 - radView, height / 2 - radView, width / 2 + radView, height / 2 + radView);
            }
            if (miniIQR)

            {
                // Micro labels get a rectangle that is not square. Its top is 3/7 of the height
                // minus radView and its bottom is 5/9 of the height plus radView, using integer
                // division. At 1080 x 1920 with radView 157.5, this gives (382.5, 664.5, 697.5,
                // 1223.5).
                rect = new RectF(width / 2 - radView, height * 3 / 7 - radView, width / 2 + radView, height * 5 / 9 + radView);

                if (app_prefs.getInt("best_height", 0) > 0) {
                    // the rectangle uses the best-height size, the corner radius a fixed one
                    float bestRadView;
                    if (CredentialReader.bestHeight == 0) {
                        // A zero bestHeight gives 174 px on a 1080 px wide canvas. Otherwise the
                        // factor is 1.1, or 1.3 when redheight is 2.
                        bestRadView = (float) (width * 174.0 / 1080);
                    } else {
                        bestRadView = (float) (width * (CredentialReader.bestHeight * 1.1) / 1080);
                    }
                    if (CredentialReader.redheight == 2) {
                        bestRadView = (float) (width * (CredentialReader.bestHeight * 1.3) / 1080);
                    }
                    // At height 1920 this is 168.75.
                    radView = 337.5f * height / 1920 / 2;
                    rect = new RectF(width / 2 - bestRadView, height * 3 / 7 - bestRadView, width / 2 + bestRadView, height * 5 / 9 + bestRadView);
                }
            }
        }

        // QR and iqr modes mask around the label rect only. Barcode mode uses five rects that
        // leave both the framing rect and the label rect uncovered, provided the label rect lies
        // below the framing rect and within its left and right edges.
        if (!integratedBarcode) {
            if (isQrCode || iqr_mode) {
                codeHint = "Scan QR-code here...";
                canvas.drawRect(0, 0, width, labelRect.top, paint);
                canvas.drawRect(0, labelRect.top, labelRect.left, height, paint);
                canvas.drawRect(labelRect.right, labelRect.top, width, height, paint);
                canvas.drawRect(labelRect.left, labelRect.bottom, labelRect.right, height, paint);
            } else {
                codeHint = "Scan barcode here...";
                canvas.drawRect(0, 0, width, framingRect.top, paint);
                canvas.drawRect(0, framingRect.top, framingRect.left, height, paint);
                canvas.drawRect(framingRect.right, framingRect.top, width, height, paint);
                canvas.drawRect(framingRect.left, framingRect.bottom, framingRect.right, labelRect.top, paint);
                canvas.drawRect(labelRect.left, labelRect.bottom, labelRect.right, height, paint);
            }
        }

        // Errors here are logged and the rest of onDraw still runs, so counters, the laser and the
        // next animation frame are not lost.
        try {
            // Before the label is scanned, the red brackets jump between the label rect's corners
            // and positions inset by width / 10 (108 px on a 1080 px canvas) each time rectBlink
            // flips.
            if (!isLabelScanned) {
                if (rectBlink) {
                    canvas.drawBitmap(top_left_red, labelRect.left + (width / 10), labelRect.top + (width / 10), null);
                    canvas.drawBitmap(top_right_red, (labelRect.right - top_right_white.getWidth()) - (width / 10), labelRect.top + (width / 10), null);
                    canvas.drawBitmap(bottom_left_red, labelRect.left + (width / 10), (labelRect.bottom - bottom_left_white.getHeight()) - (width / 10), null);
                    canvas.drawBitmap(bottom_right_red, (labelRect.right - bottom_right_white.getWidth()) - (width / 10),
                            (labelRect.bottom - bottom_right_white.getHeight()) - (width / 10), null);
                } else {
                    canvas.drawBitmap(top_left_red, labelRect.left, labelRect.top, null);
                    canvas.drawBitmap(top_right_red, labelRect.right - top_right_red.getWidth(), labelRect.top, null);
                    canvas.drawBitmap(bottom_left_red, labelRect.left, labelRect.bottom - bottom_left_red.getHeight(), null);
                    canvas.drawBitmap(bottom_right_red, labelRect.right - bottom_right_red.getWidth(), labelRect.bottom - bottom_right_red.getHeight(), null);
                }
                //scan instr.
                if (brand != null) {
                    // For one specific brand value in QR mode, once the barcode is done, three
                    // label instruction lines are drawn above the framing rect's bottom at 120,
                    // 100 and 80 dp.
                    if (brand.equals("Pioneer") && isBarcodeScanned && isQrCode) {
                        canvas.drawText(label_scan_instruction[0], getWidth() / 2, framingRect.bottom - bottom_right_white.getHeight() - 120 * scale + 0.5f, textPaint);
                        canvas.drawText(label_scan_instruction[1], getWidth() / 2, framingRect.bottom - bottom_right_white.getHeight() - 100 * scale + 0.5f, textPaint);
                        canvas.drawText(label_scan_instruction[2], getWidth() / 2, framingRect.bottom - bottom_right_white.getHeight() - 80 * scale + 0.5f, textPaint);
                    }
                }
            } else {
                // After the label is scanned, the label rect gets green brackets. The code hint
                // appears only while the barcode is still missing, the brand is set and not the
                // specific value above, and the scanner mode is not auto.
                if (!isBarcodeScanned) {
                    if (brand != null) {
                        if (!integratedBarcode && !(brand.equals("Pioneer")) &&
                                !PreferenceManager.getDefaultSharedPreferences(activity).getString("scanner_mode", getResources().getString(R.string.scanner_mode_regular)).equals(getResources().getString(R.string.scanner_mode_auto))) {
                            textPaint.setTextSize(18 * scale + 0.5f);
                            // codeHint is set only when integratedBarcode is false, so this hint is
                            // drawn only then.
                            canvas.drawText(codeHint.toUpperCase(), getWidth() / 2, framingRect.bottom - bottom_right_green.getHeight() * 4, textPaint);

                        }
                    }
                }
                canvas.drawBitmap(top_left_green, labelRect.left, labelRect.top, null);
                canvas.drawBitmap(top_right_green, labelRect.right - top_right_green.getWidth(), labelRect.top, null);
                canvas.drawBitmap(bottom_left_green, labelRect.left, labelRect.bottom - bottom_left_green.getHeight(), null);
                canvas.drawBitmap(bottom_right_green, labelRect.right - bottom_right_green.getWidth(), labelRect.bottom - bottom_right_green.getHeight(), null);
            }

            // The framing-rect brackets and text below depend only on the barcode stage.
            if (!integratedBarcode) {
                if (isBarcodeScanned) {
                    // In iqr_mode the text baseline is 1.5 times the framing rect's bottom, minus
                    // the bracket height, minus 150 dp. For example, bottom 800, bracket height 60
                    // and scale 3 give 1200 - 60 - 450 + 0.5 = 690.5.
                    if (iqr_mode) {
                        textPaint.setColor(Color.RED);
                        textPaint.setTextSize(18 * scale + 0.5f);
                        textPaint.setStrokeWidth(3);
                        textPaint.setStyle(Paint.Style.FILL);
                        if (!miniIQR) {
                            canvas.drawText(iqr_scan_instruction[0], getWidth() / 2, framingRect.bottom * 3 / 2 - bottom_right_white.getHeight() - 150 * scale + 0.5f, textPaint);
                            canvas.drawText(iqr_scan_instruction[1], getWidth() / 2, framingRect.bottom * 3 / 2 - bottom_right_white.getHeight() - 130 * scale + 0.5f, textPaint);
                        } else {
                            canvas.drawText("Fit Label in Rectangle, Avoiding Glare", getWidth() / 2, framingRect.bottom * 3 / 2 - bottom_right_white.getHeight() - 150 * scale + 0.5f, textPaint);

                        }
                        // Green brackets inset by width / 20, which is 54 px on a 1080 px canvas.
                        canvas.drawBitmap(top_left_green, framingRect.left + (width / 20), framingRect.top + (width / 20), null);
                        canvas.drawBitmap(top_right_green, (framingRect.right - width / 20 - top_right_white.getWidth()), framingRect.top + (width / 20), null);
                        canvas.drawBitmap(bottom_left_green, (framingRect.left + width / 20), (framingRect.bottom - bottom_left_white.getHeight() - (width / 20)), null);
                        canvas.drawBitmap(bottom_right_green,
                                (framingRect.right - bottom_right_white.getWidth() - (width / 20)),
                                (framingRect.bottom - bottom_right_white.getHeight() - (width / 20)), null);
                    } else {
                        canvas.drawBitmap(top_left_green, framingRect.left, framingRect.top, null);
                        canvas.drawBitmap(top_right_green, framingRect.right - top_right_green.getWidth(), framingRect.top, null);
                        canvas.drawBitmap(bottom_left_green, framingRect.left, framingRect.bottom - bottom_left_green.getHeight(), null);
                        canvas.drawBitmap(bottom_right_green, framingRect.right - bottom_right_green.getWidth(),
                                framingRect.bottom - bottom_right_green.getHeight(), null);
                    }
                } else {
                    // This text paint stays in stroke style and white for the brand-specific QR
                    // instructions.
                    if (brand != null && brand.equals("Pioneer") && isQrCode) {
                        textPaint.setColor(Color.WHITE);
                        canvas.drawText(qc_scan_instruction[0], getWidth() / 2, framingRect.bottom - bottom_right_white.getHeight() - 120 * scale + 0.5f, textPaint);
                        canvas.drawText(qc_scan_instruction[1], getWidth() / 2, framingRect.bottom - bottom_right_white.getHeight() - 100 * scale + 0.5f, textPaint);
                        canvas.drawText(qc_scan_instruction[2], getWidth() / 2, framingRect.bottom - bottom_right_white.getHeight() - 80 * scale + 0.5f, textPaint);
                    } else {
                        textPaint.setColor(Color.RED);
                        textPaint.setTextSize(18 * scale + 0.5f);
                        textPaint.setStrokeWidth(3);
                        textPaint.setStyle(Paint.Style.FILL);
                        if (iqr_mode) {
                            if (!miniIQR) {
                                canvas.drawText("Fit Label in Circle, Avoiding Glare", getWidth() / 2, framingRect.bottom * 3 / 2 - bottom_right_white.getHeight() - 150 * scale + 0.5f, textPaint);
                            } else {
                                canvas.drawText(iqr_scan_instruction[0], getWidth() / 2, framingRect.bottom * 3 / 2 - bottom_right_white.getHeight() - 150 * scale + 0.5f, textPaint);
                                canvas.drawText(iqr_scan_instruction[1], getWidth() / 2, framingRect.bottom * 3 / 2 - bottom_right_white.getHeight() - 130 * scale + 0.5f, textPaint);
                            }
                        } else {
                            // This green label sits over the framing rect, where onDraw has placed
                            // the manual-entry button.
                            textPaint.setColor(Color.GREEN);
                            canvas.drawText("TAP HERE FOR MANUAL ENTRY".toUpperCase(), getWidth() / 2, framingRect.bottom - bottom_right_white.getHeight() - 120 * scale + 0.5f, textPaint);
                        }
                    }
                    // White brackets inset by width / 20. In iqr_mode both branches use the inset
                    // layout, so only the non-iqr brackets blink.
                    if (rectBlink) {
                        canvas.drawBitmap(top_left_white, (framingRect.left + width / 20), (framingRect.top + width / 20), null);
                        canvas.drawBitmap(top_right_white, (framingRect.right - width / 20 - top_right_white.getWidth()), framingRect.top + (width / 20), null);
                        canvas.drawBitmap(bottom_left_white, framingRect.left + width / 20, (framingRect.bottom - bottom_left_white.getHeight() - (width / 20)), null);
                        canvas.drawBitmap(bottom_right_white,
                                (framingRect.right - bottom_right_white.getWidth() - (width / 20)),
                                (framingRect.bottom - bottom_right_white.getHeight() - (width / 20)), null);
                    } else {
                        if (iqr_mode) {
                            canvas.drawBitmap(top_left_white, (framingRect.left + width / 20), (framingRect.top + width / 20), null);
                            canvas.drawBitmap(top_right_white, (framingRect.right - width / 20 - top_right_white.getWidth()), framingRect.top + (width / 20), null);
                            canvas.drawBitmap(bottom_left_white, framingRect.left + width / 20, (framingRect.bottom - bottom_left_white.getHeight() - (width / 20)), null);
                            canvas.drawBitmap(bottom_right_white,
                                    (framingRect.right - bottom_right_white.getWidth() - (width / 20)),
                                    (framingRect.bottom - bottom_right_white.getHeight() - (width / 20)), null);
                        } else {
                            canvas.drawBitmap(top_left_white, framingRect.left, framingRect.top, null);
                            canvas.drawBitmap(top_right_white, framingRect.right - top_right_red.getWidth(), framingRect.top, null);
                            canvas.drawBitmap(bottom_left_white, framingRect.left, framingRect.bottom - bottom_left_red.getHeight(), null);
                            canvas.drawBitmap(bottom_right_white,
                                    framingRect.right - bottom_right_red.getWidth(),
                                    framingRect.bottom - bottom_right_red.getHeight(), null);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // a failed overlay drawing is skipped for this frame
            Log.e("ViewfinderView", "Overlay drawing failed", e);
        }

        // Runs on every frame, including frames where the drawing above failed.
        toggleDelay++;
        if (toggleDelay % 12 == 0) {
            toggleDelay = 0;
            rectBlink = !rectBlink;
        }

        // In any scanner mode other than "regular", the good-scan count (green, 120 dp above the
        // bottom), the bad-scan count (red, 60 dp above) and the last scanned id are drawn.
        if (!scanner_mode.equals("regular")) {
            counterStr = "[ " + String.valueOf(app_prefs.getInt("scan_counter", 0)) + " ]";
            badScans = "[ " + String.valueOf(app_prefs.getInt("bad_scans", 0)) + " ]";
            Paint counterPaint = new Paint();
            counterPaint.setTextSize(40 * scale + 0.5f);
            counterPaint.setTextAlign(Paint.Align.CENTER);
            counterPaint.setColor(Color.GREEN);
            canvas.drawText(counterStr.toUpperCase(), getWidth() / 2, getHeight() - 120 * scale + 0.5f, counterPaint);
            counterPaint.setColor(Color.RED);
            canvas.drawText(badScans.toUpperCase(), getWidth() / 2, getHeight() - 60 * scale + 0.5f, counterPaint);

            // "-" is shown until some scan has stored an id.
            String recently_scanned_id = "[ " + app_prefs.getString("recently_scanned_id", "-") + " ]";

            counterPaint.setColor(Color.GREEN);
            counterPaint.setTextSize(25 * scale + 0.5f);
            canvas.drawText(recently_scanned_id, getWidth() / 2, framingRect.bottom - bottom_right_green.getHeight() * 2, counterPaint);
        }

        // This branch does not schedule the next frame, so the animation stops until
        // drawViewfinder or another invalidate clears or replaces the bitmap.
        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, framingRect, paint);
        } else {

            // Draw a red "laser scanner" line through the middle to show decoding is active
            if (!integratedBarcode) {
                // A 3 px band from middle - 1 to middle + 2 whose alpha steps through
                // SCANNER_ALPHA, one entry per frame.
                paint.setColor(laserColor);
                paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
                scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
                int middle = framingRect.height() / 2 + framingRect.top;
                canvas.drawRect(framingRect.left + 2, middle - 1, framingRect.right - 1, middle + 2, paint);
            }
            // Result points are in preview-frame coordinates and are scaled into view coordinates.
            // For example, a 600 px framing width over a 300 px preview frame gives scaleX = 2, so
            // a point at x = 50 lands at frameLeft + 100.
            Rect previewFrame = cameraManager.getFramingRectInPreview();
            float scaleX = (float) framingRect.width() / previewFrame.width();
            float scaleY = (float) framingRect.height() / previewFrame.height();

            // Each batch is drawn at full size and alpha on one frame, then at half size and alpha
            // on the next, then dropped. New points go into the fresh list created below.
            List<ResultPoint> currentPossible = possibleResultPoints;
            List<ResultPoint> currentLast = lastPossibleResultPoints;
            int frameLeft = framingRect.left;
            int frameTop = framingRect.top;
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                possibleResultPoints = new ArrayList<ResultPoint>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(CURRENT_POINT_OPACITY);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                            frameTop + (int) (point.getY() * scaleY),
                            POINT_SIZE, paint);
                }
            }

            // setColor resets alpha to opaque, so the white center circle is not affected by the
            // earlier alpha changes.
            if (drawCenter) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(center.x, center.y, (float) centerRadius, paint);
            }

            if (currentLast != null) {
                paint.setAlpha(CURRENT_POINT_OPACITY / 2);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                            frameTop + (int) (point.getY() * scaleY),
                            POINT_SIZE / 2.0f, paint);
                }
            }

            // CLEAR erases whatever this frame has already drawn inside rect, including the
            // half-black dim layer, which opens a window in the overlay.
            if (iqr_mode) {
                dimPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                if (rect != null) {
                    if (iqr_mode) {
                        // Before the barcode is scanned, two specific brand values get the domino
                        // image, centered horizontally at 1.6 times the label center's y.
                        if (!isBarcodeScanned && brand != null && (brand.equalsIgnoreCase("lanterel") || brand.equalsIgnoreCase("smartdna_prod"))) {
                            if (!miniIQR)
                                canvas.drawBitmap(domino, labelCenter.x - domino.getWidth() / 2, (float) (labelCenter.y * 1.6), null);
                            else

                                canvas.drawBitmap(domino, labelCenter.x - domino.getWidth() / 2, (float) (labelCenter.y * 1.6), null);

                        } else if (isBarcodeScanned) {
                            // Alternates the two info images by the parity of frame_count, so they
                            // switch whenever that counter changes.
                            if (CredentialReader.frame_count % 2 == 0) {
                                canvas.drawBitmap(scaninfo1, labelCenter.x - scaninfo1.getWidth() / 2, (float) (labelCenter.y * 1.58), null);
                            } else {
                                canvas.drawBitmap(scaninfo2, labelCenter.x - scaninfo2.getWidth() / 2, (float) (labelCenter.y * 1.58), null);

                            }
                            toggle_scaninfo++;
                        }

                    }
                    // These brackets are drawn before the rectangle is cleared, so any part of
                    // them that falls inside rect is erased.
                    if (miniIQR) {
                        if (!isBarcodeScanned) {
                            canvas.drawBitmap(top_left_white, (framingRect.left), framingRect.top, null);
                            canvas.drawBitmap(top_right_white, (framingRect.right - top_right_red.getWidth()), framingRect.top, null);
                            canvas.drawBitmap(bottom_left_white, framingRect.left, (framingRect.bottom - bottom_left_red.getHeight()), null);
                            canvas.drawBitmap(bottom_right_white,
                                    (framingRect.right - bottom_right_red.getWidth()),
                                    (framingRect.bottom - bottom_right_red.getHeight()), null);
                        } else {
                            canvas.drawBitmap(top_left_green, framingRect.left, framingRect.top, null);
                            canvas.drawBitmap(top_right_green, framingRect.right - top_right_green.getWidth(), framingRect.top, null);
                            canvas.drawBitmap(bottom_left_green, framingRect.left, framingRect.bottom - bottom_left_green.getHeight(), null);
                            canvas.drawBitmap(bottom_right_green, framingRect.right - bottom_right_green.getWidth(),
                                    framingRect.bottom - bottom_right_green.getHeight(), null);
                        }
                        canvas.drawRect(rect, dimPaint);
                    } else {
                        // The non-micro rect is always a square of side 2 * radView, so a corner
                        // radius of radView makes the cutout a circle.
                        canvas.drawRoundRect(rect, radView, radView, dimPaint);
                    }
                }
                // A 20 px dark-green outline is drawn over the cutout's edge once the label is
                // scanned. The local paint here hides the field of the same name.
                if (isLabelScanned) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(getResources().getColor(android.R.color.holo_green_dark));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(20);
                    if (miniIQR) {
                        canvas.drawRect(rect, paint);
                    } else
                        canvas.drawRoundRect(rect, radView, radView, paint);


                }
            }
            // Request another update at the animation interval, but don't repaint the entire viewfinder mask.
            postInvalidateDelayed(ANIMATION_DELAY,
                    framingRect.left - POINT_SIZE,
                    framingRect.top - POINT_SIZE,
                    framingRect.right + POINT_SIZE,
                    framingRect.bottom + POINT_SIZE);
        }
    }


    /**
     * Returns a RectF of the given width and height centered on (cx, cy); for example, 200 x 100
     * at (540, 960) gives (440, 910, 640, 1010).
     */
    public RectF myOval(float width, float height, float cx, float cy) {
        float width_div_2 = (float) (width / 2.0);
        float height_div_2 = (float) (height / 2.0);
        return new RectF(cx - width_div_2, cy - height_div_2,
                cx + width_div_2, cy + height_div_2);
    }

    /**
     * Returns a rect of half the label rect's size, centered in it. For example, (100, 200, 500,
     * 600) gives (200, 300, 400, 500). It needs cameraManager to be set and a non-null label rect.
     */
    public Rect getLevel1() {
        Rect labelRect = cameraManager.getLabelRect(getHeight());
        int width = (labelRect.width() / 2);
        int height = (labelRect.height() / 2);
        int left = (labelRect.left + width / 2);
        int top = (labelRect.top + height / 2);
        return new Rect(left, top,
                left + width, top + height);

    }

    /**
     * Returns a rect of 75% of the label rect's size, centered in it, with the edges truncated to
     * int. For example, (100, 200, 500, 600) gives (150, 250, 450, 550).
     */
    public Rect getLevel2() {
        Rect labelRect = cameraManager.getLabelRect(getHeight());
        int width = (int) (labelRect.width() * 0.75);
        int height = (int) (labelRect.height() * 0.75);
        int left = (int) (labelRect.left + (labelRect.width() * 0.25) / 2);
        int top = (int) (labelRect.top + (labelRect.height() * 0.25) / 2);
        return new Rect(left, top,
                left + width, top + height);
    }

    /**
     * The field is cleared before the bitmap is recycled, so the redraw never paints a recycled
     * bitmap. With the field null, onDraw resumes the animation loop.
     */
    public void drawViewfinder() {
        Bitmap resultBitmap = this.resultBitmap;
        this.resultBitmap = null;
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
        invalidate();
        Log.e("DecodeHandler", "invalid1");
    }

    /**
     * Posts to the UI thread, so decoder threads can call it. The flag is set and the view redrawn
     * together on that thread.
     */
    public void drawSuccessLABEL() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLabelScanned = true;
                invalidate();
                Log.e("DecodeHandler", "invalid2");
            }
        });
    }

    /**
     * progress exists only in iqr_mode. The value is on the dialog's 0 to 100 scale.
     */
    public void drawSuccessIndicator(int progress_value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setProgress(progress_value);
                Log.e("successindicator", "invalid2");
            }
        });
    }

    /**
     * Sets the flag and calls invalidate on the calling thread, so callers are expected to be on
     * the UI thread. drawSuccessORR behaves the same way.
     */
    public void drawSuccessBarcode() {
        isBarcodeScanned = true;
        invalidate();
        Log.e("DecodeHandler", "invalid3");
    }

    public void drawSuccessORR() {
        isORRScanned = true;
        invalidate();
        Log.e("DecodeHandler", "invalid4");
    }

    /**
     * Resets only the three scan flags on the UI thread. drawCenter, drawLabel, the stored result
     * bitmap and the progress dialog are left unchanged.
     */
    public void reDrawUI() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLabelScanned = false;
                isBarcodeScanned = false;
                isORRScanned = false;
                invalidate();
            }
        });
    }

    /**
     * The view keeps the bitmap and drawViewfinder later recycles it, so the caller must not reuse
     * it afterwards.
     */
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    public void setActivity(ScanActivity activity) {
        this.activity = activity;
    }

    /**
     * Once the list grows past 20 entries, the oldest ones are removed so that only the newest 10
     * remain. For example, at 21 entries, the first 11 are cleared.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        List<ResultPoint> points = possibleResultPoints;
        points.add(point);
        int size = points.size();
        if (size > MAX_RESULT_POINTS) {
            // Trim it
            points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
        }
    }

    /**
     * Read from the qrcode preference. In onDraw it selects the QR mask and hint and the
     * brand-specific QR instructions.
     */
    private boolean isQrCode;
    String scanner_mode;

    @Override
    public void drawCenterCircle(Point center, double radius) {
        this.center = center;
        this.centerRadius = radius;
        drawCenter = true;

        Log.i("View", "Center is " + center);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });


    }

    @Override
    public void drawLabelCircle(Point labelCenter, double radius) {
        drawLabel = true;
        this.labelCenter = labelCenter;
        this.labelRadius = radius;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void drawCenterAlert() {
        drawLabel = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Puts the display into a size bucket. For example, 1080 x 1920 gives "larger" because the
     * height must exceed 1920 for "largest", 1440 x 2560 gives "largest" and 720 x 1280 gives
     * "large". The view's context must be an Activity for the cast to succeed.
     */
    public String screenSize() {
        String group = "large";
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int adjustedHeight = displayMetrics.heightPixels;
        int adjustedWidth = displayMetrics.widthPixels;
        Log.i("ViewfinderView", "Screen Heigh:" + adjustedHeight + " Screen Width:" + adjustedWidth);
        if (adjustedHeight > 1920 && adjustedWidth > 1080)
            group = "largest";
        else if (adjustedHeight > 1280 && adjustedWidth > 720)
            group = "larger";
        return group;
    }

}
