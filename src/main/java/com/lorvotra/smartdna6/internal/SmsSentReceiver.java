/*
 * Shows a short toast naming the outcome of an SMS send, matched from the broadcast's result code
 * against Activity.RESULT_OK and four SmsManager error codes.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

public class SmsSentReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // There is no default branch: any other code, including other SmsManager errors, shows no
        // toast.
        switch (getResultCode())
        {
            case Activity.RESULT_OK:
                // Every branch passes the same toast type and the value 1000; only the text
                // differs.
                ToastUtils.showToast(context, "SMS Sent", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                ToastUtils.showToast(context, "SMS generic failure", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                ToastUtils.showToast(context, "SMS no service", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                ToastUtils.showToast(context, "SMS null PDU", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                ToastUtils.showToast(context, "SMS radio off", ToastUtils.TOAST_TYPE_SUCCESS, 1000);
                break;
        }

    }
}
