package com.lanterel.roottrace;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvotra.smartdna6.TestHost;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/**
 * Starts the app as it runs here, not a test: the replacement server on a free local port, the
 * library's host settings pointed at it, and VerifyQrCodeActivity launched under Robolectric with
 * its permissions granted. It prints what the screen shows and writes target/app-start.png.
 * <pre>
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dverify] [-Dlib_user=U -Dlib_pass=P]
 * </pre>
 * -Dverify then taps "Verify QR code" and starts what the library asks for, as Android would,
 * up to the dialog shown (target/app-verify.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int toastsShown, dialogsShown;

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServer server = TestHost.startServer(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the app's own settings for its library login
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lib_user", System.getProperty("lib_user", "admin"))
                .putString("lib_pass", System.getProperty("lib_pass", "admin123")).commit();

        ActivityController<VerifyQrCodeActivity> launcher = Robolectric.buildActivity(VerifyQrCodeActivity.class).setup();
        TestHost.await(() -> ShadowToast.shownToastCount() > 0);
        show(launcher.get());
        png(launcher.get(), "target/app-start.png");

        if (System.getProperty("verify") != null) {
            System.out.println("> tap: Verify QR code");
            launcher.get().findViewById(R.id.verifyQrCode).performClick();
            Intent next = shadowOf(launcher.get()).getNextStartedActivity();
            if (next != null) {
                launcher.pause();
                Activity screen = start(next);
                // the library's screen opens what it was asked for after 400 ms
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                show(screen);
                png(screen, "target/app-verify.png");
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog instanceof AlertDialog) {
                    System.out.println("> tap: Ok");
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                    TestHost.await(screen::isFinishing);
                }
                launcher.resume();
            }
            show(launcher.get());
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the toast and the dialogs that came since the last call, and the screen's texts. */
    private void show(Activity activity) {
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast:  " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            Dialog dialog = dialogs.get(dialogsShown);
            System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()) + (dialog.isShowing() ? "" : " (closed since)"));
        }
        System.out.println("  screen: " + activity.getClass().getSimpleName() + " " + texts(activity.getWindow().getDecorView()));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the screen and, dimmed over it, the dialogs showing, as the device would. */
    private static void png(Activity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && window.getWidth() > 0) {
                canvas.drawColor(Color.argb(128, 0, 0, 0));
                canvas.save();
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + path);
    }
}
