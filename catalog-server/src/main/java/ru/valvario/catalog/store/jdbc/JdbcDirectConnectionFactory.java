/*
 * Opens a new, unpooled connection on every call by passing the configured URL and properties
 * straight to the SQLite or PostgreSQL driver, without going through DriverManager.
 */
package ru.valvario.catalog.store.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.jdbi.v3.core.ConnectionFactory;
import org.postgresql.Driver;
import org.sqlite.JDBC;

public class JdbcDirectConnectionFactory
        implements ConnectionFactory
{
    private final JdbcConnectionDetails connectionDetails;

    JdbcDirectConnectionFactory(JdbcConnectionDetails connectionDetails)
    {
        this.connectionDetails = connectionDetails;
    }

    @Override
    public Connection openConnection() throws SQLException
    {
        // The switch expression must cover every JdbcDatabaseType, so a new constant needs a case
        // here. Under the JDBC Driver contract, a driver given a URL it does not accept returns
        // null.
        return switch (connectionDetails.databaseType()) {
            case SQLITE -> new JDBC().connect(connectionDetails.url(), connectionDetails.properties());
            case POSTGRESQL -> new Driver().connect(connectionDetails.url(), connectionDetails.properties());
        };
    }
}
