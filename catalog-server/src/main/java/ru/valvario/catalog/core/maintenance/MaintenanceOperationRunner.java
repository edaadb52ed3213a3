/*
 * Runs one maintenance operation against either a single object or every object of an object
 * group, passing each object's result map to the factory's aggregator and completing a future with
 * the reduced result plus a processed-object count. run() does the work on the calling thread,
 * while cancel() may complete the same future from another thread. Each loop checks
 * future.isDone(), so a cancellation stops processing at the next object or page. The compute
 * engine session is closed when run() ends, whether it succeeded, failed or was cancelled.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;

import io.airlift.concurrent.SetThreadName;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import ru.valvario.catalog.core.computeengine.ComputeEngineSession;
import ru.valvario.catalog.core.objectgroup.ObjectGroupObjectDetailsListResultForMaintenance;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationContext;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationObjectType;
import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;

public class MaintenanceOperationRunner
    implements Runnable {

    private final ComputeEngineSession session;
    private final AuthenticatedPrincipal principal;
    private final UUID operationId;
    private final CatalogComputeEngineOperationFactory operationFactory;
    private final ObjectGroupService objectGroupService;
    private final IcebergTableService tableService;
    private final MaintenanceOperationTarget target;
    /**
     * Shared by run() and cancel(). Only the first completion counts, so a result finished after
     * cancel() is discarded and callers see the CancellationException.
     */
    private final CompletableFuture<Map<String, String>> future = new CompletableFuture<>();

    public MaintenanceOperationRunner(
        ComputeEngineSession session,
        AuthenticatedPrincipal principal,
        UUID operationId,
        CatalogComputeEngineOperationFactory operationFactory,
        ObjectGroupService objectGroupService,
        IcebergTableService tableService,
        MaintenanceOperationTarget target
    ) {
        this.session = session;
        this.principal = principal;
        this.operationId = operationId;
        this.operationFactory = operationFactory;
        this.objectGroupService = objectGroupService;
        this.tableService = tableService;
        this.target = target;
    }

    @Override
    public void run() {
        // The thread carries the operation id and factory name while it runs, and its previous
        // name is restored when the block exits.
        try (
            SetThreadName ignore = new SetThreadName(
                "maintenance-" + operationId + "-" + operationFactory.name()
            )
        ) {
            ComputeEngineResultAggregator aggregator = operationFactory.createResultAggregator();
            long objectCount = runInternal(aggregator);
            Map<String, String> finalResult = createFinalResult(aggregator, objectCount);
            future.complete(finalResult);
        } catch (Throwable e) {
            future.completeExceptionally(e);
        } finally {
            session.close();
        }
    }

    private static Map<String, String> createFinalResult(
        ComputeEngineResultAggregator aggregator,
        long objectCount
    ) {
        Map<String, String> operationResult = aggregator.reduce();
        ImmutableMap.Builder<String, String> res = ImmutableMap.builder();
        res.putAll(operationResult);
        // The count goes under a fixed key. buildKeepingLast lets it replace an aggregator entry
        // with the same key instead of throwing on the duplicate. For example, {files-removed=12}
        // with 3 objects gives {files-removed=12, system.processed-objects=3}.
        res.put("system.processed-objects", Long.toString(objectCount));
        return res.buildKeepingLast();
    }

    private long runInternal(
        ComputeEngineResultAggregator aggregator
    ) {
        CatalogComputeEngineOperationContext operationContext =
            new CatalogComputeEngineOperationContext(principal.name(), operationId, Map.of());
        // If both an object group and an object are set, the group wins. If neither is set, Verify
        // throws VerifyException, which run() records in the future.
        if (target.objectGroup().isPresent()) {
            return processObjectGroup(
                operationContext,
                target.objectGroup().get(),
                aggregator
            );
        }
        Verify.verify(target.object().isPresent());
        processObject(
            operationContext,
            target.object().get(),
            aggregator
        );
        // A single target reports 1 even when processObject returned early because the future was
        // already done.
        return 1;
    }

    private long processObjectGroup(
        CatalogComputeEngineOperationContext operationContext,
        MaintenanceOperationObjectGroup objectGroup,
        ComputeEngineResultAggregator aggregator
    ) {
        long counter = 0;
        // The types come from a HashSet, so the order in which they are visited is not defined.
        // Cancellation is checked before each type starts.
        for (ValvaRioIcebergObjectType type : objectTypes(operationFactory)) {
            if (future.isDone()) {
                break;
            }
            counter += processObjectGroup(
                operationContext,
                objectGroup,
                type,
                aggregator
            );
        }
        return counter;
    }

    private long processObjectGroup(
        CatalogComputeEngineOperationContext operationContext,
        MaintenanceOperationObjectGroup objectGroup,
        ValvaRioIcebergObjectType type,
        ComputeEngineResultAggregator aggregator
    ) {
        long counter = 0;
        // A null token asks for the first page. The loop follows each returned token until the
        // service returns null or the future completes, and an empty page that still carries a
        // token is followed too.
        String nextPageToken = null;
        do {
            ObjectGroupObjectDetailsListResultForMaintenance result =
                objectGroupService.listObjectsForMaintenance(
                    principal,
                    objectGroup.objectGroupName(),
                    objectGroup.objectGroupId(),
                    type,
                    ResultPage.fromQueryParams(nextPageToken, null)
                );
            counter += processObjectGroupItems(
                operationContext,
                result.items(),
                aggregator
            );
            nextPageToken = result.nextPageToken();
        } while (nextPageToken != null && !future.isDone());
        return counter;
    }

    private long processObjectGroupItems(
        CatalogComputeEngineOperationContext operationContext,
        List<MaintenanceOperationObject> objects,
        ComputeEngineResultAggregator aggregator
    ) {
        // Only objects that were handed to processObject are counted. The loop stops at the first
        // object seen after the future completes.
        long counter = 0;
        for (MaintenanceOperationObject object : objects) {
            if (future.isDone()) {
                break;
            }
            processObject(operationContext, object, aggregator);
            ++counter;
        }
        return counter;
    }

    private void processObject(
        CatalogComputeEngineOperationContext operationContext,
        MaintenanceOperationObject object,
        ComputeEngineResultAggregator aggregator
    ) {
        // Repeats the check because runInternal calls this directly for single-object targets,
        // bypassing the group loops.
        if (future.isDone()) {
            return;
        }
        // A blocking call for each object. If it throws, the exception reaches run() and fails the
        // whole operation, and the remaining objects are not processed.
        Map<String, String> result = tableService.executeTableMaintenanceOperation(
            principal,
            object.catalogName(),
            object.namespaceName(),
            object.objectName(),
            object.objectId(),
            operationFactory,
            operationContext
        );
        aggregator.addResult(result);
    }

    public Optional<UUID> engineOwnerId() {
        // The engine owner id comes from the session, while ownerId below is the id of the
        // principal who started this run.
        return session.engineOwnerId();
    }

    public UUID ownerId() {
        return principal.id();
    }

    /**
     * This does not interrupt the thread, so a table operation already in progress finishes and
     * later work is skipped. It has no effect once the future is already complete.
     */
    public void cancel(String reason) {
        future.completeExceptionally(new CancellationException(reason));
    }

    public CompletableFuture<Map<String, String>> future() {
        return future;
    }

    private static Set<ValvaRioIcebergObjectType> objectTypes(
        CatalogComputeEngineOperationFactory operationFactory
    ) {
        // The set collapses duplicates, so each catalog type is listed only once. The switch has
        // no default branch, so it must name every engine object type constant.
        Set<ValvaRioIcebergObjectType> res = new HashSet<>();
        for (CatalogComputeEngineOperationObjectType engineType : operationFactory.supportedObjectTypes()) {
            ValvaRioIcebergObjectType objectType = switch (engineType) {
                case ICEBERG_TABLE -> ValvaRioIcebergObjectType.TABLE;
                case ICEBERG_VALVARIO_MATERIALIZED_VIEW ->
                    ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW;
            };
            res.add(objectType);
        }
        return res;
    }
}
