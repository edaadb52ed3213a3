/*
 * Reports ICEBERG_OBJECT_COMMIT_FAILED with a message that the object was updated concurrently. It
 * carries only the message, with no details map.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;

public class IcebergObjectCommitFailedException extends AbstractIcebergCatalogException {

    public IcebergObjectCommitFailedException(String namespaceName, String objectName) {
        super(CatalogErrorCode.ICEBERG_OBJECT_COMMIT_FAILED, String.format("Iceberg object \"%s.%s\" has been updated concurrently", namespaceName, objectName));
    }
}
