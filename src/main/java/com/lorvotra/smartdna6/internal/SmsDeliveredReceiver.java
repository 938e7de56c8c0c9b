/*
 * Shows a short toast for an SMS delivery report, read from the broadcast's result code.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

public class SmsDeliveredReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getResultCode gives the code set by the broadcast's sender, not an intent extra.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                ToastUtils.showToast(context, "SMS delivered", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                break;
            case Activity.RESULT_CANCELED:
                ToastUtils.showToast(context, "SMS not delivered", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                break;
            // Result codes other than OK and CANCELED show nothing.
            default:
                break;
        }

    }
}
