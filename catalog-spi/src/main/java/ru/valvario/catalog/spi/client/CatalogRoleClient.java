/*
 * Turns each single-role grant or revoke into the shared client's request, pairing the principal
 * name from the incoming request with a set holding only that role.
 */
package ru.valvario.catalog.spi.client;

import java.util.Set;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.GrantRoleRequest;
import ru.valvario.catalog.spi.model.RevokeRoleRequest;
import ru.valvario.catalog.spi.model.RoleGrantRequest;
import ru.valvario.catalog.spi.model.RoleRevokeRequest;

/**
 * Forwards role grants and revocations to the shared InternalCatalogClient.
 */
public class CatalogRoleClient {
    private final InternalCatalogClient delegate;

    public CatalogRoleClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    public void grantRole(String roleName, RoleGrantRequest request) {
        // Set.of throws NullPointerException when roleName is null, so nothing reaches the
        // delegate.
        delegate.grantRole(new GrantRoleRequest(request.getPrincipalName(), Set.of(roleName)));
    }

    public void revokeRole(String roleName, RoleRevokeRequest request) {
        // Builds its request the same way as grantRole, so keep the two in step.
        delegate.revokeRole(new RevokeRoleRequest(request.getPrincipalName(), Set.of(roleName)));
    }
}
