/*
 * Reports ICEBERG_NAMESPACE_ALREADY_EXISTS for a namespace name. It builds only a message and
 * attaches no details map.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;

public class IcebergNamespaceAlreadyExistsException extends AbstractIcebergCatalogException {

    public IcebergNamespaceAlreadyExistsException(String namespaceName) {
        super(CatalogErrorCode.ICEBERG_NAMESPACE_ALREADY_EXISTS, String.format("Iceberg namespace \"%s\" already exists", namespaceName));
    }
}
