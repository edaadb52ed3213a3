/*
 * Reports ICEBERG_NAMESPACE_NOT_EMPTY for a namespace name. It passes only the formatted message,
 * with no details map.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;

public class IcebergNamespaceNotEmptyException extends AbstractIcebergCatalogException {

    public IcebergNamespaceNotEmptyException(String namespaceName) {
        super(CatalogErrorCode.ICEBERG_NAMESPACE_NOT_EMPTY, String.format("Iceberg namespace \"%s\" is not empty", namespaceName));
    }
}
