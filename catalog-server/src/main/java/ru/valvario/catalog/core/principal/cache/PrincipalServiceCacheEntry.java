/*
 * Holds what the principal cache stores for one principal: identity, owner, roles, user flag, the
 * access token it was cached with and identifiedWith. It converts back into an
 * AuthenticatedPrincipal and estimates its own memory footprint for the cache weigher.
 */
package ru.valvario.catalog.core.principal.cache;

import com.google.common.annotations.VisibleForTesting;

import io.airlift.slice.SizeOf;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;

public record PrincipalServiceCacheEntry(
        UUID id,
        String name,
        UUID ownerId,
        Set<UUID> roleIds,
        boolean isUser,
        String accessToken,
        UUID identifiedWith)
{
    private static final int INSTANCE_SIZE = SizeOf.instanceSize(PrincipalServiceCacheEntry.class);
    private static final int UUID_INSTANCE_SIZE = SizeOf.instanceSize(UUID.class);

    public AuthenticatedPrincipal toPrincipal()
    {
        return new AuthenticatedPrincipal(
                id,
                name,
                Optional.ofNullable(ownerId),
                roleIds,
                isUser);
    }

    public int estimatedSize()
    {
        // The estimate counts one UUID object each for id, ownerId and identifiedWith even when
        // they are null, plus the role set with one UUID size per element, so three roles add
        // three UUID sizes; the long sum is cast to int.
        return (int) (INSTANCE_SIZE +
                UUID_INSTANCE_SIZE + // id
                SizeOf.estimatedSizeOf(name) +
                UUID_INSTANCE_SIZE + // ownerId
                SizeOf.estimatedSizeOf(roleIds, v -> UUID_INSTANCE_SIZE) +
                SizeOf.estimatedSizeOf(accessToken) +
                UUID_INSTANCE_SIZE); // identifiedWith
    }

    @VisibleForTesting
    public PrincipalServiceCacheEntry withAccessToken(String accessToken)
    {
        return new PrincipalServiceCacheEntry(
                this.id,
                this.name,
                this.ownerId,
                this.roleIds,
                this.isUser,
                accessToken,
                this.identifiedWith);
    }
}
