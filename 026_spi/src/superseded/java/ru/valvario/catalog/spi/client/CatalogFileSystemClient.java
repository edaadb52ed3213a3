/*
 * File-system management for the catalog. Single-item and mutating calls forward straight to the
 * shared internal client. listAllFileSystems drains the paged listing into one list by following
 * next-page tokens.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.FileSystemCheckRequest;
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

    public FileSystemCheckResponse checkFileSystem(FileSystemCheckRequest request) {
        return delegate.checkFileSystem(request);
    }

    public FileSystemInfo getFileSystem(String fileSystemName) {
        return delegate.getFileSystem(fileSystemName);
    }

    /**
     * Fetches a single page, described by the token and size held in the ResultPage.
     */
    public FileSystemListResponse listFileSystems(ResultPage page) {
        return delegate.listFileSystems(page);
    }

    /**
     * Starts with an absent token, then feeds each response's next-page token into the next
     * request and appends that response's items in order. Page size is left empty every time.
     */
    public List<FileSystemInfo> listAllFileSystems() {
        var res = new ArrayList<FileSystemInfo>();
        String nextPageToken = null;
        do {
            var response = listFileSystems(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            // A null next-page token is the only exit, so even an empty result costs one request.
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }
}
