// Stand-in for the Delphi program: the launch job, as Android starts the app.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.dravetra.gtlpr.GTLprSplashActivity;

final class LaunchJob {
    private LaunchJob() {
    }

    static void run() {
        final GTLprSplashActivity activity = Host.launch();
        Host.print("launcher started", activity.getIntent().getComponent().getShortClassName());
        Host.print("launcher isFinishing", Host.launcher.get().isFinishing());
        Host.print("GTLprSplashActivity.isActivityAlive", GTLprSplashActivity.isActivityAlive());
        final ViewGroup content = activity.getContentView();
        Host.print("content views", content.getChildCount() + " (form and splash overlay)");
        Host.advance(4000);
        Host.print("content views after 4 s", content.getChildCount());
        Host.advance(400);
        Host.print("content views after the fade", content.getChildCount() + " (form)");
        Host.launcher.newIntent(Host.launchIntent());
        final Intent again = shadowOf(Host.launcher.get()).getNextStartedActivity();
        Host.print("second launch intent starts", again == null ? "nothing" : again.getComponent());
    }
}
