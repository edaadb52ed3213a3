/*
 * Presents a ConnectionFactory as a data source and asks the delegate for a fresh connection on
 * every getConnection call, with no pooling of its own.
 */
package ru.valvario.catalog.store.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.jdbi.v3.core.ConnectionFactory;

public class JdbcDirectDataSource
        extends AbstractJdbcDataSource
{
    private final ConnectionFactory delegate;

    public JdbcDirectDataSource(ConnectionFactory delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return delegate.openConnection();
    }
}
