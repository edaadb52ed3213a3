/*
 * Holds a principal's id and name with a securable and privilege id.
 */
package ru.valvario.catalog.core.security.authorization;

import java.util.UUID;

public record PrivilegeDetails(UUID principalId, String principalName, UUID securableId, UUID privilegeId) {
}
