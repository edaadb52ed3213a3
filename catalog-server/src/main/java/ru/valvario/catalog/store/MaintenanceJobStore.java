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
     * Maps the API filter key "object_group" to the OBJECT_GROUP_NAME condition on column
     * "og.group_name". The list query must therefore expose object groups under alias "og". Map.of
     * makes this fixed.
     */
    Map<String, QueryCondition.Field> JOB_LIST_FILTER_FIELDS = Map.of(
            "object_group", new QueryCondition.Field(QueryCondition.OBJECT_GROUP_NAME, Optional.of("og.group_name")));

    /**
     * Several adjacent String parameters are easy to transpose: scheduleType, scheduleValue,
     * timezone and nextRunTs.
     */
    Optional<UUID> createNewJobIfNotExists(
            String name,
            String type,
            String description,
            String scheduleType,
            UUID engineId,
            UUID ownerId,
            String scheduleValue,
            Map<String, String> parameters,
            String timezone,
            UUID objectGroupId,
            Map<String, String> resources,
            String nextRunTs,
            UUID initiatorId);

    /**
     * In the update, scheduleValue comes before scheduleType, which is the reverse of the create
     * order.
     */
    boolean updateIfExists(
            UUID jobId,
            String name,
            String description,
            String scheduleValue,
            String scheduleType,
            UUID engineId,
            UUID ownerId);

    Optional<UUID> getJobId(String name);

    /**
     * schedulePolicy maps a schedule config and a long to a long. The same function type is passed
     * to both info lookups and to list.
     */
    Optional<MaintenanceJobInfoEx> info(String name, BiFunction<JobScheduleConfig, Long, Long> schedulePolicy);

    Optional<MaintenanceJobInfoEx> info(UUID id, BiFunction<JobScheduleConfig, Long, Long> schedulePolicy);

    boolean updateOwnerIfExists(UUID id, UUID ownerId);

    boolean deleteJob(UUID id);

    PageData<MaintenanceJobInfoEx> list(
            ResultPage page,
            Predicate<MaintenanceJobInfoEx> filter,
            List<QueryCondition> catalogFilterConditions,
            BiFunction<JobScheduleConfig, Long, Long> schedulePolicy);
}
