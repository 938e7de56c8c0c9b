package com.lanterel.roottrace;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tips for scanning a QR code, opened from the tips card of the entry screen.
 */
public class GeneralInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_info);
    }
}
