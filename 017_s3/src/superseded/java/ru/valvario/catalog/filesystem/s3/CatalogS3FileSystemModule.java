/*
 * Wires the S3 file system into Guice. Catalog properties bind to CatalogS3FileSystemConfig, which
 * is translated once into Trino's S3FileSystemConfig. That config, together with the shared stats
 * and OpenTelemetry, feeds a single S3FileSystemLoader, which is what
 * CatalogS3TrinoFileSystemFactory is built from. The stats object is exported to JMX under a
 * generated name.
 */
package ru.valvario.catalog.filesystem.s3;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.opentelemetry.api.OpenTelemetry;
import io.trino.filesystem.s3.S3FileSystemConfig;
import io.trino.filesystem.s3.S3FileSystemFactory;
import io.trino.filesystem.s3.S3FileSystemLoader;
import io.trino.filesystem.s3.S3FileSystemStats;

import org.weakref.jmx.guice.ExportBinder;

public class CatalogS3FileSystemModule
    extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(CatalogS3FileSystemConfig.class);

        binder.bind(S3FileSystemStats.class).in(Scopes.SINGLETON);
        // The generated name comes from whichever ObjectNameGenerator the injector binds.
        ExportBinder.newExporter(binder).export(S3FileSystemStats.class).withGeneratedName();

        binder.bind(S3FileSystemFactory.class).in(Scopes.SINGLETON);
        binder.bind(CatalogS3TrinoFileSystemFactory.class).in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    public S3FileSystemConfig getFileSystemConfig(CatalogS3FileSystemConfig config)
    {
        return config.toTrinoConfig();
    }

    @Provides
    @Singleton
    public S3FileSystemLoader getS3FileSystemLoader(OpenTelemetry openTelemetry, S3FileSystemConfig config, S3FileSystemStats stats)
    {
        return new S3FileSystemLoader(openTelemetry, config, stats);
    }
}
