/*
 * Wires a Guice injector for an HDFS-backed Trino file system used by a catalog. Setup binds the
 * catalog's file system settings, HDFS configuration, environment and factories as singletons, and
 * exports two stats objects over JMX. It reads the settings while the module is still being set
 * up, so it can pick the Kerberos or simple authentication module. The HdfsConfig these bindings
 * draw on comes from the provider method at the end.
 */
package ru.valvario.catalog.filesystem.hdfs;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.trino.filesystem.hdfs.HdfsFileSystemFactory;
import io.trino.hdfs.ConfigurationInitializer;
import io.trino.hdfs.DynamicConfigurationProvider;
import io.trino.hdfs.DynamicHdfsConfiguration;
import io.trino.hdfs.HdfsConfig;
import io.trino.hdfs.HdfsConfiguration;
import io.trino.hdfs.HdfsConfigurationInitializer;
import io.trino.hdfs.HdfsEnvironment;
import io.trino.hdfs.TrinoFileSystemCacheStats;
import io.trino.hdfs.TrinoHdfsFileSystemStats;
import io.trino.hdfs.gcs.GcsStorageFactory;

import org.weakref.jmx.guice.ExportBinder;

public class CatalogHdfsFileSystemModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(CatalogHdfsFileSystemConfig.class);

        binder.bind(HdfsFileSystemFactory.class).in(Scopes.SINGLETON);
        binder.bind(TrinoHdfsFileSystemStats.class).in(Scopes.SINGLETON);
        // The generated name lets the stats be exported over JMX without an explicit object name.
        ExportBinder.newExporter(binder).export(TrinoHdfsFileSystemStats.class).withGeneratedName();

        binder.bind(HdfsConfiguration.class).to(DynamicHdfsConfiguration.class).in(Scopes.SINGLETON);
        binder.bind(HdfsEnvironment.class).in(Scopes.SINGLETON);
        // Binds the object returned by the static instance() call instead of letting Guice
        // construct one.
        binder.bind(TrinoFileSystemCacheStats.class).toInstance(TrinoFileSystemCacheStats.instance());
        ExportBinder.newExporter(binder).export(TrinoFileSystemCacheStats.class).withGeneratedName();
        binder.bind(HdfsConfigurationInitializer.class).in(Scopes.SINGLETON);

        // Declaring these sets and the optional binding lets their injection points resolve,
        // possibly empty, when no other module adds to them.
        Multibinder.newSetBinder(binder, ConfigurationInitializer.class);
        Multibinder.newSetBinder(binder, DynamicConfigurationProvider.class);
        OptionalBinder.newOptionalBinder(binder, GcsStorageFactory.class);

        // Builds the settings during setup, before the injector exists, because the choice of
        // authentication module depends on them.
        CatalogHdfsFileSystemConfig config = buildConfigObject(CatalogHdfsFileSystemConfig.class);

        // A null principal selects simple authentication; both branches pass the impersonation
        // flag.
        if (config.getKerberosPrincipal() != null) {
            // Use Kerberos module, if a Kerberos principal is configured
            binder.install(new CatalogHdfsFileSystemKerberosAuthenticationModule(config.isImpersonationEnabled()));
        }
        else {
            binder.install(new CatalogHdfsFileSystemSimpleAuthenticationModule(config.isImpersonationEnabled()));
        }

        binder.bind(CatalogHdfsTrinoFileSystemFactory.class).in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    public HdfsConfig getHdfsConfig(CatalogHdfsFileSystemConfig fileSystemConfig)
    {
        // Only the resource file list is copied over; every other HdfsConfig setting keeps its
        // default.
        return new HdfsConfig().setResourceConfigFiles(fileSystemConfig.getResourceConfigFiles());
    }
}
