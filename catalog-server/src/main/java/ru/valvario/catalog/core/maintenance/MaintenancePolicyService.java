/*
 * Keeps an in-memory cache of maintenance policies and their compiled rules, loaded from the
 * policy store at startup and kept in step with it by the create, update and delete calls. Each
 * mutating call normalizes the policy name, takes a striped lock for it, writes the store first,
 * and then swaps the cached immutable Policy record. Background threads drive the rest. A periodic
 * cycle searches candidate objects for eligible policies and evaluates them on a bounded pool,
 * then records results in the rule state store. A submitter thread, woken through a semaphore,
 * turns triggered results into maintenance operations. Separate schedulers apply pending rule
 * state updates and hard-delete soft-deleted rules and policies in batches. init must run before
 * any background work happens, and shutdown stops it.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Striped;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.airlift.stats.CounterStat;
import io.airlift.stats.TimeStat;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;

import org.weakref.jmx.MBeanExporter;
import org.weakref.jmx.ObjectNameGenerator;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.config.CatalogMaintenanceConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.ResultPageIterator;
import ru.valvario.catalog.core.computeengine.ComputeEngineService;
import ru.valvario.catalog.core.computeengine.ComputeEngineSession;
import ru.valvario.catalog.core.maintenance.dsl.CompilationException;
import ru.valvario.catalog.core.maintenance.dsl.CompiledExpression;
import ru.valvario.catalog.core.objectgroup.ObjectGroupDetails;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.AuthorizerObjectType;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerComputeEnginePredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerMaintenancePolicyPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerObjectPredicate;
import ru.valvario.catalog.core.security.authorization.securable.MaintenancePolicyInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.table.IcebergObjectInfoEx;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationObjectType;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;
import ru.valvario.catalog.spi.exception.CatalogAuthorizationException;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.exception.CatalogMaintenancePolicyAlreadyExistException;
import ru.valvario.catalog.spi.exception.CatalogMaintenancePolicyDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogMaintenancePolicyEvaluationLogItemDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogMaintenancePolicyRuleDoesNotExistException;
import ru.valvario.catalog.spi.model.IcebergObjectApplicableMaintenancePolicyRuleInfo;
import ru.valvario.catalog.spi.model.IcebergObjectMaintenanceSummary;
import ru.valvario.catalog.spi.model.MaintenanceOperationConfig;
import ru.valvario.catalog.spi.model.MaintenancePolicyCreateRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyEvaluationLogItem;
import ru.valvario.catalog.spi.model.MaintenancePolicyEvaluationLogResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyInfo;
import ru.valvario.catalog.spi.model.MaintenancePolicyListResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleAddRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleBaselineMode;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleInfo;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleListResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyWindow;
import ru.valvario.catalog.spi.model.MaintenanceTrigger;
import ru.valvario.catalog.spi.model.MaintenanceTriggerConditionValidationRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerConditionValidationResponse;
import ru.valvario.catalog.spi.model.MaintenanceTriggerEvaluationResult;
import ru.valvario.catalog.spi.model.MaintenanceTriggerGuard;
import ru.valvario.catalog.spi.model.MaintenanceTriggerTestRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerTestResponse;
import ru.valvario.catalog.store.MaintenancePolicyStore;
import ru.valvario.catalog.store.MaintenanceRuleStateStore;
import ru.valvario.catalog.store.ObjectGroupStore;

import static com.google.common.collect.ImmutableList.toImmutableList;
import static io.airlift.concurrent.Threads.daemonThreadsNamed;
import static java.lang.String.format;
import static java.util.stream.Collectors.toSet;

/**
 * Runs several executors: one scheduler for evaluation cycles and pending state updates, one for
 * deletion and log cleanup, a single submitter thread and a fixed evaluator pool. All of them
 * share the policies map as their view of what exists.
 */
public class MaintenancePolicyService
{
    private static final Logger log = Logger.get(MaintenancePolicyService.class);

    private final MaintenanceOperationService maintenanceOperationService;
    private final PrincipalService principalService;
    private final Authorizer authorizer;
    private final PrivilegeInternalService privilegeInternalService;
    private final ObjectGroupService objectGroupService;
    private final MaintenancePolicyStore policyStore;
    private final MaintenanceRuleStateStore stateStore;
    private final ComputeEngineService computeEngineService;
    private final MaintenanceTriggerEvaluationService triggerEvaluationService;
    private final IcebergTableService icebergTableService;
    private final CatalogMaintenanceConfig config;
    /**
     * Retention of evaluation log entries in milliseconds; cleanupEvaluationLog subtracts it from
     * the current time to get the cutoff.
     */
    private final long evaluationLogMaxAge;
    /**
     * Row limit passed to each batched delete call; the cleanup loops repeat until a batch deletes
     * zero rows.
     */
    private final int deletionBatchSize;
    private final CurrentTimeSupplier currentTimeSupplier;
    private final MaintenanceRuleBaselineStateInitializer baselineInitializer;
    private final MaintenanceRuleCandidateSearcher candidateSearcher;
    /**
     * Single-threaded, so evaluation cycles and pending rule state updates, which are both
     * scheduled here, run one after another and never overlap.
     */
    private final ScheduledExecutorService evaluationCycleScheduler = Executors.newSingleThreadScheduledExecutor(daemonThreadsNamed("maintenance-evaluation-cycle"));
    /**
     * Runs hard-delete cleanup and evaluation log cleanup one at a time on its own thread, so long
     * deletes do not delay evaluation cycles.
     */
    private final ScheduledExecutorService deletionCleanupScheduler = Executors.newSingleThreadScheduledExecutor(daemonThreadsNamed("maintenance-policy-cleanup"));
    private final int evaluatorsPoolSize;
    private final ExecutorService evaluationPool;
    /**
     * Holds one permit per evaluator thread; each in-flight candidate evaluation owns a permit, so
     * acquiring all of them waits for a cycle's evaluations to finish.
     */
    private final Semaphore evaluatorSemaphore;
    /**
     * Runs the backgroundSubmitTriggered loop for the lifetime of the service; shutdownNow
     * interrupts it.
     */
    private final ExecutorService triggeredOperationsSubmitter = Executors.newSingleThreadExecutor(daemonThreadsNamed("maintenance-policy-operation-submitter"));
    /**
     * Starts with zero permits and works as a wake-up flag for the submitter. Releases come from
     * cycle ends, triggered evaluations and policies turning eligible, and the submitter drains
     * the extra permits so several releases cause one pass.
     */
    private final Semaphore waitingForTriggeredSignal = new Semaphore(0);
    /**
     * Guava striped locks keyed by normalized policy name; two different names can hash to the
     * same of the 64 stripes and then serialize each other.
     */
    private final Striped<Lock> policyLock = Striped.lock(64);
    /**
     * Keyed by policy id; values are immutable records that are replaced wholesale, so background
     * threads read them without the lock and see either the old or the new version.
     */
    private final ConcurrentHashMap<UUID, Policy> policies = new ConcurrentHashMap<>();
    private final MBeanExporter mbeanExporter;
    private final ObjectNameGenerator objectNameGenerator;
    private final MaintenancePolicyEvaluationStats stats;

    @Inject
    public MaintenancePolicyService(
            MaintenanceOperationService maintenanceOperationService,
            PrincipalService principalService,
            Authorizer authorizer,
            PrivilegeInternalService privilegeInternalService,
            MaintenanceRuleStateStore stateStore,
            MaintenancePolicyStore policyStore,
            ObjectGroupService objectGroupService,
            ObjectGroupStore objectGroupStore,
            ComputeEngineService computeEngineService,
            MaintenanceTriggerEvaluationService triggerEvaluationService,
            CatalogMaintenanceConfig config,
            CurrentTimeSupplier currentTimeSupplier,
            MBeanExporter mbeanExporter,
            ObjectNameGenerator objectNameGenerator,
            IcebergTableService icebergTableService)
    {
        this.maintenanceOperationService = maintenanceOperationService;
        this.stateStore = stateStore;
        this.policyStore = policyStore;
        this.authorizer = authorizer;
        this.privilegeInternalService = privilegeInternalService;
        this.objectGroupService = objectGroupService;
        this.computeEngineService = computeEngineService;
        this.triggerEvaluationService = triggerEvaluationService;
        this.principalService = principalService;
        this.icebergTableService = icebergTableService;
        this.config = config;
        this.currentTimeSupplier = currentTimeSupplier;
        this.mbeanExporter = mbeanExporter;
        this.objectNameGenerator = objectNameGenerator;
        // Converted once at construction; later changes to the configured retention are not picked
        // up.
        this.evaluationLogMaxAge = config.getMaintenancePolicyEvaluationLogRetention().toMillis();
        this.deletionBatchSize = config.getMaintenancePolicyDeletionBatchSize();
        // Both helpers share the object group store, state store and time supplier with this
        // service, so their timestamps match the ones used here.
        this.baselineInitializer = new MaintenanceRuleBaselineStateInitializer(objectGroupStore, stateStore, currentTimeSupplier);
        this.candidateSearcher = new MaintenanceRuleCandidateSearcher(objectGroupStore, stateStore, authorizer, currentTimeSupplier);

        // The same size sets the semaphore permits and the thread count, so a permit is free
        // exactly when a thread can take a task.
        this.evaluatorsPoolSize = config.getMaintenancePolicyEvaluationPoolSize();
        this.evaluatorSemaphore = new Semaphore(evaluatorsPoolSize);
        this.evaluationPool = Executors.newFixedThreadPool(evaluatorsPoolSize, daemonThreadsNamed("maintenance-rule-evaluator-%s"));

        // The gauges are lambdas read on each stats query, so they report live values rather than
        // snapshots.
        this.stats = new MaintenancePolicyEvaluationStats(
                policies::size,
                () -> policies.values().stream()
                        .filter(policy -> policy.isEligible(currentTimeSupplier))
                        .count(),
                () -> config.getMaintenancePolicyEvaluationPoolSize() - evaluatorSemaphore.availablePermits(),
                config::getMaintenancePolicyEvaluationPoolSize,
                stateStore::countQueuedTriggered,
                () -> {
                    // Age of the oldest queued triggered object in milliseconds; with no queued
                    // object the gauge reports 0 instead of an empty value.
                    OptionalLong oldest = stateStore.oldestQueuedTriggeredTimestamp();
                    return oldest.isPresent() ? currentTimeSupplier.currentTimeMillis() - oldest.getAsLong() : 0L;
                },
                policyStore::countDeletedPolicies,
                policyStore::countDeletedRules,
                () -> {
                    // Same age calculation for the oldest soft-deleted row awaiting hard removal,
                    // again 0 when nothing is pending.
                    OptionalLong oldest = policyStore.oldestPendingDeletionTimestamp();
                    return oldest.isPresent() ? currentTimeSupplier.currentTimeMillis() - oldest.getAsLong() : 0L;
                });
    }

    public MaintenancePolicyEvaluationStats stats()
    {
        return stats;
    }

    @PostConstruct
    public void init()
    {
        // Pages through all stored policies 1000 at a time and rebuilds the cache from them before
        // any background task is started.
        ResultPageIterator<MaintenancePolicyInfoEx> policyIterator = new ResultPageIterator<>(policyStore::listPolicies, 1000);
        while (policyIterator.hasNext()) {
            MaintenancePolicyInfoEx policyInfo = policyIterator.next();
            Map<UUID, PolicyRule> rules = new HashMap<>();
            // Rules are paged per policy, so a policy with many rules does not load them all in
            // one store call.
            ResultPageIterator<MaintenancePolicyRuleInfoEx> ruleIterator = new ResultPageIterator<>(page -> policyStore.listPolicyRules(policyInfo.id(), page), 1000);
            while (ruleIterator.hasNext()) {
                // The try covers one rule; a trigger that no longer compiles drops just that rule
                // from the cache and the policy is still loaded with the rest.
                try {
                    MaintenancePolicyRuleInfoEx ruleInfo = ruleIterator.next();
                    rules.put(ruleInfo.id(), new PolicyRule(
                            policyInfo.id(),
                            ruleInfo.id(),
                            triggerEvaluationService.compile(ruleInfo.info().getTrigger().getCondition()),
                            new MaintenanceOperationInternalConfig(ruleInfo.engineId(), ruleInfo.info().getOperationConfig()),
                            ruleInfo.info().getTrigger().getGuard(),
                            ruleInfo.supportedObjectTypes(),
                            ruleInfo.info().getBaselineMode(),
                            ruleInfo.pendingStateUpdate()));
                }
                catch (CompilationException e) {
                    log.error(e, "Failed to compile trigger condition for policy %s", policyInfo.info().getPolicyName());
                }
            }

            // Unlike a bad rule, a window that cannot be parsed skips the whole policy, so it is
            // neither cached nor evaluated.
            ExecutionWindowResolver executionWindow;
            try {
                executionWindow = ExecutionWindowResolver.fromWindow(policyInfo.info().getWindow());
            }
            catch (Exception e) {
                log.error(e, "Failed to create execution window for policy %s", policyInfo.info().getPolicyName());
                continue;
            }

            Policy policy = new Policy(
                    policyInfo.id(),
                    policyInfo.info().getPolicyName(),
                    policyInfo.objectGroupId(),
                    policyInfo.ownerId(),
                    policyInfo.runAsPrincipalId(),
                    rules,
                    policyInfo.info().getActive(),
                    executionWindow);
            // putIfAbsent keeps an entry already present for the same id instead of overwriting
            // it.
            policies.putIfAbsent(policyInfo.id(), policy);
        }

        // Queued with zero delay on the evaluation scheduler, so rules with pending state updates
        // stored in the database are processed on the cycle thread, not concurrently with a cycle.
        schedulePendingRuleStateUpdate();

        // Exposes the stats object over JMX under a name derived from its class.
        mbeanExporter.export(
                objectNameGenerator.generatedNameOf(MaintenancePolicyEvaluationStats.class, Map.of("name", MaintenancePolicyEvaluationStats.class.getSimpleName())),
                stats);
        // The first cycle starts one interval after startup; each cycle then reschedules the next
        // one itself.
        evaluationCycleScheduler.schedule(
                this::backgroundEvaluationCycle,
                config.getMaintenancePolicyEvaluationCycleInterval().toMillis(),
                TimeUnit.MILLISECONDS);
        // The submitter loop runs submitTriggered right away, so triggered objects already queued
        // in the store are started without waiting for a cycle.
        triggeredOperationsSubmitter.submit(this::backgroundSubmitTriggered);
        // Runs cleanup immediately so soft-deleted rows already in the store get hard-deleted
        // after startup.
        triggerDeletionCleanup(0L);
    }

    @PreDestroy
    public void shutdown()
    {
        // Schedulers are stopped first so no new cycle or cleanup is queued while the evaluator
        // pool is being interrupted.
        stopBackgroundTasks();
        evaluationPool.shutdownNow();
    }

    public void createPolicy(AuthenticationContext authenticationContext, MaintenancePolicyCreateRequest request)
    {
        // Normalization and window parsing happen before the lock, so a bad name or window fails
        // without touching the store.
        String policyName = CatalogObjectNameValidation.VALIDATION_MAINTENANCE_POLICY.normalizeObjectName(request.getPolicyName());
        // A missing active flag means the new policy starts active.
        boolean active = Optional.ofNullable(request.getActive()).orElse(true);
        String normalizedObjectGroupName = CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeObjectName(request.getTargetObjectGroupName());
        ExecutionWindowResolver windowResolver = ExecutionWindowResolver.fromWindow(request.getWindow());
        // Locking on the normalized name serializes this create with other creates and edits of
        // the same name.
        Lock lock = policyLock.get(policyName);
        lock.lock();
        try {
            UUID objectGroupId = objectGroupService.resolveIdForMaintenance(normalizedObjectGroupName);

            AuthenticatedPrincipal principal = authenticationContext.subject();
            authorizer.authorizeMaintenancePolicyCreate(principal);
            // The caller runs the policy unless a different run-as name is given; impersonation is
            // attempted only in that case.
            AuthenticatedPrincipal runAsPrincipal = principal;
            if (request.getRunAs() != null && !request.getRunAs().equals(principal.name())) {
                runAsPrincipal = runAsPrincipal(authenticationContext, request.getRunAs());
            }
            // The store returns empty when the name is taken, which becomes an already-exists
            // error; the cache is touched only after a successful insert.
            UUID policyId = policyStore.createPolicyIfNotExists(
                            policyName,
                            request.getDescription(),
                            active,
                            request.getWindow(),
                            principal.id(),
                            runAsPrincipal.id(),
                            objectGroupId)
                    .orElseThrow(() -> new CatalogMaintenancePolicyAlreadyExistException(policyName));
            // A new policy has no rules, so evaluation cycles skip it until a rule is added.
            Policy policy = new Policy(
                    policyId,
                    policyName,
                    objectGroupId,
                    principal.id(),
                    runAsPrincipal.id(),
                    Map.of(),
                    active,
                    windowResolver);
            policies.put(policyId, policy);
        }
        finally {
            lock.unlock();
        }
    }

    public void updatePolicy(AuthenticationContext authenticationContext, String policyName, MaintenancePolicyUpdateRequest request)
    {
        // A request with all five fields null has nothing to change and is rejected before any
        // lock is taken.
        if (request.getNewPolicyName() == null
                && request.getDescription() == null
                && request.getActive() == null
                && request.getWindowUpdate() == null
                && request.getRunAs() == null) {
            throw new CatalogBadRequestException("Nothing to update");
        }

        withPolicyLock(policyName, (policy, info) -> {
            // Eligibility is captured before the change so that a switch from ineligible to
            // eligible can wake the submitter below.
            boolean wasEligible = policy.isEligible(currentTimeSupplier);
            // Authorization runs inside the lock against the freshly read store record, so it
            // checks the policy as it is at that moment.
            authorizer.authorizeMaintenancePolicyAlter(authenticationContext.subject(), info.toSecurable());
            // The current stored values are the defaults; each non-null wrapper in the request
            // overrides one of them.
            String newPolicyName = info.info().getPolicyName();
            boolean newActive = info.info().getActive();
            UUID runAsPrincipalId = info.runAsPrincipalId();
            if (request.getNewPolicyName() != null) {
                newPolicyName = CatalogObjectNameValidation.VALIDATION_MAINTENANCE_POLICY.normalizeObjectName(request.getNewPolicyName().getValue());
            }
            String description = request.getDescription() != null ? request.getDescription().getValue() : info.info().getDescription();
            if (request.getActive() != null) {
                newActive = request.getActive().getValue();
            }
            MaintenancePolicyWindow window = info.info().getWindow();
            if (request.getWindowUpdate() != null) {
                window = request.getWindowUpdate().getWindow();
            }
            if (request.getRunAs() != null) {
                AuthenticatedPrincipal runAsPrincipal = runAsPrincipal(authenticationContext, request.getRunAs().getValue());
                runAsPrincipalId = runAsPrincipal.id();
            }

            // The window is resolved before the store write, so an invalid window leaves the
            // stored policy unchanged.
            ExecutionWindowResolver windowResolver = ExecutionWindowResolver.fromWindow(window);
            if (!policyStore.updatePolicyIfExists(info.id(), newPolicyName, description, newActive, window, runAsPrincipalId)) {
                throw new CatalogMaintenancePolicyDoesNotExistException(info.info().getPolicyName());
            }

            // Rules, owner and object group carry over from the cached record; only name, active
            // flag, window and run-as principal change.
            Policy newPolicy = policy.update(newPolicyName, newActive, windowResolver, runAsPrincipalId);
            policies.put(info.id(), newPolicy);
            // Releasing the signal lets the submitter start operations already triggered for this
            // policy, for example after an inactive policy is set active inside its window,
            // instead of waiting for the next cycle to end.
            if (!wasEligible && newPolicy.isEligible(currentTimeSupplier)) {
                waitingForTriggeredSignal.release();
            }
            return null;
        });
    }

    public void deletePolicy(AuthenticatedPrincipal currentPrincipal, String policyName)
    {
        // Soft deletion stamps the current time; rows are hard-deleted later by the cleanup
        // scheduler.
        UUID policyId = withPolicyLock(policyName, (policy, info) -> {
            authorizer.authorizeMaintenancePolicyDrop(currentPrincipal, info.toSecurable());
            if (!policyStore.softDeletePolicyWithRules(info.id(), currentTimeSupplier.currentTimeMillis())) {
                throw new CatalogMaintenancePolicyDoesNotExistException(info.info().getPolicyName());
            }
            // Removing the cache entry first means cycles, evaluations and the submitter stop
            // seeing the policy even before its operations are cancelled.
            policies.remove(info.id());
            maintenanceOperationService.cancelOperationsForPolicy(info.id());
            return info.id();
        });
        // Privilege removal runs after the lock is released, with the id returned from the locked
        // section.
        privilegeInternalService.deleteSecurablePrivileges(policyId);
        // Cleanup is queued at once to start removing the soft-deleted rules and policy.
        triggerDeletionCleanup(0L);
    }

    public boolean grantPolicyOwnership(AuthenticatedPrincipal currentPrincipal, String policyName, AuthenticatedPrincipal newOwnerPrincipal)
    {
        return withPolicyLock(policyName, (policy, info) -> {
            authorizer.authorizeGrantOwnership(currentPrincipal, info.toSecurable());
            // Granting to the current owner is a no-op that returns false without a store write.
            if (info.ownerId().equals(newOwnerPrincipal.id())) {
                return false;
            }
            if (!policyStore.updateOwnerIfExists(info.id(), newOwnerPrincipal.id())) {
                throw new CatalogMaintenancePolicyDoesNotExistException(info.info().getPolicyName());
            }
            policies.put(info.id(), policy.updateOwner(newOwnerPrincipal.id()));
            return true;
        });
    }

    public MaintenancePolicyInfo getPolicy(AuthenticatedPrincipal currentPrincipal, String policyName)
    {
        // Read straight from the store by name, so no lock or cache lookup is needed.
        MaintenancePolicyInfoEx info = policyInfo(policyName);
        authorizer.authorizeMaintenancePolicyDescribe(currentPrincipal, info.toSecurable());
        return info.info();
    }

    public MaintenancePolicyListResponse listPolicies(AuthenticatedPrincipal currentPrincipal, ResultPage page)
    {
        AuthorizerMaintenancePolicyPredicate predicate = authorizer.authorizeMaintenancePolicyList(currentPrincipal);
        // The authorization predicate is passed into the store listing so that page contents and
        // tokens reflect only visible policies.
        PageData<MaintenancePolicyInfoEx> pageData = policyStore.listPolicies(page, info -> predicate.test(info.toSecurable()));
        return new MaintenancePolicyListResponse(
                pageData.pageData().stream()
                        .map(MaintenancePolicyInfoEx::info)
                        .toList(),
                pageData.nextPageToken(),
                pageData.prevPageToken());
    }

    public MaintenanceTriggerTestResponse testTriggerEvaluation(AuthenticatedPrincipal currentPrincipal, MaintenanceTriggerTestRequest request)
    {
        String catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(request.getCatalogName());
        String namespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(request.getNamespaceName());
        String objectName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(request.getObjectName());

        // The response echoes the submitted trigger so that failures reported in it can be matched
        // to the input.
        MaintenanceTriggerTestResponse.Builder responseBuilder = MaintenanceTriggerTestResponse.newBuilder()
                .setTrigger(request.getTrigger());

        MaintenanceTrigger trigger = request.getTrigger();
        if (trigger == null) {
            throw new CatalogBadRequestException("Trigger config cannot be empty");
        }
        if (trigger.getCondition() == null) {
            throw new CatalogBadRequestException("Trigger condition cannot be empty");
        }

        // The guard is validated even when the request asks to skip the guard check.
        validateTriggerGuard(request.getTrigger().getGuard());

        // Problems with the object are returned in the response's error field rather than thrown,
        // so callers get one response shape.
        Optional<MaintenanceRuleCandidateObject> optionalCandidate = stateStore.candidateForTriggerTest(catalogName, namespaceName, objectName);
        if (optionalCandidate.isEmpty()) {
            responseBuilder.setError(format("Object does not exist: %s.%s.%s", catalogName, namespaceName, objectName));
            return responseBuilder.build();
        }

        try {
            // A denied describe is reported in the response and not raised, so the caller learns
            // no more than the error message.
            authorizer.authorizeObjectDescribe(currentPrincipal, optionalCandidate.get().toSecurable());
        }
        catch (CatalogAuthorizationException e) {
            responseBuilder.setError(e.getMessage());
            return responseBuilder.build();
        }
        MaintenanceRuleCandidateObject candidate = optionalCandidate.get();

        // Object types other than table and materialized view stop here with the view message.
        if (candidate.objectDetails().objectType() != AuthorizerObjectType.TABLE && candidate.objectDetails().objectType() != AuthorizerObjectType.MATERIALIZED_VIEW) {
            responseBuilder.setError("View object is not supported");
            return responseBuilder.build();
        }

        long currentTime = currentTimeSupplier.currentTimeMillis();
        // A null skip flag counts as false, so the guard is checked unless skipping is explicitly
        // requested.
        if (!Boolean.TRUE.equals(request.getSkipGuardCheck())
                && !candidate.testGuard(trigger.getGuard(), currentTime)) {
            responseBuilder.setGuardPassed(false);
            return responseBuilder.build();
        }
        responseBuilder.setGuardPassed(true);

        CompiledExpression compiledExpression;
        try {
            // Compilation follows the guard check, so a guard failure is reported even for a
            // condition that does not compile.
            compiledExpression = triggerEvaluationService.compile(request.getTrigger().getCondition());
        }
        catch (CompilationException e) {
            responseBuilder.setError("Invalid trigger condition: " + e.getMessage());
            return responseBuilder.build();
        }

        // A fresh counter keeps errors from test evaluations out of the shared trigger error
        // statistic.
        MaintenanceTriggerEvaluationResult result = triggerEvaluationService.evaluateForObject(
                currentPrincipal,
                catalogName,
                namespaceName,
                candidate.objectUpdatedAt(),
                candidate.objectDetails(),
                compiledExpression,
                new CounterStat());
        responseBuilder.setResult(result);
        responseBuilder.setActualCommitsAdded(candidate.currentCommitCount());
        responseBuilder.setActualBytesAdded(candidate.currentBytesAdded());
        // Elapsed time is clamped at zero; an object updated at now plus 500 ms reports 0 instead
        // of -500.
        responseBuilder.setActualTimeElapsed(Math.max(0L, currentTime - candidate.objectUpdatedAt()));
        return responseBuilder.build();
    }

    public MaintenanceTriggerConditionValidationResponse validateTriggerCondition(MaintenanceTriggerConditionValidationRequest request)
    {
        // Null and empty expressions are rejected as bad requests; anything else is compiled and
        // its errors are reported with line and column.
        if (request.getExpression() == null || request.getExpression().isEmpty()) {
            throw new CatalogBadRequestException("Expression cannot be empty");
        }
        try {
            triggerEvaluationService.compile(request.getExpression());
            return new MaintenanceTriggerConditionValidationResponse(true, null, null, null);
        }
        catch (CompilationException e) {
            return new MaintenanceTriggerConditionValidationResponse(false, e.getMessage(), e.getLine(), e.getColumn());
        }
    }

    public UUID addPolicyRule(AuthenticatedPrincipal principal, String policyName, MaintenancePolicyRuleAddRequest request)
    {
        // Rules default to catch-up mode when no baseline mode is given.
        MaintenancePolicyRuleBaselineMode baselineMode = request.getBaselineMode() != null
                ? request.getBaselineMode()
                : MaintenancePolicyRuleBaselineMode.CATCH_UP;

        MaintenanceTrigger trigger = request.getTrigger();
        if (trigger == null) {
            throw new CatalogBadRequestException("Trigger config cannot be empty");
        }

        // The trigger is validated and compiled before the lock so a bad condition fails without
        // blocking other callers.
        CompiledExpression compiledExpression = validateTriggerAndCondition(trigger);
        MaintenanceTriggerGuard guard = trigger.getGuard();

        return withPolicyLock(policyName, (policy, info) -> {
            authorizer.authorizeMaintenancePolicyAlter(principal, info.toSecurable());
            // Validating the operation config opens a compute engine session, and this happens
            // inside the lock.
            ValidatedOperationConfig validatedConfig = validateOperationConfig(request.getOperationConfig());
            // Going-forward rules start with a pending initialization, which keeps them out of
            // candidate search until processPendingRuleStateUpdates records their baseline.
            PendingRuleStateUpdate pendingStateUpdate = (baselineMode == MaintenancePolicyRuleBaselineMode.GOING_FORWARD)
                    ? PendingRuleStateUpdate.initializeGoingForward()
                    : PendingRuleStateUpdate.none();
            UUID ruleId = policyStore.addRule(
                    info.id(),
                    validatedConfig.config,
                    guard,
                    trigger.getCondition(),
                    validatedConfig.supportedObjectTypes(),
                    baselineMode,
                    pendingStateUpdate);

            PolicyRule rule = new PolicyRule(
                    policy.id,
                    ruleId,
                    compiledExpression,
                    validatedConfig.config,
                    guard,
                    validatedConfig.supportedObjectTypes(),
                    baselineMode,
                    pendingStateUpdate);
            // The rule map is rebuilt with buildOrThrow, which throws on a duplicate rule id.
            policies.put(policy.id, policy.addRule(ruleId, rule));
            // Queues the pending initialization right away instead of waiting for another trigger
            // to schedule it.
            if (pendingStateUpdate.updateRequired()) {
                schedulePendingRuleStateUpdate();
            }
            return ruleId;
        });
    }

    public void updatePolicyRule(AuthenticatedPrincipal principal, String policyName, UUID policyRuleId, MaintenancePolicyRuleUpdateRequest request)
    {
        // Only the operation config, trigger and baseline mode count here; a request that sets
        // just the clear or reset flags fails this check.
        if (request.getOperationConfig() == null && request.getTrigger() == null && request.getBaselineMode() == null) {
            throw new CatalogBadRequestException("Nothing to update");
        }

        withPolicyLock(policyName, (policy, info) -> {
            authorizer.authorizeMaintenancePolicyAlter(principal, info.toSecurable());
            // The rule is looked up in the cached policy, so a rule that failed to compile at
            // startup is reported as missing.
            PolicyRule currentRule = policy.rules.get(policyRuleId);
            if (currentRule == null) {
                throw new CatalogMaintenancePolicyRuleDoesNotExistException(policyName, policyRuleId);
            }

            // Each unset part of the request keeps the current rule's value; a new operation
            // config also replaces the supported object types derived from it.
            MaintenanceOperationInternalConfig newOperationConfig = currentRule.operationConfig;
            Set<ValvaRioIcebergObjectType> newSupportedObjectTypes = currentRule.supportedObjectTypes();
            if (request.getOperationConfig() != null) {
                ValidatedOperationConfig newValidatedConfig = validateOperationConfig(request.getOperationConfig());
                newOperationConfig = newValidatedConfig.config;
                newSupportedObjectTypes = newValidatedConfig.supportedObjectTypes;
            }

            CompiledExpression newExpression = currentRule.triggerExpression();
            MaintenanceTriggerGuard newGuard = currentRule.guard();
            if (request.getTrigger() != null) {
                newExpression = validateTriggerAndCondition(request.getTrigger());
                newGuard = request.getTrigger().getGuard();
            }

            MaintenancePolicyRuleBaselineMode newBaselineMode = request.getBaselineMode() != null
                    ? request.getBaselineMode()
                    : currentRule.baselineMode();

            // The rule's existing pending update is the starting point, and the request flags are
            // layered onto it.
            PendingRuleStateUpdate pendingStateUpdate = currentRule.pendingStateUpdate();
            if (Boolean.TRUE.equals(request.getClearPendingTriggered())) {
                pendingStateUpdate = pendingStateUpdate.withClearTriggered();
            }
            if (Boolean.TRUE.equals(request.getResetBaseline())) {
                // Reset uses the new baseline mode, so switching mode and resetting in one request
                // resets under the new mode.
                pendingStateUpdate = pendingStateUpdate.withResetBaseline(newBaselineMode);
            }

            // The store keeps the condition source text, while the cache keeps the compiled
            // expression built from it.
            if (!policyStore.updateRuleIfExists(
                    info.id(),
                    policyRuleId,
                    newOperationConfig,
                    newGuard,
                    newExpression.source(),
                    newSupportedObjectTypes,
                    newBaselineMode,
                    pendingStateUpdate)) {
                throw new CatalogMaintenancePolicyRuleDoesNotExistException(policyName, policyRuleId);
            }

            PolicyRule updatedRule = new PolicyRule(
                    policy.id,
                    policyRuleId,
                    newExpression,
                    newOperationConfig,
                    newGuard,
                    newSupportedObjectTypes,
                    newBaselineMode,
                    pendingStateUpdate);
            policies.put(policy.id, policy.updateRule(policyRuleId, updatedRule));
            // Queues processing so a requested clear or reset is applied without waiting for
            // another schedule.
            if (pendingStateUpdate.updateRequired()) {
                schedulePendingRuleStateUpdate();
            }
            return null;
        });
    }

    /**
     * Checks run in order: missing condition, then guard rules, then compilation, whose error
     * becomes a bad request.
     */
    private CompiledExpression validateTriggerAndCondition(MaintenanceTrigger trigger)
    {
        if (trigger.getCondition() == null) {
            throw new CatalogBadRequestException("Trigger condition cannot be empty");
        }
        validateTriggerGuard(trigger.getGuard());
        try {
            return triggerEvaluationService.compile(trigger.getCondition());
        }
        catch (CompilationException e) {
            throw new CatalogBadRequestException("Invalid trigger condition: " + e.getMessage());
        }
    }

    private ValidatedOperationConfig validateOperationConfig(MaintenanceOperationConfig operationConfig)
    {
        // The config is normalized first, and the engine name, operation name and parameters are
        // read from the normalized copy.
        operationConfig = maintenanceOperationService.normalizeOperationConfig(operationConfig);
        // The session is closed when the method returns; only its engine id is kept with the
        // config.
        try (ComputeEngineSession session = computeEngineService.createSession(operationConfig.getEngineName())) {
            CatalogComputeEngineOperationFactory operationFactory = session.resource().createOperationFactory(
                    operationConfig.getOperationName(),
                    Optional.ofNullable(operationConfig.getParameters()).orElse(Map.of()));
            Set<CatalogComputeEngineOperationObjectType> supportedObjectTypes = operationFactory.supportedObjectTypes();
            // An operation that declares no supported object types could never match a candidate,
            // so it is rejected.
            if (supportedObjectTypes == null || supportedObjectTypes.isEmpty()) {
                throw new CatalogBadRequestException("Supported object types are empty for operation");
            }
            // Engine object types are mapped onto catalog object types, with the table type
            // becoming TABLE and the materialized view type becoming VALVARIO_MATERIALIZED_VIEW.
            Set<ValvaRioIcebergObjectType> mappedSupportedTypes = supportedObjectTypes.stream()
                    .map(engineType -> switch (engineType) {
                        case ICEBERG_TABLE -> ValvaRioIcebergObjectType.TABLE;
                        case ICEBERG_VALVARIO_MATERIALIZED_VIEW -> ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW;
                    })
                    .collect(toSet());
            return new ValidatedOperationConfig(
                    new MaintenanceOperationInternalConfig(session.engineId(), operationConfig),
                    mappedSupportedTypes);
        }
    }

    private static void validateTriggerGuard(MaintenanceTriggerGuard guard)
    {
        if (guard == null) {
            throw new CatalogBadRequestException("Trigger guard cannot be empty");
        }

        // Each non-null field must be positive, and at least one must be set; bytes added of 1024
        // alone passes, while commits added of 0 or all three fields null fail.
        boolean guardNotEmpty = false;

        if (guard.getCommitsAdded() != null) {
            if (guard.getCommitsAdded() <= 0) {
                throw new CatalogBadRequestException("Guard commits must be greater than zero");
            }
            guardNotEmpty = true;
        }

        if (guard.getBytesAdded() != null) {
            if (guard.getBytesAdded() <= 0) {
                throw new CatalogBadRequestException("Guard bytes added must be greater than zero");
            }
            guardNotEmpty = true;
        }

        if (guard.getTimeElapsed() != null) {
            if (guard.getTimeElapsed() <= 0) {
                throw new CatalogBadRequestException("Guard time elapsed must be greater than zero");
            }
            guardNotEmpty = true;
        }

        if (!guardNotEmpty) {
            throw new CatalogBadRequestException("Trigger guard must have at least one condition");
        }
    }

    public void deletePolicyRule(AuthenticatedPrincipal principal, String policyName, UUID policyRuleId)
    {
        withPolicyLock(policyName, (policy, info) -> {
            authorizer.authorizeMaintenancePolicyAlter(principal, info.toSecurable());
            // The rule is soft-deleted with the current time; its state and log rows are removed
            // later by cleanup.
            if (!policyStore.softDeleteRuleIfExists(info.id(), policyRuleId, currentTimeSupplier.currentTimeMillis())) {
                throw new CatalogMaintenancePolicyRuleDoesNotExistException(info.info().getPolicyName(), policyRuleId);
            }
            // The cache drops the rule before its operations are cancelled, so the submitter no
            // longer matches triggered rows to it.
            policies.put(policy.id, policy.removeRule(policyRuleId));
            maintenanceOperationService.cancelOperationsForPolicyRule(policyRuleId);
            return null;
        });
        // Starts cleanup at once for the soft-deleted rule.
        triggerDeletionCleanup(0L);
    }

    public MaintenancePolicyRuleListResponse listPolicyRules(AuthenticatedPrincipal principal, String policyName, ResultPage page)
    {
        MaintenancePolicyInfoEx info = policyInfo(policyName);
        authorizer.authorizeMaintenancePolicyDescribe(principal, info.toSecurable());
        // Rules are listed from the store, so rules missing from the cache after a failed compile
        // still appear here.
        PageData<MaintenancePolicyRuleInfoEx> pageData = policyStore.listPolicyRules(info.id(), page);
        return new MaintenancePolicyRuleListResponse(
                pageData.pageData().stream()
                        .map(MaintenancePolicyRuleInfoEx::info)
                        .toList(),
                pageData.nextPageToken(),
                pageData.prevPageToken());
    }

    public MaintenancePolicyRuleInfo getPolicyRule(AuthenticatedPrincipal principal, String policyName, UUID policyRuleId)
    {
        MaintenancePolicyInfoEx info = policyInfo(policyName);
        authorizer.authorizeMaintenancePolicyDescribe(principal, info.toSecurable());
        return policyStore.policyRuleInfo(info.id(), policyRuleId)
                .map(MaintenancePolicyRuleInfoEx::info)
                .orElseThrow(() -> new CatalogMaintenancePolicyRuleDoesNotExistException(info.info().getPolicyName(), policyRuleId));
    }

    public IcebergObjectMaintenanceSummary getObjectMaintenanceSummary(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName)
    {
        IcebergObjectInfoEx objectInfo = icebergTableService.infoEx(principal, catalogName, namespaceName, objectName);
        // The stored type string must parse; an unknown type is reported as a server error.
        ValvaRioIcebergObjectType objectType = ValvaRioIcebergObjectType.parse(objectInfo.info().getObjectType())
                .orElseThrow(() -> new CatalogInternalServerErrorException("Unknown object type: " + objectInfo.info().getObjectType()));

        List<ObjectGroupDetails> groups = objectGroupService.listGroupsContainingObject(
                objectInfo.catalogId(),
                objectInfo.namespaceId(),
                objectInfo.objectId());
        // An object outside every group has no applicable rules, and the response is returned with
        // two empty lists.
        if (groups.isEmpty()) {
            return IcebergObjectMaintenanceSummary.newBuilder()
                    .setObjectGroups(List.of())
                    .setApplicableRules(List.of())
                    .build();
        }

        Set<UUID> groupIds = groups.stream()
                .map(ObjectGroupDetails::objectGroupId)
                .collect(toSet());
        // Group names are sorted so the summary lists them in a stable order.
        List<String> groupNames = groups.stream()
                .map(ObjectGroupDetails::objectGroupName)
                .sorted()
                .collect(toImmutableList());

        AuthorizerMaintenancePolicyPredicate predicate = authorizer.authorizeMaintenancePolicyList(principal);
        boolean policiesHidden = false;
        List<IcebergObjectApplicableMaintenancePolicyRuleInfo> applicableRules = new ArrayList<>();

        // Applicable rules come from the cache, so they reflect the policies and rules currently
        // loaded.
        for (Policy policy : policies.values()) {
            if (!groupIds.contains(policy.objectGroupId)) {
                continue;
            }
            MaintenancePolicyInternalSecurable securable = new MaintenancePolicyInternalSecurable(new SecurableItem(
                    policy.id,
                    Optional.ofNullable(policy.ownerId),
                    policy.name));
            // A policy the caller cannot list is omitted and sets the hidden flag, telling the
            // caller the summary is incomplete.
            if (!predicate.test(securable)) {
                policiesHidden = true;
                continue;
            }

            for (PolicyRule rule : policy.rules.values()) {
                // Rules whose operation does not support this object type are left out; a table is
                // not listed under a materialized-view-only rule.
                if (!rule.supportedObjectTypes.contains(objectType)) {
                    continue;
                }
                // The trigger is rebuilt from the cached guard and the compiled expression's
                // source text.
                MaintenanceTrigger trigger = new MaintenanceTrigger(rule.guard, rule.triggerExpression.source());
                applicableRules.add(IcebergObjectApplicableMaintenancePolicyRuleInfo.newBuilder()
                        .setPolicyName(policy.name)
                        .setRuleId(rule.ruleId)
                        .setOperationName(rule.operationConfig.config().getOperationName())
                        .setTrigger(trigger)
                        .build());
            }
        }

        // Sorting by policy name and then by rule id text gives a deterministic order when one
        // policy has several rules.
        applicableRules.sort(Comparator
                .comparing(IcebergObjectApplicableMaintenancePolicyRuleInfo::getPolicyName)
                .thenComparing(rule -> rule.getRuleId().toString()));

        return IcebergObjectMaintenanceSummary.newBuilder()
                .setObjectGroups(groupNames)
                .setApplicableRules(applicableRules)
                .setPoliciesHidden(policiesHidden)
                .build();
    }

    @VisibleForTesting
    public MaintenancePolicyInfoEx policyInfo(String policyName)
    {
        // The lookup uses the normalized name and reports the normalized name when the policy is
        // missing.
        String normalizedName = CatalogObjectNameValidation.VALIDATION_MAINTENANCE_POLICY.normalizeObjectName(policyName);
        return policyStore.policyInfo(normalizedName)
                .orElseThrow(() -> new CatalogMaintenancePolicyDoesNotExistException(normalizedName));
    }

    public MaintenancePolicyEvaluationLogResponse listPolicyEvaluationLog(
            AuthenticatedPrincipal principal,
            String policyName,
            Optional<UUID> ruleId,
            ResultPage page)
    {
        // The lock is used so that authorization and rule membership are checked against the same
        // cached policy.
        Set<UUID> ruleIds = withPolicyLock(policyName, (policy, info) -> {
            authorizer.authorizeMaintenancePolicyDescribe(principal, info.toSecurable());
            if (ruleId.isPresent()) {
                if (!policy.rules.containsKey(ruleId.get())) {
                    throw new CatalogMaintenancePolicyRuleDoesNotExistException(policyName, ruleId.get());
                }
                return Set.of(ruleId.get());
            }
            // Without a rule filter, the log covers every rule of the cached policy.
            return policy.rules.keySet();
        });

        // A policy with no rules has no log, so the store is not queried.
        if (ruleIds.isEmpty()) {
            return new MaintenancePolicyEvaluationLogResponse(List.of(), null, null);
        }

        // Object and operation visibility predicates filter individual log rows inside the store
        // query.
        AuthorizerObjectPredicate objectListPredicate = authorizer.authorizeObjectList(principal);
        AuthorizerComputeEnginePredicate operationListPredicate = authorizer.authorizeComputeEngineListOperations(principal);

        PageData<MaintenancePolicyEvaluationLogItem> result = stateStore.listEvaluationLog(
                ruleIds, page, objectListPredicate::test, operationListPredicate);
        return new MaintenancePolicyEvaluationLogResponse(
                result.pageData(),
                result.nextPageToken(),
                result.prevPageToken());
    }

    public MaintenancePolicyEvaluationLogResponse listIcebergObjectEvaluationLog(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String objectName,
            Optional<UUID> ruleId,
            ResultPage page)
    {
        IcebergObjectInfoEx objectInfo = icebergTableService.infoEx(principal, catalogName, namespaceName, objectName);

        // The rule id is checked against every loaded policy, not against a particular one.
        if (ruleId.isPresent()) {
            boolean ruleExists = policies.values().stream()
                    .anyMatch(policy -> policy.rules.containsKey(ruleId.get()));
            if (!ruleExists) {
                throw new CatalogMaintenancePolicyRuleDoesNotExistException(
                        format("Maintenance policy rule \"%s\" does not exist", ruleId.get()),
                        Map.of("rule-id", ruleId.get().toString()));
            }
        }

        AuthorizerObjectPredicate objectListPredicate = authorizer.authorizeObjectList(principal);
        AuthorizerComputeEnginePredicate operationListPredicate = authorizer.authorizeComputeEngineListOperations(principal);

        PageData<MaintenancePolicyEvaluationLogItem> result = stateStore.listIcebergObjectEvaluationLog(
                objectInfo.objectId(), ruleId, page, objectListPredicate::test, operationListPredicate);
        return new MaintenancePolicyEvaluationLogResponse(
                result.pageData(),
                result.nextPageToken(),
                result.prevPageToken());
    }

    public MaintenancePolicyEvaluationLogItem getEvaluationLogItem(AuthenticatedPrincipal principal, UUID evaluationId)
    {
        AuthorizerComputeEnginePredicate operationListPredicate = authorizer.authorizeComputeEngineListOperations(principal);
        // Object authorization is passed as a callback so the store can check the log item's
        // object before returning it.
        MaintenancePolicyEvaluationLogItem logItem = stateStore.getEvaluationLogItem(
                        evaluationId,
                        object -> authorizer.authorizeObjectDescribe(principal, object),
                        operationListPredicate)
                .orElseThrow(() -> new CatalogMaintenancePolicyEvaluationLogItemDoesNotExistException(evaluationId));
        // Check that the user may describe the policy the log item belongs to
        try {
            withPolicyLock(logItem.getPolicyName(), (policy, info) -> {
                authorizer.authorizeMaintenancePolicyDescribe(principal, info.toSecurable());
                return null;
            });
        }
        catch (CatalogMaintenancePolicyDoesNotExistException e) {
            // The policy is gone, so the log item is reported as missing
            throw new CatalogMaintenancePolicyEvaluationLogItemDoesNotExistException(evaluationId);
        }

        // The item is returned only after the object, operation and policy checks have all passed.
        return logItem;
    }

    /**
     * Pairs the engine-bound operation config with the catalog object types derived from it.
     */
    private record ValidatedOperationConfig(MaintenanceOperationInternalConfig config,
            Set<ValvaRioIcebergObjectType> supportedObjectTypes) {}

    private AuthenticatedPrincipal runAsPrincipal(AuthenticationContext authenticationContext, String runAs)
    {
        try {
            // An authentication failure for the run-as name becomes a bad request naming that
            // user.
            return principalService.impersonate(authenticationContext, runAs).subject();
        }
        catch (CatalogAuthenticationException e) {
            throw new CatalogBadRequestException(format("Failed to authenticate the run-as user: \"%s\"", runAs));
        }
    }

    private <T> T withPolicyLock(String policyName, BiFunction<Policy, MaintenancePolicyInfoEx, T> action)
    {
        // Callers may pass raw names; normalizing here means the lock stripe and the cache match
        // use the same form.
        policyName = CatalogObjectNameValidation.VALIDATION_MAINTENANCE_POLICY.normalizeObjectName(policyName);
        Lock lock = policyLock.get(policyName);
        lock.lock();
        try {
            Policy targetPolicy = null;
            // A linear scan of the cache by name, so its cost grows with the number of loaded
            // policies.
            for (Policy policy : policies.values()) {
                if (policy.name.equals(policyName)) {
                    targetPolicy = policy;
                    break;
                }
            }
            if (targetPolicy == null) {
                throw new CatalogMaintenancePolicyDoesNotExistException(policyName);
            }
            // The action gets both the cached record and a fresh store record; policyInfo throws
            // does-not-exist if the store no longer has the name.
            return action.apply(targetPolicy, policyInfo(policyName));
        }
        finally {
            // Released in finally, so an exception from the action or the store does not leave the
            // stripe locked.
            lock.unlock();
        }
    }

    @VisibleForTesting
    void stopBackgroundTasks()
    {
        // shutdownNow interrupts running tasks, and safeSchedule checks isShutdown, so
        // self-rescheduling tasks stop once these return.
        evaluationCycleScheduler.shutdownNow();
        triggeredOperationsSubmitter.shutdownNow();
        deletionCleanupScheduler.shutdownNow();
    }

    @VisibleForTesting
    public void searchAndEvaluateCandidates()
    {
        try (TimeStat.BlockTimer _ = stats.getEvaluationCycleTime().time()) {
            // Submission returns once every candidate has been handed to the pool, but evaluations
            // may still be running.
            searchAndSubmitCandidatesForEvaluation();
            // Taking all permits blocks until every submitted evaluation has released its permit;
            // with a pool of 4 and 3 tasks running, it waits for those 3 to finish.
            evaluatorSemaphore.acquire(evaluatorsPoolSize);
            // The permits are returned at once; acquiring them served only to wait for the cycle
            // to finish.
            evaluatorSemaphore.release(evaluatorsPoolSize);
            stats.getEvaluationCycles().update(1);
        }
        catch (Throwable e) {
            // Any throwable, interruption included, counts as a search failure and the cycle ends
            // without counting as completed.
            stats.getCandidatesSearchFailures().update(1);
            log.error(e, "Searching of candidates for evaluation failed");
        }
    }

    @VisibleForTesting
    void cleanupEvaluationLog()
    {
        try {
            // Entries completed before the cutoff are removed; with now at 1,000,000 and a maximum
            // age of 600,000, anything completed before 400,000 goes.
            long minCompletedAt = currentTimeSupplier.currentTimeMillis() - evaluationLogMaxAge;
            int totalCount = 0;
            while (true) {
                // Deleting in batches keeps each store call bounded; the loop ends when a batch
                // removes nothing.
                int count = stateStore.deleteOldEvaluationLog(minCompletedAt, deletionBatchSize);
                if (count == 0) {
                    break;
                }
                totalCount += count;
            }
            if (totalCount > 0) {
                log.debug("Removed %d old evaluation log entries", totalCount);
            }
        }
        catch (Throwable e) {
            log.error(e, "Failed to cleanup evaluation log");
        }
    }

    private void triggerDeletionCleanup(long delayMillis)
    {
        // Runs on the deletion scheduler, so cleanup runs never overlap; a shut-down scheduler
        // ignores the request.
        safeSchedule(deletionCleanupScheduler, this::backgroundDeletionCleanup, delayMillis);
    }

    private void backgroundDeletionCleanup()
    {
        boolean retry;
        try {
            // True means some rows could not be removed yet and another run is needed.
            retry = runDeletionCleanup();
        }
        catch (Throwable e) {
            stats.getDeletionCleanupErrors().update(1);
            log.error(e, "Failed to run deletion cleanup, will retry in 60s");
            retry = true;
        }
        if (retry) {
            // Failures and refused hard deletes both lead to a retry 60 seconds later.
            triggerDeletionCleanup(60_000L);
        }
    }

    @VisibleForTesting
    boolean runDeletionCleanup()
    {
        try (TimeStat.BlockTimer _ = stats.getDeletionCleanupTime().time()) {
            boolean retry = false;
            // Rules are handled before policies so that rule rows referencing a policy are gone
            // before that policy is hard-deleted.
            List<UUID> deletedRuleIds = policyStore.findDeletedRuleIds();
            for (UUID ruleId : deletedRuleIds) {
                // State and log rows are removed first so that the rule row no longer has
                // dependent rows when it is hard-deleted.
                cleanupRule(ruleId);
                // False from the hard delete means rows still reference the rule, and the run is
                // marked for retry.
                if (!policyStore.hardDeleteRule(ruleId)) {
                    log.debug("Rule %s still has referencing rows, will retry hard delete", ruleId);
                    retry = true;
                }
            }
            // Policies are read after the rule pass, so the store can return ones whose rules were
            // just removed.
            List<UUID> deletedPolicyIds = policyStore.deletedPolicyIdsForHardRemove();
            for (UUID policyId : deletedPolicyIds) {
                if (!policyStore.hardDeletePolicy(policyId)) {
                    log.debug("Policy %s still has referencing rows, will retry hard delete", policyId);
                    retry = true;
                }
            }
            return retry;
        }
    }

    private void cleanupRule(UUID ruleId)
    {
        int totalStateRows = 0;
        while (true) {
            // State rows and evaluation log rows are deleted in separate batched loops, each
            // running until a batch removes zero rows.
            int count = stateStore.deleteRuleStateBatch(ruleId, deletionBatchSize);
            if (count == 0) {
                break;
            }
            totalStateRows += count;
        }
        if (totalStateRows > 0) {
            stats.getDeletedRuleStateRows().update(totalStateRows);
            log.debug("Removed %d state rows for rule %s", totalStateRows, ruleId);
        }

        int totalLogRows = 0;
        while (true) {
            int count = stateStore.deleteRuleEvaluationLogBatch(ruleId, deletionBatchSize);
            if (count == 0) {
                break;
            }
            totalLogRows += count;
        }
        if (totalLogRows > 0) {
            stats.getDeletedEvaluationLogRows().update(totalLogRows);
            log.debug("Removed %d evaluation log rows for rule %s", totalLogRows, ruleId);
        }
    }

    @VisibleForTesting
    void processPendingRuleStateUpdates()
    {
        // Only rules flagged in the store with a pending update are listed, 1,000 per page.
        ResultPageIterator<MaintenancePolicyRuleInfoEx> iterator = new ResultPageIterator<>(
                policyStore::listPolicyRulesWithPendingStateUpdate,
                1_000);

        while (iterator.hasNext()) {
            MaintenancePolicyRuleInfoEx ruleInfo = iterator.next();
            PendingRuleStateUpdate pendingStateUpdate = ruleInfo.pendingStateUpdate();
            if (!pendingStateUpdate.updateRequired()) {
                continue;
            }

            try {
                // The update id travels with the action and the later clear, so a newer request
                // with another id is not cleared by this one.
                UUID pendingStateUpdateId = pendingStateUpdate.requiredUpdateId();
                boolean actionApplied = switch (pendingStateUpdate.action()) {
                    // The NONE action clears the rule's pending triggered rows.
                    case NONE -> stateStore.clearPendingTriggered(ruleInfo.id(), pendingStateUpdateId);
                    case INITIALIZE_GOING_FORWARD -> {
                        // Baseline initialization needs the policy's object group, so it waits
                        // until the policy is in the cache; returning false leaves the update
                        // pending.
                        Policy policy = policies.get(ruleInfo.policyId());
                        if (policy == null) {
                            log.debug("Skip pending baseline initialization for rule %s, policy is not loaded", ruleInfo.id());
                            yield false;
                        }
                        // The initializer returns nothing, so a call that does not throw counts as
                        // applied.
                        baselineInitializer.initializeBaseline(ruleInfo.id(), policy.objectGroupId, ruleInfo.supportedObjectTypes(), pendingStateUpdateId);
                        yield true;
                    }
                    case RESET_CATCH_UP -> stateStore.resetEvaluationState(
                            ruleInfo.id(),
                            pendingStateUpdate.clearTriggered(),
                            pendingStateUpdateId);
                    // Going-forward reset restarts the baseline at the current time, while
                    // catch-up reset clears state without a new timestamp.
                    case RESET_GOING_FORWARD -> stateStore.reinitializeEvaluationState(
                            ruleInfo.id(),
                            currentTimeSupplier.currentTimeMillis(),
                            pendingStateUpdate.clearTriggered(),
                            pendingStateUpdateId);
                };
                // The pending marker is cleared only after the action succeeded, so a failed or
                // skipped update is picked up on a later run.
                if (actionApplied) {
                    clearPendingStateUpdateAndCache(ruleInfo.policyId(), ruleInfo.id(), pendingStateUpdateId);
                }
            }
            catch (Throwable e) {
                log.error(e, "Failed to process pending maintenance rule state update for rule %s", ruleInfo.id());
            }
        }
    }

    private void clearPendingStateUpdateAndCache(UUID policyId, UUID ruleId, UUID pendingStateUpdateId)
    {
        // The name can change between reading the cache and taking the lock, so the loop rereads
        // the policy by id until the lock is held under its current name.
        while (true) {
            Policy currentPolicy = policies.get(policyId);
            // A policy that left the cache has nothing to clear in memory, so the loop ends.
            if (currentPolicy == null) {
                return;
            }
            try {
                withPolicyLock(currentPolicy.name, (policy, info) -> {
                    // A different id under the same name means the policy was renamed or replaced;
                    // the exception sends the loop around again.
                    if (!policyId.equals(info.id())) {
                        throw new CatalogMaintenancePolicyDoesNotExistException(currentPolicy.name);
                    }
                    // The cache is updated only when the store actually cleared the marker for
                    // this update id.
                    if (stateStore.clearPendingStateUpdate(ruleId, pendingStateUpdateId)) {
                        PolicyRule rule = policy.rules.get(ruleId);
                        if (rule != null) {
                            // clearStateUpdate compares ids, so a newer pending update on the
                            // cached rule is kept.
                            Policy newPolicy = policy.updateRule(ruleId, rule.clearStateUpdate(pendingStateUpdateId));
                            policies.put(policyId, newPolicy);
                        }
                    }
                    return null;
                });
                return;
            }
            catch (CatalogMaintenancePolicyDoesNotExistException _) {
                // The name no longer resolves to this policy (renamed or re-created); re-read the policy and retry
            }
        }
    }

    private void schedulePendingRuleStateUpdate()
    {
        // The zero delay still queues behind a running cycle, since this scheduler has one thread.
        safeSchedule(evaluationCycleScheduler, this::backgroundPendingRuleStateUpdate, 0L);
    }

    private void backgroundPendingRuleStateUpdate()
    {
        try {
            processPendingRuleStateUpdates();
        }
        catch (Throwable e) {
            log.error(e, "Failed to process pending maintenance rule state updates");
        }
    }

    private void backgroundEvaluationCycle()
    {
        try {
            searchAndEvaluateCandidates();
            // Log cleanup goes to the deletion scheduler so it does not delay the next cycle.
            safeSchedule(deletionCleanupScheduler, this::cleanupEvaluationLog, 0L);
        }
        finally {
            // The finally block wakes the submitter and reschedules the next cycle even after a
            // failure.
            waitingForTriggeredSignal.release();
            // The next run is scheduled after this one finishes, so the interval counts from the
            // end of a cycle and cycles never overlap.
            safeSchedule(
                    evaluationCycleScheduler,
                    this::backgroundEvaluationCycle,
                    config.getMaintenancePolicyEvaluationCycleInterval().toMillis());
        }
    }

    private void searchAndSubmitCandidatesForEvaluation()
    {
        log.debug("Searching candidates for evaluation, total policies: %d", policies.size());
        // Iterates a live view of the map, so policies added or changed during the cycle may or
        // may not be seen.
        for (Policy policy : policies.values()) {
            if (policy.rules.isEmpty()) {
                log.debug("Skip policy \"%s\" without rules", policy.name);
                continue;
            }
            if (!policy.isEligible(currentTimeSupplier)) {
                log.debug("Skip non-eligible policy \"%s\"", policy.name);
                continue;
            }

            // Candidates are searched and evaluated as the run-as principal; if that principal
            // cannot be authenticated, the policy is skipped for this cycle.
            Optional<AuthenticatedPrincipal> policyPrincipal = principalService.authenticate(policy.runAsPrincipalId);
            if (policyPrincipal.isEmpty()) {
                log.debug("Failed to authenticate run-as principal %s for policy \"%s\"", policy.runAsPrincipalId, policy.name);
                continue;
            }

            AuthenticatedPrincipal principal = policyPrincipal.get();
            AtomicInteger foundCandidates = new AtomicInteger();
            candidateSearcher.forEachCandidateIterator(
                    policy.name,
                    policy.objectGroupId,
                    policy.rules.values().stream()
                            .filter(rule -> !rule.pendingStateUpdate().updateRequired())
                            .map(PolicyRule::searchInfo)
                            .toList(),
                    principal,
                    iterator -> foundCandidates.addAndGet(submitCandidates(principal, iterator)));
            stats.getCandidatesFound().update(foundCandidates.get());
            log.debug("Found %d candidates for policy \"%s\"", foundCandidates.get(), policy.name);
        }
    }

    private int submitCandidates(
            AuthenticatedPrincipal policyPrincipal,
            ResultPageIterator<MaintenanceRuleCandidateObject> candidateIterator)
    {
        int submittedCandidates = 0;
        while (true) {
            try {
                // A permit is taken before the next candidate is pulled, so at most pool-size
                // candidates are in flight; with a pool of 2 the third candidate waits for a slot.
                evaluatorSemaphore.acquire();
                boolean permitTransferred = false;
                try {
                    if  (!candidateIterator.hasNext()) {
                        return submittedCandidates;
                    }
                    MaintenanceRuleCandidateObject candidate = candidateIterator.next();
                    // The permit passes to the task, which releases it in finally whether
                    // evaluation succeeds or fails.
                    evaluationPool.submit(() -> {
                        try {
                            evaluateCandidate(policyPrincipal, candidate);
                        }
                        catch (Throwable e) {
                            stats.getCandidatesEvaluationFailures().update(1);
                            log.error(e, "Failed to evaluate candidate");
                        }
                        finally {
                            evaluatorSemaphore.release();
                        }
                    });
                    permitTransferred = true;
                    submittedCandidates++;
                }
                finally {
                    // When no task took the permit, because the iterator ran dry or next or submit
                    // threw, it is returned here.
                    if (!permitTransferred) {
                        evaluatorSemaphore.release();
                    }
                }
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored and the count so far is returned, ending
                // submission for this iterator.
                Thread.currentThread().interrupt();
                return submittedCandidates;
            }
        }
    }

    private void evaluateCandidate(AuthenticatedPrincipal policyPrincipal, MaintenanceRuleCandidateObject candidate)
    {
        // The policy and rule are looked up again at evaluation time because they may have been
        // changed, deactivated or deleted since the search.
        Policy policy = policies.get(candidate.policyId());
        if (policy == null || !policy.isEligible(currentTimeSupplier)) {
            return;
        }
        PolicyRule policyRule = policy.rules.get(candidate.ruleId());
        if (policyRule == null || policyRule.pendingStateUpdate().updateRequired()) {
            return;
        }

        // On a going-forward rule's first look at an object, only a baseline is recorded at the
        // current time, and the trigger is evaluated from the next cycle on.
        if (candidate.isFirstEvaluation() && policyRule.baselineMode() == MaintenancePolicyRuleBaselineMode.GOING_FORWARD) {
            stateStore.initializeBaselineForObjects(
                    candidate.ruleId(),
                    Set.of(candidate.objectId()),
                    policyRule.supportedObjectTypes(),
                    currentTimeSupplier.currentTimeMillis(),
                    Optional.empty());
            return;
        }

        MaintenanceTriggerEvaluationResult evaluationResult;
        try (TimeStat.BlockTimer _ = stats.getCandidateEvaluationTime().time()) {
            evaluationResult = triggerEvaluationService.evaluateForObject(
                    policyPrincipal,
                    candidate.catalogName(),
                    candidate.namespaceName(),
                    candidate.objectUpdatedAt(),
                    candidate.objectDetails(),
                    policyRule.triggerExpression,
                    stats.getTriggerExpressionErrors());
        }

        // The result is stored with the expression source and guard, together with the candidate.
        stateStore.updateEvaluated(
                policyRule.triggerExpression.source(),
                candidate,
                policyRule.guard,
                evaluationResult);

        if (evaluationResult.getTriggered()) {
            stats.getTriggeredOperations().update(1L);
            // notify thread which is submitting triggered calls to compute engines
            waitingForTriggeredSignal.release();
        }
    }

    private void backgroundSubmitTriggered()
    {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Runs once before waiting, so work already queued is handled when the loop starts
                // and after each wake-up.
                submitTriggered();
                waitingForTriggeredSignal.acquire();
                // Extra permits from several signals are discarded, so a burst of triggers causes
                // one more pass instead of many.
                waitingForTriggeredSignal.drainPermits();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            catch (Throwable e) {
                log.error(e, "Failed to submit triggered maintenance operation");
            }
        }
    }

    @VisibleForTesting
    void submitTriggered()
    {
        // The eligible set is fixed at the start of the pass, so a policy that becomes eligible
        // during it waits for the next signal.
        Set<UUID> eligiblePolicyIds = new HashSet<>();
        for (Policy policy : policies.values()) {
            if (policy.isEligible(currentTimeSupplier)) {
                eligiblePolicyIds.add(policy.id);
            }
        }
        if (eligiblePolicyIds.isEmpty()) {
            return;
        }

        while (true) {
            int availableSlots;
            try {
                // Blocks until the operation service has free slots and returns how many there
                // are.
                availableSlots = maintenanceOperationService.waitForAvailableSlot();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }

            // The page size equals the free slots, so one page roughly fills the available
            // capacity.
            ResultPageIterator<MaintenanceRuleTriggeredObject> triggeredIterator = new ResultPageIterator<>(
                    page -> stateStore.findTriggered(page, eligiblePolicyIds),
                    availableSlots);

            // An empty first page ends the pass; otherwise the loop waits for slots again and
            // queries again.
            if (!triggeredIterator.hasNext()) {
                break;
            }

            while (triggeredIterator.hasNext()) {
                MaintenanceRuleTriggeredObject triggeredCandidate = triggeredIterator.next();
                PolicyRule policyRule = null;

                Policy targetPolicy = policies.get(triggeredCandidate.policyId());
                if (targetPolicy != null) {
                    policyRule = targetPolicy.rules.get(triggeredCandidate.ruleId());
                }
                if (policyRule == null) {
                    // policy or rule is no longer loaded
                    continue;
                }
                // Triggered rows for a rule with a pending clear are skipped, since that clear
                // will discard them.
                if (policyRule.pendingStateUpdate().clearTriggered()) {
                    continue;
                }

                // Operations run as the policy's current run-as principal with the rule's cached
                // operation config.
                maintenanceOperationService.startPolicyOperation(
                        targetPolicy.id,
                        triggeredCandidate.ruleId(),
                        triggeredCandidate.evaluationId(),
                        targetPolicy.runAsPrincipalId,
                        triggeredCandidate.toMaintenanceOperationObject(),
                        policyRule.operationConfig());
            }
        }
    }

    private static void safeSchedule(ScheduledExecutorService scheduler, Runnable command, long delayMillis)
    {
        try {
            // Skipping shut-down schedulers lets self-rescheduling tasks end quietly after
            // stopBackgroundTasks.
            if (!scheduler.isShutdown()) {
                scheduler.schedule(command, delayMillis, TimeUnit.MILLISECONDS);
            }
        }
        catch (RejectedExecutionException _) {
            // executor has been shut down between isShutdown() check and schedule() call
        }
    }

    /**
     * Immutable snapshot of a policy; each change builds a new record that the service puts into
     * the cache in place of the old one.
     */
    private record Policy(
            UUID id,
            String name,
            UUID objectGroupId,
            UUID ownerId,
            UUID runAsPrincipalId,
            Map<UUID, PolicyRule> rules,
            boolean active,
            ExecutionWindowResolver executionWindow)
    {
        boolean isEligible(CurrentTimeSupplier currentTimeSupplier)
        {
            // Eligible means active and, when a window exists, inside it at the current time; an
            // inactive policy is ineligible even inside its window.
            return active
                    && (executionWindow == null || executionWindow.isWithinWindow(currentTimeSupplier.currentTimeMillis()));
        }

        Policy updateOwner(UUID ownerId)
        {
            return new Policy(
                    id,
                    name,
                    objectGroupId,
                    ownerId,
                    runAsPrincipalId,
                    rules,
                    active,
                    executionWindow);
        }

        /**
         * Keeps id, object group, owner and rules; only the fields an update request can change
         * are replaced.
         */
        Policy update(String name, boolean active, ExecutionWindowResolver executionWindow, UUID runAsPrincipalId)
        {
            return new Policy(
                    id,
                    name,
                    objectGroupId,
                    ownerId,
                    runAsPrincipalId,
                    rules,
                    active,
                    executionWindow);
        }

        Policy addRule(UUID ruleId, PolicyRule rule)
        {
            return new Policy(
                    id,
                    name,
                    objectGroupId,
                    ownerId,
                    runAsPrincipalId,
                    ImmutableMap.<UUID, PolicyRule>builder().putAll(rules).put(ruleId, rule).buildOrThrow(),
                    active,
                    executionWindow);
        }

        Policy updateRule(UUID ruleId, PolicyRule rule)
        {
            ImmutableMap.Builder<UUID, PolicyRule> builder = ImmutableMap.builder();
            // Rebuilds the map with the same keys and order; if the rule id is absent the map
            // comes back unchanged.
            rules.forEach((key, value) -> {
                if (key.equals(ruleId)) {
                    builder.put(key, rule);
                }
                else {
                    builder.put(key, value);
                }
            });
            return new Policy(id, name, objectGroupId, ownerId, runAsPrincipalId, builder.buildOrThrow(), active, executionWindow);
        }

        Policy removeRule(UUID ruleId)
        {
            // Copies every entry except the removed rule; an unknown id produces the same set of
            // rules.
            ImmutableMap.Builder<UUID, PolicyRule> builder = ImmutableMap.builder();
            rules.forEach((key, value) -> {
                if (!key.equals(ruleId)) {
                    builder.put(key, value);
                }
            });
            return new Policy(id, name, objectGroupId, ownerId, runAsPrincipalId, builder.buildOrThrow(), active, executionWindow);
        }
    }

    /**
     * Cached form of a rule, holding the compiled trigger, the engine-bound operation config and
     * its pending state update.
     */
    private record PolicyRule(
            UUID policyId,
            UUID ruleId,
            CompiledExpression triggerExpression,
            MaintenanceOperationInternalConfig operationConfig,
            MaintenanceTriggerGuard guard,
            Set<ValvaRioIcebergObjectType> supportedObjectTypes,
            MaintenancePolicyRuleBaselineMode baselineMode,
            PendingRuleStateUpdate pendingStateUpdate)
    {
        MaintenanceRuleCandidateSearcher.RuleSearchInfo searchInfo()
        {
            // Gives the candidate searcher only the guard and object types it filters on, together
            // with the ids.
            return new MaintenanceRuleCandidateSearcher.RuleSearchInfo(policyId, ruleId, guard, supportedObjectTypes);
        }

        PolicyRule withPendingStateUpdate(PendingRuleStateUpdate pendingStateUpdate)
        {
            return new PolicyRule(
                    policyId,
                    ruleId,
                    triggerExpression,
                    operationConfig,
                    guard,
                    supportedObjectTypes,
                    baselineMode,
                    pendingStateUpdate);
        }

        PolicyRule clearStateUpdate(UUID pendingStateUpdateId)
        {
            // Clears only when the cached update has the same id; if a newer update B replaced A
            // while A was processed, clearing A leaves B in place.
            if (pendingStateUpdateId.equals(pendingStateUpdate.updateId().orElse(null))) {
                return withPendingStateUpdate(PendingRuleStateUpdate.none());
            }
            return this;
        }
    }
}
