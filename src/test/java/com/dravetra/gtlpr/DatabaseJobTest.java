package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;
import host.SqlServerStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseJobTest {
    @Test
    public void platesAreLookedUpInTheTableAndARepeatComesFromTheCache() throws Exception {
        assertTrue(VehicleDatabaseBridge.initialize(Host.launch()));
        try (SqlServerStandIn server = new SqlServerStandIn(0, "parking_apt_DB", "parkinguser",
                "<DATABASE_PASSWORD>", List.of("12가3456"))) {
            assertTrue(VehicleDatabaseBridge.saveServerIp("tcp:127.0.0.1," + server.port()));
            final long test = VehicleDatabaseBridge.startConnectionTest(VehicleDatabaseBridge.getServerIp());
            assertTrue(Host.waitFor(() -> VehicleDatabaseBridge.getConnectionTestVersion() == test, 20_000));
            assertEquals(VehicleDatabaseBridge.STATE_REGISTERED, VehicleDatabaseBridge.getConnectionTestState());
            // The space is removed before lookup, and getLookupPlate returns the normalised plate.
            assertEquals(VehicleDatabaseBridge.STATE_REGISTERED, lookup("12가 3456"));
            assertEquals("12가3456", VehicleDatabaseBridge.getLookupPlate());
            assertEquals(VehicleDatabaseBridge.STATE_UNREGISTERED, lookup("34나5678"));
        }
        // The server is gone: a repeat is answered at once from the cache, a new plate fails.
        final long again = VehicleDatabaseBridge.lookupPlate("12가-3456");
        // With the server gone, the result version already matches on return. That shows the
        // hyphenated repeat was answered from the cache without a query.
        assertEquals(again, VehicleDatabaseBridge.getLookupResultVersion());
        assertEquals(VehicleDatabaseBridge.STATE_REGISTERED, VehicleDatabaseBridge.getLookupState());
        // A plate that was never looked up needs the server, so it ends in the error state.
        assertEquals(VehicleDatabaseBridge.STATE_ERROR, lookup("56다7890"));
        VehicleDatabaseBridge.shutdown();
    }

    private static int lookup(final String plate) {
        final long version = VehicleDatabaseBridge.lookupPlate(plate);
        assertTrue(Host.waitFor(() -> VehicleDatabaseBridge.getLookupResultVersion() == version, 20_000));
        return VehicleDatabaseBridge.getLookupState();
    }
}
