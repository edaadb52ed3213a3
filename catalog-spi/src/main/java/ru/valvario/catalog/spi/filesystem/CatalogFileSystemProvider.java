/*
 * Declares a file system plugin provider that reports its type and creates a named file system
 * factory from a plugin context and properties. Metadata, localized labels and keys to redact
 * default to empty.
 */
package ru.valvario.catalog.spi.filesystem;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.model.PluginMetadata;

public interface CatalogFileSystemProvider {

    CatalogFileSystemType getFileSystemType();

    default Optional<PluginMetadata> metadata() {
        return Optional.empty();
    }

    default Map<Locale, ResourceBundle> labels() {
        return Map.of();
    }

    CatalogFileSystemFactory createFileSystemFactory(CatalogPluginContext pluginContext, String fileSystemName, Map<String, String> properties);

    default Set<String> redactedPropertyKeys() {
        return Set.of();
    }
}
