package ru.valvario.catalog.plugin;

import java.util.Collection;
import java.util.Optional;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListenerProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadataListResponse;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

/**
 * Read side of the plugin manager: the providers that plugins contributed, looked up by type. The
 * only write is addCatalogComputeEngineProvider, through which the server adds its built-in engine.
 */
public interface CatalogPluginRegistry
{
    PluginMetadataListResponse listPluginsMetadata(PluginCategory pluginCategory);

    void addCatalogComputeEngineProvider(CatalogComputeEngineProvider provider);

    Optional<CatalogFileSystemProvider> getCatalogFileSystemProvider(CatalogFileSystemType type);

    Collection<CatalogFileSystemProvider> getCatalogFileSystemProviders();

    Optional<CatalogComputeEngineProvider> getCatalogComputeEngineProvider(CatalogComputeEngineType type);

    Collection<CatalogComputeEngineProvider> getCatalogComputeEngineProviders();

    Optional<CatalogSecurityProviderProvider> getCatalogSecurityProviderProvider(String type);

    Collection<CatalogSecurityProviderProvider> getCatalogSecurityProviderProviders();

    Optional<CatalogEventListenerProvider> getCatalogEventListenerProvider(String type);

    Collection<CatalogEventListenerProvider> getCatalogEventListenerProviders();

    /**
     * Redacted property keys of every security provider type.
     */
    PluginPropertyClassifier securityProviderPropertyClassifier();

    /**
     * Redacted property keys of every event listener type.
     */
    PluginPropertyClassifier eventListenerPropertyClassifier();
}
