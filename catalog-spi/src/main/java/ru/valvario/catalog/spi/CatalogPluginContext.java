/*
 * Immutable record that holds five values passed together: a function mapping a message string to
 * a RuntimeException, a resource resolver, a JMX name check, an OpenTelemetry instance for file
 * systems, and a service registry.
 */
package ru.valvario.catalog.spi;

import io.opentelemetry.api.OpenTelemetry;

import java.util.function.Function;

import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

public record CatalogPluginContext(
    Function<String, RuntimeException> configExceptionProvider,
    CatalogResourceResolver resourceResolver,
    CatalogJmxNameCheck jmxNameCheck,
    OpenTelemetry fileSystemOpenTelemetry,
    CatalogPluginServiceRegistry serviceRegistry) {}
