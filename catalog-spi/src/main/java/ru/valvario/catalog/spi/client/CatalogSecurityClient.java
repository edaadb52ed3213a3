/*
 * Facade over InternalCatalogClient for access control: granting and revoking roles and
 * privileges, transferring ownership, listing role members and privilege grants, reading the
 * available securable types, privilege types and privileged actions, and checking access. Every
 * method forwards its single argument, or none, to the delegate method of the same name and
 * returns that method's response unchanged. Unlike the other area clients, nothing here is paged,
 * so each call makes exactly one delegate request.
 */
package ru.valvario.catalog.spi.client;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.CheckAccessRequest;
import ru.valvario.catalog.spi.model.CheckAccessResponse;
import ru.valvario.catalog.spi.model.GrantOwnershipRequest;
import ru.valvario.catalog.spi.model.GrantPrivilegeRequest;
import ru.valvario.catalog.spi.model.GrantRoleRequest;
import ru.valvario.catalog.spi.model.PrivilegeGrantsResponse;
import ru.valvario.catalog.spi.model.PrivilegeTypesResponse;
import ru.valvario.catalog.spi.model.PrivilegedActionsResponse;
import ru.valvario.catalog.spi.model.RevokePrivilegeRequest;
import ru.valvario.catalog.spi.model.RevokeRoleRequest;
import ru.valvario.catalog.spi.model.RoleMembersResponse;
import ru.valvario.catalog.spi.model.SecurablePrivilegeGrantsRequest;
import ru.valvario.catalog.spi.model.SecurableTypesResponse;
import ru.valvario.catalog.spi.model.UpdateResponse;

public class CatalogSecurityClient {
    private final InternalCatalogClient delegate;

    public CatalogSecurityClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    /**
     * The grant and revoke calls all return an UpdateResponse from the delegate, which this class
     * passes back as is without inspecting it.
     */
    public UpdateResponse grantRole(GrantRoleRequest request) {
        return delegate.grantRole(request);
    }

    public UpdateResponse revokeRole(RevokeRoleRequest request) {
        return delegate.revokeRole(request);
    }

    /**
     * Looked up by role name alone; the result comes back in a single RoleMembersResponse with no
     * page token.
     */
    public RoleMembersResponse roleMembers(String roleName) {
        return delegate.roleMembers(roleName);
    }

    public UpdateResponse grantPrivilege(GrantPrivilegeRequest request) {
        return delegate.grantPrivilege(request);
    }

    public UpdateResponse revokePrivilege(RevokePrivilegeRequest request) {
        return delegate.revokePrivilege(request);
    }

    /**
     * The grants can be queried from two sides: by principal name here, or by a securable
     * described in a SecurablePrivilegeGrantsRequest below. Both give the same response type.
     */
    public PrivilegeGrantsResponse principalPrivilegeGrants(String principal) {
        return delegate.principalPrivilegeGrants(principal);
    }

    public PrivilegeGrantsResponse securablePrivilegeGrants(SecurablePrivilegeGrantsRequest request) {
        return delegate.securablePrivilegeGrants(request);
    }

    public UpdateResponse grantOwnership(GrantOwnershipRequest request) {
        return delegate.grantOwnership(request);
    }

    /**
     * The three catalogue queries take no arguments and return what the delegate reports, so
     * callers can discover valid type and action values before building grant requests.
     */
    public SecurableTypesResponse securableTypes() {
        return delegate.securableTypes();
    }

    public PrivilegeTypesResponse privilegeTypes() {
        return delegate.privilegeTypes();
    }

    public PrivilegedActionsResponse privilegedActions() {
        return delegate.privilegedActions();
    }

    /**
     * Answers whether access is allowed for the given request, without changing any grants.
     */
    public CheckAccessResponse checkAccess(CheckAccessRequest request) {
        return delegate.checkAccess(request);
    }
}
