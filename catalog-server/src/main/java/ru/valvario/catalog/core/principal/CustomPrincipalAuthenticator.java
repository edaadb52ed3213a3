/*
 * Adapts a plugin security provider, held through a SecurityProviderSession, to
 * PrincipalAuthenticator. Each check asks the plugin's password authenticator, and closing this
 * object closes the session. The provider is read from the session once, in the constructor.
 */
package ru.valvario.catalog.core.principal;

import java.util.Optional;

import ru.valvario.catalog.core.security.provider.SecurityProviderSession;
import ru.valvario.catalog.spi.security.CatalogPasswordAuthenticator;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;

public class CustomPrincipalAuthenticator
        implements PrincipalAuthenticator
{
    private final SecurityProviderSession session;
    private final CatalogSecurityProvider securityProvider;

    public CustomPrincipalAuthenticator(SecurityProviderSession session)
    {
        this.session = session;
        this.securityProvider = session.resource();
    }

    @Override
    public boolean validatePrincipal(String principalName)
    {
        // without a password authenticator the principal cannot be checked, so it is accepted
        CatalogPasswordAuthenticator passwordAuthenticator = securityProvider.passwordAuthenticator();
        return passwordAuthenticator == null || passwordAuthenticator.authenticate(principalName, Optional.empty());
    }

    @Override
    public boolean validatePrincipalForCatalogToken(String principalName)
    {
        if (securityProvider.openIDConnectAuthenticator() != null) {
            return false; // token creation is not allowed when OIDC authenticator is configured
        }
        CatalogPasswordAuthenticator passwordAuthenticator = securityProvider.passwordAuthenticator();
        if (passwordAuthenticator != null) {
            return passwordAuthenticator.authenticate(principalName, Optional.empty());
        }
        // With no password authenticator the principal is refused for tokens, unlike
        // validatePrincipal, which accepts it.
        return false;
    }

    @Override
    public boolean authenticateByPassword(PrincipalDetails principalDetails, String password)
    {
        CatalogPasswordAuthenticator passwordAuthenticator = securityProvider.passwordAuthenticator();
        // Without a password authenticator, password login fails.
        return passwordAuthenticator != null && passwordAuthenticator.authenticate(principalDetails.name(), Optional.of(password));
    }

    @Override
    public void close()
    {
        // Ends the session that the service opened when it created this authenticator.
        session.close();
    }
}
