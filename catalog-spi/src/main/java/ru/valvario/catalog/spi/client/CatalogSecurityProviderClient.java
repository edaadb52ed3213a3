/*
 * Manages security providers by forwarding each call one-to-one to the matching
 * InternalCatalogClient method, adding no validation, caching or state beyond the delegate.
 * CatalogClient.securityProvider() builds a fresh instance on every call over its own delegate, so
 * a wrapper taken from a client produced by runAs forwards to the delegate that runAs returned.
 */
package ru.valvario.catalog.spi.client;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.SecurityProviderCheckResponse;
import ru.valvario.catalog.spi.model.SecurityProviderCreateRequest;
import ru.valvario.catalog.spi.model.SecurityProviderInfo;
import ru.valvario.catalog.spi.model.SecurityProviderListResponse;
import ru.valvario.catalog.spi.model.SecurityProviderUpdateRequest;
import ru.valvario.catalog.spi.model.UpdateResponse;

public class CatalogSecurityProviderClient
{
    private final InternalCatalogClient delegate;

    public CatalogSecurityProviderClient(InternalCatalogClient delegate)
    {
        this.delegate = delegate;
    }

    public void createProvider(SecurityProviderCreateRequest request)
    {
        delegate.createSecurityProvider(request);
    }

    /**
     * Returns the delegate's UpdateResponse as is; the create and delete methods here return
     * nothing for their changes.
     */
    public UpdateResponse updateProvider(String providerName, SecurityProviderUpdateRequest request)
    {
        return delegate.updateSecurityProvider(providerName, request);
    }

    public void deleteProvider(String providerName)
    {
        delegate.deleteSecurityProvider(providerName);
    }

    public SecurityProviderInfo getProvider(String providerName)
    {
        return delegate.getSecurityProvider(providerName);
    }

    public SecurityProviderListResponse listProviders(ResultPage page)
    {
        return delegate.listSecurityProviders(page);
    }

    public SecurityProviderCheckResponse checkProvider(String providerName)
    {
        return delegate.checkSecurityProvider(providerName);
    }
}
