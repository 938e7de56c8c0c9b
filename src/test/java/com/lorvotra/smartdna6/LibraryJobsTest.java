/*
 * Robolectric tests that drive each public SmartDnaLibrary job from a LibraryHost activity,
 * against a replacement server started before each test and stopped after it. A test logs in
 * through TestHost, calls a job on the host, then follows the chain of started screens with
 * next(). next() builds each requested activity and idles the main looper long enough for
 * ControllerActivity's delayed job to run. Results the library sends back collect in host.results
 * and are read as response codes by codes(). Dialogs are read as their visible texts by dialog()
 * and answered with press(). Database checks open a DatabaseLabel directly and close it
 * afterwards.
 */
package com.lorvotra.smartdna6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.goodiebag.pinview.Pinview;
import com.lorvotra.smartdna6.Communicators.ScanData;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.internal.ControllerActivity;
import com.lorvotra.smartdna6.internal.DatabaseLabel;
import com.lorvotra.smartdna6.internal.NetworkService;
import com.lorvotra.smartdna6.internal.ScanLogActivity;
import com.lorvotra.smartdna6.internal.SettingsActivity;
import com.lorvotra.smartdna6.internal.SmartLabel;
import com.lorvotra.smartdna6.internal.TroubleshootActivity;
import com.lorvotra.smartdna6.internal.WebserviceHelper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** The library's public jobs, each run from its start as a host app calls it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences the library reads and writes, so tests set options and read stored
     * results through this same store.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ReplacementServer server;
    private LibraryHost host;

    @Before
    public void setUp() throws IOException {
        // A new server and a new host for every test, so no test sees another's results.
        server = TestHost.startServer(app);
        host = Robolectric.buildActivity(LibraryHost.class).setup().get();
    }

    @After
    public void tearDown() {
        // @After runs even when the test fails, so the server never outlives its test.
        server.stop();
    }

    @Test
    public void callsBeforeLoginAndRegistrationByAnOperatorAreRefused() {
        // After a failed login, each of the four jobs below answers the host with 403 instead of
        // opening a screen.
        login("admin", "wrong");
        SmartDnaLibrary library = SmartDnaLibrary.getInstance();
        library.register(host);
        library.verify(host);
        library.openSettings(host);
        library.uploadData(host);
        // Under the operator login, registration is refused with a different code, 408, which ends
        // the expected list.
        login("operator", "operator123");
        SmartDnaLibrary.getInstance().register(host);
        assertEquals(List.of(403, 403, 403, 403, 408), codes());
        // None of the five refusals starts an activity on the host.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void registerAndVerifyStopAtTheLicenceGates() {
        login("admin", "admin123");
        SmartDnaLibrary.getInstance().register(host);
        // Registration opens ControllerActivity, whose delayed job shows the licence dialog
        // instead of going on.
        ControllerActivity controller = next(host, ControllerActivity.class);
        assertEquals(List.of("Registration License Expired", "Please contact Lorvotra to renew the license", "Ok"), dialog());
        // Ok is the dialog's negative button, and pressing it finishes the controller.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(controller.isFinishing());

        SmartDnaLibrary.getInstance().verify(host);
        controller = next(host, ControllerActivity.class);
        assertEquals("Scanning License Expired", dialog().get(0));
        // The scanning licence dialog stops verification before any further screen is started.
        assertNull(shadowOf(controller).getNextStartedActivity());
    }

    @Test
    public void aHostThatSetsOnlyTheLoginLogsInAndVerifies() {
        List<String> outcome = new ArrayList<>();
        // The library is built from scratch with only company, user and password, instead of
        // through TestHost.login, and reports the login through the callback.
        new SmartDnaLibrary.Builder(app).setCompanyName("examplecorp").setUserName("admin").setPassword("admin123")
                .build(true, new SmartDnaLibrary.OnLoginComplete() {
                    public void onLoginSuccess() {
                        outcome.add("success");
                    }

                    public void onLoginFailure(String message) {
                        outcome.add(message);
                    }
                });
        // The callback arrives later, so the test waits until either method has added an entry; a
        // failure message instead of "success" fails the next check.
        assertTrue(TestHost.await(() -> !outcome.isEmpty()));
        assertEquals(List.of("success"), outcome);
        SmartDnaLibrary.getInstance().verify(host);
        // After this login, verify gets as far as starting ControllerActivity, unlike the 403
        // refusal before any login.
        next(host, ControllerActivity.class);
    }

    @Test
    public void settingsFollowTheRoleAndRestoreTheDefaults() {
        login("operator", "operator123");
        // The operator is offered one scanner mode, and the admin below is offered five.
        assertArrayEquals(new CharSequence[]{"regular"}, scannerModes(openSettings()));
        login("admin", "admin123");
        SettingsActivity settings = openSettings();
        assertEquals(5, scannerModes(settings).length);
        // Row 0 of the preference list is rendered so its title can be read, and that title
        // carries the app version.
        View quick = settings.getPreferenceScreen().getRootAdapter().getView(0, null, settings.getListView());
        assertEquals("  Quick Settings   [App Version - 1.0]", ((TextView) quick.findViewById(android.R.id.title)).getText().toString());

        // A cache size below the minimum is rewritten to 10 as soon as it is committed, so the
        // read right after already sees 10.
        prefs.edit().putString("cache_size", "4").commit(); // below the minimum
        assertEquals("10", prefs.getString("cache_size", ""));
        prefs.edit().putString("scan_mode", "counter").putBoolean("torch", true).commit();
        // Restore defaults, once confirmed, resets scan_mode and turns the torch off. It then
        // starts a new SettingsActivity, which next() picks up.
        click(settings, "restore_default");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tampered", prefs.getString("scan_mode", ""));
        assertFalse(prefs.getBoolean("torch", true));
        settings = next(settings, SettingsActivity.class);

        // Two bad-label entries written straight to the database are what the log screen must
        // list.
        DatabaseLabel db = open();
        db.registerBadLabel("QR-8", "Label Error", "examplecorp");
        db.registerBadLabel("QR-9", "Tampered", "examplecorp");
        db.close();
        click(settings, "logs");
        ScanLogActivity log = next(settings, ScanLogActivity.class);
        assertEquals(2, ((ListView) log.findViewById(R.id.error_log)).getAdapter().getCount());
        // Delete logs runs through the toolbar menu, and its toast comes later, so it is awaited.
        assertTrue(((Toolbar) log.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0)); // menu: Delete logs
        assertTrue(TestHost.await(() -> "Log Cleared!".equals(ShadowToast.getTextOfLatestToast())));

        settings.findViewById(R.id.tvhelp).performClick();
        // Only the started intent is checked; the troubleshooting screen itself is not built.
        assertEquals(TroubleshootActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsLockWhatTheModesExcludeAndTakeABlankCacheSize() {
        login("admin", "admin123");
        // Removing micro_labels gives a config without it; the checks show qrcode stays enabled
        // while iqr is disabled.
        prefs.edit().remove("micro_labels").putBoolean("qrcode", true).commit(); // a config without micro_labels
        SettingsActivity settings = openSettings();
        assertTrue(settings.findPreference("qrcode").isEnabled());
        assertFalse(settings.findPreference("iqr").isEnabled());
        click(settings, "scanner_mode");
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(modes).clickOnItem(2); // Batch (automatic)
        modes.dismiss(); // as the list's tap then does
        // Idling lets the choice from the list reach the preference before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("auto_scan", prefs.getString("scanner_mode", ""));
        // With the automatic batch mode chosen, optical_mode is locked.
        assertFalse(settings.findPreference("optical_mode").isEnabled());
        prefs.edit().putString("cache_size", "").commit(); // the field cleared
        // A cleared field ends as 10, the same as a value below the minimum.
        assertEquals("10", prefs.getString("cache_size", ""));
    }

    @Test
    public void fetchedLabelsAreCachedForOfflineUseAndPurged() {
        login("admin", "admin123");
        // Registers QR-1 and QR-2 directly on the server, at the /register/ path under the url
        // preference, while QR-7 stays unregistered.
        WebserviceHelper helper = new WebserviceHelper(app, 16000, 10000);
        for (String code : new String[]{"QR-1", "QR-2"}) {
            // Of the long argument list, only 2.5 and "Shoes,B42" are checked later, as QR-2's d2
            // and product details.
            assertEquals("Success", helper.registerDataToUrl(prefs.getString("url", "") + "/register/", code, 1700000000000L,
                    "1.5", "none", 0, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 30, "Registered", "admin", "0.0|0.0",
                    "", "admin123", "none", "Shoes,B42", "none", "examplecorp", "", "", "", 0.1, 0.2, 0.3));
        }
        SettingsActivity settings = openSettings();
        fetch(settings, "QR-1, QR-2, QR-7");
        // Robolectric records a started service but does not run it, so the test builds
        // NetworkService from that intent and runs its command.
        Robolectric.buildService(NetworkService.class, started(NetworkService.class)).create().startCommand(0, 1);
        assertTrue(TestHost.await(() -> ShadowToast.getLatestToast() != null));
        // The two registered codes are cached and only QR-7 is reported back.
        assertEquals("barcode(s): QR-7  are not registered.", ShadowToast.getTextOfLatestToast());
        DatabaseLabel db = open();
        assertEquals(2, db.countCacheRows());
        SmartLabel label = db.fetchLabel("QR-2", "examplecorp");
        assertEquals(2.5, label.getD2(), 0);
        assertEquals("Shoes,B42", label.getProductDetails());

        fetch(settings, "QR-1");
        assertEquals("Already in Cache", ShadowToast.getTextOfLatestToast());
        // A code already cached gets a toast, and no service is started.
        assertNull(started(NetworkService.class));

        click(settings, "purge_cache");
        // The purge runs after confirmation, and its toast arrives later, so the test waits for it
        // before counting rows.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.await(() -> "Cache Cleared".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, db.countCacheRows());
        db.close();
    }

    @Test
    public void phoneNumberIsStoredOnceTheSmsCodeMatches() {
        login("admin", "admin123");
        SmartDnaLibrary.getInstance().configurePhoneNumber(host);
        // The same form dialog stays in use after the consent dialog, for the pin entry.
        Dialog form = ShadowDialog.getLatestDialog();
        // An empty number, two numbers that differ, and a too-short number are each refused with
        // their own toast.
        assertEquals("None of the fields should be empty", confirm(form, "+91", "", "+91", ""));
        assertEquals("The numbers are not matching", confirm(form, "+91", "9876543210", "+91", "9876543211"));
        assertEquals("Incorrect Number.", confirm(form, "+91", "98765", "+91", "98765"));
        confirm(form, "+91", "9876543210", "+91", "9876543210");
        // A valid pair brings up the consent dialog as the latest dialog; its second text holds
        // country code and number joined.
        assertTrue(TestHost.await(() -> ShadowDialog.getLatestDialog() != form));
        assertEquals("I agree to SMS alpha-numeric secret  code to: +919876543210", dialog().get(1));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestHost.await(() -> "SMS sent...".equals(ShadowToast.getTextOfLatestToast())));

        // The server keeps the code it would have sent by SMS, so the test can enter it.
        String code = server.lastOtp("+919876543210"); // what the SMS brings
        Pinview pin = form.findViewById(R.id.pinView);
        // A pin that cannot equal the real code: 1111 if the code is 0000, otherwise 0000.
        pin.setText(code.equals("0000") ? "1111" : "0000");
        assertTrue(TestHost.await(() -> "OTP Verification failed...".equals(ShadowToast.getTextOfLatestToast())));
        // A wrong pin stores nothing; only the matching pin closes the form and writes the number
        // under both keys.
        assertFalse(prefs.contains("MOBILE_NUMBER"));
        pin.setText(code);
        assertTrue(TestHost.await(() -> !form.isShowing()));
        assertEquals("+919876543210", prefs.getString("MOBILE_NUMBER", ""));
        assertEquals("+919876543210", prefs.getString("mobile_number_reg", ""));
    }

    @Test
    public void uploadStartsForWhatWaitsAndThePendingCountReportsIt() {
        login("admin", "admin123");
        DatabaseLabel db = open();
        // Two saved file records are what the pending count below reports as 2.
        db.saveFileCredentials("admin", "admin123", "/sdcard/Lorvotra-Sign/QR-1.jpg", "signature");
        db.saveFileCredentials("admin", "admin123", "/sdcard/Lorvotra-Sign/QR-2.jpg", "signature");
        db.close();
        SmartDnaLibrary.getInstance().uploadData(host);
        ControllerActivity controller = next(host, ControllerActivity.class);
        // started() skips any other services started along the way and returns the NetworkService
        // intent.
        assertEquals(4, started(NetworkService.class).getIntExtra("fromWhere", -1));
        assertEquals("D (0) F (2)", SmartDnaLibrary.getInstance().getPendingCount());

        // A connectivity check aimed at the dead port makes the library see the device as offline,
        // so the bell only toasts and starts no service.
        prefs.edit().putString("connectivity_check", "127.0.0.1:1").commit();
        controller.findViewById(R.id.uploadPendingBell).performClick();
        assertEquals("You are offline, try uploading again once online.", ShadowToast.getTextOfLatestToast());
        assertNull(started(NetworkService.class));
    }

    @Test
    public void recordsOfAnotherCompanyCanBeDeleted() {
        login("admin", "admin123");
        DatabaseLabel db = open();
        // A queued record under a company other than the logged-in one makes the upload screen
        // show the Attention dialog.
        db.addToServerQueue("A100", 1, 2, 3, 4, 5, 6, "", 0, "", "", 1, 0, "Registered", "admin", "", "", "", "",
                "none", "othercorp", "", "", "", 0, 0, 0, "");
        SmartDnaLibrary.getInstance().uploadData(host);
        next(host, ControllerActivity.class);
        assertEquals("Attention", dialog().get(0));
        press(DialogInterface.BUTTON_NEGATIVE); // Delete Records
        // Delete Records empties the whole queue.
        assertTrue(db.queueEmpty());
        db.close();
    }

    @Test
    public void logoutClosesTheScreenAndEndsTheLogin() {
        login("admin", "admin123");
        SmartDnaLibrary.getInstance().uploadData(host);
        ControllerActivity controller = next(host, ControllerActivity.class);
        controller.findViewById(R.id.logoutButton).performClick();
        assertEquals(List.of("Logout", "Do you really want to logout?", "Yes", "No"), dialog());
        press(DialogInterface.BUTTON_POSITIVE); // No
        // Answering No leaves the controller open, so the same button can be tapped again.
        assertFalse(controller.isFinishing());
        controller.findViewById(R.id.logoutButton).performClick();
        press(DialogInterface.BUTTON_NEGATIVE); // Yes
        assertTrue(controller.isFinishing());
        // Logout clears the login, so a later verify is refused with 403 as before any login.
        assertFalse(SmartDnaLibrary.getInstance().isLoginDone());
        SmartDnaLibrary.getInstance().verify(host);
        assertEquals(List.of(403), codes());
    }

    @Test
    public void locationIsFetchedOnlyOnline() {
        login("admin", "admin123");
        SmartDnaLibrary.getInstance().uploadData(host);
        ControllerActivity controller = next(host, ControllerActivity.class);
        TextView address = controller.findViewById(R.id.current_address);
        // 3 is the platform's high-accuracy location mode, which turns location on for the fetch.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        controller.findViewById(R.id.getLoc).performClick();
        // the fused location gives nothing here: after its 5 s the fetch is recorded, the place stays unknown
        assertTrue(TestHost.await(() -> prefs.contains("recent_lfetch_time")));
        assertEquals("Unknown location, touch gps icon to set current location.", address.getText().toString());
        // Online, a fetch that finds no place shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("connectivity_check", "127.0.0.1:1").commit();
        controller.findViewById(R.id.getLoc).performClick();
        // Offline, the tap toasts and opens the form that enterLocation fills in.
        assertEquals("Device is offilne, can't fetch location.", ShadowToast.getTextOfLatestToast());
        // offline it is typed in: a latitude beyond 90 is refused, a real place kept
        assertEquals("Invalid location, try again.", enterLocation("91", "77.59"));
        assertEquals("Invalid location, try again.", enterLocation("12.97", "east"));
        enterLocation("12.97", "77.59");
        assertEquals("12.97, 77.59", address.getText().toString());
        // A kept place is stored as float coordinates and as the text shown on screen.
        assertEquals(12.97f, prefs.getFloat("lat", 0), 0.001f);
        assertEquals("12.97, 77.59", prefs.getString("current_location", null));
    }

    private static String enterLocation(String latitude, String longitude) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The two fields are taken as the first two children of the first view inside the dialog's
        // custom area.
        LinearLayout form = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(latitude);
        ((EditText) form.getChildAt(1)).setText(longitude);
        // Reset, so a submit that shows no toast returns null rather than an earlier toast.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void login(String user, String password) {
        // Every login here uses the same company name that the database checks pass.
        TestHost.login(app, "examplecorp", user, password);
    }

    private List<Integer> codes() {
        // Response codes of all results sent to the host, in the order they arrived.
        List<Integer> codes = new ArrayList<>();
        for (ScanData data : host.results) {
            codes.add(data.getResponseCode());
        }
        return codes;
    }

    /** Starts the screen the given one asked for, as Android would, and lets ControllerActivity open its job (400 ms). */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with a NullPointerException if nothing was started, or with an assertion error if
        // a different class was started.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, intent).setup().get();
        // The extra 100 ms over the job's delay is margin, so the job has surely run when the
        // screen is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return screen;
    }

    /** The next service started of that class, the others passed over; null if none. */
    private Intent started(Class<?> cls) {
        Intent intent;
        // Each call takes intents off the started-service queue, so a service passed over here
        // cannot be found by a later call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private SettingsActivity openSettings() {
        SmartDnaLibrary.getInstance().openSettings(host);
        ControllerActivity controller = next(host, ControllerActivity.class);
        // For settings, the controller hands off and finishes at once.
        assertTrue(controller.isFinishing());
        return next(controller, SettingsActivity.class);
    }

    private static CharSequence[] scannerModes(SettingsActivity settings) {
        // Entry values rather than labels, so the operator check compares stored values such as
        // regular.
        return ((ListPreference) settings.findPreference("scanner_mode")).getEntryValues();
    }

    /** A tap on the preference's row of the list. */
    private static void click(PreferenceActivity settings, String key) {
        // Finds the row that holds the preference and clicks it through the screen as a tap on the
        // list would; a key with no row clicks nothing.
        for (int i = 0; i < settings.getPreferenceScreen().getRootAdapter().getCount(); i++) {
            if (settings.findPreference(key) == settings.getPreferenceScreen().getRootAdapter().getItem(i)) {
                settings.getPreferenceScreen().onItemClick(settings.getListView(), null, i, i);
            }
        }
    }

    private void fetch(SettingsActivity settings, String codes) {
        // Opens the offline-barcode dialog, types the comma-separated codes and taps fetch.
        click(settings, "offline_barcode");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.idField)).setText(codes);
        dialog.findViewById(R.id.fetch).performClick();
    }

    private static String confirm(Dialog form, String code, String number, String code2, String number2) {
        ((EditText) form.findViewById(R.id.countryCode)).setText(code);
        ((EditText) form.findViewById(R.id.numberField)).setText(number);
        ((EditText) form.findViewById(R.id.countryCode2)).setText(code2);
        ((EditText) form.findViewById(R.id.numberField2)).setText(number2);
        // Reset, so a confirm that toasts nothing returns null instead of an earlier toast.
        ShadowToast.reset();
        form.findViewById(R.id.confMNumber).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private DatabaseLabel open() {
        // Opened for the caller, which must close it.
        DatabaseLabel db = new DatabaseLabel(app);
        db.open();
        return db;
    }

    /** The texts the latest dialog shows. */
    private static List<String> dialog() {
        List<String> texts = new ArrayList<>();
        // Collects texts in view-tree order, skipping hidden views with their children, and empty
        // texts.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so its children are not read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the work the click posted finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
