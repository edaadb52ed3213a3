/*
 * Computes default storage locations for a catalog from its optional file system root. Roots are
 * made to end in "/" before any suffix is added. Namespace locations require a root and fail
 * otherwise, while object locations return empty when no root exists. Object locations nest the
 * object name under the namespace location.
 */
package ru.valvario.catalog.iceberg.catalog;

import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public class IcebergCatalogDefaultLocationProvider {

    private final String catalogName;
    private final Optional<String> fileSystemLocation;

    public IcebergCatalogDefaultLocationProvider(String catalogName, Optional<String> fileSystemLocation) {
        this.catalogName = catalogName;
        this.fileSystemLocation = fileSystemLocation;
    }

    /**
     * Reports the root itself, normalized; for example "/data/wh" becomes "/data/wh/".
     */
    public Optional<String> defaultLocation() {
        return fileSystemLocation.map(IcebergCatalogDefaultLocationProvider::normalizeAsDirectory);
    }

    /**
     * Without a root there is no fallback, so the call fails with a bad request that asks the
     * caller to give a location explicitly.
     */
    public String defaultRestNamespaceLocation(String namespaceName) {
        if (fileSystemLocation.isEmpty()) {
            throw new CatalogBadRequestException("Catalog \"%s\" doesn't have a default location (please provide location explicitly)"
                    .formatted(catalogName));
        }

        return appendSuffix(fileSystemLocation.get(), namespaceName);
    }

    /**
     * Unlike the namespace variant, a missing root yields empty instead of an error, leaving the
     * choice to the caller.
     */
    public Optional<String> defaultRestObjectLocation(String namespaceName, String objectName) {
        if (fileSystemLocation.isEmpty()) {
            return Optional.empty();
        }
        // The inner result is normalized again before the object name is appended, so the object
        // lands under the namespace directory.
        return Optional.of(appendSuffix(appendSuffix(fileSystemLocation.get(), namespaceName), objectName));
    }

    private static String appendSuffix(String base, String suffix) {
        return IcebergLocation.of(normalizeAsDirectory(base)).appendSuffix(suffix).toString();
    }

    /**
     * Adds a trailing "/" only when one is absent, so "/data/wh/" stays unchanged rather than
     * gaining a second slash.
     */
    private static String normalizeAsDirectory(String fileSystemLocation) {
        if (!fileSystemLocation.endsWith("/")) {
            fileSystemLocation += "/";
        }
        return fileSystemLocation;
    }
}
