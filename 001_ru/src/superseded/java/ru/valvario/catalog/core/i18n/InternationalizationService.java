/*
 * Collects localized UI labels and the list of available locales from the plugins in the plugin
 * registry. getLabels merges the resource bundles that file-system, compute-engine and security
 * providers map to the requested locale into one immutable map. getLocales gathers the locales for
 * which any present compute-engine provider has labels, and turns each into a language code with a
 * display name written in that locale. Both methods read the registry on every call and keep no
 * state of their own.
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

    /**
     * Each provider's locale map is looked up by exact key, so a provider with no bundle for this
     * locale adds nothing. buildOrThrow fails with IllegalArgumentException if two bundles, from
     * any providers, share a key.
     */
    public LabelListResponse getLabels(Locale locale) {
        ImmutableMap.Builder<String, String> labels = ImmutableMap.builder();

        for (CatalogFileSystemProvider provider : this.pluginRegistry.getCatalogFileSystemProviders()) {
            addBundle(labels, provider.labels().get(locale));
        }
        for (CatalogComputeEngineProvider provider : this.pluginRegistry.getCatalogComputeEngineProviders()) {
            addBundle(labels, provider.labels().get(locale));
        }
        for (CatalogSecurityProviderProvider provider : this.pluginRegistry.getCatalogSecurityProviderProviders()) {
            addBundle(labels, provider.labels().get(locale));
        }

        return new LabelListResponse(labels.buildOrThrow());
    }

    private void addBundle(ImmutableMap.Builder<String, String> labels, ResourceBundle bundle) {
        if (bundle == null) {
            return;
        }

        // getKeys also yields keys inherited from parent bundles, so those values are copied as
        // well.
        Enumeration<String> keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            labels.put(key, bundle.getString(key));
        }
    }

    public LocaleListResponse getLocales() {
        Set<Locale> locales = new HashSet<>();
        // Only compute-engine providers decide which locales are offered, and the set drops
        // locales that several engines share.
        for (CatalogComputeEngineType engineType : CatalogComputeEngineType.values()) {
            this.pluginRegistry.getCatalogComputeEngineProvider(engineType).ifPresent(provider -> locales.addAll(provider.labels().keySet()));
        }
        return new LocaleListResponse(locales.stream().map(this::toLocaleInfo).toList());
    }

    private LocaleInfo toLocaleInfo(Locale locale) {
        // The name is rendered in the locale itself and its first letter is upper-cased, so
        // Russian gives "русский", which is returned as "Русский".
        String displayName = locale.getDisplayName(locale);
        return new LocaleInfo(locale.getLanguage(), Character.toUpperCase(displayName.charAt(0)) + displayName.substring(1));
    }
}
