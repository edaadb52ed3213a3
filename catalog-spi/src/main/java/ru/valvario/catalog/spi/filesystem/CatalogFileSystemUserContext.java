/*
 * Immutable pairing of a principal name with optional configuration overrides.
 */
package ru.valvario.catalog.spi.filesystem;

import java.util.Map;
import java.util.Optional;

public record CatalogFileSystemUserContext(String principalName, Optional<Map<String, String>> configOverride) {}
