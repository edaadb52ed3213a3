/*
 * Provides the "local" event-listener plugin. The constructor loads English and Russian label
 * bundles once, and metadata is built from the English bundle and the config class. Listeners are
 * built on demand: create copies and validates the raw config, then starts a dependency-injection
 * bootstrap under this class's class loader and returns the listener it produces.
 */
package ru.valvario.catalog.eventlistener.local;

import com.google.inject.Injector;

import io.airlift.bootstrap.ValvaRioBootstrap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import ru.valvario.catalog.plugin.common.config.CatalogPluginConfigUtil;
import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.classloader.CatalogThreadContextClassLoader;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListener;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListenerProvider;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadata;
import ru.valvario.catalog.spi.model.PluginParameterMetadata;

public class CatalogLocalEventListenerProvider
        implements CatalogEventListenerProvider
{
    /**
     * Holds the two locales loaded in the constructor and is read-only after construction.
     */
    private final Map<Locale, ResourceBundle> labelBundles;

    public CatalogLocalEventListenerProvider()
    {
        Map<Locale, ResourceBundle> labelBundles = new HashMap<>();

        // ResourceBundle.getBundle throws MissingResourceException when a bundle cannot be found,
        // so a missing bundle makes construction fail.
        for (Locale locale : List.of(Locale.ENGLISH, Locale.forLanguageTag("ru"))) {
            labelBundles.put(locale, ResourceBundle.getBundle(
                    "i18n/LocalEventListenerMetadataBundle", locale));
        }

        this.labelBundles = Collections.unmodifiableMap(labelBundles);
    }

    @Override
    public String getEventListenerProviderType()
    {
        return "local";
    }

    @Override
    public Map<Locale, ResourceBundle> labels()
    {
        return labelBundles;
    }

    @Override
    public Optional<PluginMetadata> metadata()
    {
        // Parameter labels come only from the English bundle, whatever the caller's locale.
        ResourceBundle resourceBundle = labelBundles.get(Locale.ENGLISH);

        var category = PluginCategory.EVENT_LISTENER;
        var type = getEventListenerProviderType();

        List<PluginParameterMetadata> parameters = CatalogPluginConfigUtil.parametersMetadataFromConfigClass(
                resourceBundle, category, type, CatalogLocalEventListenerConfig.class);

        return Optional.of(CatalogPlugin.pluginMetadata(labelBundles.get(Locale.ENGLISH), category,
                type, parameters));
    }

    @Override
    public CatalogEventListener create(CatalogPluginContext context, Map<String, String> config)
    {
        // Copying leaves the caller's map untouched and turns null into an empty map, so
        // validation and the bootstrap never receive null.
        config = (config != null) ? new HashMap<>(config): new HashMap<>();

        Optional<String> error = CatalogLocalEventListenerConfig.validateProperties(config);
        if (error.isPresent()) {
            // Rejects invalid input before any injector is built, using whatever exception the
            // context supplies.
            throw context.configExceptionProvider().apply("Invalid properties: " + error.get());
        }

        ClassLoader classLoader = CatalogLocalEventListenerProvider.class.getClassLoader();
        // The context class loader wrapper stays open only for the try block and is closed on
        // exit, even when initialization throws.
        try (var ignored = new CatalogThreadContextClassLoader(classLoader)) {
            var app = new ValvaRioBootstrap(new CatalogLocalEventListenerModule());
            // Passes the copied config as the required properties and turns off the bootstrap's
            // logging setup and output.
            Injector injector = app.doNotInitializeLogging()
                    .setRequiredConfigurationProperties(config)
                    .quiet()
                    .initialize();
            return injector.getInstance(CatalogLocalEventListener.class);
        }
    }

}
