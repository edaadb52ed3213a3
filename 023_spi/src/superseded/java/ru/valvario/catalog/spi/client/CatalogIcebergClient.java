/*
 * Exposes Iceberg catalog, namespace and object operations by forwarding each call unchanged to
 * the shared InternalCatalogClient; the class holds no other state. The single-page list methods
 * take a ResultPage from the caller and return the raw response along with its next-page token.
 * The listAll variants drive those methods in a loop: they request with no token, feed each
 * returned token back until it comes back null, and join the items in page order. Ownership grants
 * use a separate delegate call for each level: catalog, namespace and object.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.IcebergCatalogCreateRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogGrantOwnershipRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogUpdateRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseResponse;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListRequest;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergNamespaceGrantOwnershipRequest;
import ru.valvario.catalog.spi.model.IcebergNamespaceInfo;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectGrantOwnershipRequest;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;

public class CatalogIcebergClient
{
    private final InternalCatalogClient delegate;

    public CatalogIcebergClient(InternalCatalogClient delegate)
    {
        this.delegate = delegate;
    }

    public void createCatalog(IcebergCatalogCreateRequest request)
    {
        delegate.createIcebergCatalog(request);
    }

    public void updateCatalog(String catalogName, IcebergCatalogUpdateRequest request)
    {
        delegate.updateIcebergCatalog(catalogName, request);
    }

    public void deleteCatalog(String catalogName)
    {
        delegate.deleteIcebergCatalog(catalogName);
    }

    public IcebergCatalogInfo getCatalog(String catalogName)
    {
        return delegate.getIcebergCatalog(catalogName);
    }

    public void checkCatalog(String catalogName)
    {
        delegate.checkIcebergCatalog(catalogName);
    }

    public void grantCatalogOwnership(String catalogName, IcebergCatalogGrantOwnershipRequest request)
    {
        delegate.grantIcebergCatalogOwnership(catalogName, request);
    }

    /**
     * Returns one page only; the caller reads getNextPageToken from the response to continue.
     */
    public IcebergCatalogListResponse listCatalogs(ResultPage page)
    {
        return delegate.listIcebergCatalogs(page);
    }

    /**
     * Collects every catalog across pages. Trace: the first call sends no token. If the response
     * carries token t1, the next call sends t1. When a response returns a null token, the loop
     * adds that page's items and stops.
     */
    public List<IcebergCatalogInfo> listAllCatalogs()
    {
        List<IcebergCatalogInfo> res = new ArrayList<>();
        // Starting at null makes Optional.ofNullable produce an empty token, so the first request
        // carries no token.
        String nextPageToken = null;
        // The do-while always sends at least one request, so when a page has no items its empty
        // list is still added and the result can be empty.
        do {
            // The page size is left empty on every request, so no size is sent with any page.
            IcebergCatalogListResponse response = listCatalogs(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }

    public void grantNamespaceOwnership(String catalogName, String namespaceName, IcebergNamespaceGrantOwnershipRequest request)
    {
        delegate.grantIcebergNamespaceOwnership(catalogName, namespaceName, request);
    }

    public IcebergNamespaceInfo getNamespace(String catalogName, String namespaceName)
    {
        return delegate.getIcebergNamespace(catalogName, namespaceName);
    }

    /**
     * The optional catalog filter and the page are passed through to the delegate unchanged.
     */
    public IcebergNamespaceListResponse listNamespaces(Optional<String> catalogName, ResultPage page)
    {
        return delegate.listIcebergNamespaces(catalogName, page);
    }

    /**
     * Uses the same token loop as listAllCatalogs and keeps the catalog filter fixed on every
     * page, so only the token changes between requests.
     */
    public List<IcebergNamespaceInfo> listAllNamespaces(Optional<String> catalogName)
    {
        List<IcebergNamespaceInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            IcebergNamespaceListResponse response = listNamespaces(catalogName, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }

    public void grantObjectOwnership(String catalogName, String namespaceName, String objectName, IcebergObjectGrantOwnershipRequest request)
    {
        delegate.grantIcebergObjectOwnership(catalogName, namespaceName, objectName, request);
    }

    public IcebergObjectInfo getObject(String catalogName, String namespaceName, String objectName)
    {
        return delegate.getIcebergObject(catalogName, namespaceName, objectName);
    }

    /**
     * The three optional filters and the page are passed through unchanged; nothing is checked
     * here.
     */
    public IcebergObjectListResponse listObjects(Optional<String> catalogName, Optional<String> namespaceName, Optional<String> objectType, ResultPage page)
    {
        return delegate.listIcebergObjects(catalogName, namespaceName, objectType, page);
    }

    /**
     * Repeats the token loop with all three filters held fixed across pages. For example, tokens
     * t1, t2 and then null give three calls, with their items appended in that order.
     */
    public List<IcebergObjectInfo> listAllObjects(Optional<String> catalogName, Optional<String> namespaceName, Optional<String> objectType)
    {
        List<IcebergObjectInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            IcebergObjectListResponse response = listObjects(catalogName, namespaceName, objectType, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }

    /**
     * Scoped by catalog name and not paged through ResultPage; the delegate's response is returned
     * as is.
     */
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(String catalogName, IcebergMaterializedViewForRewriteListRequest request)
    {
        return delegate.listMaterializedViewsForRewrite(catalogName, request);
    }

    /**
     * Also scoped by catalog name, with the request and response passed straight through.
     */
    public IcebergCteTableForReuseResponse getCteTableForReuse(String catalogName, IcebergCteTableForReuseRequest request)
    {
        return delegate.getCteTableForReuse(catalogName, request);
    }
}
