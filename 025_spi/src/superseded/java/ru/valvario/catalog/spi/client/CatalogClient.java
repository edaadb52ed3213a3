/*
 * Acts as the entry point to the catalog by holding one InternalCatalogClient and handing it to a
 * client object for each area. Only info() calls the delegate directly.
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
     * Wraps whatever delegate.runAs returns in a new CatalogClient; because delegate is final,
     * this instance keeps working through its own delegate.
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
     * Each area accessor builds a new wrapper on every call over the same delegate, so repeated
     * calls return distinct objects sharing one delegate.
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
     * Package-private, so classes in this package can reach the delegate without it being part of
     * the public surface.
     */
    InternalCatalogClient internalClient()
    {
        return delegate;
    }
}
