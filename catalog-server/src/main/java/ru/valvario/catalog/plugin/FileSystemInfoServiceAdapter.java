package ru.valvario.catalog.plugin;

import ru.valvario.catalog.core.filesystem.FileSystemDetails;
import ru.valvario.catalog.spi.exception.CatalogFileSystemDoesNotExistException;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.service.CatalogPluginFileSystemInfoService;
import ru.valvario.catalog.store.FileSystemStore;

import static java.util.Objects.requireNonNull;

public class FileSystemInfoServiceAdapter
        implements CatalogPluginFileSystemInfoService
{
    private final FileSystemStore fileSystemStore;

    public FileSystemInfoServiceAdapter(FileSystemStore fileSystemStore)
    {
        this.fileSystemStore = requireNonNull(fileSystemStore, "fileSystemStore");
    }

    /**
     * Looks the file system up by name. The info carries every property unredacted, because a
     * plugin (for example a compute engine) needs the credentials to reach the file system.
     */
    @Override
    public FileSystemInfo getFileSystemInfo(String fileSystemName)
    {
        return fileSystemStore.fileSystemDetails(fileSystemName)
                .map(FileSystemDetails::toInfo)
                .orElseThrow(() -> new CatalogFileSystemDoesNotExistException(fileSystemName));
    }
}
