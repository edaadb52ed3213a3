/*
 * Defines one lookup from a catalog name to its Iceberg catalog details.
 */
package ru.valvario.catalog.spi.service;

import ru.valvario.catalog.spi.model.IcebergCatalogInfo;

/**
 * Plugins reach this through CatalogPluginServiceRegistry.getCatalogInfoService.
 */
public interface CatalogPluginCatalogInfoService {
    /**
     * No rule is set here for an unknown or null catalogName.
     */
    IcebergCatalogInfo getCatalogInfo(String catalogName);
}
