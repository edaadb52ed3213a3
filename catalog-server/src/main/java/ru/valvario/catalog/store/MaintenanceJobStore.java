/*
 * Declares the contract for scheduled maintenance jobs. Each job has a schedule expression and
 * time zone, a run-as principal, an operation with parameters, an engine with its config, and a
 * target object group. Jobs are created, updated, reassigned and deleted by id, looked up by name
 * or id, and listed in pages. Reads take a caller-supplied function for the next execution time,
 * so that computation stays outside the store.
 */
package ru.valvario.catalog.store;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.maintenance.MaintenanceJobInfoEx;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.JobScheduleConfig;
import ru.valvario.catalog.store.jdbc.QueryCondition;

public interface MaintenanceJobStore {
    /**
     * Maps the filter key object_group to OBJECT_GROUP_NAME with the extra string og.group_name,
     * unlike the operation store's job_name entry, which passes none.
     */
    Map<String, QueryCondition.Field> JOB_LIST_FILTER_FIELDS = Map.of(
            "object_group", new QueryCondition.Field(QueryCondition.OBJECT_GROUP_NAME, Optional.of("og.group_name")));

    /**
     * Several adjacent String parameters are easy to transpose: jobName, scheduleExpression,
     * scheduleTimeZoneId and description.
     */
    Optional<UUID> createNewJobIfNotExists(
            String jobName,
            String scheduleExpression,
            String scheduleTimeZoneId,
            String description,
            UUID ownerId,
            UUID runAsId,
            String operationName,
            Map<String, String> operationParameters,
            String operationEngineName,
            UUID operationEngineId,
            Map<String, String> engineConfig,
            String targetObjectGroupName,
            UUID targetObjectGroupId);

    /**
     * Update omits the owner, operation and engine fields; only the name, schedule, description,
     * run-as principal and target group change here.
     */
    boolean updateIfExists(
            UUID jobId,
            String jobName,
            String scheduleExpression,
            String scheduleTimeZoneId,
            String description,
            UUID runAsId,
            UUID targetObjectGroupId);

    /**
     * Resolves a job name to its id without building full job info.
     */
    Optional<UUID> getJobId(String name);

    /**
     * nextExecutionTime maps a schedule config and a long to a long. The same function type is passed
     * to both info lookups and to list.
     */
    Optional<MaintenanceJobInfoEx> info(String name, BiFunction<JobScheduleConfig, Long, Long> nextExecutionTime);

    Optional<MaintenanceJobInfoEx> info(UUID id, BiFunction<JobScheduleConfig, Long, Long> nextExecutionTime);

    boolean updateOwnerIfExists(UUID id, UUID ownerId);

    /**
     * Deletes by id only and, like the other mutations, returns a boolean.
     */
    boolean deleteJob(UUID id);

    /**
     * Combines a page, an in-memory predicate, a list of QueryCondition values whose fields can
     * come from JOB_LIST_FILTER_FIELDS, and the next-execution-time function.
     */
    PageData<MaintenanceJobInfoEx> list(
            ResultPage page,
            Predicate<MaintenanceJobInfoEx> filter,
            List<QueryCondition> conditions,
            BiFunction<JobScheduleConfig, Long, Long> nextExecutionTime);
}
