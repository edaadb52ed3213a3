/*
 * Wraps a security provider plugin in the shared usage-aware resource base and adds the provider
 * id and optional owner id, which sessions read to build authorization securables. Both fields are
 * final, so the service builds a new instance whenever the name, properties or owner change.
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

    public UsageAwareSecurityProvider(
        CatalogSecurityProvider plugin,
        String pluginName,
        UUID providerId,
        Optional<UUID> providerOwnerId)
    {
        super(plugin, pluginName);

        this.providerId = providerId;
        this.providerOwnerId = providerOwnerId;
    }

    public UUID providerId() {
        return providerId;
    }

    public Optional<UUID> providerOwnerId() {
        return providerOwnerId;
    }

    @Override
    protected RuntimeException onStoppingException() {
        return new CatalogSecurityProviderStoppingException(name());
    }
}
