/*
 * Thin facade over InternalCatalogClient for file systems, passing each argument through unchanged
 * to the matching delegate method. File systems are addressed by name for update, delete, check
 * and get. listAllFileSystems builds on listFileSystems by following continuation tokens page
 * after page and gathering every file system into one list.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.FileSystemCheckResponse;
import ru.valvario.catalog.spi.model.FileSystemCreateRequest;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.model.FileSystemListResponse;
import ru.valvario.catalog.spi.model.FileSystemUpdateRequest;

public class CatalogFileSystemClient {
    private final InternalCatalogClient delegate;

    public CatalogFileSystemClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    public void createFileSystem(FileSystemCreateRequest request) {
        delegate.createFileSystem(request);
    }

    public void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request) {
        delegate.updateFileSystem(fileSystemName, request);
    }

    public void deleteFileSystem(String fileSystemName) {
        delegate.deleteFileSystem(fileSystemName);
    }

    public FileSystemCheckResponse checkFileSystem(String fileSystemName) {
        return delegate.checkFileSystem(fileSystemName);
    }

    public FileSystemInfo getFileSystem(String fileSystemName) {
        return delegate.getFileSystem(fileSystemName);
    }

    /**
     * Returns one page only; the token from the response must be put into a new ResultPage to read
     * further.
     */
    public FileSystemListResponse listFileSystems(ResultPage page) {
        return delegate.listFileSystems(page);
    }

    /**
     * The loop runs at least once, so even an empty catalog costs one request. It stops only when
     * getNextPageToken returns null. Two pages holding 3 and 2 items give a list of 5, with the
     * first page's items first.
     */
    public List<FileSystemInfo> listAllFileSystems() {
        List<FileSystemInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            FileSystemListResponse response =
                    listFileSystems(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }
}
