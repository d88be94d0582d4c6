// Stand-in for the Delphi program: runs the jobs named in -Djobs (comma separated, default all)
// inside Robolectric, after the launch job that every run starts with.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneBackCamera.Session.class, PhoneBackCamera.FrameImage.class, TextureLayer.class,
        TextureLayer.DeviceBitmap.class})
public class HostProgram {
    interface Job {
        void run() throws Exception;
    }

    /** The jobs by the names -Djobs takes, in the order they run. */
    static final Map<String, Job> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("launch", LaunchJob::run);
        JOBS.put("cameracontrol", CameraControlJob::run);
        JOBS.put("database", DatabaseJob::run);
        JOBS.put("ocr", OcrJob::run);
        JOBS.put("device", DeviceJob::run);
        JOBS.put("roi", RoiJob::run);
        JOBS.put("imageserver", ImageServerJob::run);
        JOBS.put("license", LicenseJob::run);
        JOBS.put("rtsp", RtspJob::run);
        JOBS.put("roi-edit", RoiEditJob::run);
        JOBS.put("phonecamera", PhoneCameraJob::recognition);
        JOBS.put("phonecontrols", PhoneCameraJob::controls);
        JOBS.put("daynight", PhoneCameraJob::dayNight);
        JOBS.put("monitor", MonitorJob::run);
    }

    @Test
    public void play() throws Exception {
        final String wanted = "," + System.getProperty("jobs", "all").replace(" ", "") + ",";
        for (final Map.Entry<String, Job> job : JOBS.entrySet()) {
            if (job.getKey().equals("launch") || wanted.contains(",all,")
                    || wanted.contains("," + job.getKey() + ",")) {
                System.out.println("== job " + job.getKey());
                job.getValue().run();
            }
        }
        System.out.println("== done");
        LicenseJob.last();
    }
}
