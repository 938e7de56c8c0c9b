package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.content.Context;

// SKELETON: members only, to be written.
public class SignatureActivity extends Activity {
    public static void UploadImage(Context context, String path, String user, String password, boolean fromActivity) {
    }
}
