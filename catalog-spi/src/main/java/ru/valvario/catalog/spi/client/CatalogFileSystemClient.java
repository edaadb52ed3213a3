/*
 * Manages file systems by name through the shared InternalCatalogClient. Create, update, delete,
 * check, get and list each forward to a matching file-system call on the delegate. Ownership
 * transfer instead uses the delegate's generic grantOwnership, which takes a Securable naming the
 * target. listAllFileSystems follows next-page tokens until one comes back null and joins the
 * items of every page.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.FileSystemCheckResponse;
import ru.valvario.catalog.spi.model.FileSystemCreateRequest;
import ru.valvario.catalog.spi.model.FileSystemGrantOwnershipRequest;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.model.FileSystemListResponse;
import ru.valvario.catalog.spi.model.FileSystemUpdateRequest;
import ru.valvario.catalog.spi.model.GrantOwnershipRequest;
import ru.valvario.catalog.spi.model.Securable;

public class CatalogFileSystemClient
{
    private final InternalCatalogClient delegate;

    public CatalogFileSystemClient(InternalCatalogClient delegate)
    {
        this.delegate = delegate;
    }

    public void createFileSystem(FileSystemCreateRequest request)
    {
        delegate.createFileSystem(request);
    }

    public void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request)
    {
        delegate.updateFileSystem(fileSystemName, request);
    }

    public void deleteFileSystem(String fileSystemName)
    {
        delegate.deleteFileSystem(fileSystemName);
    }

    public FileSystemCheckResponse checkFileSystem(String fileSystemName)
    {
        return delegate.checkFileSystem(fileSystemName);
    }

    /**
     * Wraps the file system name in a Securable and pairs it with the principal name from the
     * request. Only that principal name is read from the request before it goes to the delegate's
     * generic grantOwnership.
     */
    public void grantFileSystemOwnership(String fileSystemName, FileSystemGrantOwnershipRequest request)
    {
        delegate.grantOwnership(new GrantOwnershipRequest(Securable.newBuilder().setFileSystemName(fileSystemName).build(), request.getPrincipalName()));
    }

    public FileSystemInfo getFileSystem(String fileSystemName)
    {
        return delegate.getFileSystem(fileSystemName);
    }

    /**
     * Returns one page only; pass the response's next-page token in a new ResultPage to continue.
     */
    public FileSystemListResponse listFileSystems(ResultPage page)
    {
        return delegate.listFileSystems(page);
    }

    /**
     * The first request has no token, and each returned token is fed back until a null token ends
     * the loop. The page size stays empty, and items are added in page order.
     */
    public List<FileSystemInfo> listAllFileSystems()
    {
        List<FileSystemInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            FileSystemListResponse response = listFileSystems(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }
}
