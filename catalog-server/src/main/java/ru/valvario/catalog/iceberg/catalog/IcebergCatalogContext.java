/*
 * Carries per-request catalog state: the authenticated principal, the catalog's id, name and
 * optional owner, its default location provider, and whether a maintenance principal is present.
 */
package ru.valvario.catalog.iceberg.catalog;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;

public record IcebergCatalogContext(
        AuthenticatedPrincipal currentPrincipal,
        UUID catalogId,
        String catalogName,
        Optional<UUID> ownerId,
        IcebergCatalogDefaultLocationProvider defaultLocationProvider,
        boolean hasMaintenancePrincipal)
{
    /**
     * Only the id, owner and name go into the securable; the principal and location provider are
     * left out.
     */
    public CatalogInternalSecurable toSecurable()
    {
        return new CatalogInternalSecurable(new SecurableItem(catalogId, ownerId, catalogName));
    }
}
