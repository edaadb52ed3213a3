/*
 * Record wrapping one file-system item and presenting it as a two-level path, with the shared
 * metastore item above the file system. resolve answers only those two levels, and collect reports
 * them top-down, metastore first.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import static ru.valvario.catalog.core.security.authorization.securable.MetastoreInternalSecurable.METASTORE_SECURABLE_ITEM;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_FILE_SYSTEM;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_METASTORE;

public record FileSystemInternalSecurable(
        SecurableItem fileSystem)
        implements InternalSecurable
{
    @Override
    public SecurableType type()
    {
        return SecurableType.SECURABLE_TYPE_FILE_SYSTEM;
    }

    @Override
    public SecurableItem resolve(SecurableType type)
    {
        return switch (type) {
            case SECURABLE_TYPE_METASTORE -> METASTORE_SECURABLE_ITEM;
            case SECURABLE_TYPE_FILE_SYSTEM -> fileSystem;
            // Any other level, such as SECURABLE_TYPE_CATALOG, throws IllegalArgumentException
            // naming both the requested level and this securable's own type.
            default -> throw new IllegalArgumentException("Unexpected component type " + type + " for securable " + type());
        };
    }

    @Override
    public void collect(SecurableCollector collector)
    {
        collector.collect(SECURABLE_TYPE_METASTORE, METASTORE_SECURABLE_ITEM);
        collector.collect(SECURABLE_TYPE_FILE_SYSTEM, fileSystem);
    }
}
