/*
 * Posts one high-priority notification with expanded big-text content whose tap opens
 * ControllerActivity. On Android 8.0 and later the channel is created before posting, since a
 * notification sent to a channel that does not exist is not shown there.
 */
package com.lorvotra.smartdna6.internal.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.ControllerActivity;

public class NotificationUtils {

	public static void Notification(Context context, String message, String title) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "smartDNA");
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(
				context, ControllerActivity.class), PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
		bigText.bigText(message);

		bigText.setBigContentTitle(title);

		mBuilder.setContentIntent(contentIntent);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setPriority(Notification.PRIORITY_HIGH);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setStyle(bigText);
		// Tapping opens the activity but leaves the notification in place.
		mBuilder.setAutoCancel(false);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("smartDNA", "Loyalty Distribution", NotificationManager.IMPORTANCE_MAX);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		// The fixed id 0 makes each call replace the previous notification rather than add
		// another.
		mNotificationManager.notify(0, mBuilder.build());
	}
}
