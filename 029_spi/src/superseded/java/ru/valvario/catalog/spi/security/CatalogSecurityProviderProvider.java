/*
 * Declares a plugin factory that builds a named security provider from a plugin context and a
 * string configuration map.
 */
package ru.valvario.catalog.spi.security;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.model.PluginMetadata;

public interface CatalogSecurityProviderProvider {
    String getSecurityProviderType();

    /**
     * Metadata, labels and redacted keys are optional extras that default to empty, so an
     * implementation only has to supply the type name and the factory method.
     */
    default Optional<PluginMetadata> metadata() {
        return Optional.empty();
    }

    default Map<Locale, ResourceBundle> labels() {
        return Map.of();
    }

    CatalogSecurityProvider createSecurityProvider(CatalogPluginContext pluginContext, String securityProviderName, Map<String, String> configuration);

    default Set<String> redactedPropertyKeys() {
        return Set.of();
    }
}
