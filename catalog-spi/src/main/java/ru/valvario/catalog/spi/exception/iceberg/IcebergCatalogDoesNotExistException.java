/*
 * Reports an unknown Iceberg catalog with the code ICEBERG_CATALOG_DOESNT_EXIST and puts the
 * catalog name into details.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import java.util.Map;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;
import ru.valvario.catalog.spi.exception.CatalogException;

public class IcebergCatalogDoesNotExistException extends CatalogException {

    public static final String PROPERTY_ICEBERG_CATALOG_NAME = "iceberg-catalog-name";

    public IcebergCatalogDoesNotExistException(String catalogName) {
        // A null catalogName fails in Map.of with NullPointerException before the exception is
        // built.
        super(CatalogErrorCode.ICEBERG_CATALOG_DOESNT_EXIST, String.format("Iceberg catalog \"%s\" does not exist", catalogName), Map.of(
                PROPERTY_ICEBERG_CATALOG_NAME, catalogName
        ));
    }

    public IcebergCatalogDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.ICEBERG_CATALOG_DOESNT_EXIST, message, details);
    }
}
