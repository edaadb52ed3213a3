/*
 * Builds the exception raised when a namespace-qualified Iceberg object is missing, tagged
 * ICEBERG_OBJECT_DOESNT_EXIST (composite code 102001, caption CCE-00102001). The name-based
 * constructors format the message, assemble the details through toDetails and delegate to the
 * message-and-details constructor. getObjectType reads the optional type back out of those stored
 * details.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;

/**
 * Indicates that Iceberg object with a specified name does not exist.
 * <p>
 * Order of detail properties
 * <ol>
 *     <li>Iceberg namespace name ({@link #PROPERTY_ICEBERG_NAMESPACE_NAME})</li>
 *     <li>Iceberg object name ({@link #PROPERTY_ICEBERG_OBJECT_NAME})</li>
 *     <li>Iceberg object type (optional) ({@link #PROPERTY_ICEBERG_OBJECT_TYPE})</li>
 * </ol>
 */
public class IcebergObjectDoesNotExistException extends AbstractIcebergCatalogException {

    public static final String PROPERTY_ICEBERG_NAMESPACE_NAME = "iceberg-namespace-name";
    public static final String PROPERTY_ICEBERG_OBJECT_NAME = "iceberg-object-name";
    public static final String PROPERTY_ICEBERG_OBJECT_TYPE = "iceberg-object-type";

    public IcebergObjectDoesNotExistException(String namespaceName, String objectName) {
        this(namespaceName, objectName, Optional.empty());
    }

    public IcebergObjectDoesNotExistException(String namespaceName, String objectName, Optional<String> objectType) {
        // For namespace db and object t1, the message is Iceberg object "db.t1" does not exist.
        this(
                String.format("Iceberg object \"%s.%s\" does not exist" , namespaceName, objectName),
                toDetails(namespaceName, objectName, objectType)
        );
    }

    public IcebergObjectDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.ICEBERG_OBJECT_DOESNT_EXIST, message, details);
    }

    private static Map<String, String> toDetails(String namespaceName, String objectName, Optional<String> objectType) {
        // The type key is added only when a type is present, so getObjectType returns empty
        // otherwise. Map.of throws NullPointerException on a null name. Its iteration order is
        // unspecified, but sorted by key, as CatalogException.normalizeDetails does, the keys fall
        // in the documented order: iceberg-namespace-name, iceberg-object-name,
        // iceberg-object-type.
        if (objectType.isPresent()) {
            return Map.of(
                    PROPERTY_ICEBERG_NAMESPACE_NAME, namespaceName,
                    PROPERTY_ICEBERG_OBJECT_NAME, objectName,
                    PROPERTY_ICEBERG_OBJECT_TYPE, objectType.get()
            );
        } else {
            return Map.of(
                    PROPERTY_ICEBERG_NAMESPACE_NAME, namespaceName,
                    PROPERTY_ICEBERG_OBJECT_NAME, objectName
            );
        }
    }

    public Optional<String> getObjectType() {
        // The type comes from the stored details, so an instance built from a message and a
        // details map reports whatever that map held under iceberg-object-type.
        return Optional.ofNullable(getDetails().get(PROPERTY_ICEBERG_OBJECT_TYPE));
    }
}
