/*
 * Adapts the injected HdfsFileSystemFactory to the catalog's common factory base class, placing no
 * restriction on location URIs.
 */
package ru.valvario.catalog.filesystem.hdfs;

import com.google.inject.Inject;

import io.trino.filesystem.hdfs.HdfsFileSystemFactory;

import java.net.URI;
import java.util.Optional;

import ru.valvario.catalog.filesystem.common.CatalogTrinoFileSystemFactory;

public class CatalogHdfsTrinoFileSystemFactory
        extends CatalogTrinoFileSystemFactory
{
    @Inject
    public CatalogHdfsTrinoFileSystemFactory(HdfsFileSystemFactory delegate)
    {
        super(delegate);
    }

    // Every location is accepted
    @Override
    protected Optional<String> isLocationValid(URI locationUri)
    {
        return Optional.empty();
    }

    /**
     * This overrides the base close with a no-op, so closing leaves the shared
     * HdfsFileSystemFactory singleton as it is.
     */
    @Override
    public void close()
    {
    }
}
