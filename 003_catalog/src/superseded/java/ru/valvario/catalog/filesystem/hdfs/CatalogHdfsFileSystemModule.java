/*
 * Wires up one HDFS-backed catalog file system inside its own Guice injector.
 * HdfsFileSystemFactory, HdfsEnvironment, the configuration initializer and both stats objects are
 * shared singletons, and the two stats objects are exported to JMX under generated names. While
 * the module is being built, it reads the bound config once to choose an authentication module:
 * Kerberos when a principal is set, simple otherwise. The impersonation flag is passed to either
 * choice. The factory the provider finally asks for is CatalogHdfsTrinoFileSystemFactory, and
 * HdfsConfig is derived from the catalog config by the provider method below.
 */
package ru.valvario.catalog.filesystem.hdfs;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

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
        ExportBinder.newExporter(binder).export(TrinoHdfsFileSystemStats.class).withGeneratedName();

        binder.bind(HdfsConfiguration.class).to(DynamicHdfsConfiguration.class).in(Scopes.SINGLETON);
        binder.bind(HdfsEnvironment.class).in(Scopes.SINGLETON);

        // Guice does not construct this one; it is bound to the object returned by the static
        // accessor.
        binder.bind(TrinoFileSystemCacheStats.class).toInstance(TrinoFileSystemCacheStats.instance());
        ExportBinder.newExporter(binder).export(TrinoFileSystemCacheStats.class).withGeneratedName();

        binder.bind(HdfsConfigurationInitializer.class).in(Scopes.SINGLETON);
        // These empty set bindings still let injection points ask for
        // Set<ConfigurationInitializer> or Set<DynamicConfigurationProvider> and receive an empty
        // set when no module adds to them.
        Multibinder.newSetBinder(binder, ConfigurationInitializer.class);
        Multibinder.newSetBinder(binder, DynamicConfigurationProvider.class);

        // The config is read at setup time because the authentication choice below must be made
        // before the injector exists.
        CatalogHdfsFileSystemConfig config = buildConfigObject(CatalogHdfsFileSystemConfig.class);

        // A null principal, meaning the key was absent, selects simple authentication.
        // validateProperties has already rejected a keytab or cache location that comes without a
        // principal.
        if (config.getKerberosPrincipal() != null) {
            binder.install(new CatalogHdfsFileSystemKerberosAuthenticationModule(config.isImpersonationEnabled()));
        }
        else {
            binder.install(new CatalogHdfsFileSystemSimpleAuthenticationModule(config.isImpersonationEnabled()));
        }

        binder.bind(CatalogHdfsTrinoFileSystemFactory.class).in(Scopes.SINGLETON);
    }

    /**
     * Only the resource file list is copied across. Every other HdfsConfig setting keeps its
     * default value.
     */
    @Provides
    @Singleton
    @SuppressWarnings("unused")
    public HdfsConfig getHdfsConfig(CatalogHdfsFileSystemConfig fileSystemConfig)
    {
        return new HdfsConfig()
                .setResourceConfigFiles(fileSystemConfig.getResourceConfigFiles());
    }
}
