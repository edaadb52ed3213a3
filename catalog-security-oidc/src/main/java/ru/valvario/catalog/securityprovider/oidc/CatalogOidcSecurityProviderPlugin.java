/*
 * Plugin entry point that exposes exactly one security provider factory, creating a new
 * CatalogOidcSecurityProviderProvider on each call.
 */
package ru.valvario.catalog.securityprovider.oidc;

import java.util.List;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

public class CatalogOidcSecurityProviderPlugin
        implements CatalogPlugin
{
    @Override
    public Iterable<CatalogSecurityProviderProvider> getSecurityProviderProviders()
    {
        return List.of(new CatalogOidcSecurityProviderProvider());
    }
}
