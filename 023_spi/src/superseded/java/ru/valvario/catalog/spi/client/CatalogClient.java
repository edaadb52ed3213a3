/*
 * Acts as the entry point that hands out clients for each area, all wrapping one
 * InternalCatalogClient. The only state is that final delegate. Each accessor builds a new,
 * lightweight wrapper on every call, and every wrapper shares the same delegate.
 */
package ru.valvario.catalog.spi.client;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.ServerInfo;

public class CatalogClient
{
    private final InternalCatalogClient delegate;

    public CatalogClient(InternalCatalogClient delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Wraps the delegate that runAs returns in a separate client. This client keeps its own final
     * delegate, so calls made through it are unaffected.
     */
    public CatalogClient runAs(String subjectPrincipalName)
    {
        return new CatalogClient(delegate.runAs(subjectPrincipalName));
    }

    public ServerInfo info()
    {
        return delegate.info();
    }

    /**
     * Sub-clients obtained from a runAs client use the delegate that runAs returned, because each
     * one is built over this client's delegate.
     */
    public CatalogPrincipalClient principal()
    {
        return new CatalogPrincipalClient(delegate);
    }

    public CatalogRoleClient role()
    {
        return new CatalogRoleClient(delegate);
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
}
