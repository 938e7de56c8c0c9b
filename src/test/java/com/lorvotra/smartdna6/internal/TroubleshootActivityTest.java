/*
 * Stores an admin login in preferences, opens SettingsActivity and clicks its help entry. It then
 * starts TroubleshootActivity from the intent Settings launched and checks that the pager has four
 * pages, the first titled "Clean the camera lens". Finishing it must set enter_from_right as the
 * pending enter animation.
 */
package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorvotra.smartdna6.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootActivityTest {

    @Test
    public void helpOpensFromSettingsAndReturnsThere() {
        // a logged-in user; micro_labels as after a first visit (SettingsActivity.java:372-374)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("userType", "admin").putString("userName", "admin")
                .putString("micro_labels", "none").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tvhelp).performClick();
        // Robolectric records the started intent instead of launching the activity, so the test
        // builds TroubleshootActivity itself below.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(TroubleshootActivity.class.getName(), intent.getComponent().getClassName());

        TroubleshootActivity help = Robolectric.buildActivity(TroubleshootActivity.class, intent).setup().get();
        ViewPager pager = help.findViewById(R.id.help_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Clean the camera lens", ((TextView) pager.getChildAt(0).findViewById(R.id.title)).getText());
        help.finish();
        assertEquals(R.anim.enter_from_right, shadowOf(help).getPendingTransitionEnterAnimationResourceId());
    }
}
