/*
 * Robolectric tests of VerifyQrCodeActivity. They cover the login toasts against the replacement
 * server, the result dialog each library response code produces, how often that dialog appears,
 * the More info link to the product page, and the tips screen. Before each test the permissions
 * are granted and the config fetch and connectivity check point at a dead local port. Results are
 * injected with SmartDnaLibrary.sendData after a tap on Verify. The activity is then paused and
 * resumed, because the dialog is read only after that resume.
 */
package com.lanterel.roottrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvotra.smartdna6.Communicators.ScanData;
import com.lorvotra.smartdna6.Communicators.ScanMesseges;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.TestHost;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class VerifyQrCodeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by resultDialog(), so a test can drive the same activity's lifecycle after the result
     * has been shown.
     */
    private ActivityController<VerifyQrCodeActivity> controller;

    @Before
    public void grantPermissionsAndPointHostsHere() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // nothing listens on port 1: the config fetch fails at once and the login ends in an error
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("config_url", "http://127.0.0.1:1/dep_list.json")
                .putString("connectivity_check", "127.0.0.1:1").commit();
    }

    @Test
    public void loginAgainstTheServerSaysHowItWent() throws IOException {
        ReplacementServer server = TestHost.startServer(app);
        // The finally block stops the server even when an assertion fails, so it does not stay
        // running into later tests.
        try {
            // Each call builds a new activity with new credentials, so the wrong password gets its
            // own start and its own toast.
            assertEquals("Login Successful", toastOnStart("admin", "admin123"));
            assertEquals("Error: Authentication failed.", toastOnStart("admin", "wrong"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void eachResultShowsItsDialogOnResume() {
        // Each resultDialog call builds a separate activity, so the four codes share no state;
        // each check reads a different view of the dialog.
        assertEquals("QR code A100 verified", textOf(resultDialog(200, "fc,bn"), R.id.tvQrCode));
        assertEquals("QR code not verified: Tampered", textOf(resultDialog(201, ""), R.id.tvStatus));
        assertEquals("QR code not verified: Duplicate", textOf(resultDialog(303, ""), R.id.tvStatus));
        assertEquals(ScanMesseges.ASSET_VALID_QR, textOf(resultDialog(205, ""), R.id.tvMessage));
    }

    @Test
    public void aResultIsShownOnTheFirstResumeOnly() {
        resultDialog(201, "");
        // back from another screen with the dialog still open
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void moreInfoOpensTheProductPageOnlyForTwoDetails() {
        // The details split at the comma: FC7 becomes fc and BN42 becomes bn in the page URL, with
        // A100 as qrc.
        Fragment success = resultDialog(200, "FC7,BN42");
        success.getView().findViewById(R.id.moreInfo).performClick();
        Intent next = shadowOf(success.getActivity()).getNextStartedActivity();
        assertEquals(QrCodeInfoActivity.class.getName(), next.getComponent().getClassName());
        QrCodeInfoActivity info = Robolectric.buildActivity(QrCodeInfoActivity.class, next).setup().get();
        WebView webView = info.findViewById(R.id.webView);
        assertEquals("http://trace-qa.example/rootDetails?bn=BN42&qrc=A100&fc=FC7",
                shadowOf(webView).getLastLoadedUrl());

        // With a single detail and no comma, the tap starts no screen and only shows a toast.
        Fragment malformed = resultDialog(200, "FC7");
        malformed.getView().findViewById(R.id.moreInfo).performClick();
        assertNull(shadowOf(malformed.getActivity()).getNextStartedActivity());
        assertEquals("No product details found!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tipsOpenTheTipsScreen() {
        VerifyQrCodeActivity activity = Robolectric.buildActivity(VerifyQrCodeActivity.class).setup().get();
        // The tips row must start GeneralInfoActivity; building it from that intent checks its
        // title and that exactly one view shows the steady-phone tip.
        activity.findViewById(R.id.clTips).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GeneralInfoActivity.class.getName(), next.getComponent().getClassName());
        GeneralInfoActivity tips = Robolectric.buildActivity(GeneralInfoActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.tips_title), tips.getTitle());
        ArrayList<View> found = new ArrayList<>();
        tips.getWindow().getDecorView().findViewsWithText(found, "Hold the phone steady", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    private String toastOnStart(String user, String password) {
        // Resetting first lets the wait below see only the toast from this start. The credentials
        // go into the preferences before the activity is built.
        ShadowToast.reset();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lib_user", user).putString("lib_pass", password).commit();
        Robolectric.buildActivity(VerifyQrCodeActivity.class).setup();
        // The login answers asynchronously, so the test waits for a toast before reading its text.
        assertTrue(TestHost.await(() -> ShadowToast.getLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Delivers a result as the library does, to the activity that asked for a verification, and resumes it. */
    private Fragment resultDialog(int code, String productDetails) {
        // A new activity each time; its controller is kept in the field for callers that drive the
        // lifecycle further.
        controller = Robolectric.buildActivity(VerifyQrCodeActivity.class).setup();
        VerifyQrCodeActivity activity = controller.get();
        // before login the library answers the tap itself, with "Login Not Completed" (403)
        activity.findViewById(R.id.verifyQrCode).performClick();
        // The test's code and details fill their places in ScanData, with A100 as the QR code the
        // assertions expect.
        SmartDnaLibrary.getInstance().sendData(new ScanData(code, "", "A100", "", "", productDetails, "1", "", "", ""));
        // The result is shown on resume, and idling the looper lets the posted dialog fragment
        // attach.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is taken as the first fragment, which holds only while the activity has added
        // no other fragment.
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static String textOf(Fragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }
}
