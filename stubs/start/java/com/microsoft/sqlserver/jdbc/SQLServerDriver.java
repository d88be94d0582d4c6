// Stand-in for Microsoft's JDBC driver for SQL Server (mssql-jdbc), on the class path of the start and
// the tests only; a device build packs the real driver. No SQL Server runs here: this driver takes the
// jdbc:sqlserver:// URL and hands the connection on to H2 in MSSQLServer mode through H2's TCP server
// at the URL's host and port (see host.SqlServerStandIn). It does not encrypt.
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public final class SQLServerDriver implements Driver {
    private static final String PREFIX = "jdbc:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /** jdbc:sqlserver://host:port;name=value;... with the user and password in info. */
    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        final String[] parts = url.substring(PREFIX.length()).split(";");
        final Properties settings = new Properties();
        for (int i = 1; i < parts.length; i++) {
            final int equals = parts[i].indexOf('=');
            if (equals > 0) {
                settings.setProperty(parts[i].substring(0, equals).trim().toLowerCase(Locale.ROOT),
                        parts[i].substring(equals + 1));
            }
        }
        final String database = settings.getProperty("databasename", "master");
        final Properties h2 = new Properties();
        h2.setProperty("user", info.getProperty("user", ""));
        h2.setProperty("password", info.getProperty("password", ""));
        // socketTimeout is in milliseconds, as is H2's NETWORK_TIMEOUT (connect and read).
        h2.setProperty("NETWORK_TIMEOUT", settings.getProperty("sockettimeout", "0"));
        return new org.h2.Driver().connect(
                "jdbc:h2:tcp://" + parts[0] + "/mem:" + database + ";MODE=MSSQLServer", h2);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 12;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
