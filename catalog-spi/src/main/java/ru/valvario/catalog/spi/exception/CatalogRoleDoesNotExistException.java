/*
 * Reports an unknown role under the code ROLE_DOESNT_EXIST and records the role name under
 * "role-name".
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogRoleDoesNotExistException extends CatalogException {

    public static final String PROPERTY_ROLE_NAME = "role-name";

    public CatalogRoleDoesNotExistException(String roleName) {
        // Map.of throws NullPointerException for a null roleName, so a name must be given.
        super(CatalogErrorCode.ROLE_DOESNT_EXIST, String.format("Role \"%s\" does not exist", roleName), Map.of(
                PROPERTY_ROLE_NAME, roleName
        ));
    }

    public CatalogRoleDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.ROLE_DOESNT_EXIST, message, details);
    }
}
