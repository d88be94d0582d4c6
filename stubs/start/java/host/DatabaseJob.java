// Stand-in for the Delphi program: the vehicle registration database job (VehicleDatabaseBridge) against
// the SQL Server stand-in. Inputs: database.plates (the registered plates, comma separated),
// database.plate (the plate to look up), database.port (the stand-in's port; 0 picks a free one).
package host;

import com.dravetra.gtlpr.VehicleDatabaseBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class DatabaseJob {
    private static final String[] STATES = {"IDLE", "PENDING", "REGISTERED", "UNREGISTERED", "ERROR"};
    private static final String OTHER_PLATE = "00가0000";

    private DatabaseJob() {
    }

    static void run() throws Exception {
        final List<String> plates = new ArrayList<>();
        for (final String plate : System.getProperty("database.plates", "12가3456,34나5678").split(",")) {
            if (!plate.trim().isEmpty()) {
                plates.add(plate.trim());
            }
        }
        final String plate = System.getProperty("database.plate", "12가 3456");
        final int port = Integer.parseInt(System.getProperty("database.port", "0"));

        Host.print("initialize", VehicleDatabaseBridge.initialize(Host.activity()));
        final String path = VehicleDatabaseBridge.getConfigPath();
        Host.print("getConfigPath", path);
        final String text = VehicleDatabaseBridge.loadConfigText();
        Host.print("loadConfigText", text.replace("\n", " | "));
        Host.print("saveConfigText(ShowVehicleObjectValue=2)", VehicleDatabaseBridge.saveConfigText(
                text.replace("ShowVehicleObjectValue=0", "ShowVehicleObjectValue=2")));
        Host.print("getConfigEditError", VehicleDatabaseBridge.getConfigEditError());
        Host.print("saveConfigText(ShowVehicleObjectValue=1)", VehicleDatabaseBridge.saveConfigText(
                text.replace("ShowVehicleObjectValue=0", "ShowVehicleObjectValue=1")));
        Host.print("Database.ini.bak kept", new File(path + ".bak").isFile());
        Host.print("getShowVehicleObjectValue", VehicleDatabaseBridge.getShowVehicleObjectValue());
        Host.print("saveServerIp(\"a b\")", VehicleDatabaseBridge.saveServerIp("a b"));
        Host.print("saveServerIp(\"host/x\")", VehicleDatabaseBridge.saveServerIp("host/x"));

        try (SqlServerStandIn server = new SqlServerStandIn(port, iniValue(text, "DBName"),
                iniValue(text, "Login"), iniValue(text, "Password"), plates)) {
            Host.print("SQL Server stand-in", "127.0.0.1:" + server.port() + ", registered " + plates);
            final String wrong = "127.0.0.1:" + Host.freePort();
            Host.print("saveServerIp(\"" + wrong + "\") (wrong port)", VehicleDatabaseBridge.saveServerIp(wrong));
            connectionTest();
            lookup(plate);
            final String right = "127.0.0.1," + server.port();
            Host.print("saveServerIp(\"" + right + "\")", VehicleDatabaseBridge.saveServerIp(right));
            connectionTest();
            lookup(plate);
            lookup(OTHER_PLATE);
            final long again = VehicleDatabaseBridge.lookupPlate(plate);
            Host.print("lookupPlate(\"" + plate + "\") again", again + ", at once: version "
                    + VehicleDatabaseBridge.getLookupResultVersion() + ", "
                    + STATES[VehicleDatabaseBridge.getLookupState()]);
        }
        VehicleDatabaseBridge.shutdown();
        Host.print("shutdown, getLookupState", STATES[VehicleDatabaseBridge.getLookupState()]);
    }

    private static void connectionTest() {
        final String server = VehicleDatabaseBridge.getServerIp();
        Host.print("getServerIp", server);
        final long version = VehicleDatabaseBridge.startConnectionTest(server);
        Host.print("startConnectionTest(\"" + server + "\")", version);
        Host.waitFor(() -> VehicleDatabaseBridge.getConnectionTestVersion() == version, 20_000);
        Host.print("getConnectionTestVersion, getConnectionTestState",
                VehicleDatabaseBridge.getConnectionTestVersion() + ", "
                        + STATES[VehicleDatabaseBridge.getConnectionTestState()]);
    }

    private static void lookup(final String plate) {
        final long version = VehicleDatabaseBridge.lookupPlate(plate);
        Host.print("lookupPlate(\"" + plate + "\")", version);
        Host.waitFor(() -> VehicleDatabaseBridge.getLookupResultVersion() == version, 20_000);
        Host.print("getLookupResultVersion, getLookupPlate, getLookupState",
                VehicleDatabaseBridge.getLookupResultVersion() + ", " + VehicleDatabaseBridge.getLookupPlate()
                        + ", " + STATES[VehicleDatabaseBridge.getLookupState()]);
    }

    /** The value of key in the configuration text, as the host reads it. */
    static String iniValue(final String text, final String key) {
        for (final String line : text.split("\n")) {
            final int equals = line.indexOf('=');
            if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase(key)) {
                return line.substring(equals + 1).trim();
            }
        }
        return "";
    }
}
