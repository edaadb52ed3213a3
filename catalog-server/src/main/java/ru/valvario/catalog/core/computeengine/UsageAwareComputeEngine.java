/*
 * Wraps a compute engine in the usage-aware resource base and adds the engine id and optional
 * owner id that sessions and authorization read. It also names this engine in the exception used
 * when the resource is stopping.
 */
package ru.valvario.catalog.core.computeengine;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.AbstractUsageAwareResource;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;
import ru.valvario.catalog.spi.exception.CatalogComputeEngineStoppingException;

public class UsageAwareComputeEngine
        extends AbstractUsageAwareResource<CatalogComputeEngine>
{
    private final UUID engineId;
    /**
     * Empty when the engine record has no owner; grantOwnership then never treats a new owner as
     * already set.
     */
    private final Optional<UUID> engineOwnerId;

    public UsageAwareComputeEngine(CatalogComputeEngine catalogComputeEngine, String engineName, UUID engineId, Optional<UUID> engineOwnerId)
    {
        super(catalogComputeEngine, engineName);
        this.engineId = engineId;
        this.engineOwnerId = engineOwnerId;
    }

    public UUID engineId()
    {
        return this.engineId;
    }

    public Optional<UUID> engineOwnerId()
    {
        return this.engineOwnerId;
    }

    /**
     * Override of the base-class hook; the exception it returns carries this engine's name.
     */
    @Override
    protected RuntimeException onStoppingException()
    {
        return new CatalogComputeEngineStoppingException(name());
    }
}
