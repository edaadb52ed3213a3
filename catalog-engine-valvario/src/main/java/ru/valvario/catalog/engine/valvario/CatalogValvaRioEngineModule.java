/*
 * Guice module that binds the engine config and a singleton engine, and supplies that engine's
 * DataSource as a singleton Hikari pool. The pool takes its size and URL from the config and runs
 * on named daemon threads. The driver properties source and explicitPrepare are added only when
 * the URL's query string does not already set them, so values given in the URL take precedence.
 */
package ru.valvario.catalog.engine.valvario;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.airlift.concurrent.Threads;
import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Driver;
import java.util.Collections;
import java.util.HashSet;
import java.util.ServiceLoader;
import java.util.Set;

import javax.sql.DataSource;

public class CatalogValvaRioEngineModule
    extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder) 
    {
        ConfigBinder.configBinder(binder).bindConfig(CatalogValvaRioEngineConfig.class);

        binder.bind(CatalogValvaRioEngine.class).in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    public DataSource dataSource(CatalogValvaRioEngineConfig config)
    {
        // DriverManager finds drivers only on the class path it saw at its start, not in this
        // plugin's directory; loading a driver class registers it with DriverManager.
        ServiceLoader.load(Driver.class, CatalogValvaRioEngineModule.class.getClassLoader()).forEach(driver -> {});

        // Parsed before the pool is built, because the two defaults below depend on it.
        Set<String> connectionParameters = connectionParameters(config.getJdbcUrl());

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setMaximumPoolSize(config.getConnectionPoolSize());
        hikariConfig.setJdbcUrl(config.getJdbcUrl());
        // Daemon threads keep the pool from holding the JVM open at shutdown.
        hikariConfig.setThreadFactory(Threads.daemonThreadsNamed("hikari-valvario-engine-%d"));

        if (!connectionParameters.contains("source")) {
            hikariConfig.addDataSourceProperty("source", "valvario-maintenance");
        }

        if (!connectionParameters.contains("explicitPrepare")) {
            hikariConfig.addDataSourceProperty("explicitPrepare", false);
        }

        return new HikariDataSource(hikariConfig);
    }

    private Set<String> connectionParameters(String jdbcUrl)
    {
        try {
            // Collect names of the query parameters given in the JDBC URL
            URI uri = new URI(jdbcUrl.replaceFirst("^jdbc:", ""));
            String query = uri.getQuery();
            if (query == null) {
                return Collections.emptySet();
            }
            Set<String> connectionParameters = new HashSet<>();
            String[] queryParameters = query.split("&");
            for (String queryParameter : queryParameters) {
                // Only pairs that split into exactly two parts count, so "source=" splits to one
                // part and still gets the default, and "a=b=c" is skipped.
                String[] parts = queryParameter.split("=");
                if (parts.length == 2) {
                    connectionParameters.add(parts[0]);
                }
            }
            return connectionParameters;
        }
        catch (URISyntaxException e) {
            // A URL that cannot be parsed is treated as having no parameters, so both defaults are
            // added.
            return Collections.emptySet();
        }
    }
}
