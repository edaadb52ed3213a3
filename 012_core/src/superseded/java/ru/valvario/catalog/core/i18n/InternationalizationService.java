/*
 * Serves UI label text and the list of available locales by gathering resource bundles from every
 * registered compute engine provider. Both public methods walk all engine types, skip any type the
 * plugin registry has no provider for, and read each provider's locale-to-bundle map. Labels for
 * one locale are merged into a single immutable map, while locales are the union of all providers'
 * map keys, turned into a language code and a capitalised native display name. The service holds
 * no state beyond the registry.
 */
package ru.valvario.catalog.core.i18n;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.BiConsumer;

import ru.valvario.catalog.plugin.CatalogPluginRegistry;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.model.LabelListResponse;
import ru.valvario.catalog.spi.model.LocaleInfo;
import ru.valvario.catalog.spi.model.LocaleListResponse;

public class InternationalizationService
{
    private final CatalogPluginRegistry pluginRegistry;

    @Inject
    public InternationalizationService(final CatalogPluginRegistry pluginRegistry)
    {
        this.pluginRegistry = pluginRegistry;
    }

    /**
     * Each provider that has a bundle for this exact locale adds its keys to a shared builder. A
     * locale with no bundle anywhere gives an empty response.
     */
    public LabelListResponse getLabels(final Locale locale)
    {
        final var labels = ImmutableMap.<String, String>builder();

        for (final CatalogComputeEngineType engineType : CatalogComputeEngineType.values())
        {
            this.pluginRegistry.getCatalogComputeEngineProvider(engineType).ifPresent(provider ->
                getLabels(locale, provider, labels::put));
        }

        // buildOrThrow throws IllegalArgumentException if two providers, or one bundle, supply the
        // same key, so label keys must be unique across all engines.
        return new LabelListResponse(labels.buildOrThrow());
    }

    public LocaleListResponse getLocales()
    {
        final Set<Locale> locales = new HashSet<>();

        for (final CatalogComputeEngineType engineType : CatalogComputeEngineType.values())
        {
            this.pluginRegistry.getCatalogComputeEngineProvider(engineType)
                .ifPresent(provider -> locales.addAll(provider.labels().keySet()));
        }

        // The set removes locales offered by several providers, so each appears once; the order of
        // the resulting list is not defined.
        return new LocaleListResponse(locales.stream()
            .map(this::toLocaleInfo)
            .toList());
    }

    private void getLabels(final Locale locale, final CatalogComputeEngineProvider provider, final BiConsumer<String, String> collector)
    {
        // Map.get uses an exact key, so there is no ResourceBundle-style fallback: asking for
        // "fr_FR" finds nothing if only "fr" is registered.
        final ResourceBundle bundle = provider.labels().get(locale);

        if (bundle == null)
        {
            return;
        }

        final Enumeration<String> keys = bundle.getKeys();
        while (keys.hasMoreElements())
        {
            final String key = keys.nextElement();
            // getKeys also lists keys inherited from parent bundles, so their values are collected
            // too.
            collector.accept(key, bundle.getString(key));
        }
    }

    private LocaleInfo toLocaleInfo(final Locale locale)
    {
        final String displayName = locale.getDisplayName(locale);
        // The name is shown in the locale's own language with its first letter upper-cased, e.g.
        // French gives "français" and then "Français". An empty display name would make charAt(0)
        // throw.
        return new LocaleInfo(locale.getLanguage(), Character.toUpperCase(displayName.charAt(0)) + displayName.substring(1));
    }
}
