/*
 * Opens a usage-scoped session on a live security provider instance. toSecurable exposes the id,
 * owner and name held by that instance, so checks authorize against the instance actually in use.
 */
package ru.valvario.catalog.core.security.provider;

import ru.valvario.catalog.core.UsageAwareResourceSession;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;

public class SecurityProviderSession
    extends UsageAwareResourceSession<CatalogSecurityProvider>
{
    public SecurityProviderSession(
        UsageAwareSecurityProvider securityProvider)
    {
        super(securityProvider);
    }


    public SecurityProviderInternalSecurable toSecurable() {
        // The constructor only accepts a UsageAwareSecurityProvider, which is what this cast
        // relies on.
        UsageAwareSecurityProvider resource = (UsageAwareSecurityProvider) usageAwareResource;

        return new SecurityProviderInternalSecurable(
            new SecurableItem(
                resource.providerId(),
                resource.providerOwnerId(),
                resource.name()
            )
        );
    }
}
