/*
 * Runs on a looper thread and takes camera preview frames, checking each for a barcode with ZXing
 * while reading the label in a separate AsyncTask on the thread pool. On every frame it first
 * posts decode_failed to the activity's handler, updates the unfocused-frame count, and then runs
 * decodeForScanActivity. That method starts at most one label task at a time and decodes the
 * rotated frame for a barcode. Results go back to ScanActivity through its handel methods, and
 * success is posted only once the barcode, label and orr flags on the activity are all set. The
 * decode thread, the pool threads and the main thread share state through static fields here,
 * static counters on CredentialReader and ScanActivity, and flags on the activity.
 */
package com.quatano.tracker;

import android.NormalizeCorrection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.CredentialReader;
import com.lorvotra.smartdna6.internal.Log;
import com.lorvotra.smartdna6.internal.MatchResult;
import com.lorvotra.smartdna6.internal.ScanActivity;
import com.lorvotra.smartdna6.internal.SettingsHelper;

import java.util.Map;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.Mat;

final public class DecodeHandler extends Handler {

    private static final String TAG = DecodeHandler.class.getSimpleName();
    /**
     * After five unfocused frames in a row the clean-lens warning is shown. A focused frame resets
     * the run to zero.
     */
    private static final int UNFOCUSED_FRAME_COUNT = 5;
    /**
     * Becomes 1 once a label read finds both label and code, or reports
     * MATCH_CREDENTIAL_INTRUSION. While it is 1, later label tasks release src and return without
     * reading. It returns to 0 on any other outcome or on an error, and the constructor does not
     * reset it.
     */
    public static int invoke;
    public static double o_x, o_y, o_z;
    /**
     * These fields are static, so the buffers, the Mat and the last converted image outlive any
     * one handler and are shared by all instances.
     */
    private static byte[] yuv = null;
    private static Mat rgbMat = null;
    private static IplImage src = null;
    private static byte[] y = null;
    private static byte[] uv = null;
    static boolean saved = false;
    /**
     * Holds the last two barcode texts decoded in normal mode, with the newest in prevBarcode.
     * Both are cleared on acceptance, so the next barcode again needs three matching decodes.
     */
    public static String prevBarcode = "";
    public static String prevBarcode1 = "";
    /**
     * A conversion that takes longer than this counts as a delay and sends the task into its retry
     * path.
     */
    private static final long MAX_DELAY_TOLERANCE = 400; //msec
    /**
     * Written by label tasks on pool threads and cleared by the decode thread, then read in
     * onPostExecute on the main thread.
     */
    MatchResult matchResult;
    private boolean running = true;
    private final MultiFormatReader multiFormatReader;
    private final ScanActivity activity;
    private long laststamp = 0;
    private int delay_cnt = 0;
    /**
     * Copied from the activity once. When true, ZXing decoding is skipped and the barcode comes
     * from the MatchResult.
     */
    boolean integratedBarcode = false;


    /**
     * Zeroes instance_lock, instance and the frame counter for a new session. With the counter at
     * 0 and the lock at 0, the first label task finds 0 % 6 == 0, keeps no frame data and skips
     * the reader.
     */
    DecodeHandler(ScanActivity activity, Map<DecodeHintType, Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.activity = activity;
       CredentialReader.instance_lock = 0;
        CredentialReader.instance = 0;
        ScanActivity.img_proc_counter = 0;

        integratedBarcode = activity.integratedBarcode;

    }

    /**
     * Frames arrive with their width in arg1 and their height in arg2. Because handleMessage runs
     * on this handler's thread, myLooper() is this handler's own looper, so quitting ends the
     * thread's loop, and the running flag drops anything still queued.
     */
    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        int what = message.what;
        if (what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (what == R.id.quit) {
            running = false;
            Looper.myLooper().quit();
        }

    }

    /**
     * Decode the data within the viewfinder rectangle, and time how long it took. For efficiency,
     * reuse the same reader objects from one decode to the next.
     *
     * @param data   The YUV preview frame.
     * @param width  The width of the preview frame.
     * @param height The height of the preview frame.
     */
    private void decode(byte[] data, int width, int height) {

        // Used only for the timing log when the scan completes.
        long start = System.currentTimeMillis();

        // decode_failed is posted on every frame before any work, whatever the outcome. A failure
        // to post is printed and ignored.
        Handler handler = activity.getHandler();
        if(handler != null) {
            try {
                Message message = Message.obtain(handler, R.id.decode_failed);
                message.sendToTarget();
            }catch (Exception | Error e)
            {
                e.printStackTrace();
            }
        }

        // For example, four unfocused frames leave the count at 4. The fifth brings it to 5 and
        // shows the warning, and every further unfocused frame shows it again until a focused
        // frame resets the count.
        if (activity.isCurrentlyFocused) {
            Log.d(TAG, "Non Focused Frames Count: " +
                    activity.nonFocusedFramesCount);
            activity.nonFocusedFramesCount = 0;
        } else {
            activity.nonFocusedFramesCount++;
        }

        if (activity.nonFocusedFramesCount >= UNFOCUSED_FRAME_COUNT) {
            activity.showCleanLensWarning();
        }

        // On low-end phones an unfocused frame is dropped whole, so neither a label task nor a
        // barcode decode runs for it.
        if (activity.isLowEndPhone) {
            if (activity.isCurrentlyFocused) {
                decodeForScanActivity(data, width, height, start, activity);
            } else {
                Log.d(TAG, "Dropping the frame on low end phones: " + activity.isCurrentlyFocused);
            }

        } else {
            decodeForScanActivity(data, width, height, start, activity);
        }
    }

    public void decodeForScanActivity(byte[] data, int width, int height, long start, ScanActivity activity) {
        Result rawResult = null;

        // Rotating QrCode coordinates, as frames are feeded to this library 90 degree clockwise
        byte[] rotatedData = null;

        // Only one label task runs at a time, gated by isLabelScanning, which the task's
        // onPostExecute clears. After label and orr are done, a frame taken while misaligned, not
        // autofocused or shaking starts no task and clears matchResult.
        if (activity.isLabelScanned
                && (activity.isMisaligned || !activity.isAutofoused || activity.isShakingToScan)
                && activity.isOrrScanned) {
            matchResult = null;
        } else if (!activity.isLabelScanning) {

            activity.isLabelScanning = true;


            new DecodeLabelTask(data, height, width).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.e(TAG, "isLabelScanning is true!! Not starting...");
        }


        // Barcode decoding stops once a barcode is accepted. OutOfMemoryError and other exceptions
        // leave rawResult null, so such a frame counts as having no barcode.
        if (!activity.isBarcodeScanned && !integratedBarcode) {
            try {


                // The rotated frame is height wide and width tall, so the luminance source is
                // built with the two sizes swapped.
                rotatedData = rotateYUV420Degree90(data, width, height);

                PlanarYUVLuminanceSource source = activity.getCameraManager().buildLuminanceSource(rotatedData, height, width);
                if (source != null) {
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                    Result result = null;
                    try {
                        // A ReaderException means no code was found in this frame and leaves
                        // result null. The reset in finally keeps reader state from carrying over
                        // to the next frame.
                        result = multiFormatReader.decodeWithState(bitmap);
                        Log.d(TAG, "Barcode :"+result.getText());
                    } catch (ReaderException re) {
                        // continue
                    } finally {
                        multiFormatReader.reset();
                    }
                    rawResult = result;
                }
            } catch (final OutOfMemoryError outofmem) {

            } catch (Exception e) {

            }
        }

        // In normal mode a barcode is accepted on its third matching decode in a row. For example,
        // seeing X moves prevBarcode1 to "" and prevBarcode to X, and a second X moves
        // prevBarcode1 to X. A third X then matches both and is accepted. Frames with no decode do
        // not break the run, but a different text does.
        if (rawResult != null && !CredentialReader.qrmode && !CredentialReader.iqrmode) {
            
            Log.i(TAG,"prev "+ prevBarcode + " prev1 " + prevBarcode1 + " scanned " + rawResult.getText());
            if(prevBarcode.equals(rawResult.getText()) && prevBarcode1.equals(rawResult.getText()))
            {
                prevBarcode1 = "";
                prevBarcode = "";
                activity.isBarcodeScanned = true;
                activity.handelBarcode(rawResult);
            }
            else
            {
                prevBarcode1 = prevBarcode;
                prevBarcode = rawResult.getText();
            }
        }


        // In qrmode or iqrmode the first decode is accepted at once.
        if (rawResult != null && (CredentialReader.qrmode || CredentialReader.iqrmode)) {
            activity.isBarcodeScanned = true;
            activity.handelBarcode(rawResult);
        }

        Handler handler = activity.getHandler();
        // Here rawResult can be null when the barcode was accepted on an earlier frame or came
        // from the label task. The bundle attached to the message is empty.
        if (activity.isBarcodeScanned && activity.isLabelScanned && activity.isOrrScanned) {
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode in " + (end - start) + " ms");
            if (handler != null) {
                try {
                    Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);

                    Bundle bundle = new Bundle();

                    message.setData(bundle);

                    message.sendToTarget();
                }catch (Exception | Error e)
                {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Rotates an NV21 frame by 90 degrees clockwise. The output buffer is shared between calls.
     */
    private byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) {
        // The buffer is sized to the frame: width times height times 3 / 2, and sized again when a
        // frame of another size comes. For example, 640x480 gives 460800 bytes. The returned array
        // is reused, so it must be consumed before the next call.
        if (yuv == null || yuv.length != imageWidth * imageHeight * 3 / 2)
            yuv = new byte[imageWidth * imageHeight * 3 / 2];
        // Luma plane
        int index = 0;
        // Each input column becomes an output row, read from bottom to top. For example, in a
        // frame 4 wide and 2 tall, the output starts with data[4] and then data[0].
        for (int col = 0; col < imageWidth; col++) {
            for (int row = imageHeight - 1; row >= 0; row--) {
                yuv[index] = data[row * imageWidth + col];
                index++;
            }
        }
        // Interleaved chroma plane, filled from the end
        int lumaSize = imageWidth * imageHeight;
        index = lumaSize * 3 / 2 - 1;
        // Columns are taken in pairs from right to left, and each pair is written later byte first
        // at the higher index, so the two bytes keep their input order. Starting at width minus 1
        // and stepping by 2 covers every column only when the width is even.
        for (int col = imageWidth - 1; col > 0; col -= 2) {
            for (int row = 0; row < imageHeight / 2; row++) {
                int rowStart = row * imageWidth + lumaSize;
                yuv[index] = data[rowStart + col];
                index--;
                yuv[index] = data[rowStart + (col - 1)];
                index--;
            }
        }
        return yuv;
    }

    public static IplImage transNV21ToIplImage(byte[] data, int outputWidth, int outputHeight) {
        // The Mat is allocated once per frame size and reused. Every returned IplImage wraps this
        // same shared Mat.
        if (rgbMat == null || rgbMat.rows() != outputWidth || rgbMat.cols() != outputHeight)
            rgbMat = new Mat(outputWidth, outputHeight, opencv_core.CV_8UC3);
        // Called as transNV21ToIplImage(data, height, width), so the Mat ends up frame-height rows
        // by frame-width columns. Unlike the barcode path, this frame is not rotated.
        NormalizeCorrection.iplToCvMat(data, outputHeight, outputWidth, rgbMat.address());
        return opencv_core.cvIplImage(rgbMat);
    }


  /**
   * One task is made per started frame. doInBackground runs on the thread pool and onPostExecute
   * runs on the main thread.
   */
  private class DecodeLabelTask extends AsyncTask<Void, Void, Void> {
        CredentialReader credentialReader;
        byte[] data;

        int width;
        int height;

        public DecodeLabelTask(byte[] data, int height, int width) {
            this.width = width;
            this.height = height;
            // Keeps the frame only when the counter is not a multiple of 6 or the lock is set.
            // With the lock at 0, counters 0, 6 and 12 leave data null, so doInBackground never
            // reaches the reader.
            if((ScanActivity.img_proc_counter % 6 != 0) || CredentialReader.instance_lock != 0)
                this.data = data;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Copies the activity's current static values into this class's static fields at the
            // start of each task.
            o_x = ScanActivity.o_x;
            o_y = ScanActivity.o_y;
            o_z = ScanActivity.o_z;

            // Incremented here on a pool thread and read by the constructor of the next task on
            // the decode thread.
            ScanActivity.img_proc_counter++;
            Log.d(TAG, "Counter: " + ScanActivity.img_proc_counter);

            // A lock held while the instance count is zero or below is cleared, so later frames
            // can still pass the constructor's check.
            if(CredentialReader.instance_lock != 0 && CredentialReader.instance <= 0)
            {
                Log.e(TAG, "instance is zero but it is locked!!!, resetting...");
                CredentialReader.instance_lock = 0;
            }

            // A new reader is built for each task, even one that returns straight away.
            credentialReader =
                    new CredentialReader(activity, SettingsHelper.getInstance(activity), activity.viewfinderView, width, height);


            if(invoke == 1)
            {
                if(src != null)
                    src.release();
                return null;
            }

            // The reader is tried only for labelType 0, with fewer than two instances, kept frame
            // data, and no final result yet.
            if (activity.labelType == 0
                    && (CredentialReader.instance < 2)
                    && data != null && invoke == 0) {

                if(credentialReader.iqrmode)
                {

                    if(!credentialReader.iqrmode)
                    {
                        data = null;
                        {
                            if(src != null)
                            { src.release(); }
                            return null;
                        }
                    }
                }

                    // When the first conversion takes too long, the frame is converted once more
                    // and the task then returns without reading. For example, at 450 ms and then
                    // 420 ms, delay_cnt reaches 2. In regular mode the task then reports a delayed
                    // MatchResult; in any other mode, or after a fast retry, it resets delay_cnt,
                    // releases src and returns.
                    laststamp = System.currentTimeMillis();
                    src = transNV21ToIplImage(data, height, width);
                Log.i("DecodeHandler", " process delay = " + (System.currentTimeMillis() - laststamp));
                if (System.currentTimeMillis() - laststamp > MAX_DELAY_TOLERANCE){
                    {
                            delay_cnt++;
                            laststamp = System.currentTimeMillis();
                            src = transNV21ToIplImage(data, height, width);
                            Log.i("DecodeHandler", " process delay = " + (delay_cnt));
                            if (System.currentTimeMillis() - laststamp > MAX_DELAY_TOLERANCE) {
                                delay_cnt++;
                                // Only in regular mode does a second slow conversion report
                                // MATCH_CREDENTIAL_REGISTERED with the delay flag to the activity.
                                if (delay_cnt > 1) {
                                    if(ScanActivity.scanner_mode.equals("regular")) {
                                        Log.i("DecodeHandler", " process delay count = " + (System.currentTimeMillis() - laststamp));
                                        matchResult = new MatchResult();
                                        Log.i("DecodeHandler", " process delay marked");
                                        matchResult.status = MatchResult.MATCH_CREDENTIAL_REGISTERED;
                                        matchResult.delay = true;
                                        activity.handelLabel(matchResult);
                                        delay_cnt = 0;
                                        data = null;
                                        if(src != null)
                                        {src.release(); }
                                        return null;
                                    }
                                }
                            }
                            delay_cnt = 0;

                    }
                    if(src != null)
                    { src.release(); }
                    return null;
                }
                else
                delay_cnt = 0;
                    // Only a conversion within the tolerance reaches this point.
                    Log.i(TAG ,"Credential Reader being invoked");
                try {
                    // The reader runs only when no instance is active, which is a stricter limit
                    // than the instance < 2 gate above.
                    if((src != null) && (CredentialReader.instance < 1)) {
                        matchResult = credentialReader.execute(src);

                        // Further processing stops once label and code are both decoded, or once
                        // the status is MATCH_CREDENTIAL_INTRUSION. Any other outcome resets the
                        // instance and asks for another frame.
                        if ((matchResult != null) && ((matchResult.labelFound && matchResult.orrDecoded) || (matchResult.status == MatchResult.MATCH_CREDENTIAL_INTRUSION))) {
                            invoke = 1;
                        } else {
                            // Any other outcome, including a null result, clears the instance
                            // count and posts decode_failed for another frame.
                            invoke = 0;
                            credentialReader.instance = 0;
                            Handler handler = activity.getHandler();
                            if(handler != null) {
                                try {
                                    Message message = Message.obtain(handler, R.id.decode_failed);
                                    message.sendToTarget();
                                }catch (Exception | Error e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                catch (Exception | Error e) {
                    // On any exception or error the shared state is cleared. A null matchResult
                    // means onPostExecute forwards nothing.
                    invoke = 0;
                    e.printStackTrace();
                    src.deallocate();
                    credentialReader.instance = 0;
                    matchResult = null;
                    data = null;
                    if(src != null)
                    { src.release(); }
                    return null;
                }
            } else {
                Log.i(TAG, "Credential Reader not being invoked");
            }

            if(src == null)
            {
                matchResult = null;
                return null;
            }

            if (data != null) {
                data = null;
            }
            Log.i(TAG, "Credential Reader complete");

            // release() frees the native image but leaves the static reference set.
            if (src != null)
            { src.release(); }
            return null;
        }




        private void doInBackgroundForScanActivity(ScanActivity activity) {


        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Read once: the decode thread may clear the shared field while this runs.
            MatchResult matchResult = DecodeHandler.this.matchResult;
            // This runs on the main thread. MATCH_VOID_ERROR and MATCH_HEIGHT_INVALID pass this check
            // but leave the scanned flags untouched.
            if(matchResult != null && matchResult.orrDecoded && (matchResult.status == MatchResult.MATCH_CREDENTIAL_REGISTERED  || matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_VERIFIED || matchResult.statusIQR ==MatchResult.MATCH_ABSOLUTE_TAMPERED || matchResult.statusIQR ==MatchResult.MATCH_ABSOLUTE_DUPLICATE || matchResult.status == MatchResult.MATCH_HEIGHT_INVALID || matchResult.status == MatchResult.MATCH_CREDENTIAL_INTRUSION_LINECUT || matchResult.status == MatchResult.MATCH_VOID_ERROR || matchResult.status == MatchResult.MATCH_REF_ERROR || matchResult.status == MatchResult.MATCH_CREDENTIAL_INTRUSION || matchResult.statusIQR == MatchResult.MATCH_VALID_QR))
            {
                // A result admitted only through statusIQR can still carry MATCH_ALIGNMENT_INVALID
                // in status, and this check also stops it from setting the flags.
                if(matchResult.status != MatchResult.MATCH_VOID_ERROR && matchResult.status != MatchResult.MATCH_ALIGNMENT_INVALID &&  matchResult.status != MatchResult.MATCH_HEIGHT_INVALID) {
                    activity.isLabelScanned = true;
                    activity.isOrrScanned = true;
                    // With an integrated barcode, an intrusion also counts as a finished barcode.
                    // Decoded text other than NF is forwarded as an EAN_8 Result with no raw bytes
                    // or points.
                    if(integratedBarcode && matchResult.status == MatchResult.MATCH_CREDENTIAL_INTRUSION)
                        activity.isBarcodeScanned = true;
                    if(integratedBarcode && matchResult.barcodeDecoded && matchResult.barcode != null && !matchResult.barcode.contentEquals("NF"))
                    {  activity.isBarcodeScanned = true;
                        Result rawResult = new Result(matchResult.barcode, null, null, BarcodeFormat.EAN_8);
                        activity.handelBarcode(rawResult);
                    }
                }

                // Forwarding depends only on isLabelallowed, not on whether the flags above were
                // set.
                if(activity.isLabelallowed) {
                    activity.handelLabel(matchResult);
                    activity.handelOrr(matchResult);
                }

            }
            // This is cleared whatever the result, so the next frame may start a new task.
            activity.isLabelScanning = false;
            credentialReader = null;

            Handler handler = activity.getHandler();
            // In auto_scan and semi_auto an extra decode_failed is posted after each label read.
            if(handler != null && (ScanActivity.scanner_mode.equals("auto_scan") || ScanActivity.scanner_mode.equals("semi_auto"))) {
                try {
                    Message message = Message.obtain(handler, R.id.decode_failed);
                    message.sendToTarget();
                }catch (Exception | Error e)
                {
                    e.printStackTrace();
                }
            }


            Log.i(TAG, "Credential Reader on Post Execture complete");


        }


    }


}
