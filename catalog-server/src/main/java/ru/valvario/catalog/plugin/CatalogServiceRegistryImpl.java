/*
 * Holds the token, catalog info and file system info services that plugins use; each is fixed at
 * construction, so every getter returns the same object on each call.
 */
package ru.valvario.catalog.plugin;

import ru.valvario.catalog.spi.service.CatalogPluginCatalogInfoService;
import ru.valvario.catalog.spi.service.CatalogPluginFileSystemInfoService;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;
import ru.valvario.catalog.spi.service.CatalogPluginTokenService;

import static java.util.Objects.requireNonNull;

/**
 * The server services that plugins reach through their CatalogPluginContext.
 */
public class CatalogServiceRegistryImpl
        implements CatalogPluginServiceRegistry
{
    private final CatalogPluginTokenService tokenService;
    private final CatalogPluginCatalogInfoService catalogInfoService;
    private final CatalogPluginFileSystemInfoService fileSystemInfoService;

    /**
     * A null argument fails here with a NullPointerException naming the parameter, so the getters
     * never hand a plugin a null service.
     */
    public CatalogServiceRegistryImpl(
            CatalogPluginTokenService tokenService,
            CatalogPluginCatalogInfoService catalogInfoService,
            CatalogPluginFileSystemInfoService fileSystemInfoService)
    {
        this.tokenService = requireNonNull(tokenService, "tokenService");
        this.catalogInfoService = requireNonNull(catalogInfoService, "catalogInfoService");
        this.fileSystemInfoService = requireNonNull(fileSystemInfoService, "fileSystemInfoService");
    }

    /**
     * Like the other two getters, this does no lookup or wrapping; the instance passed to the
     * constructor is returned as is.
     */
    @Override
    public CatalogPluginTokenService getTokenService()
    {
        return tokenService;
    }

    @Override
    public CatalogPluginCatalogInfoService getCatalogInfoService()
    {
        return catalogInfoService;
    }

    @Override
    public CatalogPluginFileSystemInfoService getFileSystemInfoService()
    {
        return fileSystemInfoService;
    }
}
