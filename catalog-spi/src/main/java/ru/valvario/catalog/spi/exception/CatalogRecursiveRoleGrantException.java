/*
 * Reports a role grant refused because it would form a cycle, under RECURSIVE_ROLE_GRANT. The
 * message shows the chain of roles involved, while the details keep only the principal and the
 * role.
 */
package ru.valvario.catalog.spi.exception;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CatalogRecursiveRoleGrantException extends CatalogException {
    public static final String PROPERTY_PRINCIPAL_NAME = "principal-name";
    public static final String PROPERTY_ROLE_NAME = "role-name";

    /**
     * Each role in the chain is quoted and joined with " -> ". For roleChain ["a", "b"], granting
     * role "b" to "a" gives: Cannot grant role "b" to "a" because of recursion: "a" -> "b". An
     * empty chain leaves nothing after the colon. The chain is not copied into the details, and a
     * null principal or role name fails in Map.of.
     */
    public CatalogRecursiveRoleGrantException(String principalName, String roleName, List<String> roleChain) {
        super(
                CatalogErrorCode.RECURSIVE_ROLE_GRANT,
                String.format("Cannot grant role \"%s\" to \"%s\" because of recursion: %s",
                        roleName,
                        principalName,
                        roleChain.stream().map(r -> "\"" + r + "\"").collect(Collectors.joining(" -> "))),
                Map.of(PROPERTY_PRINCIPAL_NAME, principalName, PROPERTY_ROLE_NAME, roleName));
    }

    /**
     * Rebuilds the exception from a ready message and details, with no chain formatting.
     */
    public CatalogRecursiveRoleGrantException(String message, Map<String, String> details) {
        super(CatalogErrorCode.RECURSIVE_ROLE_GRANT, message, details);
    }
}
