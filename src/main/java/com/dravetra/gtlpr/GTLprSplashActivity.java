/*
 * FireMonkey host activity that covers its content view with a full-screen splash image at startup
 * and fades it out after a minimum display time. onCreate records the creation time, and
 * showStartupOverlay adds the overlay and calls scheduleStartupOverlayDismiss, which posts one
 * delayed fade on the main handler. Gaining window focus calls the scheduler again, but it does
 * nothing once a dismissal is posted or the overlay is gone. onDestroy cancels a dismissal that
 * has not run yet. The static activityAlive flag reports whether an instance is between onCreate
 * and onDestroy.
 */
package com.dravetra.gtlpr;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.embarcadero.firemonkey.FMXNativeActivity;

public class GTLprSplashActivity extends FMXNativeActivity {
    private static final long SPLASH_FADE_MS = 120L;
    /**
     * Target time from creation to the start of the fade; SPLASH_VISIBLE_MS sets a floor on the
     * delay counted from scheduling.
     */
    private static final long SPLASH_MIN_TOTAL_MS = 4200L;
    private static final long SPLASH_VISIBLE_MS = 900L;
    /**
     * Static and volatile, so any thread can read whether an instance is currently live.
     */
    private static volatile boolean activityAlive = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FrameLayout startupOverlay;
    /**
     * Set once a dismissal is posted and cleared only in onDestroy, so each instance schedules at
     * most one fade.
     */
    private Runnable dismissRunnable;
    private long activityCreatedAtMs;

    /**
     * On Android 11 and later, when a decor view exists, the bars are hidden through
     * WindowInsetsController and come back temporarily on swipe. The legacy system UI flags are
     * set whenever a decor view exists. peekDecorView does not create the decor, so before
     * super.onCreate only the fullscreen flag and the bar colors may apply.
     */
    private void applyImmersiveMode() {
        final Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        window.setStatusBarColor(Color.rgb(2, 10, 22));
        window.setNavigationBarColor(Color.rgb(2, 10, 22));
        final View decorView = window.peekDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && decorView != null) {
            window.setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
        }
        if (decorView != null) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    /**
     * Fades the overlay to transparent over 120 ms, then detaches it. The local copy ties the end
     * action to the overlay that was faded, and startupOverlay is cleared only if it still refers
     * to that same view.
     */
    private void dismissStartupOverlay() {
        if (startupOverlay == null) {
            return;
        }
        final FrameLayout overlay = startupOverlay;
        overlay.animate()
                .alpha(0f)
                .setDuration(SPLASH_FADE_MS)
                .withEndAction(() -> {
                    final ViewParent parent = overlay.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(overlay);
                    }
                    if (startupOverlay == overlay) {
                        startupOverlay = null;
                    }
                })
                .start();
    }

    public static boolean isActivityAlive() {
        return activityAlive;
    }

    private void scheduleStartupOverlayDismiss() {
        if (startupOverlay == null || dismissRunnable != null) {
            return;
        }
        // For example, 1000 ms after creation the delay is max(900, 3200) = 3200 ms; after 4000 ms
        // it is max(900, 200) = 900 ms, so the overlay never starts fading sooner than 900 ms
        // after scheduling.
        final long elapsedMs = SystemClock.uptimeMillis() - activityCreatedAtMs;
        final long delayMs = Math.max(SPLASH_VISIBLE_MS, SPLASH_MIN_TOTAL_MS - elapsedMs);
        dismissRunnable = this::dismissStartupOverlay;
        mainHandler.postDelayed(dismissRunnable, delayMs);
    }

    /**
     * Looks up the splash drawable by name at runtime; if it is absent, no overlay is shown and no
     * dismissal is scheduled.
     */
    private void showStartupOverlay() {
        final int splashImageId = getResources().getIdentifier(
                "splash_image",
                "drawable",
                getPackageName()
        );
        if (splashImageId == 0) {
            return;
        }
        final FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.rgb(2, 10, 22));
        // Being clickable and focusable stops touches and focus from reaching the views underneath
        // while the overlay is attached.
        overlay.setClickable(true);
        overlay.setFocusable(true);

        final ImageView splashImage = new ImageView(this);
        splashImage.setImageResource(splashImageId);
        splashImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splashImage.setBackgroundColor(Color.rgb(2, 10, 22));
        overlay.addView(splashImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        final ViewGroup contentView = getContentView();
        contentView.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // High elevation plus bringToFront keeps the overlay drawn above the other children of the
        // content view.
        overlay.setElevation(1000f);
        overlay.bringToFront();
        startupOverlay = overlay;
        scheduleStartupOverlayDismiss();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Recorded before super.onCreate, so setup time counts toward SPLASH_MIN_TOTAL_MS.
        activityCreatedAtMs = SystemClock.uptimeMillis();
        applyImmersiveMode();
        super.onCreate(savedInstanceState);
        applyImmersiveMode();
        activityAlive = true;
        showStartupOverlay();
    }

    @Override
    public void onDestroy() {
        activityAlive = false;
        if (dismissRunnable != null) {
            mainHandler.removeCallbacks(dismissRunnable);
            dismissRunnable = null;
        }
        // Dropping the reference does not detach the view; a fade already running still removes it
        // in its end action.
        startupOverlay = null;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On gaining focus, immersive mode is applied again, and a dismissal is scheduled if none
        // has been posted yet.
        if (hasFocus) {
            applyImmersiveMode();
            scheduleStartupOverlayDismiss();
        }
    }
}
