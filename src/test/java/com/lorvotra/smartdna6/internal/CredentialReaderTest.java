/*
 * Feeds synthetic NV21 frames drawn by LabelFrames through CredentialReader.execute on a live
 * ScanActivity and checks the MatchResult. The distances (D1–D3, j1–j3), hybrid values (H1–H3),
 * angle and reference distance must stay within tolerance however the label is placed, yet change
 * when a printed mark moves. Frames it cannot measure must give a status or null, with a toast,
 * snackbar or dialog saying why. setUp resets static fields of CredentialReader, since they carry
 * over from one reader to the next.
 */
package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lorvotra.smartdna6.R;
import com.quatano.tracker.DecodeHandler;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CredentialReaderTest {
    /**
     * The frame size LabelFrames draws at and the reader is built with.
     */
    private static final int W = LabelFrames.WIDTH, H = LabelFrames.HEIGHT;
    /**
     * Hybrid values get one unit more slack than distances: 0.5 for distances, 1.5 for hybrid
     * values.
     */
    private static final double TOLERANCE = 0.5, HYBRID = TOLERANCE + 1.0;
    private ScanActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The reader's snackbar goes on activity.cor, so the test sets its own layout there to
        // search for the snackbar text.
        activity.cor = new CoordinatorLayout(activity);
        CredentialReader.showdialogbox = 0;
        CredentialReader.setCountersZero();
    }

    @Test
    public void sameLabelReadsAlikeAtAnyHeightTurnAndPlaceAndMovedMarksDoNot() {
        LabelFrames.Label label = LabelFrames.Label.sample();
        // The sample label read once gives the reference values that the other readings are
        // compared with.
        MatchResult first = read(label);
        assertTrue(first.labelFound && first.orrDecoded && first.referenceFound);
        assertEquals(MatchResult.MATCH_CREDENTIAL_REGISTERED, first.status);
        // the printed places, in mm and degrees from the reference
        assertArrayEquals(new double[]{7.0, 4.8, 8.2, 4.4, 8.0, 6.2, 55, 9.0},
                new double[]{first.getD1(), first.getD2(), first.getD3(), first.j1, first.j2, first.j3,
                        first.getAngle(), first.refcendist}, 0.1);
        // Three other placements of the same label must give the same status, the distances within
        // TOLERANCE and the hybrid values within HYBRID.
        for (LabelFrames.Label seen : new LabelFrames.Label[]{label.at(80, 37, 10, -20),
                label.at(150, 200, -15, 5), label.at(160, 290, 0, 0)}) {
            MatchResult again = read(seen);
            assertEquals(MatchResult.MATCH_CREDENTIAL_REGISTERED, again.status);
            assertArrayEquals(d(first), d(again), TOLERANCE);
            assertArrayEquals(h(first), h(again), HYBRID);
        }
        // a large dot 1 mm outwards, a medium one 1 mm outwards, a large one 1.5 mm sideways
        assertEquals(first.getD1() + 1, read(label.moved(0, 0.57, 0.82)).getD1(), 0.1);
        // A 1 mm move of another mark must change j1 by more than the distance tolerance.
        assertTrue(read(label.moved(3, 0, 1)).j1 - first.j1 > TOLERANCE);
        // The shift (-0.51, -1.41) has length ≈ 1.5 mm. The distances stay within tolerance, so
        // only H2 shows this sideways move.
        MatchResult sideways = read(label.moved(1, -0.51, -1.41));
        assertArrayEquals(d(first), d(sideways), TOLERANCE);
        assertTrue(Math.abs(sideways.getH2() - first.getH2()) > HYBRID);
    }

    @Test
    public void framesItCannotMeasureSayWhy() {
        LabelFrames.Label label = LabelFrames.Label.sample();
        // A frame with only the "LOT-0042" code and no label gives no result at all.
        assertNull(read(LabelFrames.nv21("LOT-0042", null, W, H)));

        // From too far the code is decoded but the label is not found, and the toast asks for less
        // height.
        MatchResult far = read(label.at(60, 0, 0, 0));
        assertEquals(MatchResult.MATCH_HEIGHT_INVALID, far.status);
        assertTrue(far.orrDecoded && !far.labelFound);
        assertEquals("Reduce Height of Scanning ", ShadowToast.getTextOfLatestToast());
        // Too near gives the same status, but the toast asks for more height.
        MatchResult near = read(label.at(185, 0, 0, 0));
        assertEquals(MatchResult.MATCH_HEIGHT_INVALID, near.status);
        assertEquals("Increase Height of Scanning ", ShadowToast.getTextOfLatestToast());

        // Without its reference the label is reported as not found, with MATCH_REF_ERROR.
        MatchResult noReference = read(label.withoutReference());
        assertEquals(MatchResult.MATCH_REF_ERROR, noReference.status);
        assertFalse(noReference.labelFound || noReference.referenceFound);
        // the Snackbar adds its view from the main looper
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar text can only be found after the main looper has run.
        TextView shown = activity.cor.findViewById(R.id.snackbar_text);
        assertEquals(" Reference not found!, May try keeping Phone parallel to Label ", shown.getText().toString());

        // The W*H luma bytes stay 0 (black) and the rest are 128, neutral chroma, so the frame is
        // all dark; the reader gives null and asks for the flash.
        byte[] dark = new byte[W * H * 3 / 2];
        Arrays.fill(dark, W * H, dark.length, (byte) 128);
        assertNull(read(dark));
        assertEquals(" Check if Flash is On ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceThatHasPassedOrCannotBeReadStopsTheReading() {
        // A past date stops the reading before any result and shows the expired dialog.
        prefs().putString("license_valid_until", "2001-01-01").commit();
        assertNull(read(LabelFrames.Label.sample()));
        assertEquals("LICENSE EXPIRED", dialogTitle());

        // Reset again, as in setUp, before the second licence case.
        CredentialReader.showdialogbox = 0;
        // A value that does not parse as a date gives the load error dialog instead.
        prefs().putString("license_valid_until", "next year").commit();
        assertNull(read(LabelFrames.Label.sample()));
        assertEquals("LICENSE LOAD ERROR", dialogTitle());

        // A future date lets the same label read normally.
        prefs().putString("license_valid_until", "2999-01-01").commit();
        assertEquals(MatchResult.MATCH_CREDENTIAL_REGISTERED, read(LabelFrames.Label.sample()).status);
    }

    private MatchResult read(LabelFrames.Label label) {
        return read(LabelFrames.nv21("LOT-0042", label, W, H));
    }

    private MatchResult read(byte[] frame) {
        // Each reading uses a new reader; the frame is converted with height passed before width.
        return new CredentialReader(activity, SettingsHelper.getInstance(activity), activity.viewfinderView, W, H)
                .execute(DecodeHandler.transNV21ToIplImage(frame, H, W));
    }

    private static double[] d(MatchResult r) {
        return new double[]{r.getD1(), r.getD2(), r.getD3(), r.j1, r.j2, r.j3};
    }

    private static double[] h(MatchResult r) {
        return new double[]{r.getH1(), r.getH2(), r.getH3()};
    }

    private android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity).edit();
    }

    /**
     * Asserts the latest alert dialog is showing, then returns the text of its R.id.title view.
     */
    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }
}
