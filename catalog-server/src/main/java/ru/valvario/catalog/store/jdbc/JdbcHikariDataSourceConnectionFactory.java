/*
 * Adapts a HikariCP pool to Jdbi's ConnectionFactory: each open borrows a pooled connection, and
 * close shuts the pool down, either when called directly or through the PreDestroy hook.
 */
package ru.valvario.catalog.store.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.SQLException;

import org.jdbi.v3.core.ConnectionFactory;

public class JdbcHikariDataSourceConnectionFactory
        implements ConnectionFactory, AutoCloseable
{
    private final HikariDataSource dataSource;

    public JdbcHikariDataSourceConnectionFactory(HikariDataSource delegate)
    {
        this.dataSource = delegate;
    }

    @Override
    public Connection openConnection() throws SQLException
    {
        return dataSource.getConnection();
    }

    @Override
    @PreDestroy
    public void close()
    {
        // Once the pool is closed it hands out no further connections, so no opens may follow this
        // call.
        dataSource.close();
    }
}
