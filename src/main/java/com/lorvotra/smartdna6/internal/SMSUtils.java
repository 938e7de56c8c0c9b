/*
 * Sends a text to one number in as many parts as needed and reports each part's send result
 * through a short-lived receiver. Delivery reports go to SmsDeliveredReceiver. The class also
 * makes random numeric tokens.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.security.SecureRandom;
import java.util.ArrayList;

public class SMSUtils {

    public static void sendSMS(final Context context, String mobileNumber, String message) {

        String SENT = "SMS_SENT";


        // Filled after the receiver is registered but before sending, so its size equals the part
        // count by the time any result arrives.
        final ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>();
        final ArrayList<PendingIntent> deliPIList = new ArrayList<PendingIntent>();

        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), PendingIntent.FLAG_IMMUTABLE);
        // An explicit intent to SmsDeliveredReceiver, so delivery reports go to that class rather
        // than the receiver below.
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
                new Intent(context, SmsDeliveredReceiver.class), PendingIntent.FLAG_IMMUTABLE);

        // on the application, as the caller may close first; it goes after the last part's result
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            // Counts one broadcast per part, e.g. a text split into 3 parts unregisters on the
            // third result.
            int results;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (++results == sentPIList.size()) {
                    context.unregisterReceiver(this);
                }
                // Codes not listed still count toward results but show nothing.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        ToastUtils.showToast(context, "SMS Sent", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                        Log.i("Sms Sent Receiver " , "SMS Sent");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        ToastUtils.showToast(context, "SMS generic failure", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                        Log.i("Sms Sent Receiver " , "SMS generic failure");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        ToastUtils.showToast(context, "SMS no service", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                        Log.i("Sms Sent Receiver " , "SMS no service");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        ToastUtils.showToast(context, "SMS null PDU", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                        Log.i("Sms Sent Receiver " , "SMS null PDU");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        ToastUtils.showToast(context, "SMS radio off", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                        Log.i("Sms Sent Receiver " , "SMS radio off");
                        break;
                }
            }
        }, new IntentFilter(SENT));
        try {
            SmsManager smgr = SmsManager.getDefault();

            ArrayList<String> messageParts = smgr.divideMessage(message);

            for (int i = 0; i < messageParts.size(); i++) {
                sentPIList.add(i, sentPI);
                deliPIList.add(i, deliveredPI);
            }

            // Any exception from the SMS manager is printed and swallowed, so callers get no sign
            // of failure.
            smgr.sendMultipartTextMessage(mobileNumber, null, messageParts, sentPIList, deliPIList);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static String generateUniqueToken() {
        final SecureRandom random = new SecureRandom();
        int rand = 0;
        // nextInt(90000000) gives 0 to 89,999,999, and adding 100,000 yields 100,000 to
        // 90,099,999, a 6- to 8-digit decimal string such as "100000" at the low end.
        rand = random.nextInt(90000000) + 100000;
        return String.valueOf(rand);
    }

}
