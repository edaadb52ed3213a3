/*
 * Immutable record pairing a privilege type's UUID with its caption.
 */
package ru.valvario.catalog.core.security.authorization;

import java.util.UUID;

public record PrivilegeTypeDetails(UUID id, String caption) {
}
