package ru.valvario.catalog.spi;

public interface CatalogResourceResolver {
    /**
     * Maps a relative path to a resolved path. The description names the path in error messages.
     */
    String resolveResourcePath(String relativePath, String description);
}
