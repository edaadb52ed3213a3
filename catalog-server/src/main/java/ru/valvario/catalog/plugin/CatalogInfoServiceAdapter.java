/*
 * Gives plugins catalog info by calling the Iceberg catalog service as the admin principal. Both
 * services are held as Guice providers and resolved on each call, so building the adapter does not
 * need either service to exist yet.
 */
package ru.valvario.catalog.plugin;

import com.google.inject.Provider;

import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;
import ru.valvario.catalog.spi.service.CatalogPluginCatalogInfoService;

public class CatalogInfoServiceAdapter
        implements CatalogPluginCatalogInfoService
{
    private final Provider<IcebergCatalogService> catalogService;
    private final Provider<PrincipalService> principalService;

    public CatalogInfoServiceAdapter(Provider<IcebergCatalogService> catalogService,
            Provider<PrincipalService> principalService)
    {
        this.catalogService = catalogService;
        this.principalService = principalService;
    }

    @Override
    public IcebergCatalogInfo getCatalogInfo(String catalogName)
    {
        // Lookups always run as the admin principal, since no caller identity is passed in.
        String adminPrincipal =
                this.principalService.get().getAdminPrincipal();
        return this.catalogService.get()
                .info(this.principalService.get().principal(adminPrincipal), catalogName);
    }
}
