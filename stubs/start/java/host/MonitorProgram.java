// Stand-in for the Delphi program: the monitor job's own run. The job needs real pixels (Robolectric's
// native graphics), and a JVM holds the OpenCV library in one Robolectric sandbox only, so MonitorJob.run
// starts this class's main in a JVM of its own and passes its lines on.
package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonitorProgram {
    public static void main(final String[] args) {
        final Result result = new JUnitCore().run(MonitorProgram.class);
        for (final Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Host.launch();
        // The splash overlay fades, as in the launch job.
        Host.advance(4400);
        MonitorJob.play();
    }
}
