/*
 * Checks principals against one provider. It narrows close to throw no checked exception, so it
 * fits try-with-resources without a catch.
 */
package ru.valvario.catalog.core.principal;

public interface PrincipalAuthenticator
        extends AutoCloseable
{
    boolean validatePrincipal(String principalName);

    boolean validatePrincipalForCatalogToken(String principalName);

    boolean authenticateByPassword(PrincipalDetails principalDetails, String password);

    @Override
    void close();
}
