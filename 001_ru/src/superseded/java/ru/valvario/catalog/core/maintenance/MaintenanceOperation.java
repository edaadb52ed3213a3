/*
 * Runs one maintenance operation over a single object or over every object of an object group, and
 * reports the outcome through a CompletableFuture. The executor pulls objects from objectIterator
 * and calls run for each, possibly from several threads at once. Each call asks the table service
 * to perform the engine operation and feeds the result map into the aggregator, or records a
 * per-object error. complete, cancel and the error limit all end in future.complete, and only the
 * first call takes effect. The result combines the reduced aggregate, the processed-object count
 * and a snapshot of the errors.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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
    private final CompletableFuture<MaintenanceOperationResult> future = new CompletableFuture<>();
    private final ComputeEngineResultAggregator aggregator;
    /**
     * Counted before each attempt, so objects that fail are included in the processed total.
     */
    private final AtomicLong objectCount = new AtomicLong();
    private final CatalogComputeEngineOperationContext operationContext;
    private final Iterator<MaintenanceOperationObject> objectIterator;

    /**
     * Created lazily on the first failure and guarded by this object's monitor, because run is
     * called concurrently; it stays null while no error is recorded.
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
            Map<String, String> engineConfig) {

        this.maxErrors = maxErrors;
        this.session = session;
        this.principal = principal;
        this.operationFactory = operationFactory;
        this.tableService = tableService;

        this.aggregator = operationFactory.createResultAggregator();
        // A null engine config is replaced by an empty map, so the context always carries a map.
        this.operationContext = new CatalogComputeEngineOperationContext(
                principal.name(),
                operationId,
                engineConfig != null ? engineConfig : Map.of());

        if (target.objectGroup().isPresent()) {
            // Group members are fetched lazily in pages of 100, so a large group is not loaded up
            // front.
            this.objectIterator = ObjectGroupIterator.createForOperation(
                    operationFactory,
                    principal,
                    target.objectGroup().get(),
                    objectGroupService,
                    100);
        } else {
            // A target with neither a group nor an object fails here with a VerifyException.
            Verify.verify(target.object().isPresent());
            this.objectIterator = Iterators.singletonIterator(target.object().get());
        }

        // The engine session is released once the operation finishes
        this.future.thenRun(session::close);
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
            // A failing object does not stop the run; only its message, or its description when
            // it has none, is kept.
            addObjectError(object, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void complete(Throwable exception) {
        // A null exception means normal completion; otherwise its message becomes the result's
        // error. Calls after the first leave the future unchanged, because
        // CompletableFuture.complete succeeds only once, though the result is still built.
        future.complete(createResult(exception != null ? exception.getMessage() : null));
    }

    public UUID engineId() {
        return session.engineId();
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
            // Errors are keyed by catalog.namespace.object, so a repeated failure for the same
            // name replaces the earlier message instead of raising the count.
            objectErrors.put(String.format("%s.%s.%s", object.catalogName(), object.namespaceName(), object.objectName()), error);
            // The limit trips only when it is exceeded: with maxErrors 2, the third distinct error
            // cancels the operation.
            cancel = objectErrors.size() > maxErrors;
        }
        if (cancel) {
            // Completion happens outside the lock, and it runs the future's dependent actions,
            // such as closing the session, on this thread.
            complete(new CancellationException("Maximum number of errors exceeded"));
        }
    }

    private MaintenanceOperationResult createResult(String error) {

        final Map<String, String> objectErrors;
        synchronized (this) {
            // The copy is taken under the lock, so the result holds a fixed snapshot even if
            // running objects add errors afterwards; null is passed when nothing failed.
            objectErrors = (this.objectErrors != null) ? ImmutableMap.copyOf(this.objectErrors) : null;
        }
        return new MaintenanceOperationResult(createFinalResult(aggregator, objectCount.get()), objectErrors, error);
    }

    private static Map<String, String> createFinalResult(ComputeEngineResultAggregator aggregator, long objectCount) {
        Map<String, String> operationResult = aggregator.reduce();
        ImmutableMap.Builder<String, String> res = ImmutableMap.builder();
        res.putAll(operationResult);
        // buildKeepingLast lets this count override any aggregator entry with the same key, where
        // buildOrThrow would reject the duplicate.
        res.put("system.processed-objects", Long.toString(objectCount));
        return res.buildKeepingLast();
    }
}
