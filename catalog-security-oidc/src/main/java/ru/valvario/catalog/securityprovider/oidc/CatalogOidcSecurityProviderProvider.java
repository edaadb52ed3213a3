/*
 * Factory for security providers of type "oidc". The constructor loads the English and Russian
 * label bundles once. metadata derives parameter descriptions from the config class annotations
 * using the English bundle. createSecurityProvider validates a copy of the raw properties, then
 * starts a separate Airlift injector with the plugin's class loader as the thread context loader
 * and returns the provider it binds. The factory also names the secret keys to redact and reports
 * that user sync is supported.
 */
package ru.valvario.catalog.securityprovider.oidc;

import com.google.inject.Injector;

import io.airlift.bootstrap.ValvaRioBootstrap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import ru.valvario.catalog.plugin.common.config.CatalogPluginConfigUtil;
import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.classloader.CatalogThreadContextClassLoader;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadata;
import ru.valvario.catalog.spi.model.PluginParameterMetadata;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

public class CatalogOidcSecurityProviderProvider
        implements CatalogSecurityProviderProvider
{
    /**
     * With the no-fallback control, getBundle never substitutes the JVM default locale's bundle,
     * so the labels loaded for a locale do not depend on the host's locale setting.
     */
    private static final ResourceBundle.Control NO_FALLBACK_CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    private final Map<Locale, ResourceBundle> labelBundles;

    public CatalogOidcSecurityProviderProvider()
    {
        Map<Locale, ResourceBundle> labelBundles = new HashMap<>();
        for (Locale locale : List.of(Locale.ENGLISH, Locale.forLanguageTag("ru"))) {
            labelBundles.put(
                    locale,
                    ResourceBundle.getBundle("i18n/CatalogOidcSecurityProviderMetadata", locale, NO_FALLBACK_CONTROL));
        }
        this.labelBundles = Collections.unmodifiableMap(labelBundles);
    }

    @Override
    public String getSecurityProviderType()
    {
        return "oidc";
    }

    @Override
    public Optional<PluginMetadata> metadata()
    {
        ResourceBundle resourceBundle = labelBundles.get(Locale.ENGLISH);
        PluginCategory category = PluginCategory.SECURITY_PROVIDER;
        String type = getSecurityProviderType();
        List<PluginParameterMetadata> parameters = CatalogPluginConfigUtil.parametersMetadataFromConfigClass(resourceBundle, category, type, CatalogOidcSecurityProviderConfig.class);
        return Optional.of(CatalogPlugin.pluginMetadata(labelBundles.get(Locale.ENGLISH), category, type, parameters));
    }

    @Override
    public Map<Locale, ResourceBundle> labels()
    {
        return labelBundles;
    }

    @Override
    public CatalogSecurityProvider createSecurityProvider(CatalogPluginContext context, String providerName, Map<String, String> config)
    {
        // Copies the map because validateProperties rewrites store paths in it, which leaves the
        // caller's map unchanged. A null config becomes an empty map, which then fails the
        // required-property check.
        config = config != null ? new HashMap<>(config) : new HashMap<>();
        Optional<String> error = CatalogOidcSecurityProviderConfig.validateProperties(config, context.resourceResolver());
        if (error.isPresent()) {
            // The context supplies the exception type. The message carries the single error that
            // validateProperties found.
            throw context.configExceptionProvider().apply("Invalid properties: " + error.get());
        }

        // The plugin's class loader is set as the thread context loader only for the bootstrap
        // inside this try block, so classes that the injector's libraries load through the context
        // loader come from the plugin.
        ClassLoader classLoader = CatalogOidcSecurityProviderProvider.class.getClassLoader();
        try (CatalogThreadContextClassLoader ignored = new CatalogThreadContextClassLoader(classLoader)) {
            ValvaRioBootstrap app = new ValvaRioBootstrap(
                    new CatalogOidcSecurityProviderModule());

            // No property is marked required and the whole map is passed as optional, so absent
            // settings keep their field defaults; required values were already enforced by
            // validateProperties.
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
        // These are the same keys whose setters carry ConfigSecuritySensitive.
        return Set.of(
                CatalogOidcSecurityProviderConfig.CLIENT_SECRET,
                CatalogOidcSecurityProviderConfig.SSL_KEYSTORE_PASSWORD,
                CatalogOidcSecurityProviderConfig.SSL_TRUSTSTORE_PASSWORD);
    }

    @Override
    public boolean supportsUsersSync()
    {
        return true;
    }
}
