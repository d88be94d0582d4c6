/*
 * Connects the app to a SQL Server table of registered vehicle plates, and keeps the connection
 * settings in an INI file that the user can edit. Callers run initialize first: it fixes the
 * config path that every file method reads, and it registers the TLS provider and the JDBC driver.
 * Plate lookups and connection tests are queued on one daemon worker thread. Each request takes a
 * new sequence number, and the result is published in volatile state fields only if that number is
 * still the latest. Callers poll those fields. All INI reads and writes, from either thread,
 * happen under CONFIG_LOCK.
 */
package com.dravetra.gtlpr;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.conscrypt.Conscrypt;

public final class VehicleDatabaseBridge {
    /**
     * Result codes shared by plate lookups and connection tests; a successful connection test
     * reports STATE_REGISTERED.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_REGISTERED = 2;
    public static final int STATE_UNREGISTERED = 3;
    public static final int STATE_ERROR = 4;

    /**
     * A cached lookup stays valid while now - cachedAtMillis <= 30000, so an entry exactly 30 s
     * old still counts as a hit.
     */
    private static final long CACHE_MILLISECONDS = 30_000L;
    private static final int DEFAULT_PORT = 1433;
    /**
     * One value, from ConnectTime or this default, sets the login, query and socket timeouts.
     */
    private static final int DEFAULT_CONNECT_SECONDS = 5;
    private static final String SECTION_DATABASE = "DATABASE CONNECTION";
    private static final String SECTION_DISPLAY = "DISPLAY";
    private static final String TLS_PROVIDER_NAME = "GTSystemTLS";
    private static final String DEFAULT_DATABASE_NAME = "parking_apt_DB";
    private static final String DEFAULT_LOGIN = "parkinguser";
    private static final String DEFAULT_PASSWORD = "<DATABASE_PASSWORD>";
    private static final String DEFAULT_SHOW_VEHICLE_OBJECT_VALUE = "0";
    private static final String KEY_SERVER_IP = "ServerIP";
    private static final String KEY_DATABASE_NAME = "DBName";
    private static final String KEY_LOGIN = "Login";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_CONNECT_TIME = "ConnectTime";
    private static final String KEY_SHOW_VEHICLE_OBJECT_VALUE = "ShowVehicleObjectValue";

    /**
     * Guards every read and write of the INI file, including the reads made on the worker thread.
     */
    private static final Object CONFIG_LOCK = new Object();
    /**
     * With a single thread, queued lookups and tests run one at a time in submission order; as a
     * daemon thread it does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vehicle-registration-query");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Each new request increments its counter, and the worker publishes a result only when its own
     * version still equals the counter.
     */
    private static final AtomicLong LOOKUP_SEQUENCE = new AtomicLong();
    private static final AtomicLong TEST_SEQUENCE = new AtomicLong();
    /**
     * Keyed by normalized plate. Only STATE_REGISTERED and STATE_UNREGISTERED results are stored,
     * so errors are retried on the next request.
     */
    private static final Map<String, CountedDuration> LOOKUP_CACHE = new ConcurrentHashMap<>();

    /**
     * Volatile because the worker thread writes these fields and the polling caller reads them
     * without a lock.
     */
    private static volatile Context applicationContext;
    private static volatile File configFile;
    private static volatile int lookupState = STATE_IDLE;
    private static volatile long lookupResultVersion;
    private static volatile String lookupPlate = "";
    private static volatile int testState = STATE_IDLE;
    private static volatile long testResultVersion;
    private static volatile String configEditError = "";

    private VehicleDatabaseBridge() {
    }

    /**
     * Sets configFile before anything else because every config method reads it, then creates
     * default keys, installs the TLS provider and loads the driver class; any exception yields
     * false.
     */
    public static boolean initialize(Activity activity) {
        if (activity == null) return false;
        applicationContext = activity.getApplicationContext();
        configFile = resolveConfigFile(applicationContext);
        synchronized (CONFIG_LOCK) {
            try {
                ensureDefaultConfiguration();
                ensureTlsProvider();
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Resets the cache and the visible states but cancels no queued task; sequences are not reset,
     * so a task already queued can still publish its result afterwards.
     */
    public static void shutdown() {
        LOOKUP_CACHE.clear();
        lookupState = STATE_IDLE;
        testState = STATE_IDLE;
    }

    /**
     * Returns the saved ServerIP only when it parses as an endpoint, so an invalid entry reads
     * back as "".
     */
    public static String getServerIp() {
        synchronized (CONFIG_LOCK) {
            try {
                ensureDefaultConfiguration();
                String value = getIniValue(readConfigLines(), SECTION_DATABASE, KEY_SERVER_IP, "");
                value = value.trim();
                return parseServerEndpoint(value) == null ? "" : value;
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Any value other than "1" after trimming, including a read failure, yields 0.
     */
    public static int getShowVehicleObjectValue() {
        synchronized (CONFIG_LOCK) {
            try {
                ensureDefaultConfiguration();
                String value = getIniValue(readConfigLines(), SECTION_DISPLAY, KEY_SHOW_VEHICLE_OBJECT_VALUE, DEFAULT_SHOW_VEHICLE_OBJECT_VALUE);
                return "1".equals(value.trim()) ? 1 : 0;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public static String getConfigPath() {
        File file = configFile;
        return file == null ? "" : file.getAbsolutePath();
    }

    public static String getConfigEditError() {
        return configEditError;
    }

    /**
     * Every line, the last included, ends with '\n'; success clears configEditError and failure
     * stores the message there.
     */
    public static String loadConfigText() {
        synchronized (CONFIG_LOCK) {
            try {
                ensureDefaultConfiguration();
                List<String> lines = readConfigLines();
                StringBuilder builder = new StringBuilder();
                for (String line : lines) {
                    builder.append(line).append('\n');
                }
                configEditError = "";
                return builder.toString();
            } catch (Exception e) {
                configEditError = safeConfigError(e);
                return "";
            }
        }
    }

    /**
     * Validation happens before any write: a missing ShowVehicleObjectValue yields "", which also
     * fails. The database keys are then restored if missing, and the existing file is backed up
     * before it is replaced.
     */
    public static boolean saveConfigText(String content) {
        synchronized (CONFIG_LOCK) {
            try {
                ensureDefaultConfiguration();
                List<String> lines = parseConfigText(content);

                String showValue = getIniValue(lines, SECTION_DISPLAY, KEY_SHOW_VEHICLE_OBJECT_VALUE, "").trim();
                if (!"0".equals(showValue) && !"1".equals(showValue)) {
                    configEditError = "ShowVehicleObjectValue는 0 또는 1이어야 합니다.";
                    return false;
                }

                setIniValueIfMissing(lines, SECTION_DATABASE, KEY_SERVER_IP, "");
                setIniValueIfMissing(lines, SECTION_DATABASE, KEY_DATABASE_NAME, DEFAULT_DATABASE_NAME);
                setIniValueIfMissing(lines, SECTION_DATABASE, KEY_LOGIN, DEFAULT_LOGIN);
                setIniValueIfMissing(lines, SECTION_DATABASE, KEY_PASSWORD, DEFAULT_PASSWORD);

                if (!backupConfiguration()) {
                    configEditError = "기존 INI 백업을 만들지 못했습니다.";
                    return false;
                }
                if (!writeConfigLines(lines)) {
                    configEditError = "INI 파일을 저장하지 못했습니다.";
                    return false;
                }
                configEditError = "";
                return true;
            } catch (Exception e) {
                configEditError = safeConfigError(e);
                return false;
            }
        }
    }

    public static boolean saveServerIp(String serverIp) {
        // An empty value is allowed and clears the server; anything else must parse as an endpoint
        // or nothing is written.
        String server = serverIp == null ? "" : serverIp.trim();
        if (!server.isEmpty() && parseServerEndpoint(server) == null) return false;
        synchronized (CONFIG_LOCK) {
            try {
                ensureDefaultConfiguration();
                List<String> lines = readConfigLines();
                setIniValue(lines, SECTION_DATABASE, KEY_SERVER_IP, server);
                return writeConfigLines(lines);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * An unparsable address returns 0 and leaves testState alone; otherwise the caller waits until
     * getConnectionTestVersion equals the returned value.
     */
    public static long startConnectionTest(String serverIp) {
        CodedMessage server = parseServerEndpoint(serverIp);
        if (server == null) return 0L;
        long requestVersion = TEST_SEQUENCE.incrementAndGet();
        testState = STATE_PENDING;
        EXECUTOR.execute(() -> runConnectionTest(requestVersion, server));
        return requestVersion;
    }

    /**
     * Whitespace and hyphens are removed, so " 12 AB-34 " becomes "12AB34"; plates empty or longer
     * than 12 characters after that return 0.
     */
    public static long lookupPlate(String plate) {
        String normalized = normalizePlate(plate);
        if (normalized.isEmpty() || normalized.length() > 12) return 0L;
        long requestVersion = LOOKUP_SEQUENCE.incrementAndGet();
        lookupPlate = normalized;
        CountedDuration cached = LOOKUP_CACHE.get(normalized);
        long now = System.currentTimeMillis();
        // A cache hit publishes the result at once on the calling thread, so the returned version
        // is already current when this method returns.
        if (cached != null && now - cached.cachedAtMillis <= CACHE_MILLISECONDS) {
            lookupState = cached.count;
            lookupResultVersion = requestVersion;
            return requestVersion;
        }
        lookupState = STATE_PENDING;
        EXECUTOR.execute(() -> runPlateLookup(requestVersion, normalized));
        return requestVersion;
    }

    public static int getLookupState() {
        return lookupState;
    }

    public static long getLookupResultVersion() {
        return lookupResultVersion;
    }

    public static String getLookupPlate() {
        return lookupPlate;
    }

    public static int getConnectionTestState() {
        return testState;
    }

    public static long getConnectionTestVersion() {
        return testResultVersion;
    }

    private static void runPlateLookup(long requestVersion, String plate) {
        int result = STATE_ERROR;
        try {
            DatabaseConfig config;
            // The file is read under the lock because the caller's thread may be rewriting it at
            // the same moment.
            synchronized (CONFIG_LOCK) {
                config = loadConfiguration();
            }
            try (Connection connection = openConnection(config);
                 PreparedStatement statement = connection.prepareStatement(
                         "SELECT TOP (1) [차량번호] FROM [dbo].[Free_Parking] WHERE [차량번호] = ?")) {
                statement.setQueryTimeout(config.timeoutSeconds);
                statement.setString(1, plate);
                try (ResultSet rows = statement.executeQuery()) {
                    result = rows.next() ? STATE_REGISTERED : STATE_UNREGISTERED;
                }
            }
        } catch (Exception e) {
            result = STATE_ERROR;
        }
        // Results of superseded lookups are discarded.
        if (requestVersion == LOOKUP_SEQUENCE.get()) {
            lookupState = result;
            lookupResultVersion = requestVersion;
            if (result == STATE_REGISTERED || result == STATE_UNREGISTERED) {
                LOOKUP_CACHE.put(plate, new CountedDuration(result, System.currentTimeMillis()));
            }
        }
    }

    /**
     * Uses the endpoint passed in rather than the saved one, so an address can be tested before it
     * is saved. Success means the table could be queried at all; an empty table also passes
     * because the result of rows.next() is ignored.
     */
    private static void runConnectionTest(long requestVersion, CodedMessage server) {
        int result = STATE_ERROR;
        try {
            DatabaseConfig config;
            synchronized (CONFIG_LOCK) {
                config = loadConfiguration(server);
            }
            try (Connection connection = openConnection(config);
                 Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(config.timeoutSeconds);
                try (ResultSet rows = statement.executeQuery("SELECT TOP (1) 1 FROM [dbo].[Free_Parking]")) {
                    rows.next();
                }
                result = STATE_REGISTERED;
            }
        } catch (Exception e) {
            result = STATE_ERROR;
        }
        // Results of superseded tests are discarded.
        if (requestVersion == TEST_SEQUENCE.get()) {
            testState = result;
            testResultVersion = requestVersion;
        }
    }

    /**
     * When the saved ServerIP does not parse, the host becomes "", which openConnection rejects,
     * so the lookup ends in STATE_ERROR.
     */
    private static DatabaseConfig loadConfiguration() throws IOException {
        List<String> lines = readConfigLines();
        CodedMessage server = parseServerEndpoint(getIniValue(lines, SECTION_DATABASE, KEY_SERVER_IP, ""));
        return loadConfiguration(lines, server == null ? new CodedMessage(DEFAULT_PORT, "") : server);
    }

    private static DatabaseConfig loadConfiguration(CodedMessage server) throws IOException {
        return loadConfiguration(readConfigLines(), server);
    }

    /**
     * Empty values fall back to the defaults, and the timeout must lie between 1 and 60 seconds,
     * otherwise 5 is used.
     */
    private static DatabaseConfig loadConfiguration(List<String> lines, CodedMessage server) {
        String databaseName = getIniValue(lines, SECTION_DATABASE, KEY_DATABASE_NAME, DEFAULT_DATABASE_NAME).trim();
        String login = getIniValue(lines, SECTION_DATABASE, KEY_LOGIN, DEFAULT_LOGIN).trim();
        String password = getIniValue(lines, SECTION_DATABASE, KEY_PASSWORD, DEFAULT_PASSWORD);
        int seconds = parsePositiveInt(getIniValue(lines, SECTION_DATABASE, KEY_CONNECT_TIME,
                String.valueOf(DEFAULT_CONNECT_SECONDS)), DEFAULT_CONNECT_SECONDS);
        return new DatabaseConfig(server,
                databaseName.isEmpty() ? DEFAULT_DATABASE_NAME : databaseName,
                login.isEmpty() ? DEFAULT_LOGIN : login,
                password.isEmpty() ? DEFAULT_PASSWORD : password,
                seconds);
    }

    /**
     * setLoginTimeout changes a process-wide DriverManager setting. socketTimeout is given in
     * milliseconds, so 5 seconds becomes 5000.
     */
    private static Connection openConnection(DatabaseConfig config) throws SQLException {
        if (config.server.host.isEmpty()) {
            throw new IllegalStateException("ServerIP is empty");
        }
        DriverManager.setLoginTimeout(config.timeoutSeconds);
        String url = String.format(Locale.US,
                "jdbc:sqlserver://%s:%d;databaseName=%s;loginTimeout=%d;socketTimeout=%d;" +
                        "encrypt=true;trustServerCertificate=true;sslProtocol=TLSv1.2;" +
                        "sendStringParametersAsUnicode=true",
                config.server.host, config.server.port, config.databaseName,
                config.timeoutSeconds, config.timeoutSeconds * 1_000);
        return DriverManager.getConnection(url, config.login, config.password);
    }

    /**
     * Creates the directory if needed and adds any missing keys. The file is written only when it
     * did not exist or a key was added, so a complete file is left untouched.
     */
    private static void ensureDefaultConfiguration() throws IOException {
        File file = configFile;
        if (file == null) throw new IOException("Configuration path is unavailable");
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Configuration directory creation failed");
        }
        List<String> lines = file.isFile() ? readConfigLines() : new ArrayList<>();
        boolean changed = !file.isFile();
        changed |= setIniValueIfMissing(lines, SECTION_DATABASE, KEY_SERVER_IP, "");
        changed |= setIniValueIfMissing(lines, SECTION_DATABASE, KEY_DATABASE_NAME, DEFAULT_DATABASE_NAME);
        changed |= setIniValueIfMissing(lines, SECTION_DATABASE, KEY_LOGIN, DEFAULT_LOGIN);
        changed |= setIniValueIfMissing(lines, SECTION_DATABASE, KEY_PASSWORD, DEFAULT_PASSWORD);
        changed |= setIniValueIfMissing(lines, SECTION_DISPLAY, KEY_SHOW_VEHICLE_OBJECT_VALUE, DEFAULT_SHOW_VEHICLE_OBJECT_VALUE);
        if (changed && !writeConfigLines(lines)) {
            throw new IOException("Configuration file creation failed");
        }
    }

    /**
     * Copies the current file to "<name>.bak", replacing any older backup, and syncs it to disk.
     * With no file there is nothing to back up, so it reports success and a first save can
     * proceed.
     */
    private static boolean backupConfiguration() {
        File file = configFile;
        if (file == null || !file.isFile()) return true;
        File backup = new File(file.getParentFile(), file.getName() + ".bak");
        byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(file);
             FileOutputStream output = new FileOutputStream(backup, false)) {
            int count;
            while ((count = input.read(buffer)) >= 0) {
                if (count > 0) output.write(buffer, 0, count);
            }
            output.flush();
            output.getFD().sync();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static boolean isDecimal(String value) {
        // Java's \d matches only the ASCII digits 0-9 here.
        return value != null && !value.isEmpty() && value.matches("\\d+");
    }

    /**
     * Returns -1 for non-digits and for digit strings that overflow int, for example
     * "99999999999"; the range check happens in the caller.
     */
    private static int parsePort(String raw) {
        if (!isDecimal(raw)) return -1;
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Accepts only 1..60 after trimming: "90", "0", "abc" and null all yield the default.
     */
    private static int parsePositiveInt(String raw, int defaultValue) {
        try {
            int value = Integer.parseInt(raw.trim());
            return value > 0 && value <= 60 ? value : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Accepts "host", "host:port", "host,port", "[ipv6]" and "[ipv6]:port", each with an optional
     * case-insensitive "tcp:" prefix. It rejects slashes, semicolons and whitespace, because the
     * value is placed directly into the JDBC URL.
     */
    private static CodedMessage parseServerEndpoint(String value) {
        String server = value == null ? "" : value.trim();
        if (server.isEmpty()) return null;
        if (server.regionMatches(true, 0, "tcp:", 0, 4)) {
            server = server.substring(4).trim();
        }
        if (server.contains("/") || server.contains(";") || server.matches(".*\\s+.*")) {
            return null;
        }

        int port = DEFAULT_PORT;
        int comma = server.lastIndexOf(',');
        if (comma >= 0) {
            String host = server.substring(0, comma).trim();
            port = parsePort(server.substring(comma + 1).trim());
            int colon = host.lastIndexOf(':');
            // Requiring a single colon keeps an unbracketed IPv6 address, which has several
            // colons, from being split.
            if (colon > 0 && host.indexOf(':') == colon) {
                String tail = host.substring(colon + 1);
                if (isDecimal(tail)) {
                    if (parsePort(tail) != port) return null;
                    host = host.substring(0, colon);
                }
            }
            server = host;
        } else if (server.startsWith("[")) {
            int close = server.indexOf(']');
            if (close <= 1) return null;
            String host = server.substring(1, close);
            if (close + 1 < server.length()) {
                if (server.charAt(close + 1) != ':') return null;
                port = parsePort(server.substring(close + 2));
            }
            server = host;
        } else {
            // A non-digit tail leaves the whole string as the host: "db:abc" becomes host "db:abc"
            // with port 1433.
            int colon = server.lastIndexOf(':');
            if (colon > 0 && server.indexOf(':') == colon) {
                String host = server.substring(0, colon);
                String tail = server.substring(colon + 1);
                if (isDecimal(tail)) {
                    server = host;
                    port = parsePort(tail);
                }
            }
        }
        String host = server.trim();
        // Ports 0, -1 (parse failure) and anything above 65535 are rejected here.
        return host.isEmpty() || port <= 0 || port > 65_535 ? null : new CodedMessage(port, host);
    }

    /**
     * The provider is inserted once under a fixed name at top priority; later calls find it by
     * that name and do nothing. It throws only when the insertion reports no position and the name
     * still cannot be found.
     */
    private static void ensureTlsProvider() {
        if (Security.getProvider(TLS_PROVIDER_NAME) == null) {
            Conscrypt.setUseEngineSocketByDefault(true);
            int position = Security.insertProviderAt(
                    Conscrypt.newProviderBuilder().setName(TLS_PROVIDER_NAME).build(), 1);
            if (position <= 0 && Security.getProvider(TLS_PROVIDER_NAME) == null) {
                throw new IllegalStateException("Secure provider is unavailable");
            }
        }
    }

    /**
     * Converts CRLF and CR to LF and splits with limit -1 so that blank lines survive, then drops
     * one trailing empty element from a final newline: "a\n\nb\n" gives [a, "", b], and "" gives
     * an empty list.
     */
    private static List<String> parseConfigText(String content) {
        String[] rawLines = (content == null ? "" : content)
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .split("\n", -1);
        ArrayList<String> lines = new ArrayList<>();
        int count = rawLines.length;
        if (count > 0 && rawLines[count - 1].isEmpty()) count--;
        for (int i = 0; i < count; i++) lines.add(rawLines[i]);
        return lines;
    }

    /**
     * A missing file yields an empty list. A UTF-8 BOM stays on the first line, and the lookups
     * remove it with stripBom.
     */
    private static List<String> readConfigLines() throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        File file = configFile;
        if (file == null || !file.isFile()) return lines;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
        }
        return lines;
    }

    /**
     * Writes everything to "<name>.tmp" and syncs it before the real file is touched. Any write
     * failure deletes the temporary file and returns false.
     */
    private static boolean writeConfigLines(List<String> lines) {
        File file = configFile;
        if (file == null) return false;
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary, false);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
            writer.flush();
            output.getFD().sync();
        } catch (IOException | RuntimeException e) {
            if (temporary.isFile()) temporary.delete();
            return false;
        }
        // Replace the configuration with the fully written temporary file.
        if (file.isFile() && !file.delete()) {
            temporary.delete();
            return false;
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            return false;
        }
        return true;
    }

    /**
     * Returns the text after the first '=', trimmed, so "Password = a=b" gives "a=b"; a missing
     * key returns defaultValue untrimmed.
     */
    private static String getIniValue(List<String> lines, String section, String key, String defaultValue) {
        int index = findIniKey(lines, section, key);
        if (index >= 0) {
            String line = stripBom(lines.get(index));
            int equals = line.indexOf('=');
            if (equals >= 0) return line.substring(equals + 1).trim();
        }
        return defaultValue;
    }

    /**
     * An existing key line is replaced whole as "key=value". A missing section is appended at the
     * end, after a blank separator line if the last line is not blank. Otherwise the key goes just
     * before the next section header, after any comments or blank lines in the section.
     */
    private static void setIniValue(List<String> lines, String section, String key, String value) {
        int index = findIniKey(lines, section, key);
        if (index >= 0) {
            lines.set(index, key + "=" + value);
            return;
        }
        int sectionIndex = findSection(lines, section);
        if (sectionIndex < 0) {
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).trim().isEmpty()) lines.add("");
            lines.add("[" + section + "]");
            lines.add(key + "=" + value);
            return;
        }
        int insertAt = sectionIndex + 1;
        while (insertAt < lines.size() && !isSectionLine(lines.get(insertAt))) insertAt++;
        lines.add(insertAt, key + "=" + value);
    }

    /**
     * The boolean tells ensureDefaultConfiguration whether the file needs rewriting.
     */
    private static boolean setIniValueIfMissing(List<String> lines, String section, String key, String value) {
        if (findIniKey(lines, section, key) >= 0) return false;
        setIniValue(lines, section, key, value);
        return true;
    }

    /**
     * Searches only under the first header that matches. It skips blank lines and ';' or '#'
     * comments, and compares keys without case. Requiring equals > 0 ignores lines such as "=x".
     */
    private static int findIniKey(List<String> lines, String section, String key) {
        int sectionIndex = findSection(lines, section);
        if (sectionIndex < 0) return -1;
        for (int i = sectionIndex + 1; i < lines.size(); i++) {
            String line = stripBom(lines.get(i)).trim();
            if (isSectionLine(line)) break;
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
            int equals = line.indexOf('=');
            if (equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase(key)) return i;
        }
        return -1;
    }

    /**
     * Stripping the BOM lets a header on the file's first line still match; header names are
     * compared without case.
     */
    private static int findSection(List<String> lines, String section) {
        for (int i = 0; i < lines.size(); i++) {
            if (stripBom(lines.get(i)).trim().equalsIgnoreCase("[" + section + "]")) return i;
        }
        return -1;
    }

    /**
     * Any trimmed line wrapped in brackets counts as a header, which ends the key search of the
     * section before it.
     */
    private static boolean isSectionLine(String line) {
        String value = stripBom(line).trim();
        return value.startsWith("[") && value.endsWith("]");
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal storage when
     * external storage is unavailable.
     */
    private static File resolveConfigFile(Context context) {
        File external = context.getExternalFilesDir(null);
        File root = external == null ? context.getFilesDir() : external;
        return new File(new File(root, "Config"), "Database.ini");
    }

    private static String normalizePlate(String value) {
        return value == null ? "" : value.trim().replaceAll("[\\s-]", "");
    }

    /**
     * Shows the exception's trimmed message, or a fixed Korean fallback when the message is null
     * or blank.
     */
    private static String safeConfigError(Exception e) {
        String message = e == null ? null : e.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "INI 파일 처리 중 오류가 발생했습니다.";
        }
        return message.trim();
    }

    private static String stripBom(String line) {
        // Removes one leading U+FEFF and maps null to "", so callers can trim and compare without
        // null checks.
        return line != null && !line.isEmpty() && line.charAt(0) == '\uFEFF' ? line.substring(1) : (line == null ? "" : line);
    }

}
