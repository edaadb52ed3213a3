/*
 * Reports a missing Iceberg namespace with the code ICEBERG_NAMESPACE_DOESNT_EXIST. The name-based
 * constructor uses toDetails to record the name, and the other constructor takes the message and
 * details as given.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import java.util.Map;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;

public class IcebergNamespaceDoesNotExistException extends AbstractIcebergCatalogException {

    public static final String PROPERTY_ICEBERG_NAMESPACE_NAME = "iceberg-namespace-name";

    public IcebergNamespaceDoesNotExistException(String namespaceName) {
        super(CatalogErrorCode.ICEBERG_NAMESPACE_DOESNT_EXIST, String.format("Iceberg namespace \"%s\" does not exist", namespaceName), toDetails(namespaceName));
    }

    public IcebergNamespaceDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.ICEBERG_NAMESPACE_DOESNT_EXIST, message, details);
    }

    /**
     * Returns an immutable one-entry map, so for namespace "sales" the details are
     * {iceberg-namespace-name=sales}.
     */
    private static Map<String, String> toDetails(String namespaceName) {
        return Map.of(
                PROPERTY_ICEBERG_NAMESPACE_NAME, namespaceName
        );
    }
}
