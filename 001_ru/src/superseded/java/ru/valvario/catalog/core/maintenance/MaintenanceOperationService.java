/*
 * Runs ad hoc maintenance operations and recurring maintenance jobs on compute engines, keeping
 * job definitions in the job store and a history row for every run in the operation store.
 * Starting a run reserves one of a bounded number of slots, registers the operation by id in
 * memory and in the store, and submits it to the operation executor. When the operation's future
 * completes, the slot and map entry are freed, the final state is written and, for a job run, the
 * job's next execution is scheduled. Each job lives in memory as an ActiveJob whose timer fires on
 * one scheduling thread, and every scheduling step goes through withJobLock with an identity
 * check, so a replaced or deleted job ends its chain. init does its work once: it cancels
 * leftovers of a previous server run, restarts stored jobs and starts periodic history cleanup.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;
import com.google.inject.Inject;

import io.airlift.concurrent.Threads;
import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.config.CatalogMaintenanceConfig;
import ru.valvario.catalog.core.ResultPageIterator;
import ru.valvario.catalog.core.computeengine.ComputeEngineService;
import ru.valvario.catalog.core.computeengine.ComputeEngineSession;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.exception.CatalogMaintenanceJobAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogMaintenanceJobDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogMaintenanceOperationDoesNotExistException;
import ru.valvario.catalog.spi.model.JobScheduleConfig;
import ru.valvario.catalog.spi.model.MaintenanceJobCreateRequest;
import ru.valvario.catalog.spi.model.MaintenanceJobInfo;
import ru.valvario.catalog.spi.model.MaintenanceJobListResponse;
import ru.valvario.catalog.spi.model.MaintenanceJobUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationConfig;
import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;
import ru.valvario.catalog.spi.model.MaintenanceOperationListResponse;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartResponse;
import ru.valvario.catalog.store.MaintenanceJobStore;
import ru.valvario.catalog.store.MaintenanceOperationStore;
import ru.valvario.catalog.store.jdbc.QueryCondition;

import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_CATALOG;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_MAINTENANCE_JOB;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_NAMESPACE;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_OBJECT;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP;
import static ru.valvario.catalog.CatalogUtils.normalizeNotEmpty;

public class MaintenanceOperationService {
    /**
     * Throwable.toString prefixes the class name, so the stored message reads
     * "java.util.concurrent.CancellationException: Cancelled due to server shutdown".
     */
    private static final String CANCEL_ON_SHUTDOWN_MESSAGE = new CancellationException("Cancelled due to server shutdown").toString();
    /**
     * Used by scheduleTimeResolver whenever a schedule has no time zone id.
     */
    private static final ZoneId UTC_TIME_ZONE = ZoneId.of("UTC");
    private static final Logger log = Logger.get(MaintenanceOperationService.class);

    private final CatalogMaintenanceConfig config;
    private final Authorizer authorizer;
    private final ObjectGroupService objectGroupService;
    private final IcebergTableService tableService;
    private final ComputeEngineService computeEngineService;
    private final PrincipalService principalService;
    private final MaintenanceOperationStore operationStore;
    private final MaintenanceJobStore jobStore;
    private final CurrentTimeSupplier currentTimeSupplier;
    /**
     * Number of reserved operation slots. It goes up by compare-and-set in startOperationInternal
     * and down once per operation in onOperationCompleted, or in the rollback when the store row
     * cannot be created.
     */
    private final AtomicInteger activeOperationsCounter = new AtomicInteger();
    /**
     * Operations running in this process, keyed by operation id. cancelOperation and deleteJob
     * look runs up here, and onOperationCompleted removes each entry, so an id missing from this
     * map means the run is not active in this process.
     */
    private final ConcurrentHashMap<UUID, MaintenanceOperation> activeOperationsById = new ConcurrentHashMap<>();
    /**
     * Locks are striped by job id, so one id always maps to the same lock, even after its
     * ActiveJob is replaced, but unrelated jobs may share a stripe. Callers therefore compare
     * ActiveJob identity after locking, not just the id.
     */
    private final Striped<Lock> jobLock = Striped.lock(64);
    /**
     * The registered ActiveJob for each job id. withJobLock reads this map, so a job with no entry
     * here receives no scheduling, update or delete actions under the lock.
     */
    private final ConcurrentHashMap<UUID, ActiveJob> scheduledJobsById = new ConcurrentHashMap<>();
    /**
     * A single daemon thread, used only by the periodic history cleanup started in init.
     */
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(
            Threads.daemonThreadsNamed("maintenance-history-cleanup")
    );

    /**
     * One thread starts all scheduled jobs. With remove-on-cancel enabled, cancelled futures leave
     * the queue at once, which scheduledQueueSize relies on.
     */
    private final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1, Threads.daemonThreadsNamed("maintenance-schedule-worker"));
    /**
     * Runs submitted operations on daemon worker threads. It is sized from the same maximum that
     * startOperationInternal enforces when reserving slots.
     */
    private final MaintenanceOperationExecutor operationExecutor;

    /**
     * The store uses this to fill in the next execution time of listed jobs. An unparsable stored
     * schedule yields null instead of failing the whole listing.
     */
    private final BiFunction<JobScheduleConfig, Long, Long> nextExecutionTime = (scheduleConfig, lastExecutionTime) -> {
        ScheduleTimeResolver scheduleTimeResolver;
        try {
            // Each listed job's stored schedule is parsed again here, because the store holds only
            // the expression and zone, not a resolver.
            scheduleTimeResolver = scheduleTimeResolver(scheduleConfig);
        } catch (CatalogBadRequestException e) {
            log.error(e, "Failed to parse stored job schedule");
            return null;
        }
        // The last execution time is wrapped as a previous slot with zero delay so the reported
        // time cannot fall before it. A job with no recorded execution gets null, and its next
        // time is computed from the current clock alone.
        return nextExecutionTime(
                scheduleTimeResolver,
                lastExecutionTime != null ? new ScheduleExecutionTime(lastExecutionTime, 0) : null
        ).timestamp();
    };

    /**
     * Set by the first init call; compareAndSet lets exactly one caller pass even if two calls
     * race.
     */
    private final AtomicBoolean initGuard = new AtomicBoolean();

    /**
     * Used only by deleteJob, which clears privileges once a job has been removed.
     */
    private final PrivilegeInternalService privilegeInternalService;

    @Inject
    public MaintenanceOperationService(final CatalogMaintenanceConfig config,
                                       final Authorizer authorizer,
                                       final ObjectGroupService objectGroupService,
                                       final IcebergTableService tableService,
                                       final ComputeEngineService computeEngineService,
                                       final PrincipalService principalService,
                                       final MaintenanceOperationStore operationStore,
                                       final MaintenanceJobStore jobStore,
                                       final CurrentTimeSupplier currentTimeSupplier,
                                       final PrivilegeInternalService privilegeInternalService)
    {
        this.config = config;
        this.authorizer = authorizer;
        this.objectGroupService = objectGroupService;
        this.tableService = tableService;
        this.computeEngineService = computeEngineService;
        this.principalService  = principalService;
        this.operationStore = operationStore;
        this.jobStore = jobStore;
        this.currentTimeSupplier = currentTimeSupplier;
        // The executor gets the same limit as the slot check in startOperationInternal, so the
        // number of slots and the number of workers agree.
        this.operationExecutor = new MaintenanceOperationExecutor(
                config.getMaintenanceMaxActiveOperations(),
                Threads.daemonThreadsNamed("maintenance-worker-%d")
        );
        this.scheduledExecutor.setRemoveOnCancelPolicy(true);
        // Only this dependency is null-checked; a null value fails construction with the parameter
        // name as message.
        this.privilegeInternalService = Objects.requireNonNull(privilegeInternalService, "privilegeInternalService");
    }

    @VisibleForTesting
    int scheduledQueueSize() {
        // Counts timers still waiting to fire. Because remove-on-cancel is set, timers cancelled
        // by updateJob or deleteJob are not included.
        return scheduledExecutor.getQueue().size();
    }

    public @PostConstruct void init() {
        // init may run more than once, for example from @PostConstruct and from an explicit call.
        // Only the first call does anything.
        if (!initGuard.compareAndSet(false, true)) {
            return;
        }

        // Cancel operations which are currently running on compute engines
        {
            // Active rows are read before completeAllActive below. After that they are no longer
            // listed as active, and their engine ids could not be used to cancel the engine-side
            // work.
            final var iterator = new ResultPageIterator<>(operationStore::listActive, 100);
            while (iterator.hasNext()) {
                final var info = iterator.next();
                final var engineId = info.engineId();
                // createSession by engine id yields an Optional. If the engine no longer exists
                // nothing is cancelled on it, but the row is still marked cancelled in the next
                // step.
                final var maybeEngineSession = computeEngineService.createSession(engineId);
                if (maybeEngineSession.isPresent()) {
                    // Both resources close through try-with-resources in reverse order, the engine
                    // resource first and then the session, even if cancel throws.
                    try (final var engineSession = maybeEngineSession.get();
                         final var engine = engineSession.resource()) {
                        // The engine is cancelled with the operation id held in the stored info,
                        // the same way cancelOperation does it.
                        engine.cancel(info.info().getOperationId());
                    }
                }
            }
        }

        // Mark all the operations in the execution queue as CANCELLED
        {
            // Every operation still marked active belongs to a previous server run, because
            // nothing has been started yet in this one.
            final var count = operationStore.completeAllActive(currentTimeSupplier.currentTimeMillis(), CANCEL_ON_SHUTDOWN_MESSAGE);
            // count is the number of rows the store marked as completed; nothing is logged on a
            // clean start.
            if (count > 0) {
                log.info("Marked %d maintenance operation(s) as CANCELLED due to server restart", count);
            }
        }

        // Start scheduled operations
        startStoredJobs();

        // Start the cleanup task
        {
            // Both durations are converted to milliseconds, matching currentTimeMillis and the
            // TimeUnit used for scheduling.
            final long historyMaxAge = config.getMaintenanceHistoryMaxAge().toMillis();
            final long historyCleanupInterval = config.getMaintenanceHistoryCleanupInterval().toMillis();
            // The initial delay equals the interval, so the first cleanup runs one interval after
            // start, not immediately.
            cleanupExecutor.scheduleWithFixedDelay(() -> cleanup(historyMaxAge),
                    historyCleanupInterval, historyCleanupInterval, TimeUnit.MILLISECONDS);
        }
    }

    private void startStoredJobs() {
        // Lists every stored job, 100 per page, with an accept-all predicate and no filter
        // conditions; nextExecutionTime lets the store fill in each job's next time.
        final var iterator = new ResultPageIterator<>(page -> jobStore.list(page, job -> true, List.of(), nextExecutionTime), 100);
        while (iterator.hasNext()) {
            final var info = iterator.next();
            final ScheduleTimeResolver scheduleTimeResolver;
            try {
                // Each stored schedule is validated again. A bad one is logged and that job is
                // skipped, so the remaining jobs still start.
                scheduleTimeResolver = scheduleTimeResolver(info.info().getScheduleConfig());
            } catch (CatalogBadRequestException e) {
                log.error(e, "Failed to parse stored job schedule");
                continue;
            }
            // A fresh ActiveJob has no execution time yet, so its first slot is computed from the
            // current time rather than from the job's last run.
            startJobScheduling(new ActiveJob(info.id(), scheduleTimeResolver));
        }
    }

    private void cleanup(final long historyMaxAge) {
        // Read once, so the cutoff below is fixed for this whole pass.
        final long currentTime = currentTimeSupplier.currentTimeMillis();
        // Example: with a maximum age of 604800000 ms (7 days) and a current time of
        // 1000000000000, entries completed before 999395200000 are deleted.
        final long minCompletedAt = currentTime - historyMaxAge;

        // Deletion is done by the store in one call; count is how many entries it removed.
        final var count = operationStore.deleteCompleted(minCompletedAt);
        if (count > 0) {
            log.debug("Removed %d old history entries", count);
        }
    }


    /**
     * Validates the request, opens a session on the chosen engine, checks that the principal may
     * start operations there, builds the operation factory, resolves the target and starts the
     * run. The returned id is the row id in the operation store. Any throwable before the
     * operation is running reaches the catch, which closes the session.
     */
    public MaintenanceOperationStartResponse startOperation(final AuthenticatedPrincipal principal,
                                                            final MaintenanceOperationStartRequest request) {
        // This session is managed by the created operation
        ComputeEngineSession computeEngineSession = null;
        try {
            final var operationConfig = request.getOperationConfig();
            // A missing config is rejected before any session is opened, so nothing needs closing
            // yet.
            if (operationConfig == null) {
                throw new CatalogBadRequestException("Operation config cannot be empty");
            }

            final var operationName = normalizeNotEmpty(operationConfig.getOperationName(), "Operation name cannot be empty");
            // When no engine name is given, the engine named "local" is used.
            final var engineName = operationConfig.getEngineName() != null
                    ? VALIDATION_COMPUTE_ENGINE.normalizeObjectName(operationConfig.getEngineName())
                    : "local";

            // The session is opened before authorization because the securable checked comes from
            // it; a denied principal lands in the catch, which closes it.
            computeEngineSession = computeEngineService.createSession(engineName);
            authorizer.authorizeComputeEngineStartOperation(principal, computeEngineSession.toSecurable());

            // Creating the factory checks the operation name and parameters against the engine;
            // null parameters become an empty map.
            final var operationFactory = computeEngineSession.resource().createOperationFactory(operationName,
                    Optional.ofNullable(operationConfig.getParameters()).orElse(Map.of()));

            // The target is resolved only after the engine and operation are accepted, so an
            // unknown engine or operation fails before any object lookup.
            final var target = resolveTarget(principal, request);
            // A null job marks an ad hoc run, so onOperationCompleted does not reschedule
            // anything.
            final var operationId = startOperationInternal(
                    principal,
                    operationFactory,
                    target,
                    operationConfig,
                    computeEngineSession,
                    null
            );
            return new MaintenanceOperationStartResponse(operationId);
        } catch (Throwable t) {
            if (computeEngineSession != null) {
               computeEngineSession.close();
            }
            throw t;
        }
    }

    /**
     * Builds the operation, reserves a slot, records the run, hooks completion handling and
     * submits it. job is null for ad hoc runs and is the scheduling ActiveJob otherwise. Once the
     * operation is constructed, its future closes computeEngineSession on completion; if this
     * method throws before submission, the caller closes the session.
     */
    private UUID startOperationInternal(final AuthenticatedPrincipal principal,
                                        final CatalogComputeEngineOperationFactory operationFactory,
                                        final MaintenanceOperationTarget target,
                                        final MaintenanceOperationConfig operationConfig,
                                        final ComputeEngineSession computeEngineSession,
                                        final ActiveJob job) {
        // Start the operation
        final var operationId = UUID.randomUUID();
        // The operation is built before a slot is reserved, so a request rejected at the limit
        // still constructs it, including its object iterator.
        final var operation = new MaintenanceOperation(
                config.getMaintenanceMaxOperationErrors(),
                computeEngineSession,
                principal,
                operationId,
                operationFactory,
                objectGroupService,
                tableService,
                target,
                operationConfig.getEngineConfig()
        );

        // Reserve a slot for the operation without exceeding the configured limit
        while (true) {
            // Compare-and-set loop. Example: limit 4 and two callers both read 3; one moves the
            // counter to 4, the other's compareAndSet fails, it rereads 4 and is rejected.
            final var activeOperations = activeOperationsCounter.get();
            // The request is rejected at the limit rather than queued.
            if (activeOperations >= config.getMaintenanceMaxActiveOperations()) {
                throw new CatalogInternalServerErrorException(String.format(
                        "Too many concurrent maintenance operations (max %d)",
                        config.getMaintenanceMaxActiveOperations()
                ));
            }
            // On failure another thread changed the counter in between, so the loop reads it
            // again.
            if (activeOperationsCounter.compareAndSet(activeOperations, activeOperations + 1)) {
                break;
            }
        }

        // The operation is registered in memory and in the store before it is submitted.
        // cancelOperation can then find it, and completeActive has a row to update.
        activeOperationsById.put(operationId, operation);
        // If the store write throws, nothing has been submitted yet.
        try {
            operationStore.create(
                    computeEngineSession.engineId(),
                    operationId,
                    operationConfig.getOperationName(),
                    operationConfig.getParameters(),
                    job != null ? Optional.of(job.id) : Optional.empty(),
                    target.objectGroup().map(MaintenanceOperationObjectGroup::objectGroupId),
                    target.object().map(MaintenanceOperationObject::objectId),
                    operationConfig.getEngineConfig(),
                    principal.id(),
                    currentTimeSupplier.currentTimeMillis()
            );
        } catch (Throwable t) {
            // Both the map entry and the slot are rolled back here, because no completion callback
            // exists yet to release them.
            activeOperationsById.remove(operationId);
            activeOperationsCounter.decrementAndGet();
            throw t;
        }
        // Registered before execute so the slot and map entry are always released. whenComplete
        // also fires if the future is already done by the time this line runs.
        operation.future().whenComplete((result, error) -> onOperationCompleted(operationId, result, error, job));

        // Submission comes last; from this point the executor drives the run and the returned id
        // is already in the store.
        operationExecutor.execute(operation);
        return operationId;
    }

    /**
     * Records an operation on a named engine against a placeholder object so tests can cancel or
     * inspect it without running anything.
     */
    @VisibleForTesting
    public UUID startTestOperation(final AuthenticatedPrincipal principal,
                                   final String engineName,
                                   final String operationName,
                                   final Map<String, String> operationParameters) {
        final UUID operationId = UUID.randomUUID();
        // try-with-resources closes the session when this method returns, whether or not the
        // operation has finished by then.
        try (final var session = computeEngineService.createSession(engineName)) {
            final var operationFactory = session.resource().createOperationFactory(operationName,
                    Optional.ofNullable(operationParameters).orElse(Map.of()));

            final var operation = new MaintenanceOperation(
                    config.getMaintenanceMaxOperationErrors(),
                    session,
                    principal,
                    operationId,
                    operationFactory,
                    objectGroupService,
                    tableService,
                    new MaintenanceOperationTarget(
                            Optional.empty(),
                            Optional.of(new MaintenanceOperationObject("dummy", "dummy", "dummy", UUID.randomUUID()))
                    ),
                    Map.of()
            );

            // The operation is recorded but never submitted to operationExecutor, and no slot is
            // reserved for it.
            activeOperationsById.put(operationId, operation);
            operationStore.create(
                    session.engineId(),
                    operationId,
                    operationName,
                    operationParameters,
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty(),
                    null,
                    principal.id(),
                    currentTimeSupplier.currentTimeMillis()
            );
            // Completing this operation, for example through cancelOperation, runs the same
            // bookkeeping as a real run and writes the final row.
            operation.future().whenComplete((result, error) -> onOperationCompleted(operationId, result, error, null));
        }

        // The id can be used with cancelOperation and operationInfo like that of any other run.
        return operationId;
    }

    /**
     * Runs once per operation on whichever thread completes its future. The order is: free the
     * slot and map entry, log, write the final row, and for a job run schedule the next execution.
     */
    private void onOperationCompleted(final UUID operationId,
                                      final MaintenanceOperationResult result,
                                      Throwable error,
                                      final ActiveJob job) {
        // The slot is freed before the store write, so it is released even if completeActive
        // throws.
        activeOperationsCounter.decrementAndGet();
        activeOperationsById.remove(operationId);

        // Completion errors may arrive wrapped; the cause carries the message that gets stored.
        if (error instanceof ExecutionException executionException) {
            error = executionException.getCause();
        }

        if (error == null) {
            // String.format builds the message before the logger sees it.
            log.debug(String.format("Maintenance operation %s completed successfully", operationId));
        } else {
            log.warn(String.format("Maintenance operation %s failed: %s", operationId, error.getMessage()));
        }

        // An exceptionally completed future stores only its message. A normal completion stores
        // the result, per-object errors and the operation's own error message, each optional
        // because each may be null.
        if (error != null) {
            operationStore.completeActive(
                operationId,
                currentTimeSupplier.currentTimeMillis(),
                Optional.empty(),
                Optional.empty(),
                Optional.of(Objects.requireNonNullElse(error.getMessage(), error.toString()))
            );
        } else {
            // objectErrors is null when no object failed, so the store gets an empty Optional
            // rather than an empty map.
            operationStore.completeActive(
                operationId,
                currentTimeSupplier.currentTimeMillis(),
                Optional.ofNullable(result.result()),
                Optional.ofNullable(result.objectErrors()),
                Optional.ofNullable(result.error())
            );
        }

        // A job's next slot is scheduled here whatever the outcome, so failed and cancelled runs
        // also continue the chain.
        if (job != null) {
            // withJobLock does nothing when the job is no longer registered, which also stops the
            // chain.
            withJobLock(job.id, currentJob -> {
                // Only the ActiveJob that is still registered may reschedule. If updateJob
                // replaced it or deleteJob removed it, this completion must not start a second
                // schedule chain.
                if (currentJob != job) {
                    return;
                }
                currentJob.scheduleNextExecution();
            });
        }
    }

    /**
     * Turns the request's optional names into a target. Example: only a group name gives a group
     * target; catalog, namespace and object give a single-object target; a group plus a catalog
     * name, or catalog and namespace without an object, is rejected with the same bad-request
     * message.
     */
    private MaintenanceOperationTarget resolveTarget(final AuthenticatedPrincipal principal,
                                                     final MaintenanceOperationStartRequest request) {
        final var normalizedObjectGroupName = VALIDATION_OBJECT_GROUP.normalizeOptionalObjectName(
                request.getTargetObjectGroupName());
        final var normalizedCatalogName = VALIDATION_CATALOG.normalizeOptionalObjectName(
                request.getTargetCatalogName());
        final var normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeOptionalObjectName(
                request.getTargetNamespaceName());
        final var normalizedObjectName = VALIDATION_OBJECT.normalizeOptionalObjectName(
                request.getTargetObjectName());

        // The target is either an object group alone or the full catalog, namespace and object
        // triple. Mixing the two, or giving only part of the triple, is rejected.
        if (normalizedObjectGroupName.isPresent()) {
            if (normalizedCatalogName.isPresent() || normalizedNamespaceName.isPresent() || normalizedObjectName.isPresent()) {
                throw new CatalogBadRequestException("Either object group name or object name must be provided");
            } else {
                // The group id is resolved by name alone, with no principal passed, unlike the
                // object lookup below.
                final var objectGroupId = objectGroupService.resolveIdForMaintenance(normalizedObjectGroupName.get());
                return new MaintenanceOperationTarget(
                        Optional.of(new MaintenanceOperationObjectGroup(normalizedObjectGroupName.get(), objectGroupId)),
                        Optional.empty()
                );
            }
        } else if (normalizedCatalogName.isEmpty() || normalizedNamespaceName.isEmpty() || normalizedObjectName.isEmpty()) {
            throw new CatalogBadRequestException("Either object group name or object name must be provided");
        } else {
            final var objectId = tableService.resolveIdForMaintenance(
                    principal, normalizedCatalogName.get(), normalizedNamespaceName.get(), normalizedObjectName.get());
            return new MaintenanceOperationTarget(
                    Optional.empty(),
                    Optional.of(new MaintenanceOperationObject(
                            normalizedCatalogName.get(), normalizedNamespaceName.get(), normalizedObjectName.get(), objectId
                    ))
            );
        }
    }

    /**
     * Cancels a run started in this process: the operation is completed locally and then the
     * engine is asked to stop it.
     */
    public void cancelOperation(final AuthenticatedPrincipal principal, final UUID operationId) {
        final var operation = activeOperationsById.get(operationId);
        // The operation is not running here. A known id is treated as already finished and returns
        // silently; only an unknown id is an error.
        if (operation == null) {
            final var info = operationStore.info(operationId);
            if (info.isEmpty()) {
                throw new CatalogMaintenanceOperationDoesNotExistException(operationId);
            }
            return;
        }

        // The engine id comes from the session the operation holds.
        final var engineId = operation.engineId();
        final var maybeEngineSession = computeEngineService.createSession(engineId);
        if (maybeEngineSession.isEmpty()) {
            // An operation could already finish until we got here
            return;
        }

        try (final var engineSession = maybeEngineSession.get()) {
            // Authorization happens before anything is cancelled, so a denied principal gets the
            // authorizer's exception and the run continues.
            authorizer.authorizeComputeEngineCancelOperation(principal, engineSession.toSecurable());

            // The operation is cancelled locally first. The engine is then asked to cancel using the
            // operation id stored in the operation info.
            operation.cancel(String.format("Cancelled by \"%s\"", principal.name()));
            // Cancelling completes the future normally with the reason as its error; for a
            // principal named ops the stored error reads Cancelled by "ops". Results and object
            // errors collected so far are kept, and the slot is freed.
            try (final var engine = engineSession.resource()) {
                // The row is read again after the local cancel; if it is gone, the engine is not
                // contacted.
                final var info = operationStore.info(operationId);
                if (info.isPresent()) {
                    engine.cancel(info.get().info().getOperationId());
                }
            }
        }
    }

    /**
     * Returns the stored info after checking that the principal may describe the engine the run
     * used.
     */
    public MaintenanceOperationInfo operationInfo(final AuthenticatedPrincipal principal, final UUID operationId) {
        // An unknown id throws before any authorization check.
        final var info = operationStore
                .info(operationId)
                .orElseThrow(() -> new CatalogMaintenanceOperationDoesNotExistException(operationId));
        authorizer.authorizeComputeEngineDescribe(principal, info.toEngineSecurable());
        return info.info();
    }

    public MaintenanceOperationListResponse listOperations(final AuthenticatedPrincipal currentPrincipal,
                                                           final ResultPage page,
                                                           final Optional<Map<String, Object>> filter) {
        // A predicate over engine securables; each listed row is tested against the engine it ran
        // on.
        final var authorizerPredicate = authorizer.authorizeComputeEngineListOperations(currentPrincipal);
        // Without a filter no conditions are passed; a given filter is parsed against the fields
        // the operation store allows.
        final var pageData = operationStore.list(
                page,
                info -> authorizerPredicate.test(info.toEngineSecurable()),
                filter.isPresent()
                        ? QueryCondition.parseFilter(filter.get(), MaintenanceOperationStore.OPERATION_LIST_FILTER_FIELDS)
                        : List.of()
        );
        // Only each row's public info is returned, together with the store's page tokens.
        return new MaintenanceOperationListResponse(
                pageData.pageData()
                        .stream()
                        .map(MaintenanceOperationInfoEx::info)
                        .toList(),
                pageData.nextPageToken(),
                pageData.prevPageToken()
        );
    }

    /**
     * Validates the job name, operation config, schedule, run-as principal, target group, engine
     * access and the operation itself before writing anything. The job is stored and scheduled
     * only when all of these pass.
     */
    public void createJob(final AuthenticationContext authenticationContext, final MaintenanceJobCreateRequest request) {
        final var normalizedJobName = VALIDATION_MAINTENANCE_JOB.normalizeObjectName(request.getJobName());

        final var operationConfig = request.getOperationConfig();
        if (operationConfig == null) {
            throw new CatalogBadRequestException("Operation config cannot be empty");
        }

        final var operationName = normalizeNotEmpty(operationConfig.getOperationName(), "Operation name cannot be empty");
        final var engineName = operationConfig.getEngineName() != null
                ? VALIDATION_COMPUTE_ENGINE.normalizeObjectName(operationConfig.getEngineName())
                : "local";

        final var scheduleConfig = request.getScheduleConfig();
        if (scheduleConfig == null) {
            throw new CatalogBadRequestException("Schedule config cannot be empty");
        }
        // Parsed here so an invalid cron expression or zone fails the request before anything is
        // stored; the same resolver then drives scheduling.
        final ScheduleTimeResolver scheduleTimeResolver = scheduleTimeResolver(scheduleConfig);

        final var currentPrincipal = authenticationContext.subject();
        var runAsPrincipal = currentPrincipal;
        // Impersonation happens only when run-as names someone other than the caller. Otherwise
        // the job runs as its creator.
        if (request.getRunAs() != null && !request.getRunAs().equals(currentPrincipal.name())) {
            // A run-as name that cannot be impersonated becomes a bad request through
            // runAsPrincipal.
            runAsPrincipal = runAsPrincipal(authenticationContext, request.getRunAs());
        }

        // Unlike ad hoc operations, a job always targets an object group.
        final var normalizedObjectGroupName = VALIDATION_OBJECT_GROUP.normalizeObjectName(request.getTargetObjectGroupName());
        // The group id is stored with the job, and scheduled runs use this stored id without
        // resolving the name again.
        final var objectGroupId = objectGroupService.resolveIdForMaintenance(normalizedObjectGroupName);

        // This session serves only authorization and validation and closes on return; the job
        // stores the engine name and id, and each run opens its own session.
        try (final var session = computeEngineService.createSession(engineName)) {
            // The subject here is the same principal as currentPrincipal.
            authorizer.authorizeJobCreate(authenticationContext.subject(), session.toSecurable());

            // Validate the operation
            session.resource().createOperationFactory(operationName, Optional.ofNullable(operationConfig.getParameters()).orElse(Map.of()));

            // An empty result means a job with this name already exists.
            final var jobId = jobStore.createNewJobIfNotExists(
                    normalizedJobName,
                    scheduleConfig.getScheduleExpression(),
                    scheduleConfig.getTimeZoneId(),
                    request.getDescription(),
                    currentPrincipal.id(),
                    runAsPrincipal.id(),
                    operationName,
                    operationConfig.getParameters(),
                    engineName,
                    session.engineId(),
                    request.getOperationConfig().getEngineConfig(),
                    normalizedObjectGroupName,
                    objectGroupId
            ).orElseThrow(() -> new CatalogMaintenanceJobAlreadyExistsException(normalizedJobName));

            // Scheduling starts only after the store write has succeeded, so the first timer
            // always refers to a stored job.
            startJobScheduling(new ActiveJob(jobId, scheduleTimeResolver));
        }
    }

    private void startJobScheduling(final ActiveJob job) {
        // The job is published before locking. The identity check below skips scheduling if
        // another thread has replaced the entry in between.
        scheduledJobsById.put(job.id, job);
        // If a job with the same id was already registered, put replaced it; the replaced
        // instance's pending timer then fails the identity check when it fires.
        withJobLock(job.id, currentJob -> {
            if (currentJob != job) {
                return;
            }
            job.scheduleNextExecution();
        });
    }

    /**
     * Timer callback for one execution of a job. It runs on the scheduling thread while holding
     * the job's lock, so it cannot interleave with an update or delete of the same job.
     */
    private void startScheduledOperation(final ActiveJob job) {
        // Timers of replaced or removed ActiveJob instances stop here.
        withJobLock(job.id, currentJob -> {
            if (currentJob != job) {
                return;
            }

            // The job was deleted from the store, so the chain stops without rescheduling.
            final var info = jobStore.info(job.id, nextExecutionTime).orElse(null);
            if (info == null) {
                return;
            }

            // Each run opens its own session by the stored engine id; on success the started
            // operation closes it when it completes.
            final var session = computeEngineService.createSession(info.engineId()).orElse(null);
            // Without a session nothing is rescheduled, so the job stays idle until it is
            // scheduled again.
            if (session == null) {
                // The compute engine is no longer available
                return;
            }

            AuthenticatedPrincipal runAsPrincipal = null;
            try {
                // The owner is authenticated again at every run, so an owner that no longer
                // authenticates makes this throw and the run is recorded as failed.
                var authenticationContext = principalService.authenticate(info.ownerId())
                        .orElseThrow(CatalogAuthenticationException::new)
                        .toContext();

                // If the job is run as its owner, don't perform impersonation
                if (!info.runAsPrincipalId().equals(authenticationContext.subject().id())) {
                    // The stored run-as principal is impersonated from the owner's context.
                    authenticationContext = principalService.impersonate(authenticationContext, info.runAsPrincipalId());
                }

                runAsPrincipal = authenticationContext.subject();
                // Authorization is checked for the run-as principal on every run, not only when
                // the job was created.
                authorizer.authorizeComputeEngineStartOperation(runAsPrincipal, session.toSecurable());

                final var operationConfig = info.info().getOperationConfig();
                final var operationFactory = session.resource().createOperationFactory(operationConfig.getOperationName(),
                        Optional.ofNullable(operationConfig.getParameters()).orElse(Map.of()));

                // The target uses the stored group name and id instead of resolving the name
                // again.
                final var operationTarget = new MaintenanceOperationTarget(
                        Optional.of(new MaintenanceOperationObjectGroup(
                                info.info().getTargetObjectGroupName(), info.targetObjectGroupId()
                        )), Optional.empty()
                );

                final var operationPrincipal = runAsPrincipal;
                // On success the next execution is scheduled from onOperationCompleted, so runs of
                // one job never overlap. The id is kept so that deleteJob can cancel the run.
                job.lastOperationId = startOperationInternal(operationPrincipal, operationFactory, operationTarget, operationConfig, session, currentJob);
            } catch (Throwable e) {
                // The operation doesn't manage the session, it should be closed here to avoid the leakage
                session.close();

                // Failures of any kind, including authentication, authorization and a full slot
                // count, end up here.
                log.error(e, String.format(
                        "Failed to start scheduled operation for job \"%s\" with id %s",
                        info.info().getJobName(), currentJob.id.toString()));
                // A failed start is still recorded as an operation row, with a new random id and
                // the exception message, timed at the planned execution time rather than now. The
                // principal is null when the failure came before run-as was known.
                operationStore.createFailed(
                        e.getMessage(),
                        info.engineId(),
                        UUID.randomUUID(),
                        info.info().getOperationConfig().getOperationName(),
                        info.info().getOperationConfig().getParameters(),
                        Optional.of(job.id),
                        Optional.of(info.targetObjectGroupId()),
                        Optional.empty(),
                        info.info().getOperationConfig().getEngineConfig(),
                        runAsPrincipal != null ? runAsPrincipal.id() : null,
                        currentJob.executionTime.timestamp()
                );
                // The chain continues after a failed start, so a failure skips only this slot, and
                // a lasting failure leaves one failed row per slot.
                currentJob.scheduleNextExecution();
            }
        });
    }

    /**
     * Returns the next slot from the resolver for the current time, never asking from a time
     * before the previous slot.
     */
    private ScheduleExecutionTime nextExecutionTime(final ScheduleTimeResolver scheduleTimeResolver,
                                                    final ScheduleExecutionTime previousTime) {
        var currentTime = currentTimeSupplier.currentTimeMillis();
        // Clamping to the previous slot keeps execution times from moving backwards when the clock
        // steps back. Example: previous 1000, now 900, so the resolver is asked from 1000.
        if (previousTime != null) {
            // Next execution time cannot be earlier than the previous one
            currentTime = Math.max(currentTime, previousTime.timestamp());
        }
        return scheduleTimeResolver.nextExecutionTime(currentTime);
    }

    /**
     * Applies a partial update: each request field left null keeps the stored value. The job's row
     * is re-read under its lock, and the schedule is rebuilt only when the expression or zone
     * changes.
     */
    public void updateJob(final AuthenticationContext authenticationContext,
                          final String jobName,
                          final MaintenanceJobUpdateRequest request) {
        // Perform some initial validation before authorization
        if (request.getNewJobName() == null
            && request.getDescription() == null
            && request.getTargetObjectGroupName() == null
            && request.getScheduleExpression() == null
            && request.getScheduleTimeZoneId() == null
            && request.getRunAs() == null) {
            throw new CatalogBadRequestException("Nothing to update");
        }

        final var currentPrincipal = authenticationContext.subject();
        final var normalizedJobName = VALIDATION_MAINTENANCE_JOB.normalizeObjectName(jobName);
        // The name is mapped to an id before locking, because the lock and the registry are keyed
        // by id.
        final var jobId = jobStore.getJobId(normalizedJobName)
                .orElseThrow(() -> new CatalogMaintenanceJobDoesNotExistException(normalizedJobName));

        // If no ActiveJob is registered for this id, the action does not run and the update is
        // skipped without an error.
        withJobLock(jobId, (final ActiveJob job) -> {
            // Re-read under the lock, so the comparison below sees the stored state no other
            // update can change meanwhile.
            final var info = jobStore.info(job.id, nextExecutionTime)
                    .orElseThrow(() -> new CatalogMaintenanceJobDoesNotExistException(jobName));
            // Authorization is checked against the stored job before anything is changed.
            authorizer.authorizeJobAlter(currentPrincipal, info.toSecurable());

            var scheduleConfig = info.info().getScheduleConfig();
            ScheduleTimeResolver newScheduleTimeResolver = null;
            // Either part of the schedule rebuilds the config with the other part taken from the
            // store; for example a new zone alone keeps the stored expression.
            if (request.getScheduleExpression() != null || request.getScheduleTimeZoneId() != null) {
                scheduleConfig = new JobScheduleConfig(
                        request.getScheduleExpression() != null
                            ? request.getScheduleExpression().getValue()
                            : info.info().getScheduleConfig().getScheduleExpression(),
                        request.getScheduleTimeZoneId() != null
                            ? request.getScheduleTimeZoneId().getValue()
                            : info.info().getScheduleConfig().getTimeZoneId()
                );
                // An invalid new schedule throws a bad request before any write.
                newScheduleTimeResolver = scheduleTimeResolver(scheduleConfig);
            }

            var objectGroupId = info.targetObjectGroupId();
            if (request.getTargetObjectGroupName() != null) {
                // The new group name is resolved to an id, which is what the store keeps.
                objectGroupId = objectGroupService
                        .resolveIdForMaintenance(request.getTargetObjectGroupName().getValue());
            }

            var runAsPrincipalId = info.runAsPrincipalId();
            if (request.getRunAs() != null) {
                // Unlike createJob, the caller's own name is impersonated here as well when given
                // as run-as.
                final var runAsPrincipal = runAsPrincipal(authenticationContext, request.getRunAs().getValue());
                runAsPrincipalId = runAsPrincipal.id();
            }

            final var newJobName = request.getNewJobName() != null
                    ? VALIDATION_MAINTENANCE_JOB.normalizeObjectName(request.getNewJobName().getValue())
                    : info.info().getJobName();
            final var description = request.getDescription() != null
                    ? request.getDescription().getValue()
                    : info.info().getDescription();

            // An update that changes nothing skips the store write and keeps the current schedule.
            if (newJobName.equals(info.info().getJobName())
                    && Objects.equals(description, info.info().getDescription())
                    && scheduleConfig.equals(info.info().getScheduleConfig())
                    && objectGroupId.equals(info.targetObjectGroupId())
                    && runAsPrincipalId.equals(info.runAsPrincipalId())) {
                return;
            }

            // A false result means the job row disappeared between the read and the write.
            if (!jobStore.updateIfExists(
                    info.id(),
                    newJobName,
                    scheduleConfig.getScheduleExpression(),
                    scheduleConfig.getTimeZoneId(),
                    description,
                    runAsPrincipalId,
                    objectGroupId
            )) {
                throw new CatalogMaintenanceJobDoesNotExistException(info.info().getJobName());
            }

            // Reschedule if necessary
            if (newScheduleTimeResolver != null) {
                // The old timer is cancelled and a new ActiveJob replaces the old one, so the
                // first slot under the new schedule is computed from the current time. A run
                // already in progress keeps the old instance, whose completion fails the identity
                // check and does not reschedule.
                if (job.nextExecutionFuture != null) {
                    job.nextExecutionFuture.cancel(true);
                }
                // The same id yields the same striped lock, which this thread already holds.
                final ActiveJob newJob = new ActiveJob(info.id(), newScheduleTimeResolver);
                scheduledJobsById.put(newJob.id, newJob);
                newJob.scheduleNextExecution();
            }
        });
    }

    /**
     * Returns true when the owner changed and false when the new owner already owns the job; the
     * engine name check, if requested, comes first.
     */
    public boolean grantJobOwnership(final AuthenticatedPrincipal currentPrincipal,
                                     final Optional<String> expectedEngineName,
                                     final String jobName,
                                     final AuthenticatedPrincipal newOwnerPrincipal) {
        final var info = jobInfo(jobName);
        authorizer.authorizeGrantOwnership(currentPrincipal, info.toSecurable());

        if (expectedEngineName.isPresent()) {
            // The stored name may be null; Objects.equals then just reports a mismatch.
            final var actualEngineName = info.info().getOperationConfig().getEngineName();
            // The expected name is compared with the engine name stored in the job's operation
            // config.
            if (!Objects.equals(expectedEngineName.get(), actualEngineName)) {
                throw new CatalogBadRequestException(String.format(
                        "Job \"%s\" exists, but doesn't use the \"%s\" compute engine", jobName, expectedEngineName.get()));
            }
        }

        // Returns false when the owner would not change; nothing is written.
        if (info.ownerId().equals(newOwnerPrincipal.id())) {
            return false;
        }

        // A false result means the job was deleted after it was read.
        if (!jobStore.updateOwnerIfExists(info.id(), newOwnerPrincipal.id())) {
            throw new CatalogMaintenanceJobDoesNotExistException(info.info().getJobName());
        }
        return true;
    }

    public void deleteJob(final AuthenticatedPrincipal currentPrincipal, final String jobName) {
        final var info = jobInfo(jobName);
        authorizer.authorizeJobDrop(currentPrincipal, info.toSecurable());

        // Removing the entry, deleting the row and cancelling the timer and the latest run all
        // happen under the job's lock, so they cannot interleave with a timer firing for the same
        // job.
        withJobLock(info.id(), job -> {
            // Removing the entry first makes pending timer and completion callbacks find no job
            // and stop.
            scheduledJobsById.remove(info.id());

            // If the store deletes nothing, the exception leaves withJobLock with the in-memory
            // entry already removed.
            if (!jobStore.deleteJob(info.id())) {
                throw new CatalogMaintenanceJobDoesNotExistException(jobName);
            }
            if (job.nextExecutionFuture != null) {
                // Passing true lets a scheduled start already underway be interrupted.
                job.nextExecutionFuture.cancel(true);
            }
            // Only the most recent run is cancelled; it is looked up in the active map, so a run
            // that already finished is ignored.
            if (job.lastOperationId != null) {
                final var operation = activeOperationsById.get(job.lastOperationId);
                if (operation != null) {
                    operation.cancel("Job has been deleted");
                }
            }
        });

        // Called after the lock has been released.
        privilegeInternalService.clearPrivileges();
    }

    public MaintenanceJobInfo getJob(final AuthenticatedPrincipal currentPrincipal, final String jobName) {
        // An unknown name throws before authorization.
        final var info = jobInfo(jobName);
        authorizer.authorizeJobDescribe(currentPrincipal, info.toSecurable());
        return info.info();
    }

    public MaintenanceJobListResponse listJobs(final AuthenticatedPrincipal currentPrincipal,
                                       final ResultPage page,
                                       final Optional<Map<String, Object>> filter) {
        // A predicate over job securables, tested for each listed job.
        final var predicate = authorizer.authorizeJobList(currentPrincipal);
        // As in listOperations, a given filter is parsed against the fields the job store allows.
        final var pageData = jobStore.list(
                page,
                info -> predicate.test(info.toSecurable()),
                filter.isPresent()
                        ? QueryCondition.parseFilter(filter.get(), MaintenanceJobStore.JOB_LIST_FILTER_FIELDS)
                        : List.of(),
                nextExecutionTime
        );
        return new MaintenanceJobListResponse(
                pageData.pageData()
                        .stream()
                        .map(MaintenanceJobInfoEx::info)
                        .toList(),
                pageData.nextPageToken(),
                pageData.prevPageToken()
        );
    }

    @VisibleForTesting
    public MaintenanceJobInfoEx jobInfo(final String jobName) {
        // The normalized name is used both for the lookup and in the not-found error.
        final var normalizedJobName = VALIDATION_MAINTENANCE_JOB.normalizeObjectName(jobName);
        final var info = jobStore.info(normalizedJobName, nextExecutionTime);
        return info.orElseThrow(() -> new CatalogMaintenanceJobDoesNotExistException(normalizedJobName));
    }

    /**
     * Only an authentication failure becomes a bad request naming the run-as user; other
     * exceptions propagate unchanged.
     */
    private AuthenticatedPrincipal runAsPrincipal(final AuthenticationContext authenticationContext, final String runAs) {
        try {
            return principalService.impersonate(authenticationContext, runAs).subject();
        } catch (CatalogAuthenticationException e) {
            throw new CatalogBadRequestException(String.format("Failed to authenticate the run-as user: \"%s\"", runAs));
        }
    }

    /**
     * All validation failures are turned into CatalogBadRequestException. Callers that load stored
     * schedules catch that one type to skip bad jobs.
     */
    private ScheduleTimeResolver scheduleTimeResolver(final JobScheduleConfig scheduleConfig) {
        final var scheduleExpression = scheduleConfig.getScheduleExpression();
        // A null and an empty expression are rejected alike.
        if (scheduleExpression == null || scheduleExpression.isEmpty()) {
            throw new CatalogBadRequestException("Schedule expression cannot be empty");
        }

        final ZoneId zoneId;
        // An unknown zone id makes ZoneId.of throw DateTimeException, reported as Invalid timezone
        // ID.
        try {
            // A missing time zone means UTC.
            zoneId = scheduleConfig.getTimeZoneId() == null ? UTC_TIME_ZONE : ZoneId.of(scheduleConfig.getTimeZoneId());
        } catch (DateTimeException e) {
            throw new CatalogBadRequestException("Invalid timezone ID");
        }

        try {
            return ScheduleTimeResolver.createCronResolver(scheduleExpression, zoneId);
        } catch (IllegalArgumentException e) {
            // The cron parser's message is included so the caller sees what was wrong with the
            // expression.
            throw new CatalogBadRequestException(String.format("Invalid cron schedule: %s", e.getMessage()));
        }
    }

    /**
     * This does nothing when the job is not registered. The action receives the registered
     * instance, which callers compare with their own reference.
     */
    private void withJobLock(final UUID jobId, Consumer<ActiveJob> action) {
        // The instance is read before locking; callers compare it with their own reference to
        // detect replacement.
        final var job = scheduledJobsById.get(jobId);
        if (job == null) {
            return;
        }
        // Every ActiveJob for the same id uses the same striped lock, so this lock also guards
        // against a newer instance of the same job.
        job.lock.lock();
        try {
            action.accept(job);
        } finally {
            job.lock.unlock();
        }
    }

    /**
     * Scheduling state for one job. In this class its mutable fields change only while its lock is
     * held.
     */
    class ActiveJob {
        /**
         * Obtained from the striped locks by id, so all instances for one job id share it.
         */
        final Lock lock;
        final UUID id;
        /**
         * Turns a time into the next slot of this job's schedule.
         */
        ScheduleTimeResolver scheduleTimeResolver;
        /**
         * Id of the latest run started for this instance; deleteJob uses it to cancel that run.
         */
        UUID lastOperationId;
        /**
         * Slot of the latest scheduled timer, null until the first call of scheduleNextExecution.
         */
        ScheduleExecutionTime executionTime;
        /**
         * The latest timer; update and delete cancel it.
         */
        ScheduledFuture<?> nextExecutionFuture;

        ActiveJob(final UUID id, final ScheduleTimeResolver scheduleTimeResolver) {
            this.id = id;
            this.scheduleTimeResolver = scheduleTimeResolver;
            // The lock is taken from the striped locks at construction, so it is fixed for the
            // life of this instance.
            this.lock = jobLock.get(id);
        }

        /**
         * Each execution time is derived from the previous one, so the chain never moves
         * backwards. The future is stored so update and delete can cancel it.
         */
        void scheduleNextExecution() {
            // On the first call executionTime is null, so the slot is computed from now. Example:
            // previous slot 1000 with the clock at 1500 asks from 1500; with the clock at 900 it
            // asks from 1000.
            executionTime = nextExecutionTime(scheduleTimeResolver, executionTime);
            // The timer fires on the single scheduling thread and passes this instance, so the
            // identity check in startScheduledOperation can reject it if the job was replaced.
            nextExecutionFuture = scheduledExecutor.schedule(
                    () -> MaintenanceOperationService.this.startScheduledOperation(this),
                    executionTime.timeToNextExecution(),
                    TimeUnit.MILLISECONDS
            );
        }
    }
}
