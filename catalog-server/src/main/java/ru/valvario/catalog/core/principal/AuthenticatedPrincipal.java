/*
 * Represents a principal after authentication, with its final role set and a user flag. It
 * converts into an authentication context, a securable item, or an entry for the principal cache,
 * and each conversion builds a new object.
 */
package ru.valvario.catalog.core.principal;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.principal.cache.PrincipalServiceCacheEntry;
import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;

public record AuthenticatedPrincipal(
        UUID id,
        String name,
        Optional<UUID> ownerId,
        Set<UUID> roleIds,
        boolean isUser
)
{
    public AuthenticationContext toContext()
    {
        // The same principal fills both constructor arguments of the context.
        return new AuthenticationContext(this, this);
    }

    /**
     * A copy of this principal with the given role ids in place of its own.
     */
    public AuthenticatedPrincipal withRoleIds(Set<UUID> newRoleIds)
    {
        return new AuthenticatedPrincipal(id, name, ownerId, newRoleIds, isUser);
    }

    public PrincipalInternalSecurable toSecurable()
    {
        return new PrincipalInternalSecurable(new SecurableItem(id, ownerId, name));
    }

    public PrincipalServiceCacheEntry toCacheEntry(String accessToken, UUID identifiedWith)
    {
        // The cache entry stores ownerId as a nullable UUID, so an empty owner becomes null here;
        // PrincipalServiceCacheEntry.toPrincipal wraps it back with Optional.ofNullable.
        return new PrincipalServiceCacheEntry(
                id,
                name,
                ownerId.orElse(null),
                roleIds,
                isUser,
                accessToken,
                identifiedWith);
    }
}
