/*
 * Reports that an Iceberg catalog is still referenced by other catalog objects, with the code
 * ICEBERG_CATALOG_IN_USE.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import java.util.Map;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;
import ru.valvario.catalog.spi.exception.CatalogException;

public class IcebergCatalogInUseException extends CatalogException {

    /**
     * The key text is "iceberg-catalog-name", the same key the other Iceberg catalog exceptions
     * use, even though this constant has a shorter name.
     */
    public static final String PROPERTY_CATALOG_NAME = "iceberg-catalog-name";

    public IcebergCatalogInUseException(String catalogName) {
        super(CatalogErrorCode.ICEBERG_CATALOG_IN_USE, String.format("Iceberg catalog \"%s\" is used by other catalog objects", catalogName), Map.of(
                PROPERTY_CATALOG_NAME, catalogName
        ));
    }

    public IcebergCatalogInUseException(String message, Map<String, String> details) {
        super(CatalogErrorCode.ICEBERG_CATALOG_IN_USE, message, details);
    }
}
