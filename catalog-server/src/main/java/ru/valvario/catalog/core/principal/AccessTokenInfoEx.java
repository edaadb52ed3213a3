package ru.valvario.catalog.core.principal;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.spi.model.AccessTokenInfo;

/**
 * Stored access token info plus the id and owner id of the principal that holds the token. A token
 * is authorized as its principal.
 */
public record AccessTokenInfoEx(
        UUID id,
        Optional<UUID> ownerId,
        AccessTokenInfo info)
{
    public PrincipalInternalSecurable toSecurable()
    {
        return new PrincipalInternalSecurable(new SecurableItem(id, ownerId, info.getPrincipalName()));
    }
}
