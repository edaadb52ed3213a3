/*
 * Defines one lookup from a file system name to its file system details.
 */
package ru.valvario.catalog.spi.service;

import ru.valvario.catalog.spi.model.FileSystemInfo;

/**
 * Plugins reach this through CatalogPluginServiceRegistry.getFileSystemInfoService.
 */
public interface CatalogPluginFileSystemInfoService {
    /**
     * No rule is set here for an unknown or null fileSystemName.
     */
    FileSystemInfo getFileSystemInfo(String fileSystemName);
}
