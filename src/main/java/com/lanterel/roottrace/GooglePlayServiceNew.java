package com.lanterel.roottrace;

import android.app.Activity;

// SKELETON: to be written.
public class GooglePlayServiceNew {
    public GooglePlayServiceNew(Activity activity) {
    }
}
