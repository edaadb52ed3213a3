package ru.valvario.catalog.core.principal;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.spi.model.PrincipalInfo;

/**
 * Stored principal info plus the principal id and owner id used for authorization checks.
 */
public record PrincipalInfoEx(
        UUID id,
        Optional<UUID> ownerId,
        PrincipalInfo info)
{
    public PrincipalInternalSecurable toSecurable()
    {
        return new PrincipalInternalSecurable(new SecurableItem(id, ownerId, info.getPrincipalName()));
    }
}
