/*
 * Runs maintenance operations on compute engines and keeps recurring jobs that start such
 * operations on a cron schedule. Operations enter through startOperation, scheduled job executions
 * or startPolicyOperation, and all of them go through startOperationInternal. That method opens an
 * engine session, authorizes the caller, reserves a slot from a semaphore, records the operation
 * in the store and hands it to a worker pool. The completion callback gives the slot back, saves
 * the result and, for job runs, schedules the job's next execution. Jobs are persisted in the job
 * store, while their in-memory ActiveJob instance lives in scheduledJobsById and is only changed
 * under a per-job striped lock. init must run before use: it cancels operations left active in the
 * store, restarts scheduling of stored jobs and starts periodic history cleanup.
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
import java.util.ArrayList;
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
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.config.CatalogMaintenanceConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.ResultPageIterator;
import ru.valvario.catalog.core.computeengine.ComputeEngineService;
import ru.valvario.catalog.core.computeengine.ComputeEngineSession;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerComputeEnginePredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerJobPredicate;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogComputeEngineDoesNotExistException;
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

public class MaintenanceOperationService {
    /**
     * Throwable.toString yields the exception class name followed by ": " and the message, and
     * this text is what init stores for operations it closes.
     */
    private static final String CANCEL_ON_SHUTDOWN_MESSAGE = (new CancellationException("Cancelled due to server shutdown")).toString();
    /**
     * Zone used when a job schedule carries no time zone ID.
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
     * Free operation slots, with permits equal to the configured maximum of active operations. A
     * permit is taken in startOperationInternal and given back either by the completion callback
     * or by the rollback of a failed start.
     */
    private final Semaphore operationSlots;
    /**
     * Operations running in this process, keyed by operation ID; cancellation and the policy-based
     * cancel methods look operations up here.
     */
    private final ConcurrentHashMap<UUID, MaintenanceOperation> activeOperationsById = new ConcurrentHashMap<>();
    /**
     * Holds 64 locks picked by hash of the job ID, so one job always maps to the same lock, though
     * two unrelated jobs may share one and wait on each other.
     */
    private final Striped<Lock> jobLock = Striped.lock(64);
    /**
     * Current ActiveJob instance per job ID. A schedule update replaces the instance and a delete
     * removes it; identity checks against this map decide whether a pending execution or
     * completion still belongs to the live job.
     */
    private final ConcurrentHashMap<UUID, ActiveJob> scheduledJobsById = new ConcurrentHashMap<>();
    private final ScheduledExecutorService cleanupExecutor;
    private final ScheduledThreadPoolExecutor scheduledExecutor;
    private final MaintenanceOperationExecutor operationExecutor;
    /**
     * Handed to the job store so that listed and fetched jobs carry their next execution time;
     * built in the constructor.
     */
    private final BiFunction<JobScheduleConfig, Long, Long> nextExecutionTime;
    /**
     * Lets init do its work only on the first call.
     */
    private final AtomicBoolean initGuard;
    private final PrivilegeInternalService privilegeInternalService;
    private final MaintenanceOperationStats stats;

    @Inject
    public MaintenanceOperationService(CatalogMaintenanceConfig config, Authorizer authorizer, ObjectGroupService objectGroupService, IcebergTableService tableService, ComputeEngineService computeEngineService, PrincipalService principalService, MaintenanceOperationStore operationStore, MaintenanceJobStore jobStore, CurrentTimeSupplier currentTimeSupplier, PrivilegeInternalService privilegeInternalService) {
        // A single daemon thread runs only the periodic history cleanup.
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(Threads.daemonThreadsNamed("maintenance-history-cleanup"));
        // A single daemon thread fires job executions; each firing only takes the job lock and
        // starts an operation, and the operation itself runs on operationExecutor.
        this.scheduledExecutor = new ScheduledThreadPoolExecutor(1, Threads.daemonThreadsNamed("maintenance-schedule-worker"));
        // Resolves the next execution timestamp of a stored job; null if its schedule cannot be parsed
        this.nextExecutionTime = (scheduleConfig, lastExecutionTime) -> {
            ScheduleTimeResolver scheduleTimeResolver;
            try {
                scheduleTimeResolver = this.scheduleTimeResolver(scheduleConfig);
            } catch (CatalogBadRequestException e) {
                log.error(e, "Failed to parse stored job schedule");
                return null;
            }

            // A stored last execution time becomes the previous time, so the base never lies
            // before it; with none stored the base is the current clock.
            return this.nextExecutionTime(scheduleTimeResolver, lastExecutionTime != null ? new ScheduleExecutionTime(lastExecutionTime, 0L) : null).timestamp();
        };
        this.initGuard = new AtomicBoolean();
        this.config = config;
        this.authorizer = authorizer;
        this.objectGroupService = objectGroupService;
        this.tableService = tableService;
        this.computeEngineService = computeEngineService;
        this.principalService = principalService;
        this.operationStore = operationStore;
        this.jobStore = jobStore;
        this.currentTimeSupplier = currentTimeSupplier;
        // The slot count and the worker pool size both come from the same
        // maximum-active-operations setting.
        this.operationSlots = new Semaphore(config.getMaintenanceMaxActiveOperations());
        this.operationExecutor = new MaintenanceOperationExecutor(config.getMaintenanceMaxActiveOperations(), Threads.daemonThreadsNamed("maintenance-worker-%d"));
        // Cancelled job futures are removed from the queue at once instead of waiting out their
        // delay, which keeps scheduledQueueSize down to pending executions.
        this.scheduledExecutor.setRemoveOnCancelPolicy(true);
        this.privilegeInternalService = Objects.requireNonNull(privilegeInternalService, "privilegeInternalService");
        // Stats read the active map size and the configured maximum through suppliers, so they
        // follow the live values.
        this.stats = new MaintenanceOperationStats(this.activeOperationsById::size, config::getMaintenanceMaxActiveOperations);
    }

    public MaintenanceOperationStats stats() {
        return this.stats;
    }

    // Blocks until at least one operation slot is free and returns the number of free slots (at least 1)
    int waitForAvailableSlot() throws InterruptedException {
        // The permit is handed back at once, so nothing is reserved: a concurrent start may take
        // the slot before the caller acts on the result.
        this.operationSlots.acquire();
        this.operationSlots.release();
        // Another thread can take the permits again between release and read, and the clamp keeps
        // the promised minimum of 1.
        return Math.max(this.operationSlots.availablePermits(), 1);
    }

    @VisibleForTesting
    int scheduledQueueSize() {
        // Number of pending job executions in the scheduler queue.
        return this.scheduledExecutor.getQueue().size();
    }

    @PostConstruct
    public void init() {
        // Only the first caller gets past this point; later calls return at once.
        if (!this.initGuard.compareAndSet(false, true)) {
            return;
        }

        // Pages through operations still marked active in the store at startup, 100 per page, to
        // ask their engines to cancel them.
        ResultPageIterator<MaintenanceOperationInfoEx> iterator = new ResultPageIterator<>(this.operationStore::listActive,
                100
        );

        while (iterator.hasNext()) {
            MaintenanceOperationInfoEx info = iterator.next();
            UUID engineId = info.engineId();
            Optional<ComputeEngineSession> maybeEngineSession = this.computeEngineService.createSession(engineId);
            // If the engine no longer exists, the remote cancel is skipped, but the row is still
            // closed below.
            if (maybeEngineSession.isPresent()) {
                try (ComputeEngineSession engineSession = maybeEngineSession.get()) {
                    // The session is closed by try-with-resources right after the cancel request.
                    engineSession.resource().cancel(info.info().getOperationId());
                }
            }
        }

        // Closes all remaining active rows at once, using the current time and the shutdown
        // cancellation text.
        int count = this.operationStore.completeAllActive(currentTimeSupplier.currentTimeMillis(), CANCEL_ON_SHUTDOWN_MESSAGE);
        if (count > 0) {
            log.info("Marked %d maintenance operation(s) as CANCELLED due to server restart", count);
        }

        // Jobs are scheduled only after stale active rows are closed.
        this.startStoredJobs();

        long historyMaxAge = this.config.getMaintenanceHistoryMaxAge().toMillis();
        long historyCleanupInterval = this.config.getMaintenanceHistoryCleanupInterval().toMillis();
        // The first cleanup runs one interval after init, and each later run starts one interval
        // after the previous run finished.
        this.cleanupExecutor.scheduleWithFixedDelay(() -> this.cleanup(historyMaxAge), historyCleanupInterval, historyCleanupInterval, TimeUnit.MILLISECONDS);
    }

    private void startStoredJobs() {
        // Loads every stored job: the predicate accepts all rows and no conditions are given, 100
        // per page.
        ResultPageIterator<MaintenanceJobInfoEx> iterator = new ResultPageIterator<>((page) ->
                this.jobStore.list(page, (job) -> true, List.of(), this.nextExecutionTime),
                100
        );

        while (iterator.hasNext()) {
            MaintenanceJobInfoEx info = iterator.next();

            ScheduleTimeResolver scheduleTimeResolver;
            try {
                scheduleTimeResolver = this.scheduleTimeResolver(info.info().getScheduleConfig());
            } catch (CatalogBadRequestException e) {
                log.error(e, "Failed to parse stored job schedule");
                // A job whose stored schedule does not parse is never scheduled in this process,
                // while the remaining jobs still start.
                continue;
            }

            this.startJobScheduling(new ActiveJob(info.id(), scheduleTimeResolver));
        }

    }

    private void cleanup(long historyMaxAge) {
        long currentTime = this.currentTimeSupplier.currentTimeMillis();
        // Rows completed before now minus the maximum age are deleted; for example, with a maximum
        // age of 7 days, everything completed more than 604800000 ms before the current time goes.
        long minCompletedAt = currentTime - historyMaxAge;
        int count = this.operationStore.deleteCompleted(minCompletedAt);
        if (count > 0) {
            log.debug("Removed %d old history entries", count);
        }

    }

    /**
     * Ad-hoc start with neither job nor policy, so startOperationInternal rejects it at once when
     * every slot is busy instead of waiting.
     */
    public MaintenanceOperationStartResponse startOperation(AuthenticatedPrincipal principal, MaintenanceOperationStartRequest request) {
        MaintenanceOperationConfig operationConfig = this.normalizeOperationConfig(request.getOperationConfig());
        UUID engineId = this.computeEngineService.engineId(operationConfig.getEngineName());
        MaintenanceOperationTarget target = this.resolveTarget(principal, request);
        // The ID is null when the store declines to create the operation row.
        UUID operationId = this.startOperationInternal(principal, target, new MaintenanceOperationInternalConfig(engineId, operationConfig), null, Optional.empty());
        return new MaintenanceOperationStartResponse(operationId);
    }

    /**
     * Shared by callers that accept a user-supplied config: the operation name must be non-empty,
     * a missing engine name becomes "local", and engine config and parameters pass through
     * unchanged.
     */
    MaintenanceOperationConfig normalizeOperationConfig(MaintenanceOperationConfig operationConfig) {
        if (operationConfig == null) {
            throw new CatalogBadRequestException("Operation config cannot be empty");
        } else {
            String operationName = CatalogUtils.normalizeNotEmpty(operationConfig.getOperationName(), "Operation name cannot be empty");
            String engineName = operationConfig.getEngineName() != null ? CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.normalizeObjectName(operationConfig.getEngineName()) : "local";
            return new MaintenanceOperationConfig(engineName, operationConfig.getEngineConfig(), operationName, operationConfig.getParameters());
        }
    }

    /**
     * Returns the new operation ID, or null when the store declines the row or a policy start is
     * interrupted while waiting for a slot. A job is passed only for scheduled runs, and a present
     * policy context selects blocking slot acquisition. The engine session, slot and map entry are
     * either handed to the running operation or all released before returning.
     */
    private UUID startOperationInternal(AuthenticatedPrincipal principal, MaintenanceOperationTarget target, MaintenanceOperationInternalConfig operationConfig, ActiveJob job, Optional<MaintenanceOperationPolicyContext> policyContext) {
        // A missing engine fails here before anything is acquired, so nothing has to be undone.
        ComputeEngineSession computeEngineSession = this.computeEngineService.createSession(operationConfig.engineId()).orElseThrow(() -> {
            return new CatalogComputeEngineDoesNotExistException(operationConfig.engineNameForErrorMessage());
        });

        MaintenanceOperation operation;
        try {
            this.authorizer.authorizeComputeEngineStartOperation(principal, computeEngineSession.toSecurable());
            // Null parameters become an empty map; creating the factory is where the engine checks
            // the operation name and parameters.
            CatalogComputeEngineOperationFactory operationFactory = computeEngineSession.resource().createOperationFactory(operationConfig.operationName(), (Map) Optional.ofNullable(operationConfig.parameters()).orElse(Map.of()));
            operation = new MaintenanceOperation(this.config.getMaintenanceMaxOperationErrors(), computeEngineSession, principal, UUID.randomUUID(), operationFactory, this.objectGroupService, this.tableService, target, operationConfig.engineConfig(), policyContext);
            // Policy operations wait for a free slot, other operations are rejected when all slots are busy
            if (policyContext.isPresent()) {
                try {
                    this.operationSlots.acquire();
                } catch (InterruptedException e) {
                    computeEngineSession.close();
                    Thread.currentThread().interrupt();
                    // This path returns null without counting a start failure and restores the
                    // interrupt flag for the caller.
                    return null;
                }
            } else if (!this.operationSlots.tryAcquire()) {
                throw new CatalogInternalServerErrorException(String.format("Too many concurrent maintenance operations (max %d)", this.config.getMaintenanceMaxActiveOperations()));
            }
        } catch (Throwable e) {
            // Every failure caught here happens before a slot is held, since a failed tryAcquire
            // throws instead of holding a permit, so only the session needs closing.
            computeEngineSession.close();
            this.stats.getOperationsStartFailures().update(1L);
            throw e;
        }
        // Registered before the store row is written so that cancelOperation can find the
        // operation; the finally block removes it if the start does not go through.
        this.activeOperationsById.put(operation.id(), operation);
        boolean removeOperation = false;

        try {
            // When the row is not created, the start is rolled back without an error and null is
            // returned.
            boolean created = this.operationStore.create(computeEngineSession.engineId(), operation.id(), policyContext, operationConfig.operationName(), operationConfig.parameters(), Optional.ofNullable(job != null ? job.id : null), target.objectGroup().map(MaintenanceOperationObjectGroup::objectGroupId), target.object().map(MaintenanceOperationObject::objectId), operationConfig.engineConfig(), principal.id(), this.currentTimeSupplier.currentTimeMillis());
            if (!created) {
                removeOperation = true;
                return null;
            }

            // From here on the completion callback owns releasing the slot and removing the map
            // entry.
            operation.future().whenComplete((result, error) -> {
                this.onOperationCompleted(operation.id(), policyContext, result, error, job);
            });
            this.operationExecutor.execute(operation);
        } catch (Throwable t) {
            removeOperation = true;
            this.stats.getOperationsStartFailures().update(1L);
            throw t;
        } finally {
            // A declined row or any exception returns the slot, the map entry and the session
            // together.
            if (removeOperation) {
                this.operationSlots.release();
                this.activeOperationsById.remove(operation.id());
                computeEngineSession.close();
            }

        }

        // On success the session is not closed here; it stays with the running operation.
        return operation.id();
    }

    @VisibleForTesting
    public UUID startTestOperation(AuthenticatedPrincipal principal, String engineName, String operationName, Map<String, String> operationParameters) {
        UUID operationId = UUID.randomUUID();

        try (ComputeEngineSession session = this.computeEngineService.createSession(engineName)) {
            CatalogComputeEngineOperationFactory operationFactory = session.resource().createOperationFactory(operationName, (Map) Optional.ofNullable(operationParameters).orElse(Map.of()));
            MaintenanceOperation operation = new MaintenanceOperation(this.config.getMaintenanceMaxOperationErrors(), session, principal, operationId, operationFactory, this.objectGroupService, this.tableService, new MaintenanceOperationTarget(Optional.empty(), Optional.of(new MaintenanceOperationObject("dummy", "dummy", "dummy", UUID.randomUUID()))), Map.of(), Optional.empty());
            this.activeOperationsById.put(operationId, operation);
            this.operationStore.create(session.engineId(), operationId, Optional.empty(), operationName, operationParameters, Optional.empty(), Optional.empty(), Optional.empty(), null, principal.id(), this.currentTimeSupplier.currentTimeMillis());
            operation.future().whenComplete((result, error) -> {
                this.onOperationCompleted(operationId, Optional.empty(), result, error, null);
            });
        }

        return operationId;
    }

    /**
     * Completion callback for every started operation. It updates the counters, frees the slot and
     * map entry, saves either the error text or the result parts, and for job runs schedules the
     * next execution if the job instance is still current.
     */
    private void onOperationCompleted(UUID operationId, Optional<MaintenanceOperationPolicyContext> policyContext, MaintenanceOperationResult result, Throwable error, ActiveJob job) {
        this.stats.getOperationsCompleted().update(1L);
        if (error != null || result.hasError()) {
            this.stats.getOperationsCompletedWithErrors().update(1L);
        }

        this.operationSlots.release();
        this.activeOperationsById.remove(operationId);
        // Unwraps an ExecutionException so the stored message is that of the real cause.
        if (error instanceof ExecutionException executionException) {
            error = executionException.getCause();
        }

        if (error == null) {
            log.debug(String.format("Maintenance operation %s completed successfully", operationId));
        } else {
            log.warn(String.format("Maintenance operation %s failed: %s", operationId, error.getMessage()));
        }

        if (error != null) {
            // A null message falls back to toString; for example, a NullPointerException with no
            // message is stored as "java.lang.NullPointerException".
            this.operationStore.completeActive(operationId, policyContext, this.currentTimeSupplier.currentTimeMillis(), Optional.empty(), Optional.empty(), Optional.of(Objects.requireNonNullElse(error.getMessage(), error.toString())));
        } else {
            // Each part of the result is saved only when present.
            this.operationStore.completeActive(operationId, policyContext, this.currentTimeSupplier.currentTimeMillis(), Optional.ofNullable(result.result()), Optional.ofNullable(result.objectErrors()), Optional.ofNullable(result.error()));
        }

        if (job != null) {
            this.withJobLock(job.id, (currentJob) -> {
                // A job that was replaced by a schedule update or deleted fails this identity
                // check, so the completion of its run does not schedule anything further.
                if (currentJob != job) {
                    return;
                }

                currentJob.scheduleNextExecution();
            });
        }

    }

    /**
     * Exactly one target form is accepted: an object group name alone, or catalog, namespace and
     * object names together. A group name combined with any object part is rejected, and so is a
     * partial triple such as catalog and namespace without an object name.
     */
    private MaintenanceOperationTarget resolveTarget(AuthenticatedPrincipal principal, MaintenanceOperationStartRequest request) {
        Optional<String> normalizedObjectGroupName = CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeOptionalObjectName(request.getTargetObjectGroupName());
        Optional<String> normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeOptionalObjectName(request.getTargetCatalogName());
        Optional<String> normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeOptionalObjectName(request.getTargetNamespaceName());
        Optional<String> normalizedObjectName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeOptionalObjectName(request.getTargetObjectName());
        if (normalizedObjectGroupName.isPresent()) {
            if (normalizedCatalogName.isPresent() || normalizedNamespaceName.isPresent() || normalizedObjectName.isPresent()) {
                throw new CatalogBadRequestException("Either object group name or object name must be provided");
            }

            UUID objectGroupId = this.objectGroupService.resolveIdForMaintenance(normalizedObjectGroupName.get());
            return new MaintenanceOperationTarget(Optional.of(new MaintenanceOperationObjectGroup(normalizedObjectGroupName.get(), objectGroupId)), Optional.empty());
        } else if (!normalizedCatalogName.isEmpty() && !normalizedNamespaceName.isEmpty() && !normalizedObjectName.isEmpty()) {
            // Object resolution receives the principal, so the lookup is done on behalf of the
            // caller.
            UUID objectId = this.tableService.resolveIdForMaintenance(principal, normalizedCatalogName.get(), normalizedNamespaceName.get(), normalizedObjectName.get());
            return new MaintenanceOperationTarget(Optional.empty(), Optional.of(new MaintenanceOperationObject(normalizedCatalogName.get(), normalizedNamespaceName.get(), normalizedObjectName.get(), objectId)));
        } else {
            throw new CatalogBadRequestException("Either object group name or object name must be provided");
        }
    }

    /**
     * Cancels an operation running in this process, both locally and on its engine.
     */
    public void cancelOperation(AuthenticatedPrincipal principal, UUID operationId) {
        MaintenanceOperation operation = this.activeOperationsById.get(operationId);
        if (operation == null) {
            Optional<MaintenanceOperationInfoEx> info = this.operationStore.info(operationId);
            if (info.isEmpty()) {
                throw new CatalogMaintenanceOperationDoesNotExistException(operationId);
            } else {
                // The operation exists but is no longer active, so the call succeeds without doing
                // anything.
                return;
            }
        }

        UUID engineId = operation.engineId();
        Optional<ComputeEngineSession> maybeEngineSession = this.computeEngineService.createSession(engineId);
        if (maybeEngineSession.isEmpty()) {
            // If the engine no longer exists, the method returns before any authorization or
            // cancel.
            return;
        }

        try (ComputeEngineSession engineSession = maybeEngineSession.get()) {
            this.authorizer.authorizeComputeEngineCancelOperation(principal, engineSession.toSecurable());
            // The local operation is cancelled with the caller's name in the message, then the
            // engine is asked to cancel using the operation ID recorded in the store.
            operation.cancel(String.format("Cancelled by \"%s\"", principal.name()));
            Optional<MaintenanceOperationInfoEx> info = this.operationStore.info(operationId);
            info.ifPresent(maintenanceOperationInfoEx ->
                engineSession.resource().cancel(maintenanceOperationInfoEx.info().getOperationId())
            );

        }
    }

    void cancelOperationsForPolicy(UUID policyId) {
        // Only operations running in this process are affected, and their completion callbacks
        // write the final state to the store.
        for (MaintenanceOperation operation : this.activeOperationsById.values()) {
            if (operation.isForPolicy(policyId)) {
                operation.cancel("Policy has been deleted");
            }
        }

    }

    void cancelOperationsForPolicyRule(UUID policyRuleId) {
        for (MaintenanceOperation operation : this.activeOperationsById.values()) {
            if (operation.isForPolicyRule(policyRuleId)) {
                operation.cancel("Policy rule has been deleted");
            }
        }

    }

    /**
     * Existence is checked before authorization, so a missing ID gives not-found whatever the
     * caller's rights.
     */
    public MaintenanceOperationInfo operationInfo(AuthenticatedPrincipal principal, UUID operationId) {
        MaintenanceOperationInfoEx info = this.operationStore.info(operationId).orElseThrow(() -> {
            return new CatalogMaintenanceOperationDoesNotExistException(operationId);
        });
        this.authorizer.authorizeComputeEngineDescribe(principal, info.toEngineSecurable());
        return info.info();
    }

    public MaintenanceOperationListResponse listOperations(AuthenticatedPrincipal currentPrincipal, ResultPage page, Optional<Map<String, Object>> filter) {
        AuthorizerComputeEnginePredicate authorizerPredicate = this.authorizer.authorizeComputeEngineListOperations(currentPrincipal);
        // The authorization predicate is applied per row as a filter inside the store's paging;
        // filter keys are parsed against OPERATION_LIST_FILTER_FIELDS.
        PageData<MaintenanceOperationInfoEx> pageData = this.operationStore.list(page, (info) -> {
            return authorizerPredicate.test(info.toEngineSecurable());
        }, filter.isPresent() ? QueryCondition.parseFilter(filter.get(), MaintenanceOperationStore.OPERATION_LIST_FILTER_FIELDS) : List.of());
        return new MaintenanceOperationListResponse(pageData.pageData().stream().map(MaintenanceOperationInfoEx::info).toList(), pageData.nextPageToken(), pageData.prevPageToken());
    }

    public MaintenanceOperationListResponse listObjectOperations(AuthenticatedPrincipal currentPrincipal, String catalogName, String namespaceName, String objectName, Optional<UUID> ruleId, ResultPage page) {
        UUID objectId = this.tableService.resolveIdForMaintenance(currentPrincipal, catalogName, namespaceName, objectName);
        AuthorizerComputeEnginePredicate authorizerPredicate = this.authorizer.authorizeComputeEngineListOperations(currentPrincipal);
        List<QueryCondition> conditions = new ArrayList<>(2);
        // Every result must target the resolved object; the rule condition is added only when a
        // rule ID is given.
        conditions.add(QueryCondition.eq("o.target_object_id", objectId, "target_object_id"));
        if (ruleId.isPresent()) {
            conditions.add(QueryCondition.eq("o.policy_rule_id", ruleId.get(), "policy_rule_id"));
        }

        PageData<MaintenanceOperationInfoEx> pageData = this.operationStore.list(page, (info) -> {
            return authorizerPredicate.test(info.toEngineSecurable());
        }, conditions);
        return new MaintenanceOperationListResponse(pageData.pageData().stream().map(MaintenanceOperationInfoEx::info).toList(), pageData.nextPageToken(), pageData.prevPageToken());
    }

    /**
     * Validates in order the job name, the operation config, the schedule, the run-as principal
     * and the target group, then checks against the engine and authorizes before the job row is
     * written. Scheduling starts only once the row exists.
     */
    public void createJob(AuthenticationContext authenticationContext, MaintenanceJobCreateRequest request) {
        String normalizedJobName = CatalogObjectNameValidation.VALIDATION_MAINTENANCE_JOB.normalizeObjectName(request.getJobName());
        MaintenanceOperationConfig operationConfig = request.getOperationConfig();
        if (operationConfig == null) {
            throw new CatalogBadRequestException("Operation config cannot be empty");
        } else {
            String operationName = CatalogUtils.normalizeNotEmpty(operationConfig.getOperationName(), "Operation name cannot be empty");
            String engineName = operationConfig.getEngineName() != null ? CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.normalizeObjectName(operationConfig.getEngineName()) : "local";
            JobScheduleConfig scheduleConfig = request.getScheduleConfig();
            if (scheduleConfig == null) {
                throw new CatalogBadRequestException("Schedule config cannot be empty");
            } else {
                ScheduleTimeResolver scheduleTimeResolver = this.scheduleTimeResolver(scheduleConfig);
                AuthenticatedPrincipal currentPrincipal = authenticationContext.subject();
                AuthenticatedPrincipal runAsPrincipal = currentPrincipal;
                // Impersonation is attempted only when run-as names someone other than the caller;
                // otherwise the job runs as its creator.
                if (request.getRunAs() != null && !request.getRunAs().equals(currentPrincipal.name())) {
                    runAsPrincipal = this.runAsPrincipal(authenticationContext, request.getRunAs());
                }

                String normalizedObjectGroupName = CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeObjectName(request.getTargetObjectGroupName());
                UUID objectGroupId = this.objectGroupService.resolveIdForMaintenance(normalizedObjectGroupName);

                // The session is needed only for authorization and validation and is closed
                // afterwards; the job keeps the engine name and ID.
                try (ComputeEngineSession session = this.computeEngineService.createSession(engineName)) {
                    this.authorizer.authorizeJobCreate(authenticationContext.subject(), session.toSecurable());
                    // Validates the operation name and parameters against the engine
                    session.resource().createOperationFactory(operationName, (Map) Optional.ofNullable(operationConfig.getParameters()).orElse(Map.of()));
                    // An empty result means a job with this name already exists.
                    UUID jobId = this.jobStore.createNewJobIfNotExists(normalizedJobName, scheduleConfig.getScheduleExpression(), scheduleConfig.getTimeZoneId(), request.getDescription(), currentPrincipal.id(), runAsPrincipal.id(), operationName, operationConfig.getParameters(), engineName, session.engineId(), request.getOperationConfig().getEngineConfig(), normalizedObjectGroupName, objectGroupId).orElseThrow(() -> {
                        return new CatalogMaintenanceJobAlreadyExistsException(normalizedJobName);
                    });
                    this.startJobScheduling(new ActiveJob(jobId, scheduleTimeResolver));
                }

            }
        }
    }

    /**
     * The instance is stored before taking the lock so that the identity check inside the lock
     * sees it; a concurrent replacement makes the check fail and this instance is not scheduled.
     */
    private void startJobScheduling(ActiveJob job) {
        this.scheduledJobsById.put(job.id, job);
        this.withJobLock(job.id, (currentJob) -> {
            if (currentJob != job) {
                return;
            }

            job.scheduleNextExecution();
        });
    }

    /**
     * Runs on the scheduler thread when a job's execution time arrives. Under the job lock it
     * ignores stale instances, reloads the job from the store, authenticates the owner and
     * switches to the run-as principal, then starts the operation against the job's object group.
     */
    private void startScheduledOperation(ActiveJob job) {
        this.withJobLock(job.id, (currentJob) -> {
            if (currentJob != job) {
                return;
            }

            MaintenanceJobInfoEx info = this.jobStore.info(job.id, this.nextExecutionTime).orElse(null);
            if (info == null) {
                // A job deleted from the store is not started and not rescheduled.
                return;
            }

            AuthenticatedPrincipal runAsPrincipal = null;

            try {
                AuthenticationContext authenticationContext = this.principalService.authenticate(info.ownerId()).orElseThrow(CatalogAuthenticationException::new).toContext();
                // Impersonation is needed only when the run-as principal differs from the owner.
                if (!info.runAsPrincipalId().equals(authenticationContext.subject().id())) {
                    authenticationContext = this.principalService.impersonate(authenticationContext, info.runAsPrincipalId());
                }

                runAsPrincipal = authenticationContext.subject();
                MaintenanceOperationConfig operationConfig = info.info().getOperationConfig();
                MaintenanceOperationTarget operationTarget = new MaintenanceOperationTarget(Optional.of(new MaintenanceOperationObjectGroup(info.info().getTargetObjectGroupName(), info.targetObjectGroupId())), Optional.empty());
                // On success the next execution of this instance is scheduled by the completion
                // callback, so it is computed only after the run finishes.
                job.lastOperationId = this.startOperationInternal(runAsPrincipal, operationTarget, new MaintenanceOperationInternalConfig(info.engineId(), operationConfig), currentJob, Optional.empty());
            } catch (CatalogComputeEngineDoesNotExistException e) {
                log.debug(e, String.format("Failed to start scheduled operation for job \"%s\" with id %s, engine does not exist", info.info().getJobName(), currentJob.id.toString()));
            } catch (Throwable e) {
                log.error(e, String.format("Failed to start scheduled operation for job \"%s\" with id %s", info.info().getJobName(), currentJob.id.toString()));
                // The failed row is timestamped with the planned execution time, not the current
                // clock.
                this.operationStore.createFailed(e.getMessage(), info.engineId(), UUID.randomUUID(), Optional.empty(), info.info().getOperationConfig().getOperationName(), info.info().getOperationConfig().getParameters(), Optional.of(job.id), Optional.of(info.targetObjectGroupId()), Optional.empty(), info.info().getOperationConfig().getEngineConfig(), runAsPrincipal != null ? runAsPrincipal.id() : null, currentJob.executionTime.timestamp());
                // Rescheduling here keeps the job running on later slots after a failed start.
                currentJob.scheduleNextExecution();
            }

        });
    }

    /**
     * Starts an operation for a policy rule on one object. A present policy context makes
     * startOperationInternal wait for a free slot instead of failing. Failures are logged; all
     * except a missing engine are also recorded as a failed operation carrying the policy context.
     */
    void startPolicyOperation(UUID policyId, UUID policyRuleId, Optional<UUID> policyEvaluationId, UUID principalId, MaintenanceOperationObject target, MaintenanceOperationInternalConfig operationConfig) {
        MaintenanceOperationPolicyContext policyContext = new MaintenanceOperationPolicyContext(policyId, policyRuleId, policyEvaluationId, target.objectId());

        try {
            AuthenticatedPrincipal principal = this.principalService.authenticate(principalId).orElseThrow(CatalogAuthenticationException::new);
            this.startOperationInternal(principal, new MaintenanceOperationTarget(Optional.empty(), Optional.of(target)), operationConfig, null, Optional.of(policyContext));
        } catch (CatalogComputeEngineDoesNotExistException e) {
            log.debug(e, String.format("Failed to start auto-maintenance operation, engine does not exist, policy: %s, rule %s", policyId, policyRuleId));
        } catch (Throwable e) {
            log.error(e, String.format("Failed to start auto-maintenance operation, policy: %s, rule %s", policyId, policyRuleId));
            this.operationStore.createFailed(e.getMessage(), operationConfig.engineId(), UUID.randomUUID(), Optional.of(policyContext), operationConfig.operationName(), operationConfig.parameters(), Optional.empty(), Optional.empty(), Optional.of(target.objectId()), operationConfig.engineConfig(), principalId, this.currentTimeSupplier.currentTimeMillis());
        }

    }

    /**
     * The base time is the later of the clock and the previous planned time; for example, with a
     * previous time of 1000 and a clock of 900, the resolver is asked from 1000, so the base never
     * moves back before the previous run.
     */
    private ScheduleExecutionTime nextExecutionTime(ScheduleTimeResolver scheduleTimeResolver, ScheduleExecutionTime previousTime) {
        long currentTime = this.currentTimeSupplier.currentTimeMillis();
        if (previousTime != null) {
            currentTime = Math.max(currentTime, previousTime.timestamp());
        }

        return scheduleTimeResolver.nextExecutionTime(currentTime);
    }

    public void updateJob(AuthenticationContext authenticationContext, String jobName, MaintenanceJobUpdateRequest request) {
        // At least one field must be present in the request.
        if (request.getNewJobName() == null && request.getDescription() == null && request.getTargetObjectGroupName() == null && request.getScheduleExpression() == null && request.getScheduleTimeZoneId() == null && request.getRunAs() == null) {
            throw new CatalogBadRequestException("Nothing to update");
        } else {
            AuthenticatedPrincipal currentPrincipal = authenticationContext.subject();
            String normalizedJobName = CatalogObjectNameValidation.VALIDATION_MAINTENANCE_JOB.normalizeObjectName(jobName);
            UUID jobId = this.jobStore.getJobId(normalizedJobName).orElseThrow(() -> {
                return new CatalogMaintenanceJobDoesNotExistException(normalizedJobName);
            });
            // Runs also when the job has no scheduled instance. The lock serialises this update with
            // scheduled starts and completions of the same job.
            this.withJobLock(jobId, (job) -> {
                // The job is reloaded inside the lock so the update works on the stored state as
                // of now.
                MaintenanceJobInfoEx info = this.jobStore.info(jobId, this.nextExecutionTime).orElseThrow(() -> {
                    return new CatalogMaintenanceJobDoesNotExistException(jobName);
                });
                this.authorizer.authorizeJobAlter(currentPrincipal, info.toSecurable());
                JobScheduleConfig scheduleConfig = info.info().getScheduleConfig();
                ScheduleTimeResolver newScheduleTimeResolver = null;
                if (request.getScheduleExpression() != null || request.getScheduleTimeZoneId() != null) {
                    // Missing schedule parts are taken from the stored config; for example, a
                    // request with only a new time zone keeps the stored cron expression. Building
                    // the resolver validates the merged result.
                    scheduleConfig = new JobScheduleConfig(request.getScheduleExpression() != null ? request.getScheduleExpression().getValue() : info.info().getScheduleConfig().getScheduleExpression(), request.getScheduleTimeZoneId() != null ? request.getScheduleTimeZoneId().getValue() : info.info().getScheduleConfig().getTimeZoneId());
                    newScheduleTimeResolver = this.scheduleTimeResolver(scheduleConfig);
                }

                UUID objectGroupId = info.targetObjectGroupId();
                if (request.getTargetObjectGroupName() != null) {
                    objectGroupId = this.objectGroupService.resolveIdForMaintenance(request.getTargetObjectGroupName().getValue());
                }

                UUID runAsPrincipalId = info.runAsPrincipalId();
                if (request.getRunAs() != null) {
                    // Unlike createJob, any run-as value given here goes through impersonation,
                    // even the caller's own name.
                    AuthenticatedPrincipal runAsPrincipal = this.runAsPrincipal(authenticationContext, request.getRunAs().getValue());
                    runAsPrincipalId = runAsPrincipal.id();
                }

                String newJobName = request.getNewJobName() != null ? CatalogObjectNameValidation.VALIDATION_MAINTENANCE_JOB.normalizeObjectName(request.getNewJobName().getValue()) : info.info().getJobName();
                String description = request.getDescription() != null ? request.getDescription().getValue() : info.info().getDescription();
                // When no field actually changes, nothing is written.
                if (newJobName.equals(info.info().getJobName()) && Objects.equals(description, info.info().getDescription()) && scheduleConfig.equals(info.info().getScheduleConfig()) && objectGroupId.equals(info.targetObjectGroupId()) && runAsPrincipalId.equals(info.runAsPrincipalId())) {
                    return;
                }

                boolean updated = this.jobStore.updateIfExists(info.id(), newJobName, scheduleConfig.getScheduleExpression(), scheduleConfig.getTimeZoneId(), description, runAsPrincipalId, objectGroupId);
                if (!updated) {
                    throw new CatalogMaintenanceJobDoesNotExistException(info.info().getJobName());
                } else {
                    // A changed schedule replaces the active job so that pending executions of the old one are ignored
                    if (newScheduleTimeResolver != null) {
                        if (job != null && job.nextExecutionFuture != null) {
                            // The pending firing of the old instance is cancelled, and
                            // removeOnCancel drops it from the queue.
                            job.nextExecutionFuture.cancel(true);
                        }

                        // The new instance has no previous execution time, so its first run is
                        // computed from the current clock. A running operation of the old instance
                        // finishes without rescheduling because its identity check fails.
                        ActiveJob newJob = new ActiveJob(info.id(), newScheduleTimeResolver);
                        this.scheduledJobsById.put(newJob.id, newJob);
                        newJob.scheduleNextExecution();
                    }

                }
            });
        }
    }

    /**
     * Returns false when the new owner already owns the job, and true after a successful change.
     * An optional expected engine name must match the job's engine, otherwise the request is
     * rejected.
     */
    public boolean grantJobOwnership(AuthenticatedPrincipal currentPrincipal, Optional<String> expectedEngineName, String jobName, AuthenticatedPrincipal newOwnerPrincipal) {
        MaintenanceJobInfoEx info = this.jobInfo(jobName);
        this.authorizer.authorizeGrantOwnership(currentPrincipal, info.toSecurable());
        if (expectedEngineName.isPresent()) {
            String actualEngineName = info.info().getOperationConfig().getEngineName();
            if (!Objects.equals(expectedEngineName.get(), actualEngineName)) {
                throw new CatalogBadRequestException(String.format("Job \"%s\" exists, but doesn't use the \"%s\" compute engine", jobName, expectedEngineName.get()));
            }
        }

        if (info.ownerId().equals(newOwnerPrincipal.id())) {
            return false;
        } else if (!this.jobStore.updateOwnerIfExists(info.id(), newOwnerPrincipal.id())) {
            throw new CatalogMaintenanceJobDoesNotExistException(info.info().getJobName());
        } else {
            return true;
        }
    }

    public void deleteJob(AuthenticatedPrincipal currentPrincipal, String jobName) {
        MaintenanceJobInfoEx info = this.jobInfo(jobName);
        this.authorizer.authorizeJobDrop(currentPrincipal, info.toSecurable());
        // Authorization happens before the lock; the removal, the store delete and the
        // cancellations happen inside it.
        this.withJobLock(info.id(), (job) -> {
            MaintenanceOperation operation;
            // The instance is removed first so that firings or completions already underway fail
            // their identity check and stop.
            this.scheduledJobsById.remove(info.id());
            boolean found = this.jobStore.deleteJob(info.id());
            if (!found) {
                throw new CatalogMaintenanceJobDoesNotExistException(jobName);
            } else {
                if (job != null && job.nextExecutionFuture != null) {
                    job.nextExecutionFuture.cancel(true);
                }

                // Only the last started operation of this instance is cancelled.
                if (job != null && job.lastOperationId != null) {
                    operation = activeOperationsById.get(job.lastOperationId);
                    if (operation != null) {
                        operation.cancel("Job has been deleted");
                    }
                }
            }
        });
        // Reached only after a successful delete, since a not-found exception inside the lock
        // propagates out of withJobLock.
        this.privilegeInternalService.clearPrivileges();
    }

    public MaintenanceJobInfo getJob(AuthenticatedPrincipal currentPrincipal, String jobName) {
        MaintenanceJobInfoEx info = this.jobInfo(jobName);
        this.authorizer.authorizeJobDescribe(currentPrincipal, info.toSecurable());
        return info.info();
    }

    public MaintenanceJobListResponse listJobs(AuthenticatedPrincipal currentPrincipal, ResultPage page, Optional<Map<String, Object>> filter) {
        AuthorizerJobPredicate predicate = this.authorizer.authorizeJobList(currentPrincipal);
        PageData<MaintenanceJobInfoEx> pageData = this.jobStore.list(page, (info) -> {
            return predicate.test(info.toSecurable());
        }, filter.isPresent() ? QueryCondition.parseFilter(filter.get(), MaintenanceJobStore.JOB_LIST_FILTER_FIELDS) : List.of(), this.nextExecutionTime);
        return new MaintenanceJobListResponse(pageData.pageData().stream().map(MaintenanceJobInfoEx::info).toList(), pageData.nextPageToken(), pageData.prevPageToken());
    }

    @VisibleForTesting
    public MaintenanceJobInfoEx jobInfo(String jobName) {
        String normalizedJobName = CatalogObjectNameValidation.VALIDATION_MAINTENANCE_JOB.normalizeObjectName(jobName);
        Optional<MaintenanceJobInfoEx> info = this.jobStore.info(normalizedJobName, this.nextExecutionTime);
        return info.orElseThrow(() -> {
            return new CatalogMaintenanceJobDoesNotExistException(normalizedJobName);
        });
    }

    /**
     * An authentication failure of the run-as name is reported as a bad request that names it.
     */
    private AuthenticatedPrincipal runAsPrincipal(AuthenticationContext authenticationContext, String runAs) {
        try {
            return this.principalService.impersonate(authenticationContext, runAs).subject();
        } catch (CatalogAuthenticationException e) {
            throw new CatalogBadRequestException(String.format("Failed to authenticate the run-as user: \"%s\"", runAs));
        }
    }

    /**
     * Builds the cron resolver for a schedule. An empty or null expression, an unknown zone ID or
     * an invalid cron expression each end in a bad request, and a null zone means UTC.
     */
    private ScheduleTimeResolver scheduleTimeResolver(JobScheduleConfig scheduleConfig) {
        String scheduleExpression = scheduleConfig.getScheduleExpression();
        if (scheduleExpression != null && !scheduleExpression.isEmpty()) {
            ZoneId zoneId;
            try {
                zoneId = scheduleConfig.getTimeZoneId() == null ? UTC_TIME_ZONE : ZoneId.of(scheduleConfig.getTimeZoneId());
            } catch (DateTimeException e) {
                throw new CatalogBadRequestException("Invalid timezone ID");
            }

            try {
                return ScheduleTimeResolver.createCronResolver(scheduleExpression, zoneId);
            } catch (IllegalArgumentException e) {
                throw new CatalogBadRequestException(String.format("Invalid cron schedule: %s", e.getMessage()));
            }
        } else {
            throw new CatalogBadRequestException("Schedule expression cannot be empty");
        }
    }

    // Runs the action under the job's lock; the action receives null if the job is not scheduled
    private void withJobLock(UUID jobId, Consumer<ActiveJob> action) {
        // The same job ID always yields the same lock, so all work on one job is serialized.
        Lock lock = this.jobLock.get(jobId);

        // Callers must check inside the action that the job is still the current instance.
        lock.lock();

        try {
            action.accept(this.scheduledJobsById.get(jobId));
        } finally {
            lock.unlock();
        }

    }

    /**
     * In-memory schedule state of one job, valid only while it is the instance stored in
     * scheduledJobsById; its mutable fields are changed under the job lock.
     */
    class ActiveJob {
        final Lock lock;
        final UUID id;
        ScheduleTimeResolver scheduleTimeResolver;
        /**
         * ID of the last operation this instance started; deleteJob cancels it. Null if no start
         * has succeeded yet.
         */
        UUID lastOperationId;
        /**
         * Planned time of the current or last execution; null until the first scheduling, which
         * then counts from the current clock.
         */
        ScheduleExecutionTime executionTime;
        /**
         * Pending one-shot firing; cancelled when the job is deleted or its schedule replaced.
         */
        ScheduledFuture<?> nextExecutionFuture;

        ActiveJob(UUID id, ScheduleTimeResolver scheduleTimeResolver) {
            this.id = id;
            this.scheduleTimeResolver = scheduleTimeResolver;
            this.lock = MaintenanceOperationService.this.jobLock.get(id);
        }

        /**
         * Computes the next planned time from the previous one and schedules a single firing after
         * the delay reported by the resolver; the firing ends in startScheduledOperation. Callers
         * in this class invoke it while holding the job lock.
         */
        void scheduleNextExecution() {
            this.executionTime = MaintenanceOperationService.this.nextExecutionTime(this.scheduleTimeResolver, this.executionTime);
            this.nextExecutionFuture = MaintenanceOperationService.this.scheduledExecutor.schedule(() -> {
                MaintenanceOperationService.this.startScheduledOperation(this);
            }, this.executionTime.timeToNextExecution(), TimeUnit.MILLISECONDS);
        }
    }
}
