// Stand-in for the site's SQL Server that holds the vehicle registration table: H2's TCP server on
// 127.0.0.1 in MSSQLServer mode, with the database the code names and [dbo].[Free_Parking] seeded
// from the registered plates. The code reaches it through the SQLServerDriver stand-in.
package host;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.h2.tools.Server;

public final class SqlServerStandIn implements AutoCloseable {
    private final Server server;
    /** Keeps the in-memory database open while the server runs. */
    private final Connection seed;

    /** Listens on the given port (0: one picked free) for the database, login and password given. */
    public SqlServerStandIn(final int port, final String database, final String login, final String password,
                            final List<String> plates) throws SQLException {
        System.setProperty("h2.bindAddress", "127.0.0.1");
        server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
        final Properties user = new Properties();
        user.setProperty("user", login);
        user.setProperty("password", password);
        seed = new org.h2.Driver().connect("jdbc:h2:mem:" + database + ";MODE=MSSQLServer", user);
        try (Statement statement = seed.createStatement()) {
            statement.execute("CREATE SCHEMA \"dbo\"");
            statement.execute("CREATE TABLE \"dbo\".\"Free_Parking\"(\"차량번호\" NVARCHAR(20))");
        }
        try (PreparedStatement insert = seed.prepareStatement("INSERT INTO \"dbo\".\"Free_Parking\" VALUES (?)")) {
            for (final String plate : plates) {
                insert.setString(1, plate);
                insert.executeUpdate();
            }
        }
    }

    public int port() {
        return server.getPort();
    }

    @Override
    public void close() throws SQLException {
        try {
            seed.close();
        } finally {
            server.stop();
        }
    }
}
