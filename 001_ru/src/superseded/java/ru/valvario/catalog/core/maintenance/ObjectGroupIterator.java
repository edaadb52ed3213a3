/*
 * Supplies the objects of an object group to a maintenance operation as a lazy iterator. Each
 * ObjectGroupIterator gives its parent ResultPageIterator a callback that fetches one page of
 * group members of a single object type from the object group service. The callback carries the
 * page token from one request to the next. createForOperation builds one such iterator for each
 * object type the operation supports and chains them, so pages are requested only as the consumer
 * advances.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.ResultPageIterator;
import ru.valvario.catalog.core.objectgroup.ObjectGroupObjectDetailsListResultForMaintenance;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;

class ObjectGroupIterator extends ResultPageIterator<MaintenanceOperationObject> {

    ObjectGroupIterator(
            AuthenticatedPrincipal principal,
            MaintenanceOperationObjectGroup objectGroup,
            ValvaRioIcebergObjectType type,
            ObjectGroupService objectGroupService,
            int pageSize) {

        super(resultPage -> {
            // Only the page token is taken from the requested page; the second argument to
            // fromQueryParams is passed as null.
            ObjectGroupObjectDetailsListResultForMaintenance result = objectGroupService.listObjectsForMaintenance(
                    principal,
                    objectGroup.objectGroupName(),
                    objectGroup.objectGroupId(),
                    type,
                    ResultPage.fromQueryParams(resultPage.pageToken().orElse(null), null));

            return new PageData<>(result.items(), result.nextPageToken(), result.prevPageToken());
        }, pageSize);
    }

    static Iterator<MaintenanceOperationObject> createForOperation(
            CatalogComputeEngineOperationFactory operationFactory,
            AuthenticatedPrincipal principal,
            MaintenanceOperationObjectGroup objectGroup,
            ObjectGroupService objectGroupService,
            int pageSize) {
        List<Iterator<MaintenanceOperationObject>> iterators = new ArrayList<>();
        // One paged iterator per object type supported by the operation
        for (var engineType : operationFactory.supportedObjectTypes()) {
            // The switch expression has no default, so a new engine type constant needs a case
            // here before this compiles.
            var type = switch (engineType) {
                case ICEBERG_TABLE -> ValvaRioIcebergObjectType.TABLE;
                case ICEBERG_VALVARIO_MATERIALIZED_VIEW -> ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW;
            };
            iterators.add(new ObjectGroupIterator(principal, objectGroup, type, objectGroupService, pageSize));
        }
        // concat walks the iterators in the order supportedObjectTypes returned them, finishing
        // one type before it starts the next.
        return Iterators.concat(iterators.iterator());
    }
}
