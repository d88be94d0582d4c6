/*
 * Gives decoder code an instance through which to reach RtspPlayerBridge's static state and
 * methods: it checks readiness for analysis, attaches the codec surface to the bridge's texture
 * view, forwards hardware frames and records errors.
 */
package com.dravetra.gtlpr;

import app.daynight.HardwareFrameView;
import app.daynight.OcrSessionGate;

/** Forwards decoder callbacks to RtspPlayerBridge. */
public final class RtspPlayerFacade {
    /**
     * Ready only while playing, with analysis input present and the OCR session for the bridge's
     * session id active.
     */
    public final boolean isReadyForAnalysis() { return RtspPlayerBridge.state == RtspPlayerBridge.STATE_PLAYING && RtspPlayerBridge.hasAnalysisInputInternal() && OcrSessionGate.isSessionActive(RtspPlayerBridge.ocrSessionId); }
    public final void attachSurface(android.view.Surface surface) { RtspPlayerBridge.attachCodecSurface(RtspPlayerBridge.textureView, surface); }
    public final void publishHardwareFrame(
            org.opencv.core.Mat rgba, int width, int height, int rotation, int sampledBatchSize,
            long baseFrameId, HardwareFrameView source) {
        RtspPlayerBridge.publishHardwareFrame(
                rgba, width, height, rotation, sampledBatchSize, baseFrameId, source);
    }
    /**
     * Any error moves the player to STATE_ERROR, whatever its state was before.
     */
    public final void setLastError(String error) {
        RtspPlayerBridge.lastError = error;
        RtspPlayerBridge.state = RtspPlayerBridge.STATE_ERROR;
    }
}
