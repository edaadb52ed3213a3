/*
 * Runs one maintenance operation over a single table or over every object of an object group,
 * using a compute-engine session, and gathers the outcome. The constructor builds the result
 * aggregator and the operation context, picks the object source, and ties closing the session to
 * completion of the future. objectIterator supplies the objects and run processes each one. run
 * calls the table maintenance service, feeds the result to the aggregator and records per-object
 * failures. complete, cancel, or exceeding maxErrors finishes the future with the aggregated
 * result, the error map and an optional error message.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import ru.valvario.catalog.core.computeengine.ComputeEngineSession;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationContext;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;

class MaintenanceOperation implements MaintenanceOperationExecutor.Operation {

    private final int maxErrors;
    private final ComputeEngineSession session;
    private final AuthenticatedPrincipal principal;
    private final CatalogComputeEngineOperationFactory operationFactory;
    private final IcebergTableService tableService;
    /**
     * A CompletableFuture completes only once, so the first of complete, cancel or the error limit
     * decides the result, and later calls change nothing.
     */
    private final CompletableFuture<MaintenanceOperationResult> future = new CompletableFuture<>();
    private final ComputeEngineResultAggregator aggregator;
    /**
     * The count is atomic and the error map is guarded by synchronized, so totals stay exact if
     * run executes on several threads.
     */
    private final AtomicLong objectCount = new AtomicLong();
    private final CatalogComputeEngineOperationContext operationContext;
    private final Iterator<MaintenanceOperationObject> objectIterator;
    private final Optional<MaintenanceOperationPolicyContext> policyContext;

    /**
     * Created lazily under this object's lock; it stays null when no object fails.
     */
    private Map<String, String> objectErrors;

    public MaintenanceOperation(
            int maxErrors,
            ComputeEngineSession session,
            AuthenticatedPrincipal principal,
            UUID operationId,
            CatalogComputeEngineOperationFactory operationFactory,
            ObjectGroupService objectGroupService,
            IcebergTableService tableService,
            MaintenanceOperationTarget target,
            Map<String, String> engineConfig,
            Optional<MaintenanceOperationPolicyContext> policyContext) {
        this.maxErrors = maxErrors;
        this.session = session;
        this.principal = principal;
        this.operationFactory = operationFactory;
        this.tableService = tableService;
        this.policyContext = policyContext;

        aggregator = operationFactory.createResultAggregator();
        operationContext = new CatalogComputeEngineOperationContext(
                principal.name(),
                operationId,
                engineConfig == null ? Map.of() : engineConfig);

        // Object-group targets are walked through ObjectGroupIterator; otherwise the target must
        // name a single object, or Verify throws.
        if (target.objectGroup().isPresent()) {
            objectIterator = ObjectGroupIterator.createForOperation(
                    operationFactory,
                    principal,
                    target.objectGroup().get(),
                    objectGroupService,
                    100);
        } else {
            Verify.verify(target.object().isPresent());
            objectIterator = Iterators.singletonIterator(target.object().get());
        }

        // The session is closed once the future completes; every completion path supplies a value,
        // so it is never completed exceptionally.
        future.thenRun(session::close);
    }

    UUID id() {
        return operationContext.operationId();
    }

    @Override
    public CompletableFuture<MaintenanceOperationResult> future() {
        return future;
    }

    @Override
    public Iterator<MaintenanceOperationObject> objectIterator() {
        return objectIterator;
    }

    @Override
    public void run(MaintenanceOperationObject object) {
        // The object is counted before the call, so failed objects are included in
        // system.processed-objects.
        objectCount.incrementAndGet();
        try {
            Map<String, String> result = tableService.executeTableMaintenanceOperation(
                    principal,
                    object.catalogName(),
                    object.namespaceName(),
                    object.objectName(),
                    object.objectId(),
                    operationFactory,
                    operationContext);
            aggregator.addResult(result);
        } catch (Exception e) {
            // A failure never propagates out of run; it becomes a per-object error, with toString
            // used when the exception has no message.
            addObjectError(object, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void complete(Throwable exception) {
        // A non-null exception supplies the top-level error text, falling back to toString; null
        // means the operation finished without a top-level error.
        future.complete(createResult(exception != null ? Objects.requireNonNullElse(exception.getMessage(), exception.toString()) : null));
    }

    public UUID engineId() {
        return session.engineId();
    }

    public boolean isForPolicy(UUID policyId) {
        // Returns false when the operation was not started by a policy.
        return policyContext.isPresent() && policyContext.get().policyId().equals(policyId);
    }

    public boolean isForPolicyRule(UUID ruleId) {
        return policyContext.isPresent() && policyContext.get().ruleId().equals(ruleId);
    }

    public void cancel(String reason) {
        complete(new CancellationException(reason));
    }

    private void addObjectError(MaintenanceOperationObject object, String error) {
        boolean cancel;
        synchronized (this) {
            if (objectErrors == null) {
                objectErrors = new HashMap<>();
            }
            objectErrors.put(String.format(
                            "%s.%s.%s",
                            object.catalogName(),
                            object.namespaceName(),
                            object.objectName()),
                    error);
            // Keys are catalog.namespace.object, so repeated failures of the same object overwrite
            // one entry; with maxErrors 2, the third distinct failing object triggers
            // cancellation.
            cancel = objectErrors.size() > maxErrors;
        }
        if (cancel) {
            // Completion happens outside the block; createResult takes the same lock again to copy
            // the errors.
            complete(new CancellationException("Maximum number of errors exceeded"));
        }
    }

    private MaintenanceOperationResult createResult(String error) {
        Map<String, String> objectErrors;
        synchronized (this) {
            // The copy is a snapshot, so errors added by later run calls do not alter a result
            // that has already been built; the messages are never null, which ImmutableMap
            // requires.
            objectErrors = this.objectErrors != null ? ImmutableMap.copyOf(this.objectErrors) : null;
        }
        return new MaintenanceOperationResult(
                createFinalResult(aggregator, objectCount.get()),
                objectErrors,
                error);
    }

    private static Map<String, String> createFinalResult(ComputeEngineResultAggregator aggregator, long objectCount) {
        Map<String, String> operationResult = aggregator.reduce();
        ImmutableMap.Builder<String, String> res = ImmutableMap.builder();
        res.putAll(operationResult);
        res.put("system.processed-objects", Long.toString(objectCount));
        // buildKeepingLast lets system.processed-objects override an aggregator entry with the
        // same key instead of throwing.
        return res.buildKeepingLast();
    }
}
