package ru.valvario.catalog.spi.client;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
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
        delegate.grantRole(roleName, request);
    }

    public void revokeRole(String roleName, RoleRevokeRequest request) {
        delegate.revokeRole(roleName, request);
    }
}
