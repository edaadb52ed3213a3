/*
 * A factory contract for event listeners. getEventListenerProviderType names the provider, and
 * create builds a listener from a plugin context and string properties. metadata, labels and
 * redactedPropertyKeys default to empty values.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.model.PluginMetadata;

public interface CatalogEventListenerProvider
{
    String getEventListenerProviderType();

    default Optional<PluginMetadata> metadata()
    {
        return Optional.empty();
    }

    default Map<Locale, ResourceBundle> labels()
    {
        return Map.of();
    }

    CatalogEventListener create(CatalogPluginContext context, Map<String, String> properties);

    /**
     * Defaults to an empty set, so no key is listed unless a provider overrides this.
     */
    default Set<String> redactedPropertyKeys()
    {
        return Set.of();
    }
}
