/*
 * Immutable set of database connection settings: server, database name, login, password and a
 * timeout, each fixed by the constructor.
 */
package com.dravetra.gtlpr;

/**
 * Connection settings of the vehicle registration database, as read from Database.ini.
 */
public final class DatabaseConfig {
    public final CodedMessage server;
    public final String databaseName;
    public final String login;
    public final String password;
    /**
     * Timeout in whole seconds, stored as given; no range is checked here.
     */
    public final int timeoutSeconds;

    public DatabaseConfig(CodedMessage server, String databaseName, String login, String password,
                          int timeoutSeconds) {
        this.server = server;
        this.databaseName = databaseName;
        this.login = login;
        this.password = password;
        this.timeoutSeconds = timeoutSeconds;
    }
}
