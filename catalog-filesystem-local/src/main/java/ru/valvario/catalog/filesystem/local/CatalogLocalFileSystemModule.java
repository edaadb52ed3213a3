/*
 * Guice module that binds the root path config and provides a singleton Trino
 * LocalFileSystemFactory rooted at that directory, which is then injected into the catalog
 * factory.
 */
package ru.valvario.catalog.filesystem.local;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.trino.filesystem.local.LocalFileSystemFactory;

public class CatalogLocalFileSystemModule extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(CatalogLocalFileSystemConfig.class);

        binder.bind(CatalogLocalTrinoFileSystemFactory.class).in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    public LocalFileSystemFactory getFileSystemFactory(CatalogLocalFileSystemConfig config)
    {
        // getRootPath is null if root-path was never bound, so this relies on validation having
        // run first.
        return new LocalFileSystemFactory(config.getRootPath().toPath());
    }
}
