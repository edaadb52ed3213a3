/*
 * Access-token operations for a catalog client. Each single call forwards to the shared internal
 * client. listAllAccessTokens builds a complete list by fetching page after page until no
 * next-page token comes back.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.AccessTokenCreateRequest;
import ru.valvario.catalog.spi.model.AccessTokenCreateResponse;
import ru.valvario.catalog.spi.model.AccessTokenCreateTemporaryResponse;
import ru.valvario.catalog.spi.model.AccessTokenInfo;
import ru.valvario.catalog.spi.model.AccessTokenListResponse;

public class CatalogAccessTokenClient {
    private final InternalCatalogClient delegate;

    public CatalogAccessTokenClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String subject) {
        return delegate.createTemporaryAccessToken(subject);
    }

    public AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request) {
        return delegate.createAccessToken(request);
    }

    public void deleteAccessToken(String accessTokenId) {
        delegate.deleteAccessToken(accessTokenId);
    }

    public AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage resultPage) {
        return delegate.listAccessTokens(principalName, resultPage);
    }

    /**
     * Collects every page for the optional principal filter. The first request carries no token,
     * and each later one passes the token from the previous response. Page size is left empty on
     * every request, so the delegate's own sizing applies.
     */
    public List<AccessTokenInfo> listAllAccessTokens(Optional<String> principal) {
        var res = new ArrayList<AccessTokenInfo>();
        String nextPageToken = null;
        do {
            var response = listAccessTokens(principal, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            // Only a null token stops the loop, so at least one request is always made, even when
            // nothing matches.
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }
}
