/*
 * Registers the LDAP security provider with the catalog SPI under the type "ldap".
 * createSecurityProvider copies and validates the properties, reports the first problem through
 * the context's config exception factory, then boots a Guice injector through airlift and returns
 * the bound CatalogSecurityProvider. redactedPropertyKeys names the three password keys.
 */
package ru.valvario.catalog.securityprovider.ldap;

import com.google.inject.Injector;

import io.airlift.bootstrap.ValvaRioBootstrap;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.management.MBeanServer;

import org.weakref.jmx.guice.MBeanModule;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.classloader.CatalogThreadContextClassLoader;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

public class CatalogLdapSecurityProviderProvider
        implements CatalogSecurityProviderProvider
{
    @Override
    public String getSecurityProviderType()
    {
        return "ldap";
    }

    @Override
    public CatalogSecurityProvider createSecurityProvider(CatalogPluginContext context, String securityProviderName, Map<String, String> config)
    {
        // The copy keeps validation's path rewrites out of the caller's map, and a null map
        // becomes empty, which then fails the required-key check.
        config = config != null ? new HashMap<>(config) : new HashMap<>();

        Optional<String> error = CatalogLdapSecurityProviderConfig.validateProperties(config, context.resourceResolver());

        if (error.isPresent()) {
            // Validation runs before bootstrap, so an invalid property set never builds an
            // injector.
            throw context.configExceptionProvider().apply("Invalid properties: " + error.get());
        }

        ClassLoader classLoader = CatalogLdapSecurityProviderProvider.class.getClassLoader();

        // The plugin's class loader becomes the thread context loader while the injector is built;
        // close runs when the block exits, also on an exception.
        try (CatalogThreadContextClassLoader ignored = new CatalogThreadContextClassLoader(classLoader)) {
            ValvaRioBootstrap app = new ValvaRioBootstrap(
                    new MBeanModule(),
                    binder -> binder.bind(MBeanServer.class).toInstance(ManagementFactory.getPlatformMBeanServer()),
                    new CatalogLdapSecurityProviderModule(securityProviderName));

            // Every property goes in as optional and none as required, since validateProperties
            // has already enforced the required keys; the map holds the resolved store paths.
            Injector injector = app
                    .doNotInitializeLogging()
                    .setRequiredConfigurationProperties(Map.of())
                    .setOptionalConfigurationProperties(config)
                    .quiet()
                    .initialize();

            return injector.getInstance(CatalogSecurityProvider.class);
        }
    }

    @Override
    public Set<String> redactedPropertyKeys()
    {
        return Set.of(
                CatalogLdapSecurityProviderConfig.BIND_PASSWORD,
                CatalogLdapSecurityProviderConfig.SSL_KEYSTORE_PASSWORD,
                CatalogLdapSecurityProviderConfig.SSL_TRUSTSTORE_PASSWORD);
    }
}
