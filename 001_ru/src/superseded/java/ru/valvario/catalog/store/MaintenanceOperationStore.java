/*
 * Declares the contract for recording maintenance operation runs. An operation is created with a
 * start timestamp and later completed by id with an optional result, metrics or error, or it is
 * written directly as failed with a status and finish timestamp. Bulk methods complete active
 * operations with an error message or delete completed ones against a timestamp bound, and each
 * returns an int count. Reads return a single operation or pages of active or filtered operations.
 */
package ru.valvario.catalog.store;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationInfoEx;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.store.jdbc.QueryCondition;

public interface MaintenanceOperationStore {
    /**
     * Maps the external filter key job_name to the MAINTENANCE_JOB_NAME query field; Map.of makes
     * the map immutable, and any key not listed here has no field mapping.
     */
    Map<String, QueryCondition.Field> OPERATION_LIST_FILTER_FIELDS = Map.of("job_name", new QueryCondition.Field(QueryCondition.MAINTENANCE_JOB_NAME));

    void create(
            UUID operationId,
            UUID jobId,
            String name,
            Map<String, String> parameters,
            Optional<UUID> engineId,
            Optional<UUID> catalogId,
            Optional<UUID> objectId,
            Map<String, String> resources,
            UUID initiatorId,
            long startTs);

    /**
     * Unlike create, this takes an explicit status string and a finish timestamp instead of a
     * start timestamp, so a failed record is written in one call with no prior create.
     */
    void createFailed(
            String status,
            UUID operationId,
            UUID jobId,
            String name,
            Map<String, String> parameters,
            Optional<UUID> engineId,
            Optional<UUID> catalogId,
            Optional<UUID> objectId,
            Map<String, String> resources,
            UUID initiatorId,
            long finishTs);

    /**
     * result, metrics and error are each independently Optional, and the operation is addressed by
     * its id only.
     */
    void completeActive(
            UUID operationId,
            long finishTs,
            Optional<Map<String, String>> result,
            Optional<Map<String, String>> metrics,
            Optional<String> error);

    int completeAllActive(long finishTs, String errorMessage);

    int deleteCompleted(long endTs);

    Optional<MaintenanceOperationInfoEx> info(UUID operationId);

    PageData<MaintenanceOperationInfoEx> listActive(ResultPage page);

    /**
     * Takes an in-memory Predicate alongside a list of QueryCondition values, whose fields can
     * come from OPERATION_LIST_FILTER_FIELDS.
     */
    PageData<MaintenanceOperationInfoEx> list(
            ResultPage page,
            Predicate<MaintenanceOperationInfoEx> filter,
            List<QueryCondition> conditions);
}
