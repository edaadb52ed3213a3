/*
 * Reports a missing object inside an Iceberg namespace with the code ICEBERG_OBJECT_DOESNT_EXIST.
 * The first constructor builds the message and details map from the names, and the second takes
 * both ready-made. getObjectType reads the optional type back from whichever details map was
 * stored.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;

public class IcebergObjectDoesNotExistException extends AbstractIcebergCatalogException {

    public static final String PROPERTY_ICEBERG_NAMESPACE_NAME = "iceberg-namespace-name";
    public static final String PROPERTY_ICEBERG_OBJECT_NAME = "iceberg-object-name";
    public static final String PROPERTY_ICEBERG_OBJECT_TYPE = "iceberg-object-type";

    /**
     * For namespace "sales" and object "orders", the message reads Iceberg object "sales.orders"
     * does not exist.
     */
    public IcebergObjectDoesNotExistException(String namespaceName, String objectName, Optional<String> objectType) {
        super(CatalogErrorCode.ICEBERG_OBJECT_DOESNT_EXIST, String.format("Iceberg object \"%s.%s\" does not exist", namespaceName, objectName), toDetails(namespaceName, objectName, objectType));
    }

    public IcebergObjectDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.ICEBERG_OBJECT_DOESNT_EXIST, message, details);
    }

    public Optional<String> getObjectType() {
        // Optional.ofNullable turns a details map without the type key into an empty result
        // instead of null.
        return Optional.ofNullable(this.getDetails().get(PROPERTY_ICEBERG_OBJECT_TYPE));
    }

    private static Map<String, String> toDetails(String namespaceName, String objectName, Optional<String> objectType) {
        // Map.of rejects null values, so a missing type is left out of the map rather than stored,
        // giving two entries instead of three.
        if (objectType.isPresent()) {
            return Map.of(
                    PROPERTY_ICEBERG_NAMESPACE_NAME, namespaceName,
                    PROPERTY_ICEBERG_OBJECT_NAME, objectName,
                    PROPERTY_ICEBERG_OBJECT_TYPE, objectType.get()
            );
        } else {
            return Map.of(PROPERTY_ICEBERG_NAMESPACE_NAME, namespaceName, PROPERTY_ICEBERG_OBJECT_NAME, objectName);
        }
    }
}
