/*
 * Represents a missing object, named by namespace and object name, under the
 * ICEBERG_OBJECT_DOESNT_EXIST error code. Each instance carries a message and a string details
 * map. The two-name constructors build both the message and the map, and add an object type only
 * when one is given. The message-and-map constructor stores details built by the caller.
 * getObjectType reads the type back out of whichever details were stored.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;

public class IcebergObjectDoesNotExistException
        extends AbstractIcebergCatalogException
{
    public static final String PROPERTY_ICEBERG_NAMESPACE_NAME = "iceberg-namespace-name";
    public static final String PROPERTY_ICEBERG_OBJECT_NAME = "iceberg-object-name";
    public static final String PROPERTY_ICEBERG_OBJECT_TYPE = "iceberg-object-type";

    public IcebergObjectDoesNotExistException(String namespaceName, String objectName)
    {
        this(namespaceName, objectName, Optional.empty());
    }

    public IcebergObjectDoesNotExistException(String namespaceName, String objectName, Optional<String> objectType)
    {
        // For namespace "sales" and object "orders", the message reads Iceberg object
        // "sales.orders" does not exist.
        super(
                CatalogErrorCode.ICEBERG_OBJECT_DOESNT_EXIST,
                String.format("Iceberg object \"%s.%s\" does not exist", namespaceName, objectName),
                toDetails(namespaceName, objectName, objectType));
    }

    public IcebergObjectDoesNotExistException(String message, Map<String, String> details)
    {
        super(CatalogErrorCode.ICEBERG_OBJECT_DOESNT_EXIST, message, details);
    }

    public Optional<String> getObjectType()
    {
        // Optional.ofNullable turns a missing type key into an empty result, which is the case
        // when the type was not supplied.
        return Optional.ofNullable(getDetails().get(PROPERTY_ICEBERG_OBJECT_TYPE));
    }

    private static Map<String, String> toDetails(String namespaceName, String objectName, Optional<String> objectType)
    {
        // Map.of throws NullPointerException on null values, so a null namespace or object name
        // fails here before the exception is built.
        if (objectType.isPresent()) {
            return Map.of(
                    PROPERTY_ICEBERG_NAMESPACE_NAME, namespaceName,
                    PROPERTY_ICEBERG_OBJECT_NAME, objectName,
                    PROPERTY_ICEBERG_OBJECT_TYPE, objectType.get());
        }

        return Map.of(
                PROPERTY_ICEBERG_NAMESPACE_NAME, namespaceName,
                PROPERTY_ICEBERG_OBJECT_NAME, objectName);
    }
}
