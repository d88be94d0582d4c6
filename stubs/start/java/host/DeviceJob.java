// Stand-in for the Delphi program: the device status job, sampling twice a second apart.
package host;

import android.app.Activity;

import com.dravetra.gtlpr.DeviceStatusBridge;

final class DeviceJob {
    private DeviceJob() {
    }

    static void run() throws Exception {
        final Activity activity = Host.activity();
        HostDevice.battery(activity, Float.parseFloat(System.getProperty("device.batteryTemp", "36.5")));
        HostDevice.memory(activity);
        DeviceStatusBridge.requestSample(activity);
        Host.print("requestSample (first)", Host.waitFor(
                () -> DeviceStatusBridge.getTemperatureCelsius() != -1f, 5000) ? "sampled" : "no sample");
        Host.print("getTotalCpuPercent after one sample", DeviceStatusBridge.getTotalCpuPercent());
        // A second of real time (the /sys idle counters) and of the device's clock.
        final long begin = System.nanoTime();
        Thread.sleep(1000);
        Host.advance((System.nanoTime() - begin) / 1_000_000L);
        DeviceStatusBridge.requestSample(activity);
        Host.print("requestSample (second)", Host.waitFor(
                () -> DeviceStatusBridge.getProcessCpuPercent() != -1f, 5000) ? "sampled" : "no sample");
        Host.print("getTemperatureCelsius", DeviceStatusBridge.getTemperatureCelsius());
        Host.print("getUsedMemoryBytes", DeviceStatusBridge.getUsedMemoryBytes());
        Host.print("getTotalCpuPercent", DeviceStatusBridge.getTotalCpuPercent());
        Host.print("getProcessCpuPercent", DeviceStatusBridge.getProcessCpuPercent());
        DeviceStatusBridge.reset();
        Host.print("reset, then getTemperatureCelsius/getUsedMemoryBytes/getTotalCpuPercent",
                DeviceStatusBridge.getTemperatureCelsius() + " / " + DeviceStatusBridge.getUsedMemoryBytes()
                        + " / " + DeviceStatusBridge.getTotalCpuPercent());
    }
}
