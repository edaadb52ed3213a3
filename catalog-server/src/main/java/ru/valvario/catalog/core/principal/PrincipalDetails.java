/*
 * Principal data as stored, with conversions to an authenticated principal and to a securable,
 * plus the rule for who may log in.
 */
package ru.valvario.catalog.core.principal;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;

public record PrincipalDetails(
        UUID id,
        String name,
        Optional<UUID> ownerId,
        PrincipalType type,
        boolean active,
        Optional<String> hashedPassword,
        Set<UUID> roleIds,
        Map<String, String> properties,
        Optional<UUID> identifiedWith)
{
    public AuthenticatedPrincipal toPrincipal(UUID publicRoleId)
    {
        // The public role is always added; ImmutableSet drops it if roleIds already contains it.
        // Example: roles {A} with public role P give {A, P}.
        ImmutableSet<UUID> finalRoleIds = ImmutableSet.<UUID>builder()
                .addAll(roleIds)
                .add(publicRoleId)
                .build();

        // The last argument is true only for USER principals.
        return new AuthenticatedPrincipal(id, name, ownerId, finalRoleIds, type == PrincipalType.USER);
    }

    public PrincipalInternalSecurable toSecurable()
    {
        return new PrincipalInternalSecurable(new SecurableItem(id, ownerId, name));
    }

    public boolean canAuthenticate()
    {
        // Only active principals of type USER can authenticate; other types are refused even when
        // active.
        return active && (type == PrincipalType.USER);
    }
}
