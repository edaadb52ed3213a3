/*
 * Security provider contract that supplies a password authenticator and a check step, and closes
 * without declaring checked exceptions.
 */
package ru.valvario.catalog.spi.security;

public interface CatalogSecurityProvider extends AutoCloseable {
    default void jmxRegister() {
    }

    CatalogPasswordAuthenticator passwordAuthenticator();

    void check();

    @Override
    void close();
}
