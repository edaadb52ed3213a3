package ru.valvario.catalog.iceberg.table;

import java.util.UUID;

/**
 * Lock key of one object name in one namespace. The name is expected in normalized form, so
 * requests for names that normalize alike share a key.
 */
public record IcebergTableKey(
        UUID catalogId,
        UUID namespaceId,
        String name)
{
}
