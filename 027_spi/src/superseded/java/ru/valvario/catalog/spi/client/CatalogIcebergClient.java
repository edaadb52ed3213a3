/*
 * Facade over InternalCatalogClient for Iceberg catalogs, their namespaces and their objects, plus
 * two request-and-response queries run against a named catalog. Single-item calls pass their names
 * through unchanged. Each of the three list methods has an all-pages companion that calls it again
 * and again, carrying the response's next page token forward in a fresh ResultPage with no page
 * size. These companions keep the filter arguments the same on every page and stop when no token
 * comes back.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.IcebergCatalogCreateRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogUpdateRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseResponse;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListRequest;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergNamespaceInfo;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;

public class CatalogIcebergClient {
    private final InternalCatalogClient delegate;

    public CatalogIcebergClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    public void createCatalog(IcebergCatalogCreateRequest request) {
        delegate.createIcebergCatalog(request);
    }

    public void updateCatalog(String catalogName, IcebergCatalogUpdateRequest request) {
        delegate.updateIcebergCatalog(catalogName, request);
    }

    public void deleteCatalog(String catalogName) {
        delegate.deleteIcebergCatalog(catalogName);
    }

    public IcebergCatalogInfo getCatalog(String catalogName) {
        return delegate.getIcebergCatalog(catalogName);
    }

    /**
     * Unlike the compute engine and file system checks, this one returns nothing, so any result of
     * the check can only reach the caller as an exception from the delegate.
     */
    public void checkCatalog(String catalogName) {
        delegate.checkIcebergCatalog(catalogName);
    }

    public IcebergCatalogListResponse listCatalogs(ResultPage page) {
        return delegate.listIcebergCatalogs(page);
    }

    /**
     * Pages through listCatalogs from an empty token until getNextPageToken is null, adding each
     * page's items in arrival order.
     */
    public List<IcebergCatalogInfo> listAllCatalogs() {
        List<IcebergCatalogInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            IcebergCatalogListResponse response =
                    listCatalogs(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    public IcebergNamespaceInfo getNamespace(String catalogName, String namespaceName) {
        return delegate.getIcebergNamespace(catalogName, namespaceName);
    }

    /**
     * An empty catalogName passes no catalog restriction to the delegate; a present one is sent
     * through as given.
     */
    public IcebergNamespaceListResponse listNamespaces(Optional<String> catalogName, ResultPage page) {
        return delegate.listIcebergNamespaces(catalogName, page);
    }

    /**
     * The same catalogName Optional is sent with every page, so the token is always used under the
     * filter that produced it.
     */
    public List<IcebergNamespaceInfo> listAllNamespaces(Optional<String> catalogName) {
        List<IcebergNamespaceInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            IcebergNamespaceListResponse response =
                    listNamespaces(catalogName, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    public IcebergObjectInfo getObject(String catalogName, String namespaceName, String objectName) {
        return delegate.getIcebergObject(catalogName, namespaceName, objectName);
    }

    /**
     * Each of the three Optionals is passed on as is; an empty one leaves that criterion unset for
     * the delegate.
     */
    public IcebergObjectListResponse listObjects(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<String> objectType,
            ResultPage page) {
        return delegate.listIcebergObjects(catalogName, namespaceName, objectType, page);
    }

    /**
     * All three filters stay fixed while the token changes each round. Changing any of them
     * partway through would mix tokens from one query with a different query.
     */
    public List<IcebergObjectInfo> listAllObjects(
            Optional<String> catalogName, Optional<String> namespaceName, Optional<String> objectType) {
        List<IcebergObjectInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            IcebergObjectListResponse response = listObjects(
                    catalogName,
                    namespaceName,
                    objectType,
                    new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    /**
     * Not paged; the whole answer comes back in a single response for the given catalog and
     * request.
     */
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(
            String catalogName, IcebergMaterializedViewForRewriteListRequest request) {
        return delegate.listMaterializedViewsForRewrite(catalogName, request);
    }

    public IcebergCteTableForReuseResponse getCteTableForReuse(
            String catalogName, IcebergCteTableForReuseRequest request) {
        return delegate.getCteTableForReuse(catalogName, request);
    }
}
