/*
 * Forwards Iceberg catalog, namespace and object operations to the shared internal client. Single
 * calls pass their arguments straight through. Each listAll method repeats its paged listing,
 * feeding every response's next-page token into the following request until none comes back, and
 * collects all pages' items into one ArrayList. Optional catalog, namespace and object-type
 * arguments go to the delegate unchanged on every page. Materialized-view rewrite and CTE reuse
 * queries are scoped by catalog name and are never paged here.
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
     * Returns void, so a caller learns the outcome of the check only through whatever the delegate
     * throws.
     */
    public void checkCatalog(String catalogName) { delegate.checkIcebergCatalog(catalogName); }

    public IcebergCatalogListResponse listCatalogs(ResultPage page) {
        return delegate.listIcebergCatalogs(page);
    }

    /**
     * Uses the same drain loop as the other listAll methods: a null token first, no page size, and
     * a stop once getNextPageToken returns null.
     */
    public List<IcebergCatalogInfo> listAllCatalogs() {
        var res = new ArrayList<IcebergCatalogInfo>();

        String nextPageToken = null;

        do {
            var response = listCatalogs(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    public IcebergNamespaceInfo getNamespace(String catalogName, String namespaceName) {
        return delegate.getIcebergNamespace(catalogName, namespaceName);
    }

    public IcebergNamespaceListResponse listNamespaces(Optional<String> catalogName,
                                                       ResultPage page) {
        return delegate.listIcebergNamespaces(catalogName, page);
    }

    /**
     * The same catalogName goes with every page request, so each token is sent back with the
     * filter that produced it.
     */
    public List<IcebergNamespaceInfo> listAllNamespaces(Optional<String> catalogName) {
        var res = new ArrayList<IcebergNamespaceInfo>();

        String nextPageToken = null;

        do {
            var response = listNamespaces(catalogName, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    public IcebergObjectInfo getObject(String catalogName, String namespaceName, String objectName) {
        return delegate.getIcebergObject(catalogName, namespaceName, objectName);
    }

    public IcebergObjectListResponse listObjects(Optional<String> catalogName, Optional<String> namespaceName,
                                                 Optional<String> objectType, ResultPage page) {
        return delegate.listIcebergObjects(catalogName, namespaceName, objectType, page);
    }

    /**
     * Search has no listAll counterpart; callers page through the results themselves with
     * ResultPage.
     */
    public IcebergObjectListResponse searchObjects(String search, Optional<String> objectType, ResultPage page) {
        return delegate.searchIcebergObjects(search, objectType, page);
    }

    /**
     * All three filters are resent unchanged with each page. For example, a present catalog with
     * empty namespace and type, over two pages, makes two listObjects calls with identical
     * filters, first with an empty token and then with the first page's token.
     */
    public List<IcebergObjectInfo> listAllObjects(Optional<String> catalogName, Optional<String> namespaceName,
                                                   Optional<String> objectType) {
        var res = new ArrayList<IcebergObjectInfo>();

        String nextPageToken = null;

        do {
            var response = listObjects(catalogName, namespaceName, objectType, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    /**
     * The catalog name and request body are forwarded untouched, and one call returns the
     * delegate's whole response.
     */
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(String catalogName,
                                                                                         IcebergMaterializedViewForRewriteListRequest request) {
        return delegate.listMaterializedViewsForRewrite(catalogName, request);
    }

    /**
     * Like the rewrite listing, this returns a single delegate response for the given catalog with
     * no paging.
     */
    public IcebergCteTableForReuseResponse getCteTableForReuse(String catalogName,
                                                               IcebergCteTableForReuseRequest request) {
        return delegate.getCteTableForReuse(catalogName, request);
    }
}
