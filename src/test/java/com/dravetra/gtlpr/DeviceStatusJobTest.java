/*
 * Checks DeviceStatusBridge sampling on a launched activity with a fixed battery temperature and
 * memory figures set by HostDevice. requestSample works in the background, and each reading stays
 * -1 until it is filled. Temperature and memory are known after one sample, but CPU percentages
 * only after a second. reset returns every reading to -1.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Host;
import host.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusJobTest {
    @Test
    public void twoSamplesGiveTemperatureMemoryAndCpuAndResetClearsThem() throws Exception {
        final Activity activity = Host.launch();
        HostDevice.battery(activity, 41.2f);
        HostDevice.memory(activity);
        // reset first, so no value left by another test can satisfy the wait below.
        DeviceStatusBridge.reset();
        DeviceStatusBridge.requestSample(activity);
        assertTrue(Host.waitFor(() -> DeviceStatusBridge.getTemperatureCelsius() != -1f, 5000));
        assertEquals(41.2f, DeviceStatusBridge.getTemperatureCelsius(), 0.01f);
        assertTrue(DeviceStatusBridge.getUsedMemoryBytes() > 0L);
        // CPU figures need two samples.
        assertEquals(-1f, DeviceStatusBridge.getTotalCpuPercent(), 0f);

        // Both real time and the Robolectric clock move 300 ms, so the second sample is taken a
        // measurable interval after the first.
        Thread.sleep(300);
        Host.advance(300);
        DeviceStatusBridge.requestSample(activity);
        assertTrue(Host.waitFor(() -> DeviceStatusBridge.getProcessCpuPercent() != -1f, 5000));
        final float total = DeviceStatusBridge.getTotalCpuPercent();
        // The total CPU figure is a percentage and must lie between 0 and 100.
        assertTrue(String.valueOf(total), total >= 0f && total <= 100f);

        DeviceStatusBridge.reset();
        assertEquals(-1f, DeviceStatusBridge.getTemperatureCelsius(), 0f);
        assertEquals(-1L, DeviceStatusBridge.getUsedMemoryBytes());
        assertEquals(-1f, DeviceStatusBridge.getProcessCpuPercent(), 0f);
    }
}
