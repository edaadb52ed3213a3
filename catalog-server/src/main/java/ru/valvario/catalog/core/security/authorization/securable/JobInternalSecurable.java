/*
 * Record holding a compute-engine item and a job item, presenting them as the three-level path
 * metastore, compute engine, job. resolve maps each of those levels to its item and throws
 * IllegalArgumentException for any other, and collect reports the three in that top-down order.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import static ru.valvario.catalog.core.security.authorization.securable.MetastoreInternalSecurable.METASTORE_SECURABLE_ITEM;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_COMPUTE_ENGINE;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_JOB;
import static ru.valvario.catalog.core.security.authorization.securable.SecurableType.SECURABLE_TYPE_METASTORE;

public record JobInternalSecurable(
        SecurableItem computeEngine,
        SecurableItem job)
        implements InternalSecurable
{
    @Override
    public SecurableType type()
    {
        return SecurableType.SECURABLE_TYPE_JOB;
    }

    @Override
    public SecurableItem resolve(SecurableType type)
    {
        // For example, resolve(SECURABLE_TYPE_COMPUTE_ENGINE) returns the engine item stored with
        // the job, while the default id() resolves SECURABLE_TYPE_JOB and returns the job's id.
        return switch (type) {
            case SECURABLE_TYPE_METASTORE -> METASTORE_SECURABLE_ITEM;
            case SECURABLE_TYPE_COMPUTE_ENGINE -> computeEngine;
            case SECURABLE_TYPE_JOB -> job;
            default -> throw new IllegalArgumentException("Unexpected component type " + type + " for securable " + type());
        };
    }

    @Override
    public void collect(SecurableCollector collector)
    {
        collector.collect(SECURABLE_TYPE_METASTORE, METASTORE_SECURABLE_ITEM);
        collector.collect(SECURABLE_TYPE_COMPUTE_ENGINE, computeEngine);
        collector.collect(SECURABLE_TYPE_JOB, job);
    }
}
