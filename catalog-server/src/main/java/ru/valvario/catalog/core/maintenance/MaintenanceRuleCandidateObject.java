/*
 * Holds one object found as a maintenance candidate for a rule, with its catalog and namespace
 * context and the current and last-run figures read for it. toSecurable builds the three-level
 * catalog, namespace and object securable used for permission checks, and testGuard decides
 * whether the trigger guard fires.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.iceberg.table.IcebergObjectExtendedDetails;
import ru.valvario.catalog.spi.model.MaintenanceTriggerGuard;

public record MaintenanceRuleCandidateObject(
        UUID catalogId,
        String catalogName,
        Optional<UUID> catalogOwnerId,
        UUID namespaceId,
        String namespaceName,
        Optional<UUID> namespaceOwnerId,
        IcebergObjectExtendedDetails objectDetails,
        UUID policyId,
        UUID ruleId,
        long objectUpdatedAt,
        long currentCommitCount,
        long currentBytesAdded,
        Long lastRunCommitCount,
        Long lastRunBytesWritten,
        Long lastRunAt) {

    public String objectName() {
        return objectDetails.objectName();
    }

    public UUID objectId() {
        return objectDetails.objectId();
    }

    public ObjectInternalSecurable toSecurable() {
        return new ObjectInternalSecurable(
                objectDetails.objectType().securableType(),
                new SecurableItem(
                        catalogId,
                        catalogOwnerId,
                        catalogName),
                new SecurableItem(
                        namespaceId,
                        namespaceOwnerId,
                        namespaceName),
                new SecurableItem(
                        objectDetails.objectId(),
                        objectDetails.objectOwnerId(),
                        objectDetails.objectName()));
    }

    /**
     * Any one set threshold is enough. Commits are tried first, then bytes, then time since the
     * object's update, and the later checks are skipped once one passes; with all three null the
     * result is false. Example: a commitsAdded of 5 with a current count of 3 fails, then a
     * bytesAdded of 1000 with current bytes of 2000 passes.
     */
    public boolean testGuard(MaintenanceTriggerGuard triggerGuard, long currentTime) {
        var guardPass = false;
        if (triggerGuard.getCommitsAdded() != null) {
            guardPass = currentCommitCount >= triggerGuard.getCommitsAdded();
        }
        if (!guardPass && triggerGuard.getBytesAdded() != null) {
            guardPass = currentBytesAdded >= triggerGuard.getBytesAdded();
        }
        if (!guardPass && triggerGuard.getTimeElapsed() != null) {
            guardPass = (currentTime - objectUpdatedAt) >= triggerGuard.getTimeElapsed();
        }
        return guardPass;
    }

    /**
     * Counts as never run when no last-run commit count was stored; the other last-run fields are
     * not checked.
     */
    boolean isFirstEvaluation() {
        return lastRunCommitCount == null;
    }
}
