/*
 * Checks pieces of the library that need no server: ScanLogActivity's list, Utils' batch rules,
 * Utils' encrypt and decrypt round trip, and MD5's check of a cached configuration file.
 * validateID records its first accepted number in the "start_point" preference, and the test reads
 * it back. isLast reads the batch from preferences, not from its arguments.
 */
package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ListView;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.MD5;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scanLogScreenInflatesItsLayout() {
        // setup() runs create, start and resume, so the layout is inflated and the list's adapter
        // set by the time it is read.
        ScanLogActivity activity = Robolectric.buildActivity(ScanLogActivity.class).setup().get();
        ListView log = activity.findViewById(R.id.error_log);
        assertNotNull(log);
        assertNotNull(log.getAdapter());
    }

    @Test
    public void batchRulesFollowTheSeries() {
        // batch A100..A104: the first scan must be one end of the batch, then step by one
        assertEquals(0, Utils.validateID(context, 5, "100", "100", "0", "A", "A"));
        // The first accepted scan of the batch is stored as start_point.
        assertEquals("100", prefs().getString("start_point", "0"));
        // 101 follows 100 by one, so the result is 0.
        assertEquals(0, Utils.validateID(context, 5, "100", "101", "100", "A", "A"));
        // 103 after 101 skips a number, so the result is 1.
        assertEquals(1, Utils.validateID(context, 5, "100", "103", "101", "A", "A"));
        // Start 100 with size 5 covers 100 to 104, so 105 is past the end and gives 1.
        assertEquals(1, Utils.validateID(context, 5, "100", "105", "104", "A", "A"));
        // The series differs (B against A), so the scan is refused with 1 even though the number
        // steps correctly.
        assertEquals(1, Utils.validateID(context, 5, "100", "101", "100", "B", "A"));
        // the code scanned last, scanned again, is a duplicate
        assertEquals(2, Utils.validateID(context, 5, "100", "101", "101", "A", "A"));

        // 104 is the batch's last number, 100 + 5 - 1, so it is still inside.
        assertTrue(Utils.insideBatch(context, 5, "100", "104", "103", "A", "A"));
        assertFalse(Utils.insideBatch(context, 5, "100", "105", "104", "A", "A"));
        // a first scan outside A100..A104 is not inside the batch
        assertFalse(Utils.insideBatch(context, 5, "100", "107", "0", "A", "A"));

        // isLast takes only the code, so batch_size and batch_start are stored first; with them
        // A104 is last and A103 is not.
        prefs().edit().putInt("batch_size", 5).putString("batch_start", "100").commit();
        assertFalse(Utils.isLast(context, "A103"));
        assertTrue(Utils.isLast(context, "A104"));
    }

    @Test
    public void audioDecryptsWithTheKeyItWasEncryptedWith() throws Exception {
        // Both key and data go in as Base64 text; the key is the Base64 of a 16-byte string.
        String key = Base64.encodeToString("0123456789abcdef".getBytes(), Base64.DEFAULT);
        String audio = Base64.encodeToString("a short recording".getBytes(), Base64.DEFAULT);
        // Decrypting with the same key must give back the exact Base64 string that was encrypted.
        assertEquals(audio, Utils.decrypt(Utils.encrypt(audio, key), key));
    }

    @Test
    public void cachedConfigIsTrustedOnlyWhileItsDigestMatches() throws IOException {
        File file = new File(context.getCacheDir(), "dep_list.json");
        write(file, "{\"dep_list\":{}}");
        String digest = MD5.calculateMD5(file);
        assertTrue(MD5.checkMD5(digest, file));
        // An empty digest never matches a real file.
        assertFalse(MD5.checkMD5("", file));
        write(file, "{\"dep_list\":{\"x\":1}}");
        // Rewriting the file with other content changes its digest, so the old digest no longer
        // matches.
        assertFalse(MD5.checkMD5(digest, file));
        // A file that does not exist gives false instead of an exception.
        assertFalse(MD5.checkMD5(digest, new File(context.getCacheDir(), "missing.json")));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
