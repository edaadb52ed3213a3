/*
 * Provides principal create, update, delete, get and list over an InternalCatalogClient, passing
 * each call straight through. One listPrincipals overload leaves the activity filter unset, and
 * listAllPrincipals gathers every page into one list by repeating the list call with the last
 * returned page token.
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

    public CatalogPrincipalClient(InternalCatalogClient client) {
        this.delegate = client;
    }

    // Principal API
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

    public PrincipalListResponse listPrincipals(Optional<String> principalType, Optional<Boolean> active,
                                                ResultPage page) {
        return delegate.listPrincipals(principalType, active, page);
    }

    /**
     * Passes Optional.empty() for active, leaving the activity filter unset.
     */
    public PrincipalListResponse listPrincipals(Optional<String> principalType, ResultPage page) {
        return delegate.listPrincipals(principalType, Optional.empty(), page);
    }

    public List<PrincipalInfo> listAllPrincipals(Optional<String> principalType) {
        List<PrincipalInfo> res = new ArrayList<>();
        // null marks the first request; Optional.ofNullable turns it into an empty token, so the
        // first page is requested without one.
        String nextPageToken = null;
        // Follow page tokens until the server returns no further page
        do {
            // Page size stays empty on every request. For example, three pages of 2, 2 and 1 items
            // append 5 principals in server order.
            PrincipalListResponse response = listPrincipals(principalType, Optional.empty(),
                    new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            // Only a null token ends the loop, so a page with no items but a non-null token still
            // triggers another request.
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }
}
