/*
 * Session bound to one running compute engine wrapper, exposing its id and owner and building its
 * authorization securable. The getters cast the inherited resource back to
 * UsageAwareComputeEngine, which holds because the only constructor accepts that type.
 */
package ru.valvario.catalog.core.computeengine;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.UsageAwareResourceSession;
import ru.valvario.catalog.core.security.authorization.securable.ComputeEngineInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;

public class ComputeEngineSession
        extends UsageAwareResourceSession<CatalogComputeEngine>
{
    public ComputeEngineSession(UsageAwareComputeEngine usageAwareComputeEngine)
    {
        super(usageAwareComputeEngine);
    }

    public UUID engineId()
    {
        return ((UsageAwareComputeEngine) this.usageAwareResource).engineId();
    }

    public Optional<UUID> engineOwnerId()
    {
        return ((UsageAwareComputeEngine) this.usageAwareResource).engineOwnerId();
    }

    /**
     * Uses the id, owner and name held by the wrapper, so a session opened before an ownership
     * change still reports the former owner.
     */
    public ComputeEngineInternalSecurable toSecurable()
    {
        final UsageAwareComputeEngine resource = (UsageAwareComputeEngine) this.usageAwareResource;
        return new ComputeEngineInternalSecurable(new SecurableItem(resource.engineId(), resource.engineOwnerId(), resource.name()));
    }
}
