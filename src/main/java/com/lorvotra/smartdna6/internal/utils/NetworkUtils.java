/*
 * Answers device-state questions from a Context: whether the app should treat the network as
 * usable, and whether automatic date/time and time zone are both enabled. isOnline combines a demo
 * flag from the default shared preferences, the active network type and a socket probe to a host
 * and port read from preferences.
 */
package com.lorvotra.smartdna6.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lorvotra.smartdna6.internal.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetworkUtils {

	Location location;

	public static boolean isOnline(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean demo = prefs.getBoolean("demo", false);
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		boolean isOnline = false;
		// Demo mode returns false without looking at the network at all.
		if (demo) {
			Log.i("Offline Login Response", "user logged in offline mode");
		} else if (activeInfo != null && activeInfo.isConnected()) {

			// Only Wi-Fi and mobile set the result to true; other connected types stay false but
			// are still probed, so they never report online.
			if ((activeInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
				Log.i("Offline Login Response", "user logged in online mode");
				isOnline = true;
			} else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				Log.i("Offline Login Response", "user logged in online mode");
				isOnline = true;
			} else {
				Log.i("Offline Login Response", "user logged in offline mode");

			}

			// check that the server is reachable; on the main thread the check is skipped
			Socket sock = new Socket();
			try {
				// The preference must be host:port; a value without a colon or with a non-numeric
				// port throws here and is caught below as offline.
				String[] probe = prefs.getString("connectivity_check", "www.connectivity-check.example:80").split(":");
				SocketAddress socketAddress = new InetSocketAddress(probe[0], Integer.parseInt(probe[1]));
				// Waits at most 2000 ms for the TCP connect; a refused or timed-out connection
				// returns false at once.
				sock.connect(socketAddress, 2000);
			} catch (NetworkOnMainThreadException e) {
			} catch (Exception e) {
				isOnline = false;
				return isOnline;
			} finally {
				try {
					sock.close();
				} catch (IOException e) {
				}
			}

		}

		return isOnline;

	}

	public static boolean getAutoTimeStatus(Context context) {
		int autoTimeOn, autoTimeZoneOn;
		final int STATUS_ON = 1;
		// Up to API 16 these flags live in Settings.System and later in Settings.Global; a missing
		// setting reads as 0, which counts as off.
		if (Build.VERSION.SDK_INT <=Build.VERSION_CODES.JELLY_BEAN) {
			autoTimeOn = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0);
			autoTimeZoneOn = Settings.System.getInt(context.getContentResolver(),Settings.System.AUTO_TIME_ZONE, 0);
		} else {
			autoTimeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
			autoTimeZoneOn = Settings.Global.getInt(context.getContentResolver(),Settings.Global.AUTO_TIME_ZONE, 0);
		}
		Log.i("NetworkUtils","sdk version, autoTimeOn and autoTimeZoneOn: "+Build.VERSION.SDK_INT + ","+autoTimeOn + " & "+autoTimeZoneOn);
		return (autoTimeOn == STATUS_ON && autoTimeZoneOn == STATUS_ON);
	}

}
