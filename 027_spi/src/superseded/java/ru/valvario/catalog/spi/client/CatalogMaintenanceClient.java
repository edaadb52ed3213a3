/*
 * Facade over InternalCatalogClient for maintenance work of two kinds: operations, addressed by
 * UUID, and jobs, addressed by name. Each list call has a one-argument overload that passes an
 * empty filter to the two-argument form, which forwards page and filter to the delegate.
 * listAllOperations and listAllJobs use the unfiltered overloads and follow next page tokens until
 * none is returned, so they always collect the whole unfiltered set.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.MaintenanceJobCreateRequest;
import ru.valvario.catalog.spi.model.MaintenanceJobInfo;
import ru.valvario.catalog.spi.model.MaintenanceJobListResponse;
import ru.valvario.catalog.spi.model.MaintenanceJobUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;
import ru.valvario.catalog.spi.model.MaintenanceOperationListResponse;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartResponse;

public class CatalogMaintenanceClient {
    private final InternalCatalogClient delegate;

    public CatalogMaintenanceClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Starting returns a response, while cancel and get take an operation UUID, so the caller must
     * obtain that id before it can act on the operation.
     */
    public MaintenanceOperationStartResponse startOperation(MaintenanceOperationStartRequest request) {
        return delegate.startMaintenanceOperation(request);
    }

    public void cancelOperation(UUID operationId) {
        delegate.cancelMaintenanceOperation(operationId);
    }

    public MaintenanceOperationInfo getOperation(UUID operationId) {
        return delegate.getMaintenanceOperation(operationId);
    }

    /**
     * Equivalent to calling the filtered overload with Optional.empty(), so no filter map is sent.
     */
    public MaintenanceOperationListResponse listOperations(ResultPage page) {
        return listOperations(page, Optional.empty());
    }

    /**
     * The filter is a free-form map passed through to the delegate without any checking here.
     */
    public MaintenanceOperationListResponse listOperations(
            ResultPage page, Optional<Map<String, Object>> filter) {
        return delegate.listMaintenanceOperations(page, filter);
    }

    /**
     * Goes through the unfiltered overload, so there is no way to apply a filter while collecting
     * every page. Starts with an empty token and stops when getNextPageToken is null.
     */
    public List<MaintenanceOperationInfo> listAllOperations() {
        List<MaintenanceOperationInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            MaintenanceOperationListResponse response =
                    listOperations(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    public void createJob(MaintenanceJobCreateRequest request) {
        delegate.createMaintenanceJob(request);
    }

    public void updateJob(String jobName, MaintenanceJobUpdateRequest request) {
        delegate.updateMaintenanceJob(jobName, request);
    }

    public void deleteJob(String jobName) {
        delegate.deleteMaintenanceJob(jobName);
    }

    public MaintenanceJobInfo getJob(String jobName) {
        return delegate.getMaintenanceJob(jobName);
    }

    /**
     * Same pattern as listOperations: delegates to the filtered form with Optional.empty().
     */
    public MaintenanceJobListResponse listJobs(ResultPage page) {
        return listJobs(page, Optional.empty());
    }

    public MaintenanceJobListResponse listJobs(ResultPage page, Optional<Map<String, Object>> filter) {
        return delegate.listMaintenanceJobs(page, filter);
    }

    /**
     * Collects every job page by page with no filter and no page size, stopping when the
     * response's next page token is null.
     */
    public List<MaintenanceJobInfo> listAllJobs() {
        List<MaintenanceJobInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            MaintenanceJobListResponse response =
                    listJobs(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }
}
