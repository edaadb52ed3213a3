/*
 * Handles access tokens through the shared InternalCatalogClient. It creates temporary tokens in a
 * no-argument form and a subject form, creates tokens from a request, deletes them by id, and
 * lists them with an optional principal filter. Each call forwards to the delegate unchanged, and
 * the class holds no other state.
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

public class CatalogAccessTokenClient
{
    private final InternalCatalogClient delegate;

    public CatalogAccessTokenClient(InternalCatalogClient delegate)
    {
        this.delegate = delegate;
    }

    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken()
    {
        return delegate.createTemporaryAccessToken();
    }

    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String subject)
    {
        return delegate.createTemporaryAccessToken(subject);
    }

    public AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request)
    {
        return delegate.createAccessToken(request);
    }

    public void deleteAccessToken(String accessTokenId)
    {
        delegate.deleteAccessToken(accessTokenId);
    }

    /**
     * The principal filter and the page are passed through unchanged; one page comes back with its
     * next-page token.
     */
    public AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage resultPage)
    {
        return delegate.listAccessTokens(principalName, resultPage);
    }

    /**
     * Keeps the principal filter fixed across pages and adds items in page order. It starts with
     * no token, follows each returned token, and stops on null; at least one request is always
     * made.
     */
    public List<AccessTokenInfo> listAllAccessTokens(Optional<String> principal)
    {
        List<AccessTokenInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            AccessTokenListResponse response = listAccessTokens(principal, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }
}
