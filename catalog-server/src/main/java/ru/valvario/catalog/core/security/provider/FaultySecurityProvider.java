/*
 * Stands in for a provider whose plugin failed to start. Both the authenticator and check rethrow
 * the one stored exception, so every use reports the startup failure, and close has nothing to
 * release.
 */
package ru.valvario.catalog.core.security.provider;

import ru.valvario.catalog.spi.exception.CatalogException;
import ru.valvario.catalog.spi.security.CatalogPasswordAuthenticator;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;

public class FaultySecurityProvider
    implements CatalogSecurityProvider
{
    private final CatalogException exception;

    public FaultySecurityProvider(CatalogException exception) {
        this.exception = exception;
    }

    @Override
    public CatalogPasswordAuthenticator passwordAuthenticator() {
        throw exception;
    }

    @Override
    public void check() {
        throw exception;
    }

    @Override
    public void close() {}
}
