package ru.valvario.catalog.spi;

public interface CatalogResourceResolver {
    /**
     * Maps a path relative to the given control point to a resolved path.
     */
    String resolveResourcePath(String controlPointId, String relativePath);
}
