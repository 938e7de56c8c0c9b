/*
 * Reports a scan outcome by broadcasting an intent whose action is the caller-supplied receiver
 * id, carrying barcode and status, then finishes the calling activity, so context must be an
 * Activity.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ResultProvider {
    public static void broadcastResult(Context context, String barcode, String status, String resultReceiverId) {
        Log.i("RESULTRECEIVERID", "result receiver id final " + resultReceiverId);

        Intent intent = new Intent();
        intent.setAction(resultReceiverId);
        intent.putExtra("barcode", barcode);
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
        ((Activity) context).finish();
    }
}
