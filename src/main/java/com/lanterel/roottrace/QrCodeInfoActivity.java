package com.lanterel.roottrace;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written.
public class QrCodeInfoActivity extends AppCompatActivity {
}
