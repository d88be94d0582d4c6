// TEMPORARY compile shim for issue 11 until issue 9's RtspPlayerBridge lands; removed before the end.
package com.dravetra.gtlpr;

import android.view.SurfaceView;

public final class RtspPlayerBridge {
    private RtspPlayerBridge() {
    }

    public static double getCaptureFps() {
        return 0d;
    }

    public static double getAnalysisFps() {
        return 0d;
    }

    public static String getLatestOcrInferenceMs() {
        return "-1";
    }

    public static int getState() {
        return 0;
    }

    static boolean isRemoteRoiTouchPoint(SurfaceView source, float x, float y) {
        return false;
    }

    static boolean dispatchRemoteRoiMotion(SurfaceView source, int action, float x, float y, long downTime) {
        return false;
    }
}
