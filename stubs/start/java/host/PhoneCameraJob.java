// Stand-in for the Delphi program: the phone camera jobs (recognition, camera controls, day/night
// check) on the back camera stand-in, as the Delphi program drives PhoneCameraBridge.
package host;

import android.Manifest;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.dravetra.gtlpr.PhoneCameraBridge;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Shadows;

final class PhoneCameraJob {
    private PhoneCameraJob() {
    }

    static void recognition() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        final Mat picture = picture(System.getProperty("phone.picture", ""), "12가3456");
        PhoneBackCamera.install(Host.activity(), picture);
        Shadows.shadowOf(Host.activity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.print("PhoneCameraBridge.initialize", PhoneCameraBridge.initialize(Host.activity()));
        Host.print("getStatus", PhoneCameraBridge.getStatus());
        PhoneCameraBridge.setBounds(0, 0, 320, 426);
        Host.advance(10);
        Host.print("startCamera", PhoneCameraBridge.startCamera());
        Host.advance(10);
        PhoneBackCamera.attachPreview(textureView());
        final long end = System.currentTimeMillis() + 20000;
        int steps = 0;
        while (System.currentTimeMillis() < end && steps < 100) {
            Host.advance(PhoneBackCamera.FRAME_MS);
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            steps++;
        }
        Host.print("isCameraRunning", PhoneCameraBridge.isCameraRunning());
        Host.print("getStatus", PhoneCameraBridge.getStatus());
        Host.print("getCameraId", PhoneCameraBridge.getCameraId());
    }

    static TextureView textureView() {
        final ViewGroup content = Host.activity().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            final View child = content.getChildAt(i);
            if (child instanceof TextureView) {
                return (TextureView) child;
            }
        }
        return null;
    }

    /** The picture file given, else the drawn car with the given plate. */
    static Mat picture(final String path, final String plate) {
        if (!path.isEmpty()) {
            final Mat read = Imgcodecs.imread(path);
            if (read.empty()) {
                throw new IllegalArgumentException("can't read picture " + path);
            }
            return read;
        }
        return DrawnPicture.draw(plate);
    }
}
