package ru.valvario.catalog.server;

import com.google.common.collect.ImmutableList;
import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import io.airlift.bootstrap.ValvaRioBootstrap;
import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigurationFactory;
import io.airlift.http.server.HttpServerConfig;
import io.airlift.http.server.HttpServerModule;
import io.airlift.http.server.HttpsConfig;
import io.airlift.json.JsonModule;
import io.airlift.log.Logger;
import io.airlift.node.NodeConfig;
import io.airlift.node.NodeModule;

import java.util.List;

import ru.valvario.catalog.api.EmbeddedInternalCatalogClientModule;
import ru.valvario.catalog.config.CatalogServerConfig;
import ru.valvario.catalog.core.CoreModule;
import ru.valvario.catalog.core.eventlistener.CatalogEventListenerModule;
import ru.valvario.catalog.iceberg.IcebergModule;
import ru.valvario.catalog.jmx.CatalogJmxModule;
import ru.valvario.catalog.plugin.CatalogPluginModule;
import ru.valvario.catalog.server.jaxrs.CatalogJaxrsModule;
import ru.valvario.catalog.store.CatalogStoreModule;
import ru.valvario.catalog.tracing.CatalogTracingModule;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.inject.multibindings.OptionalBinder.newOptionalBinder;

/**
 * The start class. Settings come from the file named by -Dconfig (see etc/config.properties).
 */
public final class CatalogServer
{
    private static final Logger log = Logger.get(CatalogServer.class);

    private CatalogServer() {}

    public static void main(String[] args)
    {
        try {
            start(new ValvaRioBootstrap(modules()));
        }
        catch (Throwable e) {
            log.error(e, "Catalog server failed to start");
            System.exit(1);
        }
    }

    public static List<Module> modules()
    {
        String version = firstNonNull(CatalogServer.class.getPackage().getImplementationVersion(), "unknown");
        return ImmutableList.of(
                new ServerConfigModule(),
                new JsonModule(),
                new CatalogJaxrsModule(),
                new CatalogJmxModule(),
                new CatalogTracingModule(version),
                new CatalogStoreModule(),
                new CatalogPluginModule(),
                new CoreModule(),
                new CatalogEventListenerModule(),
                new IcebergModule(),
                new EmbeddedInternalCatalogClientModule(),
                new ServerModule(version));
    }

    public static Injector start(ValvaRioBootstrap bootstrap)
    {
        Injector injector = bootstrap.initialize();
        injector.getInstance(ServerInitializationInfo.class).onInitialized();
        log.info("======== SERVER STARTED ========");
        return injector;
    }

    /**
     * Airlift's node and HTTP server, set from the catalog's own server.* settings.
     */
    private static class ServerConfigModule
            extends AbstractConfigurationAwareModule
    {
        private ConfigurationFactory configurationFactory;

        @Override
        public synchronized void setConfigurationFactory(ConfigurationFactory configurationFactory)
        {
            super.setConfigurationFactory(configurationFactory);
            this.configurationFactory = configurationFactory;
        }

        @Override
        protected void setup(Binder binder)
        {
            CatalogServerConfig config = buildConfigObject(CatalogServerConfig.class);
            HttpServerModule httpServerModule = new HttpServerModule();
            httpServerModule.setConfigurationFactory(configurationFactory);
            binder.install(Modules.override(new NodeModule(), httpServerModule).with(overrides -> {
                overrides.bind(NodeConfig.class).toInstance(config.toAirliftNodeConfig());
                overrides.bind(HttpServerConfig.class).toInstance(config.toAirliftHttpConfig());
                config.toAirliftHttpsConfig().ifPresent(https -> newOptionalBinder(overrides, HttpsConfig.class).setBinding().toInstance(https));
            }));
        }
    }
}
