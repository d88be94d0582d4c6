/*
 * Tests for RoiConfig's file-based settings under Robolectric. Before each test, newProcess resets
 * RoiConfig's static fields so the test starts as if in a fresh process. HostDevice then grants or
 * withholds all-files access before load is called. The tests check that folders are created only
 * when access is granted, that legacy SharedPreferences move into Roi.properties a single time,
 * and how setCurrentId normalises the id it is given.
 */
package app.daynight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import host.HostDevice;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoiConfigTest {
    private Context context;

    /**
     * The RoiConfig fields are static and outlive a test, so a later test would see a loaded flag
     * and values left by an earlier one; clearing them here makes load read from scratch.
     */
    @Before
    public void newProcess() {
        context = RuntimeEnvironment.getApplication();
        RoiConfig.loaded = false;
        RoiConfig.values = Collections.emptyMap();
        RoiConfig.currentId = "01";
    }

    /**
     * The legacy store that load migrates from; the test reads it to confirm it was emptied.
     */
    private SharedPreferences legacy() {
        return context.getSharedPreferences("gtlpr_roi", Context.MODE_PRIVATE);
    }

    @Test
    public void withoutAllFilesAccessNothingLoadsWithItFoldersAndIdFoldersAreMade() throws Exception {
        HostDevice.allFilesAccess(false);
        // Without access, both load and setCurrentId report failure rather than creating anything.
        assertFalse(RoiConfig.load(context));
        assertFalse(RoiConfig.setCurrentId("7"));

        HostDevice.allFilesAccess(true);
        assertTrue(RoiConfig.load(context));
        // After a successful load, each listed subfolder, including the nested Log ones, exists.
        for (String dir : new String[] {"Config", "Log/Event", "Log/Recognition", "Log/Communication",
                "GTImage", "GTImage_OK", "GTImage_No"}) {
            assertTrue(dir, RoiConfig.getSubDir(dir).isDirectory());
        }
        // "7" is padded to "07", and a folder of that name is made under each of the three image
        // folders.
        assertTrue(RoiConfig.setCurrentId("7"));
        assertEquals("07", RoiConfig.currentId);
        for (String dir : new String[] {"GTImage", "GTImage_OK", "GTImage_No"}) {
            assertTrue(dir, new File(RoiConfig.getSubDir(dir), "07").isDirectory());
        }
    }

    @Test
    public void legacyPreferencesMoveIntoRoiPropertiesOnceAndAreDeleted() throws Exception {
        HostDevice.allFilesAccess(true);
        // "other" is not a key that migration copies, and loop_shape is stored as an int but read
        // back from the file as the string "2".
        legacy().edit().putString("motion_points", "1,2;3,4").putInt("loop_shape", 2)
                .putString("mask_shape", "box").putString("other", "x").commit();
        assertTrue(RoiConfig.load(context));
        final Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(RoiConfig.getConfigDir(), "Roi.properties"))) {
            saved.load(in);
        }
        assertEquals("1,2;3,4", saved.getProperty("motion_points"));
        assertEquals("2", saved.getProperty("loop_shape"));
        assertFalse(saved.containsKey("other"));
        assertTrue(legacy().getAll().isEmpty());
        assertEquals(2, RoiConfig.getInt("loop_shape"));
        // "box" under an int key reads as 0, and a key absent from both sources reads as an empty
        // string.
        assertEquals(0, RoiConfig.getInt("mask_shape"));
        assertEquals("", RoiConfig.getValue("recognition_points"));

        // A later process reads the file; preferences written since are not migrated again.
        newProcess();
        // This value is written after the first migration and is ignored, because load now reads
        // the existing file.
        legacy().edit().putString("motion_points", "9,9").commit();
        assertTrue(RoiConfig.load(context));
        assertEquals("1,2;3,4", RoiConfig.getValue("motion_points"));
    }

    @Test
    public void setCurrentIdPadsToTwoDigitsAndFallsBackTo01() throws Exception {
        HostDevice.allFilesAccess(true);
        // Ids are trimmed and padded to at least two digits, and longer ones are kept. Negative,
        // non-numeric, empty, null and overflowing input all fall back to "01", and setCurrentId
        // still returns true for them.
        final String[][] cases = {{"7", "07"}, {" 12 ", "12"}, {"123", "123"}, {"0", "00"},
                {"-3", "01"}, {"abc", "01"}, {"", "01"}, {null, "01"}, {"99999999999999999999", "01"}};
        for (String[] c : cases) {
            // Seeding "xx" proves that each case actually wrote currentId, even when the expected
            // result is the fallback.
            RoiConfig.currentId = "xx";
            assertTrue(c[0], RoiConfig.setCurrentId(c[0]));
            assertEquals(c[0], c[1], RoiConfig.currentId);
        }
    }
}
