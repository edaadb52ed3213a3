/*
 * Wraps maintenance-operation calls on the shared InternalCatalogClient. Start takes a request and
 * returns a response, cancel and get address an operation by UUID, and listing comes in
 * single-page and all-pages forms. Every method forwards to the delegate unchanged.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;
import ru.valvario.catalog.spi.model.MaintenanceOperationListResponse;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartResponse;

public class CatalogMaintenanceClient
{
    private final InternalCatalogClient delegate;

    public CatalogMaintenanceClient(InternalCatalogClient delegate)
    {
        this.delegate = delegate;
    }

    public MaintenanceOperationStartResponse startOperation(MaintenanceOperationStartRequest request)
    {
        return delegate.startMaintenanceOperation(request);
    }

    public void cancelOperation(UUID operationId)
    {
        delegate.cancelMaintenanceOperation(operationId);
    }

    public MaintenanceOperationInfo getOperation(UUID operationId)
    {
        return delegate.getMaintenanceOperation(operationId);
    }

    public MaintenanceOperationListResponse listOperations(ResultPage page)
    {
        return delegate.listMaintenanceOperations(page);
    }

    /**
     * Starts with no token, follows each returned token, and stops when a response gives null. The
     * page size stays empty on every request. At least one call is always made, so an empty result
     * still costs one request.
     */
    public List<MaintenanceOperationInfo> listAllOperations()
    {
        List<MaintenanceOperationInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            MaintenanceOperationListResponse response = listOperations(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }
}
