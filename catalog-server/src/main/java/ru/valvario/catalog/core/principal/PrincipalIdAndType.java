/*
 * Pairs a principal id with its principal type, and construction fails with a NullPointerException
 * when either is null.
 */
package ru.valvario.catalog.core.principal;

import java.util.UUID;

import static java.util.Objects.requireNonNull;

public record PrincipalIdAndType(
        UUID id,
        PrincipalType type)
{
    public PrincipalIdAndType
    {
        requireNonNull(id, "id is null");
        requireNonNull(type, "type is null");
    }
}
