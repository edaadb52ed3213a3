/*
 * Wires one S3 file system injector. It binds the catalog config from properties and provides
 * Trino's S3 config converted from it. It makes the stats, Trino's S3 factory and the catalog
 * wrapper factory singletons, so the wrapper and the shared delegate use the same stats object.
 */
package ru.valvario.catalog.filesystem.s3;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.trino.filesystem.s3.S3FileSystemConfig;
import io.trino.filesystem.s3.S3FileSystemFactory;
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
        // The JMX name comes from the object-name generator bound in the same injector, which the
        // provider builds from the file system name.
        ExportBinder.newExporter(binder).export(S3FileSystemStats.class).withGeneratedName();
        binder.bind(S3FileSystemFactory.class).in(Scopes.SINGLETON);

        binder.bind(CatalogS3TrinoFileSystemFactory.class).in(Scopes.SINGLETON);
    }

    /**
     * A singleton, so the shared delegate uses one converted config; the override path calls
     * toTrinoConfig again, which gives a separate copy.
     */
    @Provides
    @Singleton
    public S3FileSystemConfig getFileSystemConfig(CatalogS3FileSystemConfig config)
    {
        return config.toTrinoConfig();
    }
}
