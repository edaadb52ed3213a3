/*
 * Wraps a security provider plugin in the shared usage-aware resource base, adding the provider
 * id, the optional owner id and the optional sync principal id. All three are fixed at
 * construction and only read afterwards.
 */
package ru.valvario.catalog.core.security.provider;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.AbstractUsageAwareResource;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderStoppingException;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;

public class UsageAwareSecurityProvider
    extends AbstractUsageAwareResource<CatalogSecurityProvider>
{
    private final UUID providerId;
    private final Optional<UUID> providerOwnerId;
    private final Optional<UUID> syncUsersAsPrincipalId;

    public UsageAwareSecurityProvider(
            CatalogSecurityProvider plugin,
            String pluginName,
            UUID providerId,
            Optional<UUID> providerOwnerId,
            Optional<UUID> syncUsersAsPrincipalId
    )
    {
        super(plugin, pluginName);
        this.providerId = providerId;
        this.providerOwnerId = providerOwnerId;
        this.syncUsersAsPrincipalId = syncUsersAsPrincipalId;
    }

    public UUID providerId()
    {
        return providerId;
    }

    public Optional<UUID> providerOwnerId()
    {
        return providerOwnerId;
    }

    public Optional<UUID> syncUsersAsPrincipalId()
    {
        return syncUsersAsPrincipalId;
    }

    /**
     * Supplies the provider-specific exception that the base class obtains through this hook; its
     * message is built from the inherited name() rather than from the provider id.
     */
    @Override
    protected RuntimeException onStoppingException()
    {
        return new CatalogSecurityProviderStoppingException(name());
    }
}
