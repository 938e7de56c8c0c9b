/*
 * Responds to a broadcast by storing network reachability under "online" in the default shared
 * preferences and, in regular scanner mode, starting NetworkService for each non-empty database
 * queue. The first queue starts it with fromWhere 6 and the second with fromWhere 4, and both can
 * start in one call.
 */
package com.lorvotra.smartdna6.internal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.DatabaseLabel;
import com.lorvotra.smartdna6.internal.NetworkService;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		DatabaseLabel db;
		Intent i;
		SharedPreferences.Editor editor;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();

		if (NetworkUtils.isOnline(context)) {

			String scannermode;
			scannermode = prefs.getString("scanner_mode", context.getResources().getString(R.string.scanner_mode_regular));
			// When online in any other scanner mode, no queue is checked and "online" keeps its
			// previously stored value.
			if(scannermode.equals(context.getResources().getString(R.string.scanner_mode_regular))) {

				db = new DatabaseLabel(context);
				db.open();

				if (!db.queueEmpty()) {
					i = new Intent(context, NetworkService.class);
					i.putExtra("fromWhere", 6);
					context.startService(i);
				}
				if (!db.queue2Empty()) {
					i = new Intent(context, NetworkService.class);
					i.putExtra("fromWhere", 4);
					context.startService(i);
				}
				db.close();
				editor.putBoolean("online", true);

			}

		} 
				else {
			editor.putBoolean("online", false);
		}
		editor.commit();
	}


}
