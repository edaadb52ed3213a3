/*
 * Facade over an InternalCatalogClient that hands out area-specific sub-clients, each wrapping the
 * same delegate. runAs and runAsBearerToken wrap whatever client the delegate returns in a new
 * facade; this instance keeps its own final delegate. info and listPluginMetadata forward straight
 * to the delegate.
 */
package ru.valvario.catalog.spi.client;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadataListResponse;
import ru.valvario.catalog.spi.model.ServerInfo;

public class CatalogClient
{
    private final InternalCatalogClient delegate;

    public CatalogClient(InternalCatalogClient delegate)
    {
        this.delegate = delegate;
    }

    /**
     * The scoping lives in the returned client, so callers must chain on the return value; calling
     * methods on the original facade still uses the old delegate.
     */
    public CatalogClient runAs(String subjectPrincipalName)
    {
        return new CatalogClient(delegate.runAs(subjectPrincipalName));
    }

    public CatalogClient runAsBearerToken(String token)
    {
        return new CatalogClient(delegate.runAsBearerToken(token));
    }

    public ServerInfo info()
    {
        return delegate.info();
    }

    /**
     * Sub-clients are not cached: each call creates a new wrapper around the current delegate, and
     * every wrapper shares that delegate and its scope.
     */
    public CatalogPrincipalClient principal()
    {
        return new CatalogPrincipalClient(delegate);
    }

    public CatalogSecurityClient security()
    {
        return new CatalogSecurityClient(delegate);
    }

    public CatalogAccessTokenClient accessToken()
    {
        return new CatalogAccessTokenClient(delegate);
    }

    public CatalogFileSystemClient fileSystem()
    {
        return new CatalogFileSystemClient(delegate);
    }

    public CatalogIcebergClient iceberg()
    {
        return new CatalogIcebergClient(delegate);
    }

    public CatalogMaintenanceClient maintenance()
    {
        return new CatalogMaintenanceClient(delegate);
    }

    public CatalogComputeEngineClient computeEngine()
    {
        return new CatalogComputeEngineClient(delegate);
    }

    public CatalogObjectGroupClient objectGroup()
    {
        return new CatalogObjectGroupClient(delegate);
    }

    public CatalogInternationalizationClient internationalization()
    {
        return new CatalogInternationalizationClient(delegate);
    }

    public CatalogSecurityProviderClient securityProvider()
    {
        return new CatalogSecurityProviderClient(delegate);
    }

    /**
     * Passes the category through unchanged to the delegate method, which is named
     * listPluginsMetadata.
     */
    public PluginMetadataListResponse listPluginMetadata(PluginCategory pluginCategory)
    {
        return delegate.listPluginsMetadata(pluginCategory);
    }

    /**
     * Package-private, so only classes in this package can reach the raw delegate.
     */
    InternalCatalogClient internalClient()
    {
        return delegate;
    }
}
