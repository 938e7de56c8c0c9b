/*
 * Checks the signature screen in delivery mode against a local ReplacementServer in two passes,
 * which share the default preferences and one signature file path. In the first pass, an empty
 * save only shows the sign_empty toast. A drawn signature then reaches the server and its local
 * copy is removed. In the second pass, the server url points where nothing listens, and the
 * Registered signature waits in the database file queue with its file kept.
 */
package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SignatureActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File ext = Environment.getExternalStorageDirectory();

    @Test
    public void drawnSignatureIsUploadedOrQueuedWhenTheUploadFails() throws Exception {
        ReplacementServer server = TestHost.startServer(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The url is the server's base address plus /examplecorp, the same company as the
        // company_name extra that scan() sets.
        prefs.edit().putString("url", server.baseUrl() + "/examplecorp").commit();
        // The name joins the barcode, user and time extras from scan(). The second pass uses the
        // same extras, so it expects the same path.
        File signature = new File(ext, "Lorvotra-Sign/A100_operator_1700000000000.jpg");
        Path uploaded = server.dataDir().resolve("signature/" + signature.getName());
        try {
            SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class, scan("Verified")).setup().get();
            activity.findViewById(R.id.saveSign).performClick();
            assertEquals(app.getString(R.string.sign_empty), ShadowToast.getTextOfLatestToast());
            // The empty save started nothing, so the next started service read after signing is
            // the one the real save started.
            assertNull(shadowOf(app).getNextStartedService());

            sign(activity);
            // Both must hold together: the file is on the server and the local copy is gone.
            assertTrue(TestHost.await(() -> Files.exists(uploaded) && !signature.exists()));
            // JPEG data begins with the bytes FF D8, so byte 1 tells the upload apart from the PNG
            // frame image.
            assertEquals((byte) 0xD8, Files.readAllBytes(uploaded)[1]); // a JPEG
            assertTrue(activity.isFinishing());
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(NetworkService.class.getName(), service.getComponent().getClassName());
            assertEquals(1, service.getIntExtra("fromWhere", -1));
            assertEquals(VerificationPopupActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stopped in finally, so the port is released even when an assertion above fails.
            server.stop();
        }

        // still online, but the upload finds no server: the signature waits in the file queue
        DatabaseLabel db = new DatabaseLabel(app);
        db.open();
        // Binding port 0 takes a free port. Closing the socket at the end of this block leaves a
        // url on which no server listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            prefs.edit().putString("url", "http://127.0.0.1:" + closed.getLocalPort()).commit();
        }
        // This socket is open only while the activity is built and signed, so the
        // connectivity_check address answers during the save.
        try (ServerSocket reachable = new ServerSocket(0)) {
            prefs.edit().putString("connectivity_check", "127.0.0.1:" + reachable.getLocalPort()).commit();
            sign(Robolectric.buildActivity(SignatureActivity.class, scan("Registered")).setup().get());
        }
        assertEquals(SMSActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestHost.await(() -> db.countFileQueueRows() == 1));
        Cursor queued = db.getFromServerQueue2();
        queued.moveToFirst();
        // The queued row points at the local path, which is why the file must still exist at the
        // end.
        assertEquals(signature.getPath(), queued.getString(queued.getColumnIndex("destination")));
        assertEquals("signature", queued.getString(queued.getColumnIndex("type")));
        db.close();
        assertTrue(signature.exists());
    }

    /** Starts as ProcessScanResults does in delivery mode, with the scan's frame image written by the scanner. */
    private Intent scan(String status) throws Exception {
        // A blank 200 x 100 PNG is written as the frame image before each activity is built.
        new File(ext, "Lorvotra").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(ext, "Lorvotra/1_frame.png"))) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(app, SignatureActivity.class).putExtra("fromWhere", 1)
                .putExtra("RESULT_RECEIVER_ID", "host.RESULT").putExtra("EXTERNAL_CALL", false)
                .putExtra("barcode", "A100").putExtra("status", status).putExtra("user", "operator")
                .putExtra("password", "operator123").putExtra("time", 1700000000000L)
                .putExtra("current_time", 1700000000000L).putExtra("company_name", "examplecorp");
    }

    /**
     * Draws one stroke from (10, 10) to (120, 60) on the pad's first child and clicks save. It
     * then runs the tasks queued on the main looper, so the caller sees what the save posted.
     */
    private static void sign(SignatureActivity activity) {
        View pad = ((ViewGroup) activity.findViewById(R.id.signPad)).getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 120, 60, 0));
        activity.findViewById(R.id.saveSign).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
