/*
 * Keeps region-of-interest settings in a properties file in a Config folder under the app's
 * external-storage folder and publishes them as an immutable map behind volatile fields, so
 * readers never lock. load must succeed before getValue and getInt return anything but defaults.
 * It first creates the folder tree, then reads only the keys in roiKeys, or copies them once from
 * a private SharedPreferences store when no file exists yet. setCurrentId normalizes an id and
 * creates one subfolder per id in each of the three image folders.
 */
package app.daynight;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/** 通过 外部存储/GT-LPR for Android/Config/Roi.properties 共享 ROI 与子文件夹配置。 */
public abstract class RoiConfig {

    /**
     * Only these keys are copied from the file or the legacy store; any other property is ignored.
     */
    public static final String[] roiKeys = {
        "motion_points","recognition_points","mask_points","no_read_points","loop_points",
        "motion_shape","recognition_shape","mask_shape","no_read_shape","loop_shape"};
    public static final Object lock = new Object();
    /**
     * Two-digit id written by setCurrentId; it names the per-id subfolder inside each image
     * folder.
     */
    public static volatile String currentId = "01";
    /**
     * Replaced whole and never changed in place, so a reader sees either the old map or the new
     * one.
     */
    public static volatile Map values = Collections.emptyMap();
    /**
     * Set after values is assigned, so a thread that reads true through this volatile also sees
     * the loaded map.
     */
    public static volatile boolean loaded;

    public static File getSubDir(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "GT-LPR for Android"), name);
    }

    public static File getConfigDir() { return new File(new File(Environment.getExternalStorageDirectory(), "GT-LPR for Android"), "Config"); }
    /**
     * Loads once per process via a double check on the volatile flag. Returns false without
     * storage access or folders, or when the file can't be read. After success, later calls return
     * true without rereading the file.
     */
    public static boolean load(Context context) {
        if (loaded) return true;
        // These checks run outside the lock; a failure leaves loaded false so a later call tries
        // again.
        if (!hasStorageAccess() || !ensureDirectories()) return false;
        synchronized (lock) {
            if (loaded) return true;
            HashMap next = new HashMap();
            File file = new File(getConfigDir(), "Roi.properties");
            if (file.isFile()) {
                Properties props = new Properties();
                try (FileInputStream in = new FileInputStream(file)) {
                    props.load(in);
                    for (String k : roiKeys) {
                        String v = props.getProperty(k);
                        if (v != null) next.put(k, v);
                    }
                } catch (IOException ignored) {
                    // Nothing is published and loaded stays false, so the next call rereads the file.
                    return false;
                }
            } else if (context != null) {
                // 尚无属性文件时，从旧的 SharedPreferences 迁移
                Map legacy = context.getSharedPreferences("gtlpr_roi", Context.MODE_PRIVATE).getAll();
                for (String k : roiKeys) {
                    Object v = legacy.get(k);
                    if (v != null) next.put(k, String.valueOf(v));
                }
                // If writing the migrated file fails, nothing is published, loaded stays false and
                // the SharedPreferences store is kept.
                if (!saveProperties(file, next)) return false;
            }
            // Copies before wrapping so readers never share next. With no file and a null context
            // this publishes an empty map and marks it loaded, so later calls never retry.
            values = Collections.unmodifiableMap(new HashMap(next));
            loaded = true;
            // The legacy store is deleted only once the file exists, either as read or as just
            // written.
            if (context != null && file.isFile()) context.deleteSharedPreferences("gtlpr_roi");
        }
        return true;
    }

    /**
     * Below Android 11 the platform needs no all-files permission here; from then on the app must
     * hold external storage manager access.
     */
    public static boolean hasStorageAccess() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager(); }
    /**
     * Missing keys give an empty string; the cast holds because load stores only String values.
     */
    public static String getValue(String key) { Object v = values.get(key); return v == null ? "" : (String) v; }

    public static int getInt(String key) {
        String v = (String) values.get(key);
        if (v == null || v.isEmpty()) return 0;
        // Missing, empty, non-numeric or out-of-int-range values all give 0, e.g. "12a" → 0.
        try { return Integer.parseInt(v); } catch (NumberFormatException ignored) { return 0; }
    }
    public static boolean setCurrentId(String value) {
        String trimmed = value == null ? "" : value.trim();
        // 非数字或负数时回退为 "01"
        String id = "01";
        if (!trimmed.isEmpty()) {
            try {
                long n = Long.parseLong(trimmed);
                // Examples: " 7 " → "07", "123" → "123", "-3" → "01", "abc" → "01".
                if (n >= 0) id = String.format(Locale.US, "%02d", n);
            } catch (NumberFormatException ignored) {}
        }
        // currentId changes before the folders are checked, so it is updated even when this
        // returns false.
        currentId = id;
        if (!ensureDirectories()) return false;
        File[] dirs = {new File(getSubDir("GTImage"), currentId), new File(getSubDir("GTImage_OK"), currentId), new File(getSubDir("GTImage_No"), currentId)};
        // Existing folders are left as they are; the loop stops at the first folder it can't
        // create, keeping those already made.
        for (File d : dirs) if (!d.isDirectory() && !d.mkdirs()) { d.getAbsolutePath(); return false; }
        return true;
    }

    public static boolean ensureDirectories() {
        try {
            File[] dirs = {new File(Environment.getExternalStorageDirectory(), "GT-LPR for Android"), getConfigDir(),
                new File(new File(new File(Environment.getExternalStorageDirectory(), "GT-LPR for Android"), "Log"), "Event"),
                new File(new File(new File(Environment.getExternalStorageDirectory(), "GT-LPR for Android"), "Log"), "Recognition"),
                new File(new File(new File(Environment.getExternalStorageDirectory(), "GT-LPR for Android"), "Log"), "Communication"),
                getSubDir("GTImage"), getSubDir("GTImage_OK"), getSubDir("GTImage_No")};
            // mkdirs also creates missing parents; a runtime exception from the storage calls is
            // reported as false.
            for (File d : dirs) if (!d.isDirectory() && !d.mkdirs()) { d.getAbsolutePath(); return false; }
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Properties.store needs String keys and values; anything else fails with a runtime exception,
     * reported here as false.
     */
    public static boolean saveProperties(File file, HashMap data) {
        Properties props = new Properties();
        props.putAll(data);
        // Opening the stream replaces any existing file content.
        try (FileOutputStream out = new FileOutputStream(file)) { props.store(out, "GT-LPR for Android ROI"); out.flush(); return true; }
        catch (IOException | RuntimeException ignored) { return false; }
    }
}
