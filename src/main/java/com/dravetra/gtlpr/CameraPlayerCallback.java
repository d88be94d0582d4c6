package com.dravetra.gtlpr;

/** What LowLatencyCameraDecoder reports to its listener; RtspPlayerBridge is that listener. */
public interface CameraPlayerCallback {
    void onFirstFrameRendered();

    void onVideoSizeChanged(int width, int height);

    void onError(String message);
}
