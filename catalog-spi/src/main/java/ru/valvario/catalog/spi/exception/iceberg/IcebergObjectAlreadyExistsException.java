/*
 * Reports ICEBERG_OBJECT_ALREADY_EXISTS for a name such as "sales.orders", built from the
 * namespace and object names. It attaches no details map.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;

public class IcebergObjectAlreadyExistsException extends AbstractIcebergCatalogException {

    public IcebergObjectAlreadyExistsException(String namespaceName, String objectName) {
        super(CatalogErrorCode.ICEBERG_OBJECT_ALREADY_EXISTS, String.format("Iceberg object \"%s.%s\" already exists", namespaceName, objectName));
    }
}
