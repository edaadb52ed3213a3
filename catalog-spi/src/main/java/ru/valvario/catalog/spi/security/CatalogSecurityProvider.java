/*
 * Security provider contract whose two authenticator getters default to null, so callers must
 * null-check them.
 */
package ru.valvario.catalog.spi.security;

public interface CatalogSecurityProvider extends AutoCloseable {
    default CatalogPasswordAuthenticator passwordAuthenticator() {
        return null;
    }

    default CatalogOpenIDConnectAuthenticator openIDConnectAuthenticator() {
        return null;
    }

    void check();

    default void jmxRegister() {
    }

    void close();
}
