/*
 * Reports that an Iceberg catalog name is already taken, with the code
 * ICEBERG_CATALOG_ALREADY_EXISTS. It extends CatalogException directly and keeps the name under
 * "iceberg-catalog-name".
 */
package ru.valvario.catalog.spi.exception.iceberg;

import java.util.Map;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;
import ru.valvario.catalog.spi.exception.CatalogException;

public class IcebergCatalogAlreadyExistsException extends CatalogException {

    public static final String PROPERTY_ICEBERG_CATALOG_NAME = "iceberg-catalog-name";

    public IcebergCatalogAlreadyExistsException(String catalogName) {
        // For catalog "c1", the message reads Iceberg catalog "c1" already exists, and the details
        // map holds one entry.
        super(CatalogErrorCode.ICEBERG_CATALOG_ALREADY_EXISTS, String.format("Iceberg catalog \"%s\" already exists", catalogName), Map.of(
                PROPERTY_ICEBERG_CATALOG_NAME, catalogName
        ));
    }

    public IcebergCatalogAlreadyExistsException(String message, Map<String, String> details) {
        super(CatalogErrorCode.ICEBERG_CATALOG_ALREADY_EXISTS, message, details);
    }
}
