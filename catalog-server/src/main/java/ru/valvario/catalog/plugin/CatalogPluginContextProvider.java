/*
 * Builds one CatalogPluginContext at construction and hands that same instance to every caller of
 * get; the plugin module provides it as a singleton.
 */
package ru.valvario.catalog.plugin;

import io.opentelemetry.api.OpenTelemetry;

import java.util.Objects;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.CatalogResourceResolver;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

public class CatalogPluginContextProvider
{
    private final CatalogPluginContext context;

    public CatalogPluginContextProvider(
            CatalogResourceResolver resourceResolver,
            CatalogJmxNameCheck jmxNameCheck,
            OpenTelemetry fileSystemOpenTelemetry,
            CatalogPluginServiceRegistry serviceRegistry)
    {
        // All four dependencies are checked up front, so a missing one fails at construction
        // rather than later inside a plugin.
        Objects.requireNonNull(resourceResolver, "resourceResolver");
        Objects.requireNonNull(jmxNameCheck, "jmxNameCheck");
        Objects.requireNonNull(fileSystemOpenTelemetry, "fileSystemOpenTelemetry");
        Objects.requireNonNull(serviceRegistry, "serviceRegistry");

        // The first argument is a callback that turns a message into a thrown
        // CatalogBadRequestException, so plugins report bad input as a bad request error.
        this.context = new CatalogPluginContext(
                message -> {
                    throw new CatalogBadRequestException(message);
                },
                resourceResolver,
                jmxNameCheck,
                fileSystemOpenTelemetry,
                serviceRegistry);
    }

    public CatalogPluginContext get()
    {
        return context;
    }
}
