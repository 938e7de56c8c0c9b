/*
 * Collects a drawn signature for a delivery scan, stores it as a JPEG, then hands the scan to the
 * network service and shows the result. The pad view records finger strokes into one path and sets
 * a signed flag; the save button runs saveAndSend only once that flag is set. saveAndSend writes
 * the file, combines it with the frame image, then either starts an upload thread or queues the
 * file in the label database. It then starts NetworkService and picks one result path: a
 * broadcast, the SMS screen, and the verification popup only when the status matches its rules.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.NetworkUtils;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Delivery mode: the receiver signs for the scanned label. The signature is saved as
 * Lorvotra-Sign/barcode_user_time.jpg, combined with the scan's frame image, and uploaded or
 * queued; then the scan goes to NetworkService and the result is shown as ProcessScanResults shows
 * it when the signature is bypassed. The extras are those ProcessScanResults or ShowOrrActivity
 * put.
 */
public class SignatureActivity extends Activity {
    /**
     * Built in onCreate; its signed flag gates the save button, and getBitmap is read only from
     * saveAndSend.
     */
    SignaturePad signaturePad;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        // Default preferences read later for no_sms_screen, regProductDets and the per-barcode
        // verification count.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        signaturePad = new SignaturePad(this);
        ((LinearLayout) findViewById(R.id.signPad)).addView(signaturePad,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        findViewById(R.id.clearSign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets both the drawn path and the signed flag, so pressing save again shows the
                // empty-signature warning until a new stroke is drawn.
                signaturePad.clear();
            }
        });
        findViewById(R.id.saveSign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // signed turns true only on a finger move, so a bare tap that produces just a down
                // event does not count as a signature.
                if (signaturePad.signed) {
                    saveAndSend();
                } else {
                    ToastUtils.showToast(SignatureActivity.this, getString(R.string.sign_empty), ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    void saveAndSend() {
        Intent intent = getIntent();
        String barcode = intent.getStringExtra("barcode");
        String status = intent.getStringExtra("status");
        String user = intent.getStringExtra("user");
        String password = intent.getStringExtra("password");
        // A missing time extra becomes 0, which still gives a usable file name ending in _0.jpg.
        long time = intent.getLongExtra("time", 0);
        boolean externalCall = intent.getBooleanExtra("EXTERNAL_CALL", false);
        String resultReceiverId = intent.getStringExtra("RESULT_RECEIVER_ID");

        String source = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Lorvotra-Sign";
        if (!new File(source).isDirectory()) {
            new File(source).mkdir();
        }
        // For barcode ABC123, user u1 and time 42 this gives ABC123_u1_42.jpg, so each user's scan
        // of a label gets its own file.
        String filename = barcode + "_" + user + "_" + time + ".jpg";
        try {
            FileOutputStream out = new FileOutputStream(new File(source, filename));
            // Quality 90 on an RGB_565 bitmap; the pad's white background is drawn into the
            // bitmap, so the JPEG has no transparent areas.
            signaturePad.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            // Runs only after the stream is closed, so the signature file is complete on disk when
            // it is combined.
            new CombineImage().combineWithFrame(filename);
            // Online, the upload happens on a worker thread and this method goes on at once;
            // offline, the file is queued with the same signature type that a failed upload uses.
            if (NetworkUtils.isOnline(this)) {
                uploadImage(this, source + File.separator + filename, user, password, true);
            } else {
                DatabaseLabel database = new DatabaseLabel(this);
                database.open();
                database.saveFileCredentials(user, password, source + File.separator + filename, "signature");
                database.close();
            }
            // Removes the frame image once the signature is combined and sent or queued; being
            // inside the try, it is skipped if any earlier file step throws.
            new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "Lorvotra" + File.separator + "1" + "_frame.png").delete();
        } catch (Exception e) {
            // A failure here only skips the remaining file steps; the scan is still sent and the
            // result flow below still runs.
            e.printStackTrace();
        }

        // The scan's extras are the registration data NetworkService reads.
        Intent networkIntent = new Intent(this, NetworkService.class);
        // Copies every extra from the incoming intent, so NetworkService receives the scan data
        // unchanged.
        networkIntent.putExtras(intent);
        startService(networkIntent);

        // status must be present here because it is dereferenced. The SMS screen is used only for
        // a Registered status with the SMS screen enabled and no external caller; every other case
        // broadcasts the result and leaves this activity open.
        if (sp.getBoolean("no_sms_screen", false) || !status.equals("Registered") || externalCall) {
            ResultProvider.broadcastResult(this, barcode, status, resultReceiverId);
        } else {
            Intent smsIntent = new Intent(this, SMSActivity.class);
            smsIntent.putExtra("EXTERNAL_CALL", externalCall);
            smsIntent.putExtra("RESULT_RECEIVER_ID", resultReceiverId);
            smsIntent.putExtra("barcode", barcode);
            smsIntent.putExtra("status", status);
            // The result values are passed on under shorter keys, each defaulting to 0 when
            // absent.
            smsIntent.putExtra("d1", intent.getDoubleExtra("resultd1", 0));
            smsIntent.putExtra("d2", intent.getDoubleExtra("resultd2", 0));
            smsIntent.putExtra("d3", intent.getDoubleExtra("resultd3", 0));
            smsIntent.putExtra("h1", intent.getDoubleExtra("resulth1", 0));
            smsIntent.putExtra("h2", intent.getDoubleExtra("resulth2", 0));
            smsIntent.putExtra("h3", intent.getDoubleExtra("resulth3", 0));
            smsIntent.putExtra("resultAngle", intent.getDoubleExtra("resultAngle", 0));
            smsIntent.putExtra("productDetails", "Not found");
            smsIntent.putExtra("company_name", intent.getStringExtra("company_name"));
            // SMSActivity reads the scan time as a String.
            smsIntent.putExtra("current_time", String.valueOf(time));
            startActivity(smsIntent);
            finish();
        }

        // Registered, Unregistered and Label Error never reach the popup; Discrepant Label does
        // only in iqrmode with duplabel not 5; Valid QR Only and any unlisted status always do.
        // Since the SMS branch needs Registered, the popup and SMS screen never both open.
        if (status.equals("Valid QR Only")
                || (status.equals("Discrepant Label") && CredentialReader.iqrmode && ScanActivity.duplabel != 5)
                || (!status.equals("Registered") && !status.equals("Unregistered") && !status.equals("Label Error") && !status.equals("Discrepant Label"))) {
            // The XX-wrapped keys name placeholders in the popup message; missing product details
            // become Not found and a missing verification count becomes 0.
            HashMap<String, String> msg_values = new HashMap<String, String>();
            msg_values.put("XXbarcodeXX", barcode);
            msg_values.put("XXstatusXX", status);
            msg_values.put("XXreg_timeXX", intent.getStringExtra("reg_time"));
            msg_values.put("XXproductDetailsXX", sp.getString("regProductDets", "Not found"));
            msg_values.put("XXvrfcn_countXX", sp.getString("vrfcn_count_" + barcode, "0"));
            Intent statusIntent = new Intent(this, VerificationPopupActivity.class);
            statusIntent.putExtra("status", status);
            statusIntent.putExtra("msg_values", msg_values);
            statusIntent.putExtra("nfcData", intent.getStringExtra("nfcData"));
            statusIntent.putExtra("nfcUID", intent.getStringExtra("nfcUID"));
            startActivity(statusIntent);
        }
    }

    /**
     * Sends the signature image at path to the server's signature upload on a worker thread. Once
     * the server took it (or the file is gone) it is deleted; otherwise it goes to the file queue,
     * which NetworkService sends later. With showResult the outcome is shown in a toast.
     */
    public static void uploadImage(Context context, final String path, final String user, final String password, final boolean showResult) {
        // The application context lets the worker thread outlive this activity without holding on
        // to it.
        final Context appContext = context.getApplicationContext();
        // Read on the calling thread; a missing url preference is passed on as null.
        final String baseUrl = PreferenceManager.getDefaultSharedPreferences(appContext).getString("url", null);
        // Toasts must be shown on the main thread, so the result is posted back through a
        // main-looper handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = new WebserviceHelper(appContext).uploadFile(user, password, path, "signature", baseUrl);
                Log.i("Upload Result", "Signature " + path + ": " + response);
                // FNFE counts as sent, so a missing file is not queued again forever.
                final boolean sent = response.equals("OK") || response.equals("FNFE");
                if (sent) {
                    new File(path).delete();
                } else {
                    // A failed upload is queued with the same user, password and type as the
                    // offline path in saveAndSend.
                    DatabaseLabel database = new DatabaseLabel(appContext);
                    database.open();
                    database.saveFileCredentials(user, password, path, "signature");
                    database.close();
                }
                if (showResult) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sent) {
                                ToastUtils.showToast(appContext, appContext.getString(R.string.sign_uploaded), ToastUtils.TOAST_TYPE_SUCCESS, Toast.LENGTH_SHORT);
                            } else {
                                ToastUtils.showToast(appContext, appContext.getString(R.string.sign_queued), ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /** The white pad the receiver signs on with a finger. */
    static class SignaturePad extends View {
        /**
         * Anti-aliased round-capped black strokes five pixels wide.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * True once any stroke has been drawn since creation or the last clear.
         */
        boolean signed;

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5f);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A down event starts a new sub-path at the touch point, so separate strokes stay in
            // one path but are not joined; up events are ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
                signed = true;
            }
            // Redraws after every event; returning true keeps the gesture's move events coming to
            // this view.
            invalidate();
            return true;
        }

        void clear() {
            path.reset();
            signed = false;
            invalidate();
        }

        Bitmap getBitmap() {
            // Uses the view's current size, so the pad must be laid out with a non-zero width and
            // height or createBitmap throws.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
