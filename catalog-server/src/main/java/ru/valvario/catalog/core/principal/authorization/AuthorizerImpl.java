/*
 * Decides whether an authenticated principal may perform each catalog operation: a method returns
 * normally when access is allowed and throws the privilege's authorization exception when it is
 * not. Every decision comes down to role membership. The principal's role IDs are checked against
 * the admin and iceberg admin role IDs supplied by the injected PrincipalRoleIdService, or against
 * the owner ID of the target resource. Read-metadata rules are exposed both as throwing methods
 * and as per-principal predicates, and each throwing method delegates to its predicate so both
 * forms apply the same rule. Nested resources require usage rights on their parent catalog,
 * namespace or compute engine plus ownership of the target itself.
 */
package ru.valvario.catalog.core.principal.authorization;

import com.google.inject.Inject;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.PrincipalRoleIdService;

/**
 * Keeps no per-call state: every decision is recomputed from the principal's role IDs and the
 * service's role IDs on each call.
 */
public class AuthorizerImpl implements Authorizer {

    /**
     * Source of the admin and iceberg admin role IDs; they are queried on every check rather than
     * cached in this class.
     */
    private final PrincipalRoleIdService roleIdService;

    @Inject
    public AuthorizerImpl(PrincipalRoleIdService roleIdService) {
        this.roleIdService = roleIdService;
    }

    @Override
    public void authorizeAdminResource(AuthenticatedPrincipal principal) {
        // Requires full admin; an iceberg admin alone is rejected, and the failure reports
        // PRIVILEGE_MANAGEMENT_READ.
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_MANAGEMENT_READ);
    }

    @Override
    public void authorizePrincipalCreate(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_PRINCIPAL_CREATE);
    }

    @Override
    public void authorizePrincipalUpdate(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_PRINCIPAL_UPDATE);
    }

    @Override
    public void authorizePrincipalDelete(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_PRINCIPAL_DELETE);
    }

    @Override
    public void authorizePrincipalImpersonate(AuthenticatedPrincipal principal) {
        // Impersonation is the one principal operation here that also admits iceberg admins; the
        // other principal, role and access token checks require full admin.
        authorizeIcebergAdmin(principal, AuthorizationPrivilege.PRIVILEGE_PRINCIPAL_IMPERSONATE);
    }

    @Override
    public void authorizePrincipalGet(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_PRINCIPAL_GET);
    }

    @Override
    public void authorizePrincipalList(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_PRINCIPAL_LIST);
    }

    @Override
    public void authorizeRoleGrant(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_ROLE_GRANT);
    }

    @Override
    public void authorizeRoleRevoke(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_ROLE_REVOKE);
    }

    @Override
    public void authorizeAccessTokenCreate(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_ACCESS_TOKEN_CREATE);
    }

    @Override
    public void authorizeAccessTokenDelete(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_ACCESS_TOKEN_DELETE);
    }

    @Override
    public void authorizeAccessTokenList(AuthenticatedPrincipal principal) {
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_ACCESS_TOKEN_LIST);
    }

    @Override
    public void authorizeFileSystemCreate(AuthenticatedPrincipal principal) {
        // Creating a file system needs full admin, while alter, drop and read also accept the file
        // system's owner; iceberg admins pass none of these.
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_FILE_SYSTEM_CREATE);
    }

    @Override
    public void authorizeFileSystemAlter(
        AuthenticatedPrincipal principal,
        Optional<UUID> fileSystemOwnerId
    ) {
        // An empty owner ID never matches, so an unowned file system can be altered only by an
        // admin.
        if (isAdmin(principal) || isOwner(principal, fileSystemOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_FILE_SYSTEM_ALTER);
    }

    @Override
    public void authorizeFileSystemDrop(
        AuthenticatedPrincipal principal,
        Optional<UUID> fileSystemOwnerId
    ) {
        if (isAdmin(principal) || isOwner(principal, fileSystemOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_FILE_SYSTEM_DROP);
    }

    @Override
    public void authorizeFileSystemGrantOwnership(
        AuthenticatedPrincipal principal,
        Optional<UUID> fileSystemOwnerId,
        UUID newFileSystemOwnerId
    ) {
        // The new owner must be one of the caller's own roles: a principal holding roles {A, B},
        // where A owns the file system, may hand it to B but not to an outside role C. Admins may
        // assign any owner.
        if (isAdmin(principal) || (isOwner(principal, fileSystemOwnerId) && principal.roleIds().contains(newFileSystemOwnerId))) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_FILE_SYSTEM_CHANGE_OWNER);
    }

    @Override
    public void authorizeFileSystemReadMetadata(
        AuthenticatedPrincipal principal,
        Optional<UUID> fileSystemOwnerId
    ) {
        // Delegates to the predicate so that filtering a list and checking a single file system
        // give the same answer.
        if (fileSystemReadMetadataPredicate(principal).test(fileSystemOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_FILE_SYSTEM_READ_METADATA);
    }

    @Override
    public AuthorizerFileSystemPredicate fileSystemReadMetadataPredicate(AuthenticatedPrincipal principal) {
        // The lambda captures the principal, and isAdmin queries roleIdService each time the
        // predicate is tested, so a predicate reused over many items looks up the admin role ID
        // once per item.
        return fileSystemOwnerId -> isAdmin(principal) || isOwner(principal, fileSystemOwnerId);
    }

    @Override
    public void authorizeFileSystemUsage(
        AuthenticatedPrincipal principal,
        Optional<UUID> fileSystemOwnerId
    ) {
        // Unlike alter and drop, usage also admits iceberg admins, not only full admins and
        // owners.
        if (isIcebergAdmin(principal) || isOwner(principal, fileSystemOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_FILE_SYSTEM_USAGE);
    }

    @Override
    public void authorizeObjectGroupCreate(AuthenticatedPrincipal principal) {
        // Object group creation is open to iceberg admins, which includes admins.
        authorizeIcebergAdmin(principal, AuthorizationPrivilege.PRIVILEGE_OBJECT_GROUP_CREATE);
    }

    @Override
    public void authorizeObjectGroupAlter(
        AuthenticatedPrincipal principal,
        Optional<UUID> objectGroupOwnerId
    ) {
        // An empty owner ID never matches, so without an owner only iceberg admins or admins pass.
        if (isIcebergAdmin(principal) || isOwner(principal, objectGroupOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_OBJECT_GROUP_ALTER);
    }

    @Override
    public void authorizeObjectGroupDrop(
        AuthenticatedPrincipal principal,
        Optional<UUID> objectGroupOwnerId
    ) {
        if (isIcebergAdmin(principal) || isOwner(principal, objectGroupOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_OBJECT_GROUP_DROP);
    }

    @Override
    public void authorizeObjectGroupGrantOwnership(
        AuthenticatedPrincipal principal,
        Optional<UUID> objectGroupOwnerId,
        UUID newObjectGroupOwnerId
    ) {
        // Same rule as the other ownership transfers: a non-admin owner may only pass ownership to
        // a role the principal itself holds.
        if (
            isIcebergAdmin(principal) ||
                (isOwner(principal, objectGroupOwnerId) && principal.roleIds().contains(newObjectGroupOwnerId))
        ) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_OBJECT_GROUP_CHANGE_OWNER);
    }

    @Override
    public void authorizeObjectGroupReadMetadata(
        AuthenticatedPrincipal principal,
        Optional<UUID> catalogOwnerId,
        Optional<UUID> objectGroupOwnerId
    ) {
        if (objectGroupReadMetadataPredicate(principal).test(catalogOwnerId, objectGroupOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_OBJECT_GROUP_READ_METADATA);
    }

    @Override
    public AuthorizerObjectGroupPredicate objectGroupReadMetadataPredicate(AuthenticatedPrincipal principal) {
        // Both catalog usage and object group ownership must hold for a non-admin. For example,
        // owning the object group but not its catalog yields false, and an empty catalogOwnerId
        // blocks every principal who is not an iceberg admin.
        return (catalogOwnerId, objectGroupOwnerId) ->
            isIcebergAdmin(principal) ||
                (authorizeIcebergCatalogUsageInternal(principal, catalogOwnerId) && isOwner(principal, objectGroupOwnerId));
    }

    @Override
    public void authorizeObjectGroupUsage(
        AuthenticatedPrincipal principal,
        Optional<UUID> objectGroupOwnerId
    ) {
        if (isIcebergAdmin(principal) || isOwner(principal, objectGroupOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_OBJECT_GROUP_USAGE);
    }

    @Override
    public void authorizeComputeEngineCreate(AuthenticatedPrincipal principal) {
        // Compute engine creation requires full admin, while usage and operation execution also
        // admit iceberg admins.
        authorizeAdmin(principal, AuthorizationPrivilege.PRIVILEGE_COMPUTE_ENGINE_CREATE);
    }

    @Override
    public void authorizeComputeEngineAlter(
        AuthenticatedPrincipal principal,
        Optional<UUID> computeEngineOwnerId
    ) {
        // Alter, drop and read metadata on a compute engine accept only a full admin or the
        // engine's owner.
        if (isAdmin(principal) || isOwner(principal, computeEngineOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_COMPUTE_ENGINE_ALTER);
    }

    @Override
    public void authorizeComputeEngineDrop(
        AuthenticatedPrincipal principal,
        Optional<UUID> computeEngineOwnerId
    ) {
        if (isAdmin(principal) || isOwner(principal, computeEngineOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_COMPUTE_ENGINE_DROP);
    }

    @Override
    public void authorizeComputeEngineGrantOwnership(
        AuthenticatedPrincipal principal,
        Optional<UUID> computeEngineOwnerId,
        UUID newComputeEngineOwnerId
    ) {
        // A non-admin owner may transfer the engine only to one of the principal's own roles.
        if (
            isAdmin(principal) ||
                (isOwner(principal, computeEngineOwnerId) && principal.roleIds().contains(newComputeEngineOwnerId))
        ) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_COMPUTE_ENGINE_CHANGE_OWNER);
    }

    @Override
    public void authorizeComputeEngineReadMetadata(
        AuthenticatedPrincipal principal,
        Optional<UUID> computeEngineOwnerId
    ) {
        if (computeEngineReadMetadataPredicate(principal).test(computeEngineOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_COMPUTE_ENGINE_READ_METADATA);
    }

    @Override
    public AuthorizerComputeEnginePredicate computeEngineReadMetadataPredicate(AuthenticatedPrincipal principal) {
        return computeEngineOwnerId -> isAdmin(principal) || isOwner(principal, computeEngineOwnerId);
    }

    @Override
    public void authorizeComputeEngineUsage(
        AuthenticatedPrincipal principal,
        Optional<UUID> computeEngineOwnerId
    ) {
        if (authorizeComputeEngineUsageInternal(principal, computeEngineOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_COMPUTE_ENGINE_USAGE);
    }

    /**
     * Shared by the usage check, the cancel check and the operation read predicate, so the
     * parent-engine rule stays the same in all three.
     */
    private boolean authorizeComputeEngineUsageInternal(
        AuthenticatedPrincipal principal,
        Optional<UUID> computeEngineOwnerId
    ) {
        return isIcebergAdmin(principal) || isOwner(principal, computeEngineOwnerId);
    }

    @Override
    public void authorizeComputeEngineOperationExecute(
        AuthenticatedPrincipal principal,
        Optional<UUID> computeEngineOwnerId
    ) {
        // Execution uses the same rule as engine usage: iceberg admin or engine owner.
        if (isIcebergAdmin(principal) || isOwner(principal, computeEngineOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_COMPUTE_ENGINE_OPERATION_EXECUTE);
    }

    @Override
    public void authorizeComputeEngineOperationCancel(
        AuthenticatedPrincipal principal,
        Optional<UUID> computeEngineOwnerId,
        Optional<UUID> computeOperationOwnerId
    ) {
        // A non-admin must both be able to use the engine and own the operation. Owning the
        // operation alone is not enough once the principal no longer owns the engine.
        if (isIcebergAdmin(principal) ||
            (
                authorizeComputeEngineUsageInternal(principal, computeEngineOwnerId)
                    && isOwner(principal, computeOperationOwnerId)
            )) {

            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_COMPUTE_ENGINE_OPERATION_CANCEL);
    }

    @Override
    public void authorizeComputeEngineOperationReadMetadata(
        AuthenticatedPrincipal principal,
        Optional<UUID> computeEngineOwnerId,
        Optional<UUID> computeOperationOwnerId
    ) {
        if (computeOperationReadMetadataPredicate(principal).test(computeEngineOwnerId, computeOperationOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_COMPUTE_ENGINE_OPERATION_READ_METADATA);
    }

    @Override
    public AuthorizerComputeOperationReadPredicate computeOperationReadMetadataPredicate(
        AuthenticatedPrincipal principal
    ) {
        // Same shape as the cancel rule: the operation is readable by iceberg admins, or by a
        // principal who can use its engine and owns the operation.
        return (computeEngineOwnerId, computeOperationOwnerId) ->
            isIcebergAdmin(principal) ||
                (authorizeComputeEngineUsageInternal(principal, computeEngineOwnerId) && isOwner(principal, computeOperationOwnerId));
    }

    @Override
    public void authorizeIcebergCatalogCreate(AuthenticatedPrincipal principal) {
        // Catalog creation needs iceberg admin or admin; no owner exists yet to check.
        authorizeIcebergAdmin(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_CATALOG_CREATE);
    }

    @Override
    public void authorizeIcebergCatalogAlter(
        AuthenticatedPrincipal principal,
        Optional<UUID> catalogOwnerId
    ) {
        if (isIcebergAdmin(principal) || isOwner(principal, catalogOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_CATALOG_ALTER);
    }

    @Override
    public void authorizeIcebergCatalogDrop(
        AuthenticatedPrincipal principal,
        Optional<UUID> catalogOwnerId
    ) {
        if (isIcebergAdmin(principal) || isOwner(principal, catalogOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_CATALOG_DROP);
    }

    @Override
    public void authorizeIcebergCatalogGrantOwnership(
        AuthenticatedPrincipal principal,
        Optional<UUID> catalogOwnerId,
        UUID newCatalogOwnerId
    ) {
        // A non-admin owner may transfer the catalog only to a role the principal holds.
        if (
            isIcebergAdmin(principal) ||
                (isOwner(principal, catalogOwnerId) && principal.roleIds().contains(newCatalogOwnerId))
        ) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_CATALOG_CHANGE_OWNER);
    }

    @Override
    public void authorizeIcebergCatalogReadMetadata(
        AuthenticatedPrincipal principal,
        Optional<UUID> catalogOwnerId
    ) {
        if (icebergCatalogReadMetadataPredicate(principal).test(catalogOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_CATALOG_READ_METADATA);
    }

    @Override
    public AuthorizerIcebergCatalogPredicate icebergCatalogReadMetadataPredicate(AuthenticatedPrincipal principal) {
        // The lambda captures the principal; admin status is re-evaluated on every test.
        return catalogOwnerId -> isIcebergAdmin(principal) || isOwner(principal, catalogOwnerId);
    }

    @Override
    public void authorizeIcebergCatalogUsage(
        AuthenticatedPrincipal principal,
        Optional<UUID> catalogOwnerId
    ) {
        if (authorizeIcebergCatalogUsageInternal(principal, catalogOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_CATALOG_USAGE);
    }

    /**
     * Used as the parent check by the object group, namespace and object read predicates, as well
     * as by the catalog usage check.
     */
    private boolean authorizeIcebergCatalogUsageInternal(
        AuthenticatedPrincipal principal,
        Optional<UUID> catalogOwnerId
    ) {
        return isIcebergAdmin(principal) || isOwner(principal, catalogOwnerId);
    }

    @Override
    public void authorizeIcebergNamespaceCreate(
        AuthenticatedPrincipal principal,
        Optional<UUID> catalogOwnerId
    ) {
        // Namespace creation is checked against the catalog owner, because the new namespace has
        // no owner of its own yet.
        if (isIcebergAdmin(principal) || isOwner(principal, catalogOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_NAMESPACE_CREATE);
    }

    @Override
    public void authorizeIcebergNamespaceAlter(
        AuthenticatedPrincipal principal,
        Optional<UUID> namespaceOwnerId
    ) {
        if (isIcebergAdmin(principal) || isOwner(principal, namespaceOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_NAMESPACE_ALTER);
    }

    @Override
    public void authorizeIcebergNamespaceDrop(
        AuthenticatedPrincipal principal,
        Optional<UUID> namespaceOwnerId
    ) {
        if (isIcebergAdmin(principal) || isOwner(principal, namespaceOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_NAMESPACE_DROP);
    }

    @Override
    public void authorizeIcebergNamespaceGrantOwnership(
        AuthenticatedPrincipal principal,
        Optional<UUID> namespaceOwnerId,
        UUID newNamespaceOwnerId
    ) {
        // The new namespace owner must be one of the caller's own roles unless the caller is an
        // iceberg admin.
        if (
            isIcebergAdmin(principal) ||
                (isOwner(principal, namespaceOwnerId) && principal.roleIds().contains(newNamespaceOwnerId))
        ) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_NAMESPACE_CHANGE_OWNER);
    }

    @Override
    public void authorizeIcebergNamespaceReadMetadata(
        AuthenticatedPrincipal principal,
        Optional<UUID> catalogOwnerId,
        Optional<UUID> namespaceOwnerId
    ) {
        if (icebergNamespaceReadMetadataPredicate(principal).test(catalogOwnerId, namespaceOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_NAMESPACE_READ_METADATA);
    }

    @Override
    public AuthorizerIcebergNamespacePredicate icebergNamespaceReadMetadataPredicate(
        AuthenticatedPrincipal principal
    ) {
        // A non-admin needs usage of the catalog and ownership of the namespace; either owner ID
        // being empty makes the result false.
        return (catalogOwnerId, namespaceOwnerId) ->
            isIcebergAdmin(principal) ||
                (authorizeIcebergCatalogUsageInternal(principal, catalogOwnerId) && isOwner(principal, namespaceOwnerId));
    }

    @Override
    public void authorizeIcebergNamespaceUsage(
        AuthenticatedPrincipal principal,
        Optional<UUID> namespaceOwnerId
    ) {
        if (authorizeIcebergNamespaceUsageInternal(principal, namespaceOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_NAMESPACE_USAGE);
    }

    /**
     * Used as the namespace-level parent check in the object read predicate, as well as by the
     * namespace usage check.
     */
    private boolean authorizeIcebergNamespaceUsageInternal(
        AuthenticatedPrincipal principal,
        Optional<UUID> namespaceOwnerId
    ) {
        return isIcebergAdmin(principal) || isOwner(principal, namespaceOwnerId);
    }

    @Override
    public void authorizeIcebergObjectCreate(
            AuthenticatedPrincipal principal,
            Optional<UUID> namespaceOwnerId
    ) {
        // Object creation is checked against the namespace owner, since the object has no owner
        // yet.
        if (isIcebergAdmin(principal) || isOwner(principal, namespaceOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_OBJECT_CREATE);
    }

    @Override
    public void authorizeIcebergObjectAlter(
            AuthenticatedPrincipal principal,
            Optional<UUID> objectOwnerId
    ) {
        if (isIcebergAdmin(principal) || isOwner(principal, objectOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_OBJECT_ALTER);
    }

    @Override
    public void authorizeIcebergObjectDrop(
            AuthenticatedPrincipal principal,
            Optional<UUID> objectOwnerId
    ) {
        if (isIcebergAdmin(principal) || isOwner(principal, objectOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_OBJECT_DROP);
    }

    @Override
    public void authorizeIcebergObjectGrantOwnership(
            AuthenticatedPrincipal principal,
            Optional<UUID> objectOwnerId,
            UUID newObjectOwnerId
    ) {
        // A non-admin owner may hand the object only to one of the principal's own roles.
        if (
                isIcebergAdmin(principal) ||
                        (isOwner(principal, objectOwnerId) && principal.roleIds().contains(newObjectOwnerId))
        ) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_OBJECT_CHANGE_OWNER);
    }

    @Override
    public void authorizeIcebergObjectReadMetadata(
            AuthenticatedPrincipal principal,
            Optional<UUID> catalogOwnerId,
            Optional<UUID> namespaceOwnerId,
            Optional<UUID> objectOwnerId
    ) {
        if (icebergObjectReadMetadataPredicate(principal).test(catalogOwnerId, namespaceOwnerId, objectOwnerId)) {
            return;
        }

        fail(principal, AuthorizationPrivilege.PRIVILEGE_ICEBERG_OBJECT_READ_METADATA);
    }

    @Override
    public AuthorizerIcebergObjectPredicate icebergObjectReadMetadataPredicate(
            AuthenticatedPrincipal principal
    ) {
        // Iceberg admins, and therefore admins, are accepted first and never reach the ownership
        // checks.
        return (catalogOwnerId, namespaceOwnerId, objectOwnerId) -> {
            if (isIcebergAdmin(principal)) {
                return true;
            }

            // Because the iceberg admin case has already returned true, each usage helper here
            // reduces to an ownership test: the principal must hold the catalog, namespace and
            // object owner roles. Owning the catalog and the object but not the namespace gives
            // false.
            if (
                    authorizeIcebergCatalogUsageInternal(principal, catalogOwnerId)
                        && authorizeIcebergNamespaceUsageInternal(principal, namespaceOwnerId)
                        && isOwner(principal, objectOwnerId)
            ) {
                return true;
            }

            return false;
        };
    }

    /**
     * Returns silently when the principal has the admin role, and otherwise throws through fail
     * with the given privilege.
     */
    private void authorizeAdmin(
        AuthenticatedPrincipal principal,
        AuthorizationPrivilege privilege
    ) {
        if (!isAdmin(principal)) {
            fail(principal, privilege);
        }
    }

    /**
     * Same as authorizeAdmin, but also admits principals that hold only the iceberg admin role.
     */
    private void authorizeIcebergAdmin(
        AuthenticatedPrincipal principal,
        AuthorizationPrivilege privilege
    ) {
        if (!isIcebergAdmin(principal)) {
            fail(principal, privilege);
        }
    }

    private boolean isAdmin(AuthenticatedPrincipal principal) {
        return principal.roleIds().contains(roleIdService.adminRoleId());
    }

    /**
     * Admin counts as iceberg admin, so every iceberg-admin gate also admits admins, but
     * admin-only gates reject plain iceberg admins.
     */
    private boolean isIcebergAdmin(AuthenticatedPrincipal principal) {
        return isAdmin(principal) || principal.roleIds().contains(roleIdService.icebergAdminRoleId());
    }

    /**
     * Static because it needs only the principal's roles. An empty Optional means no owner and
     * never grants access.
     */
    private static boolean isOwner(
        AuthenticatedPrincipal principal,
        Optional<UUID> ownerId
    ) {
        return ownerId.isPresent() && principal.roleIds().contains(ownerId.get());
    }

    /**
     * Always throws the exception built by the privilege from the principal's name, so a caller's
     * code after fail is never reached. Callers must return before calling it when access is
     * allowed.
     */
    private void fail(
        AuthenticatedPrincipal principal,
        AuthorizationPrivilege privilege
    ) {
        throw privilege.createAuthorizationException(principal.name());
    }
}
