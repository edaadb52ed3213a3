/*
 * Manages compute engines by name through the shared InternalCatalogClient. Most methods forward
 * to a matching engine call on the delegate, but ownership transfer goes through the delegate's
 * generic grantOwnership, which takes a Securable naming the target. listAllEngines pages through
 * engines by following next-page tokens until one comes back null.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.ComputeEngineCheckResponse;
import ru.valvario.catalog.spi.model.ComputeEngineCreateRequest;
import ru.valvario.catalog.spi.model.ComputeEngineGrantOwnershipRequest;
import ru.valvario.catalog.spi.model.ComputeEngineInfo;
import ru.valvario.catalog.spi.model.ComputeEngineListResponse;
import ru.valvario.catalog.spi.model.ComputeEngineUpdateRequest;
import ru.valvario.catalog.spi.model.GrantOwnershipRequest;
import ru.valvario.catalog.spi.model.Securable;

public class CatalogComputeEngineClient
{
    private final InternalCatalogClient delegate;

    public CatalogComputeEngineClient(InternalCatalogClient delegate)
    {
        this.delegate = delegate;
    }

    public void createEngine(ComputeEngineCreateRequest request)
    {
        delegate.createComputeEngine(request);
    }

    public void updateEngine(String engineName, ComputeEngineUpdateRequest request)
    {
        delegate.updateComputeEngine(engineName, request);
    }

    public void deleteEngine(String engineName)
    {
        delegate.deleteComputeEngine(engineName);
    }

    /**
     * Builds a Securable that carries only the engine name and pairs it with the principal name
     * from the request. Only that principal name is read from the request, so only it reaches the
     * delegate.
     */
    public void grantEngineOwnership(String engineName, ComputeEngineGrantOwnershipRequest request)
    {
        delegate.grantOwnership(new GrantOwnershipRequest(Securable.newBuilder().setComputeEngineName(engineName).build(), request.getPrincipalName()));
    }

    /**
     * Unlike create, update and delete, this returns a check response from the delegate instead of
     * nothing.
     */
    public ComputeEngineCheckResponse checkEngine(String engineName)
    {
        return delegate.checkComputeEngine(engineName);
    }

    public ComputeEngineInfo getEngineInfo(String engineName)
    {
        return delegate.getComputeEngine(engineName);
    }

    public ComputeEngineListResponse listEngines(ResultPage page)
    {
        return delegate.listComputeEngines(page);
    }

    /**
     * The first request has no token, and each returned token is fed back until a null token ends
     * the loop. The page size stays empty, and even an empty listing costs one call.
     */
    public List<ComputeEngineInfo> listAllEngines()
    {
        List<ComputeEngineInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            ComputeEngineListResponse response = listEngines(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }
}
