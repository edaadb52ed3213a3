/*
 * Keys the principal cache by an identifier plus a flag that tells access token ids from principal
 * names, with equality and hashing over both fields and a size estimate used by the cache weigher.
 */
package ru.valvario.catalog.core.principal.cache;

import io.airlift.slice.SizeOf;

public record PrincipalServiceCacheKey(String identifier, boolean accessToken)
{
    private static final int INSTANCE_SIZE = SizeOf.instanceSize(PrincipalServiceCacheKey.class);

    public int estimatedSize()
    {
        return (int) (INSTANCE_SIZE + SizeOf.estimatedSizeOf(identifier));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrincipalServiceCacheKey that = (PrincipalServiceCacheKey) o;
        // identifier is dereferenced directly, so keys need a non-null identifier.
        return accessToken == that.accessToken && identifier.equals(that.identifier);
    }

    @Override
    public int hashCode()
    {
        int result = identifier.hashCode();
        // For example, identifier "a" hashes to 97 as a name key and to 31*97+1 = 3008 as a token
        // key.
        result = 31 * result + (accessToken ? 1 : 0);
        return result;
    }
}
