/*
 * Reports that a role is already held by a principal, using the code ROLE_ALREADY_GRANTED and a
 * details map with both names under the keys below.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogRoleAlreadyGrantedException extends CatalogException {

    public static final String PROPERTY_PRINCIPAL_NAME = "principal-name";
    public static final String PROPERTY_ROLE_NAME = "role-name";

    public CatalogRoleAlreadyGrantedException(String principalName, String roleName) {
        // The role name comes first in the message: principal "p1" and role "r1" give Role "r1"
        // already granted to principal "p1".
        super(CatalogErrorCode.ROLE_ALREADY_GRANTED, String.format("Role \"%s\" already granted to principal \"%s\"", roleName, principalName), Map.of(
                PROPERTY_PRINCIPAL_NAME, principalName,
                PROPERTY_ROLE_NAME, roleName
        ));
    }

    public CatalogRoleAlreadyGrantedException(String message, Map<String, String> details) {
        super(CatalogErrorCode.ROLE_ALREADY_GRANTED, message, details);
    }
}
