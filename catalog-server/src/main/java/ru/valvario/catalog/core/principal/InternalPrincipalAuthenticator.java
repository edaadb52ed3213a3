/*
 * Authenticator for the built-in provider: any principal name is accepted, and passwords are
 * compared with the stored hash. One shared instance is exposed already wrapped in an Optional,
 * and close does nothing.
 */
package ru.valvario.catalog.core.principal;

import java.util.Optional;

import ru.valvario.catalog.CatalogUtils;

public class InternalPrincipalAuthenticator
        implements PrincipalAuthenticator
{
    /**
     * Wrapped in an Optional so that principalAuthenticator can return it as is.
     */
    public static final Optional<PrincipalAuthenticator> INSTANCE = Optional.of(new InternalPrincipalAuthenticator());

    private InternalPrincipalAuthenticator() {}

    @Override
    public boolean validatePrincipal(String principalName)
    {
        return true;
    }

    @Override
    public boolean validatePrincipalForCatalogToken(String principalName)
    {
        return true;
    }

    @Override
    public boolean authenticateByPassword(PrincipalDetails principalDetails, String password)
    {
        return CatalogUtils.passwordMatches(password, principalDetails.hashedPassword());
    }

    @Override
    public void close() {}
}
