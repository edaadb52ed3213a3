/*
 * Entry point of the client API. It wraps one InternalCatalogClient and hands it to narrower
 * clients grouped by area; each of these is created fresh on every call, and all share the same
 * delegate. Identity switching returns a new CatalogClient around the delegate's switched client
 * and leaves this one as it was.
 */
package ru.valvario.catalog.spi.client;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadataListResponse;
import ru.valvario.catalog.spi.model.ServerInfo;

public class CatalogClient {
    /**
     * Final, so a CatalogClient never changes identity after construction; runAs and
     * runAsBearerToken build new instances instead.
     */
    private final InternalCatalogClient delegate;

    public CatalogClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Whatever delegate.runAs returns becomes the delegate of the new client, and every area
     * client obtained from the returned instance shares that delegate.
     */
    public CatalogClient runAs(String subjectPrincipalName) {
        return new CatalogClient(delegate.runAs(subjectPrincipalName));
    }

    public CatalogClient runAsBearerToken(String token) {
        return new CatalogClient(delegate.runAsBearerToken(token));
    }

    public ServerInfo info() {
        return delegate.info();
    }

    /**
     * Each call creates a new, stateless wrapper, so holding on to one or asking again gives the
     * same behaviour.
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

    public CatalogMaintenanceClient maintenance() { return new CatalogMaintenanceClient(delegate); }

    public CatalogComputeEngineClient computeEngine() {
        return new CatalogComputeEngineClient(delegate);
    }

    public CatalogObjectGroupClient objectGroup() {
        return new CatalogObjectGroupClient(delegate);
    }

    public CatalogInternationalizationClient internationalization() { return new CatalogInternationalizationClient(delegate); }

    public CatalogSecurityProviderClient securityProvider() { return new CatalogSecurityProviderClient(delegate); }

    public CatalogEventListenerClient eventListener() { return new CatalogEventListenerClient(delegate); }

    public PluginMetadataListResponse listPluginMetadata(PluginCategory pluginCategory) {
        return delegate.listPluginsMetadata(pluginCategory);
    }

    /**
     * Package-private, so only code in this package can reach the wrapped delegate through a
     * CatalogClient.
     */
    InternalCatalogClient internalClient() {
        return delegate;
    }
}
