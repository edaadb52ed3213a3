/*
 * Factory contract that names a security provider type and builds a CatalogSecurityProvider from a
 * plugin context, provider name and string configuration map; every other hook has an overridable
 * default.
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

    default Optional<PluginMetadata> metadata() {
        return Optional.empty();
    }

    default Map<Locale, ResourceBundle> labels() {
        return Map.of();
    }

    CatalogSecurityProvider createSecurityProvider(
            CatalogPluginContext pluginContext,
            String securityProviderName,
            Map<String, String> configuration
    );

    /**
     * Empty by default, so no configuration key is marked for redaction.
     */
    default Set<String> redactedPropertyKeys() {
        return Set.of();
    }

    default boolean supportsUsersSync() {
        return false;
    }
}
