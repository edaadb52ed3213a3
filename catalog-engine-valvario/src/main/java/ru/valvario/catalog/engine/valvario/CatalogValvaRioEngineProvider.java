/*
 * Plugs the compute engine into the catalog plugin framework. It advertises plugin metadata, the
 * maintenance operations it accepts with their parameter types, and label bundles, and it builds
 * engine instances from configuration maps. The English and Russian label bundles are loaded once
 * in the constructor and reused by metadata(), supportedOperations() and labels().
 * createComputeEngine validates the configuration, bootstraps a Guice injector from the engine
 * module under the plugin's class loader and takes the engine from it. SQL failures buried in
 * injector creation are turned into configuration errors.
 */
package ru.valvario.catalog.engine.valvario;

import com.google.inject.CreationException;
import com.google.inject.Injector;
import com.google.inject.spi.Message;

import io.airlift.bootstrap.ValvaRioBootstrap;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import ru.valvario.catalog.plugin.common.config.CatalogPluginConfigUtil;
import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.classloader.CatalogThreadContextClassLoader;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.model.ComputeEngineOperationMetadata;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadata;
import ru.valvario.catalog.spi.model.PluginParameterMetadata;

public class CatalogValvaRioEngineProvider
        implements CatalogComputeEngineProvider
{
    /**
     * Turns off fallback to the JVM default locale, so each lookup sees only the requested locale
     * and the base bundle, and the loaded labels do not change with the host's locale setting.
     */
    private static final ResourceBundle.Control NO_FALLBACK_CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);
    /**
     * Fixed after construction and holds exactly the English and Russian bundles; labels() hands
     * it out as is.
     */
    private final Map<Locale, ResourceBundle> labelBundles;

    public CatalogValvaRioEngineProvider()
    {
        Map<Locale, ResourceBundle> labelBundles = new HashMap<>();

        for (Locale locale : List.of(Locale.ENGLISH, Locale.forLanguageTag("ru"))) {
            // If no bundle can be found either for the locale or as the base bundle, getBundle
            // throws MissingResourceException, so a missing resource makes construction fail.
            labelBundles.put(locale, ResourceBundle.getBundle("i18n/CedrusDataEngineMetadataBundle", locale, NO_FALLBACK_CONTROL));
        }

        // Made read-only because labels() returns this map directly to callers.
        this.labelBundles = Collections.unmodifiableMap(labelBundles);
    }

    @Override
    public Optional<PluginMetadata> metadata()
    {
        // Plugin metadata is always built from the English bundle.
        ResourceBundle resourceBundle = labelBundles.get(Locale.ENGLISH);

        PluginCategory category = PluginCategory.COMPUTE_ENGINE;
        // The type key is the lower-cased enum name, so VALVARIO becomes "valvario"; the same key
        // serves for the parameter labels and for the plugin entry.
        String type = CatalogComputeEngineType.VALVARIO.name().toLowerCase(Locale.ENGLISH);

        List<PluginParameterMetadata> parameters = CatalogPluginConfigUtil.parametersMetadataFromConfigClass(resourceBundle, category, type, CatalogValvaRioEngineConfig.class);

        return Optional.of(CatalogPlugin.pluginMetadata(labelBundles.get(Locale.ENGLISH), category, type, parameters));
    }

    /**
     * Advertises six operations with their parameter names and types. Three of the names come from
     * the factory constants, so renaming a constant also changes the advertised name.
     */
    @Override
    public List<ComputeEngineOperationMetadata> supportedOperations()
    {
        ResourceBundle resourceBundle = labelBundles.get(Locale.ENGLISH);
        String engineType = CatalogComputeEngineType.VALVARIO.name().toLowerCase(Locale.ROOT);
        return List.of(
                CatalogComputeEngineProvider.operationMetadata(resourceBundle, engineType, "expire-snapshots", Map.of("older-than", ComputeEngineOperationParameterType.INT)),
                CatalogComputeEngineProvider.operationMetadata(resourceBundle, engineType, "remove-orphan-files", Map.of("older-than", ComputeEngineOperationParameterType.INT)),
                CatalogComputeEngineProvider.operationMetadata(resourceBundle, engineType, CatalogValvaRioOptimizeOperationFactory.OPTIMIZE, Map.of(CatalogValvaRioOptimizeOperationFactory.PARAM_FILE_SIZE_THRESHOLD, ComputeEngineOperationParameterType.INT, CatalogValvaRioOptimizeOperationFactory.PARAM_WHERE, ComputeEngineOperationParameterType.STRING)),
                CatalogComputeEngineProvider.operationMetadata(resourceBundle, engineType, CatalogValvaRioOptimizeManifestsOperationFactory.OPTIMIZE_MANIFESTS, Map.of()),
                CatalogComputeEngineProvider.operationMetadata(resourceBundle, engineType, "drop-extended-stats", Map.of()),
                CatalogComputeEngineProvider.operationMetadata(resourceBundle, engineType, CatalogValvaRioRefreshMaterializedViewOperationFactory.REFRESH_MATERIALIZED_VIEW, Map.of()));
    }

    @Override
    public Map<Locale, ResourceBundle> labels()
    {
        return this.labelBundles;
    }

    @Override
    public CatalogComputeEngineType getComputeEngineType()
    {
        return CatalogComputeEngineType.VALVARIO;
    }

    @Override
    public CatalogComputeEngine createComputeEngine(CatalogPluginContext context, Map<String, String> config)
    {
        // Copies into a fresh mutable map, so a null config counts as empty and the caller's map
        // is never touched by the later steps.
        config = config == null ? new HashMap<>() : new HashMap<>(config);

        // Validation runs before any bootstrap work; a reported problem is raised through the
        // context's config exception factory with an "Invalid properties: " prefix.
        Optional<String> error = CatalogValvaRioEngineConfig.validateProperties(config, context.resourceResolver());
        if (error.isPresent()) {
            throw context.configExceptionProvider().apply("Invalid properties: " + error.get());
        }

        // The plugin's own loader is installed as the thread context class loader for the whole
        // bootstrap, and try-with-resources closes the wrapper on every exit path.
        ClassLoader classLoader = CatalogValvaRioEngineProvider.class.getClassLoader();
        try (CatalogThreadContextClassLoader ignored = new CatalogThreadContextClassLoader(classLoader)) {
            ValvaRioBootstrap app = new ValvaRioBootstrap(
                    new CatalogValvaRioEngineModule());

            // Logging is left to the host and output is silenced; the validated map is handed to
            // the bootstrap as its configuration.
            Injector injector = app
                    .doNotInitializeLogging()
                    .setRequiredConfigurationProperties(config)
                    .quiet()
                    .initialize();

            // The engine comes from the injector, so its dependencies are those bound by
            // CatalogValvaRioEngineModule.
            return injector.getInstance(CatalogValvaRioEngine.class);
        }
        catch (CreationException e) {
            // Report SQL errors from the cause chain as configuration errors
            for (Message message : e.getErrorMessages()) {
                // Walks from each message's cause through every nested cause; the first
                // SQLException found ends the whole search and is reported with only its own
                // message.
                Throwable cause = message.getCause();
                while (cause != null) {
                    if (cause instanceof SQLException) {
                        throw context.configExceptionProvider().apply(cause.getMessage());
                    }
                    // Stops on a throwable that reports itself as its own cause, which would
                    // otherwise loop forever.
                    if (cause == cause.getCause()) {
                        break;
                    }
                    cause = cause.getCause();
                }
            }
            // When no chain contains an SQLException, the original CreationException propagates
            // unchanged.
            throw e;
        }
    }
}
