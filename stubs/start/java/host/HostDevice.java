// Stand-in for the phone the app runs on: its sticky battery broadcast, its memory figures (taken
// from this machine's /proc/meminfo), its shared storage volume and the "All files access" switch
// that the user turns in the system settings.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public final class HostDevice {
    private HostDevice() {
    }

    /** The battery service's sticky broadcast, with the temperature in tenths of a degree. */
    public static void battery(final Context context, final float celsius) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, Math.round(celsius * 10f)));
    }

    /** The memory figures ActivityManager gives: this machine's total and available memory. */
    public static void memory(final Context context) throws Exception {
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        final List<String> lines = Files.readAllLines(Path.of("/proc/meminfo"));
        for (final String line : lines) {
            final String[] parts = line.split("\\s+");
            if (parts[0].equals("MemTotal:")) {
                info.totalMem = Long.parseLong(parts[1]) * 1024L;
            } else if (parts[0].equals("MemAvailable:")) {
                info.availMem = Long.parseLong(parts[1]) * 1024L;
            }
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(info);
    }

    /**
     * The shared storage (Robolectric's external storage folder) and the user's "All files access"
     * switch for this app. Without it, as on Android 11 and later, the app may make no folder at
     * the top of the shared storage: the app is shown a storage root where no folder can be made.
     */
    public static void allFilesAccess(final boolean granted) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File storage = new File(RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("external-cache").toString());
        // The primary volume, as Environment's storage manager check reads it.
        ShadowEnvironment.addExternalDir("emulated-0");
        // Not granted at install: MANAGE_EXTERNAL_STORAGE is given through the switch only.
        shadowOf(app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        app.getSystemService(AppOpsManager.class).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (granted) {
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        } else {
            final File refused = new File(storage.getParentFile(), "storage-refused");
            if (!refused.isFile() && !refused.createNewFile()) {
                throw new IllegalStateException("cannot make " + refused);
            }
            ShadowEnvironment.setExternalStorageDirectory(new File(refused, "0").toPath());
        }
    }
}
