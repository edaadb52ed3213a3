/*
 * Every file system creation and location check fails by throwing the CatalogException supplied at
 * construction, while closing does nothing, so this factory can stand where a working one could
 * not be built.
 */
package ru.valvario.catalog.core.filesystem;

import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;

public class FaultyCatalogFileSystemFactory
        implements CatalogFileSystemFactory
{
    private final CatalogException exception;

    public FaultyCatalogFileSystemFactory(CatalogException exception)
    {
        this.exception = exception;
    }

    @Override
    public CatalogFileSystem create(String user, Map<String, String> sessionConfig)
    {
        // The same exception instance is thrown on every call, so its stack trace stays the one
        // recorded when it was created.
        throw exception;
    }

    @Override
    public Optional<String> isLocationValid(String location)
    {
        throw exception;
    }

    @Override
    public void close()
    {
        // nothing
    }
}
