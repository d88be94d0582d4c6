// Stand-in for the Delphi program (the FireMonkey host): the start. It launches the app under
// Robolectric as Android does, then calls the bridges as the Delphi program would, one line per call.
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class HostStart {
    private HostStart() {
    }

    public static void main(final String[] args) {
        final Result result = new JUnitCore().run(HostProgram.class);
        for (final Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
