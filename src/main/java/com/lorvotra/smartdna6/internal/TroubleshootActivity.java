package com.lorvotra.smartdna6.internal;

import android.app.Activity;

// SKELETON: to be written.
public class TroubleshootActivity extends Activity {
}
