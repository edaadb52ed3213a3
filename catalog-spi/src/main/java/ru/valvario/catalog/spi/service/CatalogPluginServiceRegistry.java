/*
 * Gives plugins access to three host services: tokens, catalog info and file-system info.
 */
package ru.valvario.catalog.spi.service;

public interface CatalogPluginServiceRegistry {
    CatalogPluginTokenService getTokenService();
    CatalogPluginCatalogInfoService getCatalogInfoService();
    CatalogPluginFileSystemInfoService getFileSystemInfoService();
}
