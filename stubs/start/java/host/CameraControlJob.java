// Stand-in for the Delphi program: the IP camera control job. It stores the camera credentials,
// configures the stand-in camera and runs each CameraControlBridge call, printing the polled state.
package host;

import android.content.Context;

import com.dravetra.gtlpr.CameraControlBridge;
import com.dravetra.gtlpr.GTLprSplashActivity;

import host.camera.IpCamera;
import host.keystore.AndroidKeyStoreProvider;

final class CameraControlJob {
    private CameraControlJob() {
    }

    static void run() throws Exception {
        final String user = System.getProperty("camera.user", "admin");
        final String password = System.getProperty("camera.password", "standin-secret");
        AndroidKeyStoreProvider.install();
        final IpCamera camera = new IpCamera(user, password);
        final int port = camera.start(Integer.getInteger("camera.port", 0));
        try {
            play(camera, "127.0.0.1:" + port, user, password);
        } finally {
            camera.stop();
        }
    }

    private static void play(final IpCamera camera, final String address, final String user,
                             final String password) throws Exception {
        final GTLprSplashActivity activity = Host.activity();
        Host.print("getCameraSetupFilePath", CameraControlBridge.getCameraSetupFilePath());
        Host.print("ensureCameraSetupFile", CameraControlBridge.ensureCameraSetupFile(activity));
        Host.print("saveCameraCredentials(user, \"\")",
                CameraControlBridge.saveCameraCredentials(activity, user, ""));
        Host.print("getCredentialStorageError", CameraControlBridge.getCredentialStorageError());
        Host.print("saveCameraCredentials(user, password)",
                CameraControlBridge.saveCameraCredentials(activity, user, password));
        final String stored = activity.getSharedPreferences("dravetra_camera_credentials", Context.MODE_PRIVATE)
                .getString("camera_password", "");
        Host.print("stored password holds the plain text", stored.contains(password));
        final String loadedUser = CameraControlBridge.loadCameraUser(activity);
        final String loadedPassword = CameraControlBridge.loadCameraPassword(activity);
        Host.print("loadCameraUser", loadedUser);
        Host.print("loadCameraPassword equals the saved one", loadedPassword.equals(password));

        CameraControlBridge.configure(address, 0, loadedUser, loadedPassword);
        Host.print("configure(" + address + ", 0, user, password)", "done");
        call("initializeCamera", CameraControlBridge::initializeCamera);
        call("setStream(0)", () -> CameraControlBridge.setStream(0));
        call("setShutter(2)", () -> CameraControlBridge.setShutter(2));
        call("setSpeed(3)", () -> CameraControlBridge.setSpeed(3));
        call("setGain(0)", () -> CameraControlBridge.setGain(0));
        Host.print("camera stream, shutter, gain, dss", camera.value("stream", "video_enc1_res") + ", "
                + camera.value("ae", "exposure_max_shutter") + ", "
                + camera.value("ae", "exposure_max_gain") + ", " + camera.value("ae", "exposure_dss"));
        call("zoomTele", CameraControlBridge::zoomTele);
        call("zoomWide", CameraControlBridge::zoomWide);
        call("setZoom(300)", () -> CameraControlBridge.setZoom(300));
        call("queryZoom", CameraControlBridge::queryZoom);
        call("panRight(90)", () -> CameraControlBridge.panRight(90));
        call("panUp", CameraControlBridge::panUp);
        call("panDown", CameraControlBridge::panDown);
        call("savePanTiltHome", CameraControlBridge::savePanTiltHome);
        call("panLeft(-90)", () -> CameraControlBridge.panLeft(-90));
        call("panLeft(-90)", () -> CameraControlBridge.panLeft(-90));
        call("goPanTiltHome", CameraControlBridge::goPanTiltHome);
        call("queryPan", CameraControlBridge::queryPan);
        call("panLeft(5)", () -> CameraControlBridge.panLeft(5));
        call("calibrateFocus", CameraControlBridge::calibrateFocus);
        call("focusFar", CameraControlBridge::focusFar);
        call("focusNear", CameraControlBridge::focusNear);
        call("focusNear", CameraControlBridge::focusNear);
        Host.print("camera focus", camera.focus());
        call("autoFocus", CameraControlBridge::autoFocus);
        Host.print("camera focus", camera.focus());
        call("setDayMode(true)", () -> CameraControlBridge.setDayMode(true));
        call("setNightMode", CameraControlBridge::setNightMode);
        call("queryDayNightMode", CameraControlBridge::queryDayNightMode);
        call("setDayMode(false)", () -> CameraControlBridge.setDayMode(false));
        call("queryDayNightMode", CameraControlBridge::queryDayNightMode);
        call("setLedOn", CameraControlBridge::setLedOn);
        Host.print("camera alarm_out_1_type", camera.value("alarmout", "alarm_out_1_type"));
        call("setLedOff", CameraControlBridge::setLedOff);
        Host.print("camera alarm_out_1_type", camera.value("alarmout", "alarm_out_1_type"));
        call("rebootCamera", CameraControlBridge::rebootCamera);
        Host.print("camera restarts", camera.restarts());

        CameraControlBridge.setZoom(1000);
        CameraControlBridge.queryPan();
        Host.print("queryPan while setZoom(1000) runs", polled());
        Thread.sleep(600);
        CameraControlBridge.cancel();
        Host.print("cancel", "requested");
        Host.waitFor(() -> !CameraControlBridge.isBusy(), 30000);
        Host.print("setZoom(1000) after cancel", polled());

        CameraControlBridge.configure(address, 0, user, password + "-wrong");
        Host.print("configure(" + address + ", 0, user, wrong password)", "done");
        call("queryZoom", CameraControlBridge::queryZoom);
        CameraControlBridge.configure(address, 1, user, password);
        Host.print("configure(" + address + ", 1, user, password)", "done");
        call("panLeft(-90)", () -> CameraControlBridge.panLeft(-90));
        call("setZoom(700)", () -> CameraControlBridge.setZoom(700));
        Host.print("camera zoom", camera.zoom());
    }

    /** Starts one call, lets the worker finish it and prints what the host polls. */
    private static void call(final String name, final Runnable call) {
        call.run();
        Host.waitFor(() -> !CameraControlBridge.isBusy(), 30000);
        Host.print(name, polled());
    }

    private static String polled() {
        return "busy=" + CameraControlBridge.isBusy() + " state=" + CameraControlBridge.getState()
                + " progress=" + CameraControlBridge.getProgress() + "/"
                + CameraControlBridge.getProgressMax() + " command="
                + CameraControlBridge.getLastCommand() + " version="
                + CameraControlBridge.getResultVersion() + " \"" + CameraControlBridge.getMessage()
                + "\" zoom=" + CameraControlBridge.getZoomValue() + " pan="
                + CameraControlBridge.getPanValue() + (CameraControlBridge.isPanPositionChanged()
                ? " (moved)" : "") + " stream=" + CameraControlBridge.getAppliedStreamIndex()
                + " shutter=" + CameraControlBridge.getAppliedShutterIndex() + " speed="
                + CameraControlBridge.getAppliedSpeedIndex() + " gain="
                + CameraControlBridge.getAppliedGainIndex() + " dayNight="
                + CameraControlBridge.getAppliedDayNightMode() + " led="
                + CameraControlBridge.getAppliedLedState();
    }
}
