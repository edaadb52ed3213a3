/*
 * Entry point that hands out area-specific clients for principals, roles, access tokens, file
 * systems and Iceberg, all wrapping this client's single internal delegate. Each accessor builds a
 * fresh wrapper on every call.
 */
package ru.valvario.catalog.spi.client;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.ServerInfo;

public class CatalogClient {
    private final InternalCatalogClient delegate;

    public CatalogClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Wraps the delegate that runAs returns for the principal in a new CatalogClient. This
     * instance's field keeps pointing at the original delegate.
     */
    public CatalogClient runAs(String subjectPrincipalName) {
        return new CatalogClient(this.delegate.runAs(subjectPrincipalName));
    }

    public ServerInfo info() {
        return this.delegate.info();
    }

    public CatalogPrincipalClient principal() {
        return new CatalogPrincipalClient(this.delegate);
    }

    public CatalogRoleClient role() {
        return new CatalogRoleClient(this.delegate);
    }

    public CatalogAccessTokenClient accessToken() {
        return new CatalogAccessTokenClient(this.delegate);
    }

    public CatalogFileSystemClient fileSystem() {
        return new CatalogFileSystemClient(this.delegate);
    }

    public CatalogIcebergClient iceberg() {
        return new CatalogIcebergClient(this.delegate);
    }
}
