/*
 * Drives the library's login, web-service helper and OTP calls against a ReplacementServer started
 * fresh for each test on a local port, with the library's host settings pointed at it by TestHost.
 * Each test logs in through TestHost.login, which waits for the library's callback and returns
 * "success" or the failure message. It then checks what that left in the default shared
 * preferences ("userType", "url"), in the app database or in the server. Robolectric only records
 * the services a login starts, so the offline test builds and runs them by hand.
 */
package com.lorvotra.smartdna6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.internal.InitScannerService;
import com.lorvotra.smartdna6.internal.LoadProfileService;
import com.lorvotra.smartdna6.internal.LoginService;
import com.lorvotra.smartdna6.internal.WebserviceHelper;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.ReplacementServer;

/** The library's own client code against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * The Robolectric application, whose default shared preferences the library writes during
     * login and the tests read back through prefs.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ReplacementServer server;

    @Before
    public void setUp() throws IOException {
        // Each test gets a new server, and config_url, dep_list_url and connectivity_check are
        // rewritten to point at it before any login.
        server = TestHost.startServer(context);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test starts its own on a fresh port.
        server.stop();
    }

    private String login(String user, String password) {
        // Defaults to examplecorp, the company the server's configuration lists.
        return login("examplecorp", user, password);
    }

    private String login(String company, String user, String password) {
        return TestHost.login(context, company, user, password);
    }

    @Test
    public void loginGivesTheRoleOrRefuses() {
        assertEquals("success", login("admin", "admin123"));
        assertEquals("admin", prefs.getString("userType", ""));
        // The stored url is the server's base URL plus "/examplecorp"; later tests build their
        // register and fetch URLs on it.
        assertEquals(server.baseUrl() + "/examplecorp", prefs.getString("url", ""));

        assertEquals("success", login("operator", "operator123"));
        assertEquals("operator", prefs.getString("userType", ""));

        assertEquals("Authentication failed.", login("admin", "wrong"));
        // A refused login leaves the library's login flag unset.
        assertFalse(SmartDnaLibrary.getInstance().isLoginDone());
        // a company the configuration does not list
        assertEquals("You are offline, try again once online!", login("othercorp", "outsider", "outsider123"));
    }

    @Test
    public void offlineLoginTrustsTheStoredUserAndTheCheckedConfig() {
        // The first login must succeed online so a user exists to be stored for the later offline
        // logins.
        login("admin", "admin123");
        // the services the login started, run as Android would: the user is stored, the profile loaded
        Intent user = shadowOf((Application) context).getNextStartedService();
        assertEquals(LoginService.class.getName(), user.getComponent().getClassName());
        // buildService(...).create() runs onCreate, and startCommand(0, 1) calls onStartCommand
        // with flags 0 and start ID 1, as Android would.
        Robolectric.buildService(LoginService.class, user).create().startCommand(0, 1);
        Intent profile = shadowOf((Application) context).getNextStartedService();
        assertEquals(LoadProfileService.class.getName(), profile.getComponent().getClassName());
        Robolectric.buildService(LoadProfileService.class, profile).create().startCommand(0, 1);
        // await advances the main looper and polls for up to 400 rounds until the profile service
        // has set profile_loaded.
        assertTrue(TestHost.await(() -> prefs.getBoolean("profile_loaded", false)));
        // the password is stored hashed, not as typed
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("smartdna.db").getPath(), null, 0)) {
            // stringForQuery returns the first column of the first row, so only the first stored
            // user's password is checked.
            assertFalse(DatabaseUtils.stringForQuery(db, "SELECT password FROM login", null).contains("admin123"));
        }

        // offline: neither the connectivity probe nor the configuration host answers
        prefs.edit().putString("connectivity_check", "127.0.0.1:1")
                .putString("config_url", "http://127.0.0.1:1/dep_list.json").commit();
        // With both hosts unreachable, the stored admin and its password decide the login.
        assertEquals("success", login("admin", "admin123"));
        assertEquals("admin", prefs.getString("userType", ""));
        assertEquals("Authentication failed.", login("admin", "wrong"));
        // The password is right, but no operator was stored in this database, so the offline login
        // refuses it.
        assertEquals("Authentication failed.", login("operator", "operator123")); // never logged in here
        prefs.edit().putString("json_MD5", "0").commit(); // the cached configuration fails its check
        // With the cached configuration failing its check, the offline login fails with the config
        // message instead of succeeding.
        assertEquals("Config load error. Connect to the Internet and try again", login("admin", "admin123"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aScanLimitThatIsNoNumberFailsTheLoginAsABadConfigDoes() {
        // ReflectionHelpers reads the server's private "template" map; the next line sets
        // examplecorp's auto_scan_limit in it to an empty string.
        Map<String, Object> config = ReflectionHelpers.getField(server, "template");
        ((Map<String, Object>) ((Map<String, Object>) config.get("dep_list")).get("examplecorp")).put("auto_scan_limit", "");
        // The library reports this bad limit with the same message it gives for an unlisted
        // company.
        assertEquals("You are offline, try again once online!", login("admin", "admin123"));
        // the service's login answers 3, as for a config that lacks a key
        Robolectric.buildService(InitScannerService.class, new Intent().putExtra("INIT_RECEIVER_ID", "init")
                .putExtra("dep_name", "examplecorp").putExtra("username", "admin").putExtra("password", "admin123"))
                .create().startCommand(0, 1);
        // The service answers by broadcast, so await waits until at least one broadcast is
        // recorded.
        assertTrue(TestHost.await(() -> !shadowOf((Application) context).getBroadcastIntents().isEmpty()));
        // getIntExtra falls back to 0, so a broadcast without LOGIN_RESPONSE fails the check
        // instead of passing as 3.
        assertEquals(3, shadowOf((Application) context).getBroadcastIntents().get(0).getIntExtra("LOGIN_RESPONSE", 0));
    }

    @Test
    public void profileImagesAreDownloaded() {
        WebserviceHelper helper = new WebserviceHelper(context, 16000, 10000);
        // The server serves a logo at /assets/logo.png, and the helper reports true for it.
        assertTrue(helper.fetchImageFromS3(server.baseUrl() + "/assets/logo.png", "verification_logo.png"));
    }

    @Test
    public void fetchAnswersTheRegisteredRecordOrNone() {
        // Logging in first stores the company URL that the register and fetch URLs are built on.
        login("admin", "admin123");
        WebserviceHelper helper = new WebserviceHelper(context, 16000, 10000);
        String url = prefs.getString("url", "");
        // The record's fields are passed in the order registerDataToUrl takes them; "Success" is
        // the helper's result for an accepted registration of QR-1.
        assertEquals("Success", helper.registerDataToUrl(url + "/register/", "QR-1", 1700000000000L,
                "1.5", "none", 0, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 30, "Registered", "admin", "0.0|0.0",
                "", "admin123", "none", "Shoes,B42", "none", "examplecorp", "", "", "", 0.1, 0.2, 0.3));
        String record = helper.fetchDataFromUrl(url + "/fetch", "admin", "admin123", "QR-1", "examplecorp", "");
        // The fetched record joins its fields with '|', and the first three are the 1.5, 2.5 and
        // 3.5 sent at registration; the record itself is the failure message.
        assertTrue(record, record.startsWith("1.5|2.5|3.5|"));
        // A code that was never registered fetches as "none".
        assertEquals("none", helper.fetchDataFromUrl(url + "/fetch", "admin", "admin123", "QR-2", "examplecorp", ""));
    }

    @Test
    public void otpIsSentAndOnlyItsCodeMatches() {
        login("admin", "admin123");
        // sendOtpApi returns 1 once the server has accepted the request for this number.
        assertEquals(1, WebserviceHelper.sendOtpApi(context, "+919876543210"));
        // lastOtp reads back the code the server issued for the number.
        String code = server.lastOtp("+919876543210");
        // The wrong code is "0000", or "1111" when the real code happens to be "0000", so it never
        // equals the real one.
        assertFalse(WebserviceHelper.otpMatchApi(context, "+919876543210", code.equals("0000") ? "1111" : "0000"));
        assertTrue(WebserviceHelper.otpMatchApi(context, "+919876543210", code));
    }
}
