/*
 * Principal management for the catalog. Single-principal calls forward to the shared internal
 * client. listAllPrincipals gathers the full listing by following next-page tokens across repeated
 * listPrincipals calls.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.PrincipalCreateRequest;
import ru.valvario.catalog.spi.model.PrincipalInfo;
import ru.valvario.catalog.spi.model.PrincipalListResponse;
import ru.valvario.catalog.spi.model.PrincipalUpdateRequest;

public class CatalogPrincipalClient {
    private final InternalCatalogClient delegate;

    public CatalogPrincipalClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    public void createPrincipal(PrincipalCreateRequest request) {
        delegate.createPrincipal(request);
    }

    public void updatePrincipal(String principalName, PrincipalUpdateRequest request) {
        delegate.updatePrincipal(principalName, request);
    }

    public void deletePrincipal(String principalName) {
        delegate.deletePrincipal(principalName);
    }

    public PrincipalInfo getPrincipal(String principalName) {
        return delegate.getPrincipal(principalName);
    }

    /**
     * The optional principalType filter is forwarded exactly as given.
     */
    public PrincipalListResponse listPrincipals(Optional<String> principalType, ResultPage page) {
        return delegate.listPrincipals(principalType, page);
    }

    /**
     * The type filter is reused for every page and only the token changes. It starts absent, then
     * is taken from each response until one comes back null. Items keep page order.
     */
    public List<PrincipalInfo> listAllPrincipals(Optional<String> principalType) {
        var res = new ArrayList<PrincipalInfo>();
        String nextPageToken = null;
        do {
            var response = listPrincipals(principalType, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            // At least one request is made, even when nothing matches.
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }
}
