/*
 * Holds one page of maintenance operation objects in a named catalog, plus tokens for the next and
 * previous pages.
 */
package ru.valvario.catalog.core.objectgroup;

import java.util.List;

import ru.valvario.catalog.core.maintenance.MaintenanceOperationObject;

public record ObjectGroupObjectDetailsListResultForMaintenance(
        String catalogName,
        List<MaintenanceOperationObject> items,
        String nextPageToken,
        String prevPageToken
) {}
