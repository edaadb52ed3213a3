/*
 * Produces the objects of one object group for a maintenance operation by paging through the
 * object group service. Each instance covers one object type; the superclass drives paging by
 * calling the supplied lambda with the current page request and using the returned next and
 * previous tokens. createForOperation builds one such iterator per object type the operation
 * factory supports and chains them, so all objects of the first type are returned before those of
 * the next type.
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
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationObjectType;

class ObjectGroupIterator
        extends ResultPageIterator<MaintenanceOperationObject>
{
    ObjectGroupIterator(
            final AuthenticatedPrincipal principal,
            final MaintenanceOperationObjectGroup objectGroup,
            final ValvaRioIcebergObjectType type,
            final ObjectGroupService objectGroupService,
            final int pageSize)
    {
        // Each page request passes only the page token taken from the superclass's request, or
        // null for the first page, together with the group's name, ID and the object type.
        super(resultPage ->
        {
            final ObjectGroupObjectDetailsListResultForMaintenance result = objectGroupService.listObjectsForMaintenance(
                principal,
                objectGroup.objectGroupName(),
                objectGroup.objectGroupId(),
                type,
                ResultPage.fromQueryParams(resultPage.pageToken().orElse(null), null));
            // The page tokens returned here tell the superclass whether more pages exist and how
            // to ask for them.
            return new PageData<>(result.items(), result.nextPageToken(), result.prevPageToken());
        }, pageSize);
    }

    static Iterator<MaintenanceOperationObject> createForOperation(
            final CatalogComputeEngineOperationFactory operationFactory,
            final AuthenticatedPrincipal principal,
            final MaintenanceOperationObjectGroup objectGroup,
            final ObjectGroupService objectGroupService,
            final int pageSize)
    {
        final List<Iterator<MaintenanceOperationObject>> iterators = new ArrayList<>();

        // The factory's supported types decide which object types are listed. If the factory
        // supports none, the result is an empty iterator.
        for (final CatalogComputeEngineOperationObjectType engineType : operationFactory.supportedObjectTypes())
        {
            // This switch is exhaustive over the engine's object types, so any new engine type
            // fails to compile until it is mapped here.
            final ValvaRioIcebergObjectType type = switch (engineType)
            {
                case ICEBERG_TABLE -> ValvaRioIcebergObjectType.TABLE;
                case ICEBERG_VALVARIO_MATERIALIZED_VIEW -> ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW;
            };

            iterators.add(new ObjectGroupIterator(
                principal,
                objectGroup,
                type,
                objectGroupService,
                pageSize));
        }

        // The concatenated iterator finishes one type-specific iterator before moving to the next
        // one.
        return Iterators.concat(iterators.iterator());
    }
}
