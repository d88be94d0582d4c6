// Stand-in for the Delphi program: the storage folders, camera ID and ROI settings job.
package host;

import android.app.Activity;
import android.content.Context;

import app.daynight.RoiConfig;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

final class RoiJob {
    private RoiJob() {
    }

    static void run() throws Exception {
        final Activity activity = Host.activity();
        // A first run of the app: the settings of its earlier version are still in the preferences.
        RoiConfig.loaded = false;
        RoiConfig.values = Collections.emptyMap();
        activity.getSharedPreferences("gtlpr_roi", Context.MODE_PRIVATE).edit()
                .putString("motion_points", "40,60;600,60;600,420;40,420")
                .putInt("motion_shape", 1).putString("mask_shape", "box").commit();

        HostDevice.allFilesAccess(false);
        Host.print("all-files access off: hasStorageAccess", RoiConfig.hasStorageAccess());
        Host.print("load", RoiConfig.load(activity));
        Host.print("setCurrentId(\"7\")", RoiConfig.setCurrentId("7"));

        HostDevice.allFilesAccess(true);
        Host.print("all-files access on: hasStorageAccess", RoiConfig.hasStorageAccess());
        Host.print("load", RoiConfig.load(activity));
        final File root = RoiConfig.getConfigDir().getParentFile();
        Host.print("Config/Roi.properties made", new File(RoiConfig.getConfigDir(), "Roi.properties").isFile());
        Host.print("legacy gtlpr_roi preferences left",
                activity.getSharedPreferences("gtlpr_roi", Context.MODE_PRIVATE).getAll());
        Host.print("getValue(\"motion_points\")", RoiConfig.getValue("motion_points"));
        Host.print("getInt(\"motion_shape\")", RoiConfig.getInt("motion_shape"));
        Host.print("getInt(\"mask_shape\")", RoiConfig.getInt("mask_shape"));
        Host.print("getValue(\"loop_points\")", "\"" + RoiConfig.getValue("loop_points") + "\"");
        Host.print("setCurrentId(\"7\")", RoiConfig.setCurrentId("7") + ", currentId " + RoiConfig.currentId);
        Host.print("GTImage/07, GTImage_OK/07, GTImage_No/07", new File(root, "GTImage/07").isDirectory()
                + ", " + new File(root, "GTImage_OK/07").isDirectory()
                + ", " + new File(root, "GTImage_No/07").isDirectory());
        Host.print("setCurrentId(\"x\")", RoiConfig.setCurrentId("x") + ", currentId " + RoiConfig.currentId);
        final String[] folders = root.list();
        Arrays.sort(folders);
        Host.print("folders in " + root, String.join(", ", folders));
    }
}
