/*
 * Robolectric tests of the result screen shown after an optical scan. The screen loads the
 * captured image named by the f2 extra and matches it in the background; the outcome is the text
 * in orrVerRes once it starts with "Result:". A registration passes the label's colour profile to
 * a service as resultAngle, and verifications compare a new image's profile with that value.
 * Separate tests cover a missing image file and a screen destroyed while its progress dialog
 * shows.
 */
package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.TestHost;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowOrrActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Red and blue stripes match the profile registered from the same colours, six other colours
     * give Duplicate, and an all-black stripe gives Scanning in dark.
     */
    @Test
    public void theScannedColourProfileMustMatchTheRegisteredOne() throws Exception {
        ShowOrrActivity registration = show("Registered", 0, Color.RED, Color.BLUE);
        assertEquals("Result:Label credentials registered successfuly.", result(registration));
        // Skipping starts the service that carries the registered profile; -1 is read if the extra
        // is absent.
        registration.findViewById(R.id.skipBtn).performClick();
        // the label's colour profile is registered as its angle
        double profile = shadowOf(app).getNextStartedService().getDoubleExtra("resultAngle", -1);

        assertEquals("Result:Original Label", result(show("Verified", profile, Color.RED, Color.BLUE)));
        assertEquals("Result:Duplicate Label", result(show("Verified", profile, Color.GREEN, Color.YELLOW,
                Color.CYAN, Color.MAGENTA, Color.ORANGE, new Color(128, 0, 255))));
        assertEquals("Result:Scanning in dark", result(show("Verified", profile, Color.BLACK)));
    }

    @Test
    public void aMissingImageIsNoDuplicate() {
        // The file is never written, so the message names its path.
        File missing = new File(app.getCacheDir(), "missing.png");
        ShowOrrActivity verification = Robolectric.buildActivity(ShowOrrActivity.class, verification(missing)).setup().get();
        assertEquals("Result:" + missing.getPath() + " not found", result(verification));
    }

    @Test
    public void theProgressDialogGoesWithTheScreen() {
        // the screen is destroyed (e.g. turned) while its matching still runs
        ActivityController<ShowOrrActivity> screen = Robolectric.buildActivity(ShowOrrActivity.class,
                verification(new File(app.getCacheDir(), "missing.png"))).create();
        Dialog progress = ShadowDialog.getLatestDialog();
        screen.destroy();
        assertFalse(progress.isShowing());
        result(screen.get());
    }

    private Intent verification(File image) {
        return new Intent(app, ShowOrrActivity.class).putExtra("f2", image.getPath()).putExtra("barcode", "A100")
                .putExtra("status", "Verified");
    }

    /** The result screen for a captured label image: white, with a stripe of each colour. */
    private ShowOrrActivity show(String status, double fetchAngle, Color... stripes) throws Exception {
        // A 200x200 white image with the stripes across a 160-pixel band starting at x=20.
        BufferedImage label = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = label.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 200);
        for (int i = 0; i < stripes.length; i++) {
            g.setColor(stripes[i]);
            // Each stripe is 160/n pixels wide, using integer division: two stripes span 20–99 and
            // 100–179, while six are 26 pixels each, leaving a 1-pixel white gap at the right
            // edge.
            g.fillRect(20 + i * 160 / stripes.length, 20, 160 / stripes.length, 160);
        }
        File file = new File(app.getCacheDir(), "label.png");
        ImageIO.write(label, "png", file);
        // Each call overwrites the same file, so each screen reads the image built just before it.
        return Robolectric.buildActivity(ShowOrrActivity.class, new Intent(app, ShowOrrActivity.class)
                .putExtra("f2", file.getPath()).putExtra("barcode", "A100").putExtra("fromWhere", 2)
                .putExtra("status", status).putExtra("fetchAngle", fetchAngle)).setup().get();
    }

    private static String result(ShowOrrActivity activity) {
        TextView result = activity.findViewById(R.id.orrVerRes);
        // The result text is set after background matching, so it is polled until the prefix
        // appears.
        assertTrue(TestHost.await(() -> result.getText().toString().startsWith("Result:")));
        return result.getText().toString();
    }
}
