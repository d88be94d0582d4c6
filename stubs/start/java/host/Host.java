// Stand-in for the Delphi program: what its jobs share, the launched form activity and the printing.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dravetra.gtlpr.GTLprLaunchActivity;
import com.dravetra.gtlpr.GTLprSplashActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public final class Host {
    /** The launcher activity, as Android started it. */
    public static ActivityController<GTLprLaunchActivity> launcher;
    /** The form activity that the launcher started; the bridges are handed this one. */
    public static ActivityController<GTLprSplashActivity> form;

    private Host() {
    }

    public static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dravetra.gtlpr", GTLprLaunchActivity.class.getName());
    }

    /** Starts the app as Android does: the launcher, then the activity it starts. */
    public static GTLprSplashActivity launch() {
        // The phone's primary storage volume, which Environment.isExternalStorageManager() reads.
        ShadowEnvironment.addExternalDir("emulated-0");
        launcher = Robolectric.buildActivity(GTLprLaunchActivity.class, launchIntent()).setup();
        final Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        form = Robolectric.buildActivity(GTLprSplashActivity.class, started).setup();
        return form.get();
    }

    public static GTLprSplashActivity activity() {
        return form.get();
    }

    /** The first view of the given type that the activity's content holds, or null. */
    public static <T extends View> T child(final Activity activity, final Class<T> type) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    /** Prints one call of the Delphi program and what it returned. */
    public static void print(final String call, final Object result) {
        System.out.println(call + " -> " + result);
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Lets the main looper run for the given time of Robolectric's clock. */
    public static void advance(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while waiting (in real time) for a worker thread's result. */
    public static boolean waitFor(final BooleanSupplier done, final long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
