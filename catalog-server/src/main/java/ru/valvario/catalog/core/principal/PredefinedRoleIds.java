package ru.valvario.catalog.core.principal;

import java.util.UUID;

import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.core.principal.PrincipalRoleIdService.ROLE_ADMIN;
import static ru.valvario.catalog.core.principal.PrincipalRoleIdService.ROLE_ICEBERG_ADMIN;
import static ru.valvario.catalog.core.principal.PrincipalRoleIdService.ROLE_PUBLIC;

/**
 * The ids of the built-in roles, as read from the store at start-up.
 */
public record PredefinedRoleIds(
        UUID adminRoleId,
        UUID icebergAdminRoleId,
        UUID publicRoleId)
{
    public PredefinedRoleIds
    {
        requireNonNull(adminRoleId, "adminRoleId is null");
        requireNonNull(icebergAdminRoleId, "icebergAdminRoleId is null");
        requireNonNull(publicRoleId, "publicRoleId is null");
    }

    /**
     * Maps a built-in role name, such as "builtin.admin", to its id. Any other name throws.
     */
    public UUID resolve(String roleName)
    {
        return switch (roleName) {
            case ROLE_ADMIN -> adminRoleId;
            case ROLE_ICEBERG_ADMIN -> icebergAdminRoleId;
            case ROLE_PUBLIC -> publicRoleId;
            default -> throw new IllegalArgumentException("Unknown predefined role: " + roleName);
        };
    }
}
