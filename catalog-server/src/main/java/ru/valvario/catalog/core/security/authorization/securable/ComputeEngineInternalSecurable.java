/*
 * Record wrapping one compute-engine item and presenting it as a two-level path, with the shared
 * metastore item above the compute engine. resolve answers only those two levels, and collect
 * reports them top-down, metastore first.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import static ru.valvario.catalog.core.security.authorization.securable.MetastoreInternalSecurable.METASTORE_SECURABLE_ITEM;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_METASTORE;

public record ComputeEngineInternalSecurable(
        SecurableItem computeEngine)
        implements InternalSecurable
{
    @Override
    public SecurableType type()
    {
        return SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE;
    }

    @Override
    public SecurableItem resolve(SecurableType type)
    {
        return switch (type) {
            case SECURABLE_TYPE_METASTORE -> METASTORE_SECURABLE_ITEM;
            case SECURABLE_TYPE_COMPUTE_ENGINE -> computeEngine;
            // Other levels, for example SECURABLE_TYPE_JOB, throw IllegalArgumentException even
            // though jobs sit under compute engines, since this record holds no job item.
            default -> throw new IllegalArgumentException("Unexpected component type " + type + " for securable " + type());
        };
    }

    @Override
    public void collect(SecurableCollector collector)
    {
        collector.collect(SECURABLE_TYPE_METASTORE, METASTORE_SECURABLE_ITEM);
        collector.collect(SECURABLE_TYPE_COMPUTE_ENGINE, computeEngine);
    }
}
