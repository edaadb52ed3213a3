/*
 * Collects UI label strings and the list of supported locales from the plugins held in the
 * registry. getLabels goes through file-system, compute-engine, security and event-listener
 * providers in that order. For each provider it looks up the ResourceBundle for the requested
 * locale and copies every key into one immutable map. getLocales asks only the compute-engine
 * providers, one per engine type, which locales they have labels for. It returns each of those
 * locales with its language code and a display name written in that locale's own language.
 */
package ru.valvario.catalog.core.i18n;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import ru.valvario.catalog.plugin.CatalogPluginRegistry;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListenerProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.model.LabelListResponse;
import ru.valvario.catalog.spi.model.LocaleInfo;
import ru.valvario.catalog.spi.model.LocaleListResponse;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

public class InternationalizationService {

    private final CatalogPluginRegistry pluginRegistry;

    @Inject
    public InternationalizationService(CatalogPluginRegistry pluginRegistry) {
        this.pluginRegistry = pluginRegistry;
    }

    public LabelListResponse getLabels(Locale locale) {
        // buildOrThrow throws IllegalArgumentException if two bundles supply the same key, so
        // label keys must be unique across all providers.
        ImmutableMap.Builder<String, String> labels = ImmutableMap.builder();
        for (CatalogFileSystemProvider provider : pluginRegistry.getCatalogFileSystemProviders()) {
            // When a provider's labels map has no entry for the locale, get returns null, and
            // addBundle skips it.
            addBundle(labels, provider.labels().get(locale));
        }
        for (CatalogComputeEngineProvider provider : pluginRegistry.getCatalogComputeEngineProviders()) {
            addBundle(labels, provider.labels().get(locale));
        }
        for (CatalogSecurityProviderProvider provider : pluginRegistry.getCatalogSecurityProviderProviders()) {
            addBundle(labels, provider.labels().get(locale));
        }
        for (CatalogEventListenerProvider provider : pluginRegistry.getCatalogEventListenerProviders()) {
            addBundle(labels, provider.labels().get(locale));
        }
        return new LabelListResponse(labels.buildOrThrow());
    }

    private void addBundle(ImmutableMap.Builder<String, String> labels, ResourceBundle bundle) {
        // A missing bundle adds nothing, so the result can be an empty map.
        if (bundle == null) {
            return;
        }
        // ResourceBundle.getKeys also returns keys inherited from parent bundles, so fallback
        // labels are copied as well.
        Enumeration<String> keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            labels.put(key, bundle.getString(key));
        }
    }

    public LocaleListResponse getLocales() {
        Set<Locale> locales = new HashSet<>();
        // Engine types without a registered provider are skipped, and the HashSet drops locales
        // reported by several engines, so the list order is unspecified.
        for (CatalogComputeEngineType engineType : CatalogComputeEngineType.values()) {
            pluginRegistry.getCatalogComputeEngineProvider(engineType).ifPresent(provider ->
                    locales.addAll(provider.labels().keySet()));
        }
        return new LocaleListResponse(locales.stream()
                .map(this::toLocaleInfo)
                .toList());
    }

    private LocaleInfo toLocaleInfo(Locale locale) {
        // The name is rendered in the locale itself and its first letter is capitalised; for
        // French, "français" becomes "Français".
        String name = locale.getDisplayName(locale);
        // Only the language code is returned, so locales that differ only by country share one
        // code.
        return new LocaleInfo(locale.getLanguage(), Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }
}
