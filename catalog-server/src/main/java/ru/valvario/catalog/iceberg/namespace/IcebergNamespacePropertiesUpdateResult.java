package ru.valvario.catalog.iceberg.namespace;

import java.util.Set;

/**
 * Property keys that a namespace properties update set and the keys it actually removed.
 */
public record IcebergNamespacePropertiesUpdateResult(Set<String> updated, Set<String> removed)
{
}
