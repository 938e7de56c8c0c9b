package com.lorvotra.smartdna6;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/**
 * The host's part in tests: the replacement server on a free local port, the library's host
 * settings pointed at it, as a host app would set them, and a signed install.
 */
public final class TestHost {

    private TestHost() {
    }

    public static ReplacementServer startServer(Context context) throws IOException {
        ReplacementServer server = ReplacementServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("config_url", server.baseUrl() + "/dep_list.json")
                .putString("dep_list_url", server.baseUrl() + "/dep_list.json")
                .putString("connectivity_check", "127.0.0.1:" + server.port())
                .commit();
        // installed apps are signed; the OTP request sends the signature's hash
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature("0123456789abcdef")};
        return server;
    }

    /** Lets time pass on the main looper until the condition holds, while background threads work. */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The host app's login: "success", or the message of the library's failure. */
    public static String login(Context context, String company, String user, String password) {
        List<String> outcome = new ArrayList<>();
        new SmartDnaLibrary.Builder(context).setCompanyName(company).setUserName(user)
                .setPassword(password).setPopupToggle(false)
                .setFlashToggle(SmartDnaLibrary.FlashToggle.SHOW)
                .setLibraryLog(SmartDnaLibrary.LibraryLOG.DISABLE)
                .build(true, new SmartDnaLibrary.OnLoginComplete() {
                    @Override
                    public void onLoginSuccess() {
                        outcome.add("success");
                    }

                    @Override
                    public void onLoginFailure(String message) {
                        outcome.add(message);
                    }
                });
        if (!await(() -> !outcome.isEmpty())) {
            throw new AssertionError("no login outcome");
        }
        return outcome.get(0);
    }
}
