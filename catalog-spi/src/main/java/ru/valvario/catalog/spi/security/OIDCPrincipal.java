/*
 * Principal record whose compact constructor stores an immutable Set.copyOf of roles, which
 * rejects a null set or null roles.
 */
package ru.valvario.catalog.spi.security;

import java.util.Set;

public record OIDCPrincipal(String name, Set<String> roles) {
    public OIDCPrincipal {
        roles = Set.copyOf(roles);
    }
}
