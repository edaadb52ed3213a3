/*
 * Provider for the LOCAL engine type that returns the same injected LocalComputeEngine from every
 * createComputeEngine call, ignoring context and config. The constructor loads English and Russian
 * label bundles once, and supportedOperations describes two maintenance operations with integer
 * parameters, labelled from the English bundle.
 */
package ru.valvario.catalog.core.computeengine;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import ru.valvario.catalog.core.computeengine.local.LocalComputeEngine;
import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.model.ComputeEngineOperationMetadata;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;

public class InternalComputeEngineProvider
        implements CatalogComputeEngineProvider
{
    /**
     * With this control getBundle never falls back to the JVM default locale, so the labels loaded
     * for each listed locale do not depend on the server's default locale.
     */
    private static final ResourceBundle.Control NO_FALLBACK_CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    private final LocalComputeEngine engine;
    private final Map<Locale, ResourceBundle> labelBundles;

    @Inject
    public InternalComputeEngineProvider(LocalComputeEngine engine)
    {
        this.engine = engine;

        ImmutableMap.Builder<Locale, ResourceBundle> labelBundlesBuilder = ImmutableMap.builder();
        // A missing bundle for either locale throws MissingResourceException here, when the
        // provider is constructed.
        for (Locale locale : List.of(Locale.ENGLISH, Locale.forLanguageTag("ru"))) {
            labelBundlesBuilder.put(locale, ResourceBundle.getBundle("i18n/LocalEngineOperationMetadataBundle", locale, NO_FALLBACK_CONTROL));
        }
        // buildOrThrow rejects duplicate locale keys, which cannot occur with the two distinct
        // locales above.
        this.labelBundles = labelBundlesBuilder.buildOrThrow();
    }

    @Override
    public List<ComputeEngineOperationMetadata> supportedOperations()
    {
        // Operation labels always come from the English bundle, whatever the caller's locale.
        final ResourceBundle resourceBundle = this.labelBundles.get(Locale.ENGLISH);
        // Lowercased type name, "local", used by operationMetadata together with the operation
        // names.
        final String engineType = CatalogComputeEngineType.LOCAL.name().toLowerCase(Locale.ROOT);
        return List.of(
                CatalogComputeEngineProvider.operationMetadata(resourceBundle, engineType, "expire-snapshots", Map.of("older-than", ComputeEngineOperationParameterType.INT, "retain-last", ComputeEngineOperationParameterType.INT)),
                CatalogComputeEngineProvider.operationMetadata(resourceBundle, engineType, "remove-orphan-files", Map.of("older-than", ComputeEngineOperationParameterType.INT)));
    }

    @Override
    public Map<Locale, ResourceBundle> labels()
    {
        return this.labelBundles;
    }

    @Override
    public CatalogComputeEngineType getComputeEngineType()
    {
        return CatalogComputeEngineType.LOCAL;
    }

    @Override
    public CatalogComputeEngine createComputeEngine(CatalogPluginContext context, Map<String, String> config)
    {
        // Every LOCAL engine wrapper therefore shares this one instance.
        return this.engine;
    }
}
