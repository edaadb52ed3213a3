package ru.valvario.catalog.core.maintenance;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.JobInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.spi.model.MaintenanceJobInfo;

/**
 * Stored job info plus the internal ids that it does not carry: the job, its target object group,
 * its engine and the engine owner, the job owner and the principal the job runs as.
 */
public record MaintenanceJobInfoEx(
        MaintenanceJobInfo info,
        UUID id,
        UUID targetObjectGroupId,
        UUID engineId,
        Optional<UUID> engineOwnerId,
        UUID ownerId,
        UUID runAsPrincipalId)
{
    /**
     * A job is a securable under its compute engine.
     */
    public JobInternalSecurable toSecurable()
    {
        return new JobInternalSecurable(
                new SecurableItem(engineId, engineOwnerId, info.getOperationConfig().getEngineName()),
                new SecurableItem(id, Optional.of(ownerId), info.getJobName()));
    }
}
