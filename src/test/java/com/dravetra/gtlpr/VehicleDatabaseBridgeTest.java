/*
 * Robolectric tests of the settings text kept by VehicleDatabaseBridge and of its private server
 * endpoint parser. A save adds the keys the text lacks, and keys match without case, past a
 * leading byte order mark and spaces around the equals sign; the text from before the save is kept
 * at the config path plus .bak. A show value other than 0 or 1 is refused with an error and the
 * file left as it was.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleDatabaseBridgeTest {
    @Test
    public void savedTextGetsMissingKeysInItsSectionsAndMatchesNamesWithoutCasePastBomAndComments()
            throws Exception {
        assertTrue(VehicleDatabaseBridge.initialize(Robolectric.buildActivity(Activity.class).get()));
        final String before = VehicleDatabaseBridge.loadConfigText();
        final String text = "\uFEFF[display]\n; ShowVehicleObjectValue=0\nshowvehicleobjectvalue = 1\n"
                + "[Database Connection]\n# ServerIP=10.0.0.1\nlogin = gate\n";
        assertTrue(VehicleDatabaseBridge.saveConfigText(text));
        // The missing ServerIP, DBName and Password are appended after the last line, in the
        // Database Connection section; the commented ServerIP does not count, so ServerIP stays
        // empty.
        assertEquals(text + "ServerIP=\nDBName=parking_apt_DB\nPassword=<DATABASE_PASSWORD>\n",
                VehicleDatabaseBridge.loadConfigText());
        assertEquals(1, VehicleDatabaseBridge.getShowVehicleObjectValue());
        assertEquals("", VehicleDatabaseBridge.getServerIp());
        assertEquals(before, new String(Files.readAllBytes(
                new File(VehicleDatabaseBridge.getConfigPath() + ".bak").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void textWhoseShowValueIsNotZeroOrOneIsRefusedAndTheFileKept() {
        assertTrue(VehicleDatabaseBridge.initialize(Robolectric.buildActivity(Activity.class).get()));
        final String before = VehicleDatabaseBridge.loadConfigText();
        assertFalse(VehicleDatabaseBridge.saveConfigText("[DISPLAY]\nShowVehicleObjectValue=yes\n"));
        assertFalse(VehicleDatabaseBridge.getConfigEditError().isEmpty());
        assertEquals(before, VehicleDatabaseBridge.loadConfigText());
    }

    @Test
    public void serverEndpointsTakeTheirHostAndPortOrAreRefused() throws Exception {
        // With no port 1433 is used; a tcp: prefix in any case and outer spaces are dropped; a
        // port follows a colon or comma and both must agree when given; bracketed IPv6 needs a
        // colon before its port; ports over 65535, inner spaces and slashes are refused.
        assertEquals("db 1433", endpoint(" tcp:db "));
        assertEquals("db 1500", endpoint("TCP:db,1500"));
        assertEquals("::1 1500", endpoint("[::1]:1500"));
        assertEquals("::1 1433", endpoint("[::1]"));
        assertNull(endpoint("[::1]1500"));
        assertEquals("db 1500", endpoint("db:1500"));
        assertEquals("db 1500", endpoint("db:1500,1500"));
        assertNull(endpoint("db:1400,1500"));
        assertNull(endpoint("db,x"));
        assertNull(endpoint("db:70000"));
        assertNull(endpoint("a b"));
        assertNull(endpoint("host/x"));
    }

    /**
     * parseServerEndpoint is private and static, so it is reached by reflection and its result
     * printed as host and port, or null when refused.
     */
    private static String endpoint(final String value) throws Exception {
        final Method parse = VehicleDatabaseBridge.class.getDeclaredMethod("parseServerEndpoint", String.class);
        parse.setAccessible(true);
        final CodedMessage server = (CodedMessage) parse.invoke(null, value);
        return server == null ? null : server.host + " " + server.port;
    }
}
