/*
 * Declares what a catalog plugin can contribute: file system providers, compute engine providers
 * and security provider providers. Each getter defaults to an empty list, so a plugin overrides
 * only the kinds it supplies. Two static helpers build plugin metadata and parameter metadata.
 * Each helper derives a resource-bundle key from the category, type and parameter name, then looks
 * up the description text with that key.
 */
package ru.valvario.catalog.spi;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadata;
import ru.valvario.catalog.spi.model.PluginParameterMetadata;
import ru.valvario.catalog.spi.model.PluginParameterType;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

public interface CatalogPlugin
{
    /**
     * The default is Collections.emptyList(), which is immutable, so callers can iterate it but
     * must not add to it.
     */
    default Iterable<CatalogFileSystemProvider> getFileSystemProviders()
    {
        return Collections.emptyList();
    }

    default Iterable<CatalogComputeEngineProvider> getComputeEngineProviders()
    {
        return Collections.emptyList();
    }

    default Iterable<CatalogSecurityProviderProvider> getSecurityProviderProviders()
    {
        return Collections.emptyList();
    }

    static PluginMetadata pluginMetadata(ResourceBundle resourceBundle, PluginCategory pluginCategory,
            String pluginType, List<PluginParameterMetadata> parameters)
    {
        // For category value C and type t the key is plugin.C.t.description, where C comes from
        // toString(). ResourceBundle.getString throws MissingResourceException when the key is
        // absent, so each plugin type needs this entry in the bundle.
        String descriptionLabel = String.format("plugin.%s.%s.description", pluginCategory.toString(), pluginType);
        return PluginMetadata
                .newBuilder()
                .setCategory(pluginCategory)
                .setType(pluginType)
                .setDescription(resourceBundle.getString(descriptionLabel))
                .setDescriptionLabel(descriptionLabel)
                .setParameters(parameters)
                .build();
    }

    static PluginParameterMetadata parameterMetadata(ResourceBundle resourceBundle, PluginCategory pluginCategory,
            String pluginType, String name, PluginParameterType type, Object defaultValue, boolean required,
            boolean securitySensitive, int order)
    {
        // The key adds the parameter name: plugin.C.t.parameter.p.description for parameter p. The
        // raw key is stored as the label next to the resolved text, and a missing bundle entry
        // fails here as well.
        String descriptionLabel = String.format("plugin.%s.%s.parameter.%s.description",
                pluginCategory.toString(), pluginType, name);
        return PluginParameterMetadata
                .newBuilder()
                .setName(name)
                .setType(type)
                .setDescription(resourceBundle.getString(descriptionLabel))
                .setDescriptionLabel(descriptionLabel)
                .setRequired(required)
                .setSecuritySensitive(securitySensitive)
                .setDefaultValue(defaultValue)
                .setOrder(order)
                .build();
    }
}
