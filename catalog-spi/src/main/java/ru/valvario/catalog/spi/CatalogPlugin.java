/*
 * Defines the plugin contract: a plugin exposes its file system, compute engine, security provider
 * and event listener providers, and each getter defaults to an empty list so an implementation
 * overrides only the kinds it supplies. Static helpers build plugin and parameter metadata. Their
 * descriptions come from a ResourceBundle, looked up under keys derived from the plugin category,
 * the plugin type and, for parameters, the parameter name. Each builder stores both the resolved
 * text and the key it came from.
 */
package ru.valvario.catalog.spi;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListenerProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadata;
import ru.valvario.catalog.spi.model.PluginOpenParametersMetadata;
import ru.valvario.catalog.spi.model.PluginParameterMetadata;
import ru.valvario.catalog.spi.model.PluginParameterType;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

/**
 * Every provider getter returns an Iterable, and with the defaults a caller iterates an immutable
 * empty list instead of checking for null.
 */
public interface CatalogPlugin {
    default Iterable<CatalogFileSystemProvider> getFileSystemProviders() {
        return Collections.emptyList();
    }

    default Iterable<CatalogComputeEngineProvider> getComputeEngineProviders() {
        return Collections.emptyList();
    }

    default Iterable<CatalogSecurityProviderProvider> getSecurityProviderProviders() { return Collections.emptyList(); }

    default Iterable<CatalogEventListenerProvider> getEventListenerProviders() { return Collections.emptyList(); }

    static PluginMetadata pluginMetadata(ResourceBundle resourceBundle,
                                         PluginCategory pluginCategory,
                                         String pluginType,
                                         List<PluginParameterMetadata> parameters) {
        // Passes a null prefix, so the result has no open-parameters metadata and no
        // open-parameters key is looked up in the bundle.
        return pluginMetadata(resourceBundle, pluginCategory, pluginType, parameters, null);
    }

    static PluginMetadata pluginMetadata(ResourceBundle resourceBundle,
                                         PluginCategory pluginCategory,
                                         String pluginType,
                                         List<PluginParameterMetadata> parameters,
                                         String openParametersPrefix) {
        // The key is built from the category's string form and the type, e.g. a category printing
        // as fs and type local give plugin.fs.local.description. ResourceBundle.getString throws
        // MissingResourceException when the key is absent, so the bundle must carry an entry for
        // every plugin built this way.
        var descriptionLabel = String.format("plugin.%s.%s.description", pluginCategory, pluginType);

        PluginOpenParametersMetadata openParameters = null;

        // Open parameters exist only when a prefix is given, and then the bundle must also hold
        // plugin.<category>.<type>.open-parameters.description, or getString throws before any
        // metadata is built.
        if (openParametersPrefix != null) {
            var openParamsDescriptionLabel = String.format("plugin.%s.%s.open-parameters.description",
                    pluginCategory, pluginType);

            openParameters = new PluginOpenParametersMetadata(openParametersPrefix,
                    resourceBundle.getString(openParamsDescriptionLabel),
                    openParamsDescriptionLabel);
        }

        // openParameters is still null here unless a prefix was supplied, and it goes to the
        // builder as is.
        return PluginMetadata.newBuilder()
                .setCategory(pluginCategory)
                .setType(pluginType)
                .setDescription(resourceBundle.getString(descriptionLabel))
                .setDescriptionLabel(descriptionLabel)
                .setParameters(parameters)
                .setOpenParameters(openParameters)
                .build();
    }

    static PluginParameterMetadata parameterMetadata(ResourceBundle resourceBundle,
                                                     PluginCategory pluginCategory,
                                                     String pluginType,
                                                     String name,
                                                     PluginParameterType type,
                                                     Object defaultValue,
                                                     boolean required,
                                                     boolean securitySensitive,
                                                     int order) {
        // Calls toString() directly on the category, so a null category throws
        // NullPointerException here; with %s alone a null would become the text null. For category
        // fs, type local and name region the key is plugin.fs.local.parameter.region.description.
        var descriptionLabel = String
                .format("plugin.%s.%s.parameter.%s.description", pluginCategory.toString(), pluginType, name);
        // This method does not check defaultValue against type or validate order; both reach the
        // builder exactly as given.
        return PluginParameterMetadata.newBuilder()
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
