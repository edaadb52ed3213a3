/*
 * Error carrying ICEBERG_CATALOG_CHECK_ERROR with a free-form message. The first constructor
 * records the catalog name under a fixed details key. The second takes a details map built
 * elsewhere.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import java.util.Map;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;
import ru.valvario.catalog.spi.exception.CatalogException;

public class IcebergCatalogCheckException
        extends CatalogException
{
    public static final String PROPERTY_CATALOG_NAME = "iceberg-catalog-name";

    public IcebergCatalogCheckException(String catalogName, String errorMessage)
    {
        // Map.of rejects null, so a null catalogName throws NullPointerException here.
        super(
                CatalogErrorCode.ICEBERG_CATALOG_CHECK_ERROR,
                errorMessage,
                Map.of(PROPERTY_CATALOG_NAME, catalogName));
    }

    public IcebergCatalogCheckException(String message, Map<String, String> details)
    {
        super(CatalogErrorCode.ICEBERG_CATALOG_CHECK_ERROR, message, details);
    }
}
