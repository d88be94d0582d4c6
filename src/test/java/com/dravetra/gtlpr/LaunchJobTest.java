/*
 * Launching the app goes through a launcher activity that starts GTLprSplashActivity and finishes
 * itself. The form shows a splash as a second child of its content view, which is removed once its
 * minimum time has passed. A later launch intent sent to the launcher starts nothing new.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {
    @Test
    public void launcherStartsTheFormWhoseSplashFadesAfterItsMinimumTime() {
        final GTLprSplashActivity activity = Host.launch();
        assertTrue(Host.launcher.get().isFinishing());
        final ViewGroup content = activity.getContentView();
        assertEquals(2, content.getChildCount());
        // At 4000 ms the splash is still shown, and by 4400 ms it has faded and been removed.
        Host.advance(4000);
        assertEquals(2, content.getChildCount());
        Host.advance(400);
        assertEquals(1, content.getChildCount());

        // A repeated launch intent to the finishing launcher starts no second activity.
        Host.launcher.newIntent(Host.launchIntent());
        assertNull(shadowOf(Host.launcher.get()).getNextStartedActivity());
    }
}
