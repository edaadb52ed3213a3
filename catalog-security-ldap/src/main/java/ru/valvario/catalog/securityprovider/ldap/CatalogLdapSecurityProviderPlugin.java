package ru.valvario.catalog.securityprovider.ldap;

import java.util.List;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

/**
 * Registers a single factory for LDAP security providers. Each call creates a new factory
 * instance.
 */
public class CatalogLdapSecurityProviderPlugin
        implements CatalogPlugin
{
    @Override
    public Iterable<CatalogSecurityProviderProvider> getSecurityProviderProviders()
    {
        return List.of(new CatalogLdapSecurityProviderProvider());
    }
}
