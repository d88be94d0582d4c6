package app.daynight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.dravetra.gtlpr.RtspPlayerFacade;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * RTSP 디코더가 렌더하는 뷰. Surface를 RtspPlayerFacade에 넘기고, 분석 준비가 되면 표시된 프레임을
 * RGBA Mat으로 뽑아 넘긴다. 뽑은 프레임은 OcrSessionGate가 전체 프레임을 가져가는 FrameSource로 남는다.
 */
public final class HardwareFrameView extends TextureView
        implements TextureView.SurfaceTextureListener, FrameSource {
    /** At most one sample each 100 ms; the frames shown in between count as its batch. */
    private static final long SAMPLE_INTERVAL_MS = 100L;

    private final RtspPlayerFacade facade;
    private Surface surface;
    private long shownFrameCount;
    private long sampledFrameCount;
    private long lastSampleAtMs;
    private Mat heldFrame;
    private long heldFrameId;

    public HardwareFrameView(Context context, RtspPlayerFacade facade) {
        super(context);
        this.facade = facade;
        setOpaque(true);
        setSurfaceTextureListener(this);
    }

    /** Frames shown since the view was made. */
    public long getShownFrameCount() {
        return shownFrameCount;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        facade.attachSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        facade.attachSurface(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        release(heldFrameId);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        shownFrameCount++;
        final long now = SystemClock.elapsedRealtime();
        if (now - lastSampleAtMs < SAMPLE_INTERVAL_MS || !facade.isReadyForAnalysis()) {
            return;
        }
        lastSampleAtMs = now;
        try {
            final Bitmap bitmap = getBitmap();
            if (bitmap == null) {
                return;
            }
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            // ARGB_8888 is stored as R, G, B, A bytes, the order of an RGBA Mat.
            bitmap.copyPixelsToBuffer(pixels);
            bitmap.recycle();
            final Mat rgba = new Mat(height, width, CvType.CV_8UC4);
            rgba.put(0, 0, pixels.array());
            final long baseFrameId = sampledFrameCount;
            final int sampledBatchSize = (int) (shownFrameCount - sampledFrameCount);
            sampledFrameCount = shownFrameCount;
            synchronized (this) {
                if (heldFrame != null) {
                    heldFrame.release();
                }
                heldFrame = rgba;
                heldFrameId = shownFrameCount;
            }
            facade.publishHardwareFrame(rgba, width, height, 0, sampledBatchSize, baseFrameId, this);
        } catch (RuntimeException e) {
            facade.setLastError("분석 프레임을 읽을 수 없습니다: " + e.getMessage());
        }
    }

    /** The sampled frame with this id as BGR, or null once a newer one was sampled or it was released. */
    @Override
    public synchronized Mat frameAt(long frameId) {
        if (heldFrame == null || frameId != heldFrameId) {
            return null;
        }
        final Mat bgr = new Mat();
        Imgproc.cvtColor(heldFrame, bgr, Imgproc.COLOR_RGBA2BGR);
        return bgr;
    }

    @Override
    public synchronized void release(long frameId) {
        if (heldFrame != null && frameId == heldFrameId) {
            heldFrame.release();
            heldFrame = null;
        }
    }
}
