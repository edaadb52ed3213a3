/*
 * Record handing a plugin a factory that turns a message into a configuration exception, a
 * resource path resolver, a JMX name check and OpenTelemetry for file systems.
 */
package ru.valvario.catalog.spi;

import io.opentelemetry.api.OpenTelemetry;

import java.util.function.Function;

import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;

public record CatalogPluginContext(
        Function<String, RuntimeException> configExceptionProvider,
        CatalogResourceResolver resourceResolver,
        CatalogJmxNameCheck jmxNameCheck,
        OpenTelemetry fileSystemOpenTelemetry
) {}
