/*
 * Runs one maintenance job over either a single object or every object of an object group, and
 * reports its outcome through a future. An executor pulls objects from objectIterator, calls run
 * for each, and then calls complete. Each run calls the table service and feeds the result map to
 * an aggregator, or records a per-object error. When errors exceed maxErrors, or when cancel is
 * called, the future is completed early with a cancellation message. The future's result combines
 * the aggregated output, the processed-object count, the per-object errors and any overall error.
 * Completing the future also closes the engine session.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Collections;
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

class MaintenanceOperation
        implements MaintenanceOperationExecutor.Operation
{
    /**
     * Operation is cancelled once the number of distinct failed objects is strictly greater than
     * this.
     */
    private final int maxErrors;
    private final ComputeEngineSession session;
    private final AuthenticatedPrincipal principal;
    private final CatalogComputeEngineOperationFactory operationFactory;
    private final IcebergTableService tableService;

    private final CompletableFuture<MaintenanceOperationResult> future = new CompletableFuture<>();
    private final ComputeEngineResultAggregator aggregator;
    private final AtomicLong objectCount = new AtomicLong();
    private final CatalogComputeEngineOperationContext operationContext;
    private final Iterator<MaintenanceOperationObject> objectIterator;

    /**
     * Created only on the first failure and guarded by this object's monitor, because run may be
     * called from several threads; stays null when no object failed.
     */
    private Map<String, String> objectErrors;

    public MaintenanceOperation(
            final int maxErrors,
            final ComputeEngineSession session,
            final AuthenticatedPrincipal principal,
            final UUID operationId,
            final CatalogComputeEngineOperationFactory operationFactory,
            final ObjectGroupService objectGroupService,
            final IcebergTableService tableService,
            final MaintenanceOperationTarget target,
            final Map<String, String> engineConfig)
    {
        this.maxErrors = maxErrors;
        this.session = session;
        this.principal = principal;
        this.operationFactory = operationFactory;
        this.tableService = tableService;
        this.aggregator = operationFactory.createResultAggregator();
        // A null engine config becomes an empty map, so the context never carries null.
        this.operationContext = new CatalogComputeEngineOperationContext(operationId, engineConfig != null ? engineConfig : Map.of());

        if (target.objectGroup().isPresent())
        {
            // Group objects are fetched 100 at a time across every object type the operation
            // factory supports.
            this.objectIterator = ObjectGroupIterator.createForOperation(
                operationFactory,
                principal,
                target.objectGroup().get(),
                objectGroupService,
                100);
        }
        else
        {
            // A target must name either a group or a single object; with neither, this throws
            // VerifyException.
            Verify.verify(target.object().isPresent());
            this.objectIterator = Iterators.singletonIterator(target.object().get());
        }

        // Registered once here, so the session closes after the first completion of the future,
        // whatever path caused it.
        this.future.thenRun(session::close);
    }

    @Override
    public CompletableFuture<MaintenanceOperationResult> future()
    {
        return future;
    }

    @Override
    public Iterator<MaintenanceOperationObject> objectIterator()
    {
        return objectIterator;
    }

    @Override
    public void run(final MaintenanceOperationObject object)
    {
        // Counted before the call, so failed objects are included in the processed-objects figure.
        this.objectCount.incrementAndGet();

        try
        {
            final Map<String, String> result = this.tableService.executeTableMaintenanceOperation(
                this.principal,
                object.catalogName(),
                object.namespaceName(),
                object.objectName(),
                object.objectId(),
                this.operationFactory,
                this.operationContext);

            this.aggregator.addResult(result);
        }
        catch (final Exception e)
        {
            // Any exception on one object is recorded and processing continues; only the error
            // count can stop the operation.
            addObjectError(object, e.getMessage());
        }
    }

    @Override
    public void complete(final Throwable exception)
    {
        // CompletableFuture keeps only its first completion, so later calls (such as the
        // executor's normal complete after an error-limit cancellation) leave the first result in
        // place.
        this.future.complete(createResult(exception != null ? exception.getMessage() : null));
    }

    public UUID engineId()
    {
        return this.session.engineId();
    }

    public void cancel(final String reason)
    {
        complete(new CancellationException(reason));
    }

    /**
     * Errors are keyed by "catalog.namespace.object", so a repeated failure on the same object
     * overwrites its entry and does not move the count toward the limit.
     */
    private void addObjectError(final MaintenanceOperationObject object, final String error)
    {
        final boolean cancel;
        synchronized (this)
        {
            if (this.objectErrors == null)
            {
                this.objectErrors = new HashMap<>();
            }

            this.objectErrors.put("%s.%s.%s".formatted(object.catalogName(), object.namespaceName(), object.objectName()), error);
            // With maxErrors 3, the fourth distinct failed object sets cancel to true.
            cancel = this.objectErrors.size() > this.maxErrors;
        }

        // complete runs outside the lock so that building the result, which takes the same lock
        // again, runs after the monitor has been released.
        if (cancel)
        {
            complete(new CancellationException("Maximum number of errors exceeded"));
        }
    }

    private MaintenanceOperationResult createResult(final String error)
    {
        final Map<String, String> objectErrors;
        synchronized (this)
        {
            // Copied under the lock so that later failures do not change the map handed to the
            // result.
            objectErrors = this.objectErrors != null ? Collections.unmodifiableMap(new HashMap<>(this.objectErrors)) : null;
        }

        return new MaintenanceOperationResult(
            createFinalResult(this.aggregator, this.objectCount.get()),
            objectErrors,
            error);
    }

    private static Map<String, String> createFinalResult(final ComputeEngineResultAggregator aggregator, final long objectCount)
    {
        final Map<String, String> operationResult = aggregator.reduce();
        final ImmutableMap.Builder<String, String> res = ImmutableMap.builder();
        res.putAll(operationResult);
        // buildKeepingLast lets this counter replace any aggregator entry that has the same key
        // instead of throwing.
        res.put("system.processed-objects", Long.toString(objectCount));

        return res.buildKeepingLast();
    }
}
