/*
 * Discovers plugins, keeps their providers in four registries keyed by type, and answers lookups
 * and metadata listings from them. loadPlugins runs once after construction and hands the plugin
 * provider a loader callback and a class loader factory; the callback, loadPlugin, creates the
 * plugin's class loader, finds CatalogPlugin services through ServiceLoader and installs each one.
 * After loading, the manager builds the two property classifiers from the registered security
 * provider and event listener providers, so those classifiers are null until loading ends. A
 * duplicate type in any registry throws an internal server error.
 */
package ru.valvario.catalog.plugin;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.classloader.CatalogThreadContextClassLoader;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListenerProvider;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadata;
import ru.valvario.catalog.spi.model.PluginMetadataListResponse;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

public class CatalogPluginManager
        implements CatalogPluginRegistry
{
    /**
     * Package prefixes treated as shared SPI; the list is passed unchanged to every plugin class
     * loader made by createClassLoader.
     */
    private static final ImmutableList<String> SPI_PACKAGES = ImmutableList.<String>builder()
            .add("ru.valvario.catalog.spi.")
            .add("com.fasterxml.jackson.annotation.")
            .add("io.opentelemetry.api.")
            .add("io.opentelemetry.context.")
            .add("org.apache.iceberg")
            .build();

    private static final Logger log = Logger.get(CatalogPluginManager.class);
    private final CatalogPluginProvider pluginProvider;
    /**
     * Guards loadPlugins so the plugin set is loaded at most once, even if the method is called
     * again.
     */
    private final AtomicBoolean pluginsLoading = new AtomicBoolean();

    /**
     * Registries keyed by provider type; concurrent maps let lookups from other threads see
     * providers as they are added, and putIfAbsent gives an atomic duplicate check.
     */
    private final Map<CatalogFileSystemType, CatalogFileSystemProvider> catalogFileSystemProviders = new ConcurrentHashMap<>();
    private final Map<CatalogComputeEngineType, CatalogComputeEngineProvider> catalogComputeEngineProviders = new ConcurrentHashMap<>();
    private final Map<String, CatalogSecurityProviderProvider> catalogSecurityProviderProviders = new ConcurrentHashMap<>();
    private final Map<String, CatalogEventListenerProvider> catalogEventListenerProviders = new ConcurrentHashMap<>();
    /**
     * Volatile so a reader on another thread sees the classifier once loadPlugins assigns it;
     * before that the getters return null.
     */
    private volatile PluginPropertyClassifier securityProviderPropertyClassifier;
    private volatile PluginPropertyClassifier eventListenerPropertyClassifier;

    @Inject
    public CatalogPluginManager(
            CatalogPluginProvider pluginProvider)
    {
        this.pluginProvider = Objects.requireNonNull(pluginProvider, "pluginProvider");
    }

    @Override
    public PluginMetadataListResponse listPluginsMetadata(PluginCategory pluginCategory)
    {
        // A null category is rejected as a bad request before it reaches the switch, where
        // switching on null would throw NullPointerException.
        if (pluginCategory == null) {
            throw new CatalogBadRequestException("pluginCategory cannot be empty");
        }

        List<PluginMetadata> result = new ArrayList<>();

        // Providers whose metadata is empty are left out, so the list can be shorter than the
        // registry, and an unmatched category yields an empty list; the order follows map
        // iteration and is not sorted.
        switch (pluginCategory) {
            case FILE_SYSTEM:
                for (CatalogFileSystemProvider provider : catalogFileSystemProviders.values()) {
                    provider.metadata().ifPresent(result::add);
                }
                break;
            case COMPUTE_ENGINE:
                for (CatalogComputeEngineProvider provider : catalogComputeEngineProviders.values()) {
                    provider.metadata().ifPresent(result::add);
                }
                break;
            case SECURITY_PROVIDER:
                for (CatalogSecurityProviderProvider provider : catalogSecurityProviderProviders.values()) {
                    provider.metadata().ifPresent(result::add);
                }
                break;
            case EVENT_LISTENER:
                for (CatalogEventListenerProvider provider : catalogEventListenerProviders.values()) {
                    provider.metadata().ifPresent(result::add);
                }
                break;
            default:
                break;
        }

        return new PluginMetadataListResponse(result);
    }

    @PostConstruct
    public void loadPlugins()
    {
        // The flag is set before any loading starts, so it stays set even if loading throws.
        if (!pluginsLoading.compareAndSet(false, true)) {
            return;
        }

        // The provider decides which plugins to load and with which URLs; it gets this manager,
        // the loadPlugin callback, and createClassLoader as the factory.
        pluginProvider.loadPlugins(this, this::loadPlugin, CatalogPluginManager::createClassLoader);
        // Classifiers are built only after all plugins are in, so each covers every registered
        // provider type with its redacted property keys.
        PluginPropertyClassifier.Builder securityProviderPropertyClassifierBuilder = new PluginPropertyClassifier.Builder();
        for (CatalogSecurityProviderProvider catalogSecurityProviderProvider : catalogSecurityProviderProviders.values()) {
            securityProviderPropertyClassifierBuilder.add(catalogSecurityProviderProvider.getSecurityProviderType(), catalogSecurityProviderProvider.redactedPropertyKeys());
        }
        securityProviderPropertyClassifier = securityProviderPropertyClassifierBuilder.build();
        PluginPropertyClassifier.Builder eventListenerPropertyClassifierBuilder = new PluginPropertyClassifier.Builder();
        for (CatalogEventListenerProvider catalogEventListenerProvider : catalogEventListenerProviders.values()) {
            eventListenerPropertyClassifierBuilder.add(catalogEventListenerProvider.getEventListenerProviderType(), catalogEventListenerProvider.redactedPropertyKeys());
        }
        eventListenerPropertyClassifier = eventListenerPropertyClassifierBuilder.build();
    }

    private void loadPlugin(String plugin, Supplier<CatalogPluginClassLoader> createClassLoader)
    {
        // The class loader is created only here, through the supplier passed in by the plugin
        // provider.
        CatalogPluginClassLoader pluginClassLoader = createClassLoader.get();

        log.debug("Classpath for plugin:");
        for (URL url : pluginClassLoader.getURLs()) {
            log.debug("    %s", url.getPath());
        }

        // Installation runs with the plugin's loader as thread context class loader, so plugin
        // code that loads classes through the context loader finds its own classes; the guard is
        // closed when the try block exits, even if installation throws.
        try (CatalogThreadContextClassLoader ignored = new CatalogThreadContextClassLoader(pluginClassLoader)) {
            loadPlugin(pluginClassLoader);
        }
    }

    private void loadPlugin(CatalogPluginClassLoader pluginClassLoader)
    {
        // ServiceLoader finds the CatalogPlugin implementations visible through the plugin class
        // loader; copying into a list instantiates all of them before any is installed.
        ServiceLoader<CatalogPlugin> serviceLoader = ServiceLoader.load(CatalogPlugin.class, pluginClassLoader);
        List<CatalogPlugin> plugins = ImmutableList.copyOf(serviceLoader);

        for (CatalogPlugin plugin : plugins) {
            installPlugin(plugin);
        }
    }

    /**
     * Also callable directly with a plugin instance. Registers every provider the plugin offers in
     * four passes; a duplicate type throws on that provider, and the providers registered before
     * it stay in place.
     */
    public void installPlugin(CatalogPlugin plugin)
    {
        for (CatalogFileSystemProvider catalogFileSystemProvider : plugin.getFileSystemProviders()) {
            addCatalogFileSystemProvider(catalogFileSystemProvider);
            log.info("Registered provider for %s file system", catalogFileSystemProvider.getFileSystemType().name());
        }

        for (CatalogComputeEngineProvider catalogComputeEngineProvider : plugin.getComputeEngineProviders()) {
            addCatalogComputeEngineProvider(catalogComputeEngineProvider);
            log.info("Registered provider for %s compute engine", catalogComputeEngineProvider.getComputeEngineType().name());
        }

        for (CatalogSecurityProviderProvider catalogSecurityProviderProvider : plugin.getSecurityProviderProviders()) {
            addCatalogSecurityProviderProvider(catalogSecurityProviderProvider);
            log.info("Registered provider for %s security provider", catalogSecurityProviderProvider.getSecurityProviderType());
        }

        for (CatalogEventListenerProvider catalogEventListenerProvider : plugin.getEventListenerProviders()) {
            addCatalogEventListenerProvider(catalogEventListenerProvider);
            log.info("Registered provider for %s event listener", catalogEventListenerProvider.getEventListenerProviderType());
        }
    }

    /**
     * putIfAbsent keeps the first provider for a type and returns it, so a second provider of the
     * same type is reported with both class names instead of silently replacing the first.
     */
    private void addCatalogFileSystemProvider(CatalogFileSystemProvider provider)
    {
        CatalogFileSystemType type = provider.getFileSystemType();
        CatalogFileSystemProvider oldProvider = catalogFileSystemProviders.putIfAbsent(type, provider);
        if (oldProvider != null) {
            throw new CatalogInternalServerErrorException(String.format("Duplicate provider for %s file system: %s, %s", type.name(), oldProvider.getClass().getSimpleName(), provider.getClass().getSimpleName()));
        }
    }

    /**
     * Unlike the other add methods this one is public through the registry interface; it follows
     * the same first-wins duplicate rule.
     */
    @Override
    public void addCatalogComputeEngineProvider(CatalogComputeEngineProvider provider)
    {
        CatalogComputeEngineType type = provider.getComputeEngineType();
        CatalogComputeEngineProvider oldProvider = catalogComputeEngineProviders.putIfAbsent(type, provider);
        if (oldProvider != null) {
            throw new CatalogInternalServerErrorException(String.format("Duplicate provider for %s compute engine: %s, %s", type.name(), oldProvider.getClass().getSimpleName(), provider.getClass().getSimpleName()));
        }
    }

    /**
     * Security provider types are plain strings, so types that differ only in case count as
     * distinct.
     */
    private void addCatalogSecurityProviderProvider(CatalogSecurityProviderProvider provider)
    {
        String type = provider.getSecurityProviderType();
        CatalogSecurityProviderProvider oldProvider = catalogSecurityProviderProviders.putIfAbsent(type, provider);
        if (oldProvider != null) {
            throw new CatalogInternalServerErrorException(String.format("Duplicate provider for %s security provider: %s, %s", type, oldProvider.getClass().getSimpleName(), provider.getClass().getSimpleName()));
        }
    }

    private void addCatalogEventListenerProvider(CatalogEventListenerProvider provider)
    {
        String type = provider.getEventListenerProviderType();
        CatalogEventListenerProvider oldProvider = catalogEventListenerProviders.putIfAbsent(type, provider);
        if (oldProvider != null) {
            throw new CatalogInternalServerErrorException(String.format("Duplicate provider for %s event listener: %s, %s", type, oldProvider.getClass().getSimpleName(), provider.getClass().getSimpleName()));
        }
    }

    /**
     * An unknown type yields an empty Optional instead of null.
     */
    @Override
    public Optional<CatalogFileSystemProvider> getCatalogFileSystemProvider(CatalogFileSystemType type)
    {
        return Optional.ofNullable(catalogFileSystemProviders.get(type));
    }

    /**
     * Returns the live value view of the map, so it reflects providers added later.
     */
    @Override
    public Collection<CatalogFileSystemProvider> getCatalogFileSystemProviders()
    {
        return catalogFileSystemProviders.values();
    }

    @Override
    public Optional<CatalogComputeEngineProvider> getCatalogComputeEngineProvider(CatalogComputeEngineType type)
    {
        return Optional.ofNullable(catalogComputeEngineProviders.get(type));
    }

    @Override
    public Collection<CatalogComputeEngineProvider> getCatalogComputeEngineProviders()
    {
        return catalogComputeEngineProviders.values();
    }

    @Override
    public Optional<CatalogSecurityProviderProvider> getCatalogSecurityProviderProvider(String type)
    {
        return Optional.ofNullable(catalogSecurityProviderProviders.get(type));
    }

    @Override
    public Collection<CatalogSecurityProviderProvider> getCatalogSecurityProviderProviders()
    {
        return catalogSecurityProviderProviders.values();
    }

    @Override
    public Optional<CatalogEventListenerProvider> getCatalogEventListenerProvider(String type)
    {
        return Optional.ofNullable(catalogEventListenerProviders.get(type));
    }

    @Override
    public Collection<CatalogEventListenerProvider> getCatalogEventListenerProviders()
    {
        return catalogEventListenerProviders.values();
    }

    /**
     * Null until loadPlugins finishes building it.
     */
    @Override
    public PluginPropertyClassifier securityProviderPropertyClassifier()
    {
        return securityProviderPropertyClassifier;
    }

    /**
     * Same rule: null until loadPlugins has built it.
     */
    @Override
    public PluginPropertyClassifier eventListenerPropertyClassifier()
    {
        return eventListenerPropertyClassifier;
    }

    /**
     * Each plugin loader takes this class's own loader as parent, together with the plugin name,
     * its URLs and the shared SPI package list.
     */
    public static CatalogPluginClassLoader createClassLoader(String pluginName, List<URL> urls)
    {
        ClassLoader parent = CatalogPluginManager.class.getClassLoader();
        return new CatalogPluginClassLoader(
                pluginName,
                urls,
                parent,
                SPI_PACKAGES);
    }
}
