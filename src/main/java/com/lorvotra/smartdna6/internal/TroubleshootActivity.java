package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.lorvotra.smartdna6.R;

/**
 * Help screen paging through the troubleshooting tips, one image with its title and text per page.
 * Opened from the settings toolbar (from_setting) and from the scanner's help.
 */
public class TroubleshootActivity extends Activity {
    boolean fromSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshoot);
        fromSetting = getIntent().getBooleanExtra("from_setting", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        int[] images = new int[]{R.drawable.help_lens, R.drawable.help_label, R.drawable.help_light, R.drawable.help_steady};
        ViewPager pager = findViewById(R.id.help_pager);
        pager.setAdapter(new ViewPagerAdapter(this, getResources().getStringArray(R.array.help_titles),
                getResources().getStringArray(R.array.help_contents), images));
    }

    @Override
    public void finish() {
        super.finish();
        // Settings slid this screen in from the left; it leaves the way settings itself does.
        if (fromSetting) {
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }
}
