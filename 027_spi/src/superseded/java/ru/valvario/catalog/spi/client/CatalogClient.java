/*
 * Entry point that hands out one facade per catalog area, each built around the same
 * InternalCatalogClient, so every area sends its calls through one shared delegate. Calling runAs
 * produces a separate CatalogClient bound to whatever delegate runAs returns and leaves this
 * instance as it was.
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
     * Returns a new client instead of changing this one, so a caller can keep the original client
     * and the one acting as another principal side by side.
     */
    public CatalogClient runAs(String subjectPrincipalName) {
        return new CatalogClient(delegate.runAs(subjectPrincipalName));
    }

    public ServerInfo info() {
        return delegate.info();
    }

    /**
     * A new facade object is built on every call, wrapping the same delegate, so calling this
     * twice gives two objects that send their calls to the same place.
     */
    public CatalogPrincipalClient principal() {
        return new CatalogPrincipalClient(delegate);
    }

    public CatalogSecurityClient security() {
        return new CatalogSecurityClient(delegate);
    }

    public CatalogAccessTokenClient accessToken() {
        return new CatalogAccessTokenClient(delegate);
    }

    public CatalogFileSystemClient fileSystem() {
        return new CatalogFileSystemClient(delegate);
    }

    public CatalogIcebergClient iceberg() {
        return new CatalogIcebergClient(delegate);
    }

    public CatalogMaintenanceClient maintenance() {
        return new CatalogMaintenanceClient(delegate);
    }

    public CatalogComputeEngineClient computeEngine() {
        return new CatalogComputeEngineClient(delegate);
    }

    public CatalogObjectGroupClient objectGroup() {
        return new CatalogObjectGroupClient(delegate);
    }

    /**
     * Package-private, so only classes in this package can reach the shared delegate directly
     * instead of going through an area facade.
     */
    InternalCatalogClient internalClient() {
        return delegate;
    }
}
