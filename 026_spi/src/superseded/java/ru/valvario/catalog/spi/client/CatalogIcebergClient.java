/*
 * Iceberg administration covering catalogs, namespaces inside a catalog and objects inside a
 * namespace, addressed by names in that order. Single-item and mutating calls forward to the
 * shared internal client. Each listAll method loops over the matching paged list call, passing its
 * filters unchanged on every request and swapping only the page token, until a response reports
 * none.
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

    public void updateCatalog(String icebergCatalogName, IcebergCatalogUpdateRequest request) {
        delegate.updateIcebergCatalog(icebergCatalogName, request);
    }

    public void deleteCatalog(String icebergCatalogName) {
        delegate.deleteIcebergCatalog(icebergCatalogName);
    }

    public IcebergCatalogInfo getCatalog(String icebergCatalogName) {
        return delegate.getIcebergCatalog(icebergCatalogName);
    }

    public IcebergCatalogListResponse listCatalogs(ResultPage page) {
        return delegate.listIcebergCatalogs(page);
    }

    /**
     * Gathers every catalog. The first request has no token, each later one carries the previous
     * response's next-page token, and the loop stops when that token is null.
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

    /**
     * An empty catalogName is forwarded as is, and the delegate decides what scope that implies.
     */
    public IcebergNamespaceListResponse listNamespaces(Optional<String> catalogName, ResultPage page) {
        return delegate.listIcebergNamespaces(catalogName, page);
    }

    /**
     * Uses the same paging loop as listAllCatalogs. The catalog filter stays fixed across pages,
     * so each token is sent back with the same query that produced it.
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

    /**
     * Each filter is optional and forwarded unchanged, and the delegate interprets combinations of
     * them.
     */
    public IcebergObjectListResponse listObjects(Optional<String> catalogName, Optional<String> namespaceName, Optional<String> objectType, ResultPage page) {
        return delegate.listIcebergObjects(catalogName, namespaceName, objectType, page);
    }

    /**
     * Pages through objects with all three filters held constant. For example, pages of 100 and 37
     * items yield a 137-item list, and the second response's null token ends the loop.
     */
    public List<IcebergObjectInfo> listAllObjects(Optional<String> catalogName, Optional<String> namespaceName, Optional<String> objectType) {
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
     * Forwards the catalog name and request in one call, with no ResultPage and no paging loop.
     */
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(
            String catalogName, IcebergMaterializedViewForRewriteListRequest request
    ) {
        return delegate.listMaterializedViewsForRewrite(catalogName, request);
    }
}
