/*
 * Declares one check for each privileged action on principals, roles, access tokens and each
 * catalog resource kind. The void checks return nothing to the caller, while the predicate
 * factories bind a principal once and return a reusable test over resource ids. Most resource ids
 * are Optional, so every implementation must choose what an empty id means. Ids of new owners are
 * plain UUIDs and are always required.
 */
package ru.valvario.catalog.core.principal.authorization;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;

public interface Authorizer {

    /**
     * Takes only the principal; no resource id is involved.
     */
    void authorizeAdminResource(AuthenticatedPrincipal principal);

    /**
     * Create checks for top-level kinds receive no id, so the decision can depend only on the
     * principal.
     */
    void authorizePrincipalCreate(AuthenticatedPrincipal principal);

    void authorizePrincipalUpdate(AuthenticatedPrincipal principal);

    void authorizePrincipalDelete(AuthenticatedPrincipal principal);

    void authorizePrincipalImpersonate(AuthenticatedPrincipal principal);

    void authorizePrincipalGet(AuthenticatedPrincipal principal);

    void authorizePrincipalList(AuthenticatedPrincipal principal);

    void authorizeRoleGrant(AuthenticatedPrincipal principal);

    void authorizeRoleRevoke(AuthenticatedPrincipal principal);

    void authorizeAccessTokenCreate(AuthenticatedPrincipal principal);

    void authorizeAccessTokenDelete(AuthenticatedPrincipal principal);

    void authorizeAccessTokenList(AuthenticatedPrincipal principal);

    void authorizeFileSystemCreate(AuthenticatedPrincipal principal);

    void authorizeFileSystemAlter(AuthenticatedPrincipal principal, Optional<UUID> fileSystemId);

    void authorizeFileSystemDrop(AuthenticatedPrincipal principal, Optional<UUID> fileSystemId);

    /**
     * The new owner id is a required UUID, unlike the Optional resource id, so a transfer always
     * names its target.
     */
    void authorizeFileSystemGrantOwnership(AuthenticatedPrincipal principal, Optional<UUID> fileSystemId, UUID newOwnerId);

    void authorizeFileSystemReadMetadata(AuthenticatedPrincipal principal, Optional<UUID> fileSystemId);

    /**
     * The returned predicate tests file-system ids against this principal, so a list can be
     * filtered without passing the principal again.
     */
    AuthorizerFileSystemPredicate fileSystemReadMetadataPredicate(AuthenticatedPrincipal principal);

    void authorizeFileSystemUsage(AuthenticatedPrincipal principal, Optional<UUID> fileSystemId);

    void authorizeComputeEngineCreate(AuthenticatedPrincipal principal);

    void authorizeComputeEngineAlter(AuthenticatedPrincipal principal, Optional<UUID> computeEngineId);

    void authorizeComputeEngineDrop(AuthenticatedPrincipal principal, Optional<UUID> computeEngineId);

    void authorizeComputeEngineGrantOwnership(AuthenticatedPrincipal principal, Optional<UUID> computeEngineId, UUID newOwnerId);

    void authorizeComputeEngineReadMetadata(AuthenticatedPrincipal principal, Optional<UUID> computeEngineId);

    AuthorizerComputeEnginePredicate computeEngineReadMetadataPredicate(AuthenticatedPrincipal principal);

    void authorizeComputeEngineUsage(AuthenticatedPrincipal principal, Optional<UUID> computeEngineId);

    void authorizeComputeEngineOperationExecute(AuthenticatedPrincipal principal, Optional<UUID> computeEngineId);

    /**
     * Cancellation receives both the engine id and the operation id, so the decision can depend on
     * the operation and not only on its engine.
     */
    void authorizeComputeEngineOperationCancel(AuthenticatedPrincipal principal, Optional<UUID> computeEngineId, Optional<UUID> operationId);

    void authorizeComputeEngineOperationReadMetadata(AuthenticatedPrincipal principal, Optional<UUID> computeEngineId, Optional<UUID> operationId);

    /**
     * The predicate takes the same engine id and operation id as
     * authorizeComputeEngineOperationReadMetadata.
     */
    AuthorizerComputeOperationReadPredicate computeOperationReadMetadataPredicate(AuthenticatedPrincipal principal);

    void authorizeObjectGroupCreate(AuthenticatedPrincipal principal);

    void authorizeObjectGroupAlter(AuthenticatedPrincipal principal, Optional<UUID> objectGroupId);

    void authorizeObjectGroupDrop(AuthenticatedPrincipal principal, Optional<UUID> objectGroupId);

    void authorizeObjectGroupGrantOwnership(AuthenticatedPrincipal principal, Optional<UUID> objectGroupId, UUID newOwnerId);

    /**
     * Unlike the other object-group checks, this one also receives the catalog id.
     */
    void authorizeObjectGroupReadMetadata(AuthenticatedPrincipal principal, Optional<UUID> catalogId, Optional<UUID> objectGroupId);

    /**
     * This is the object-group counterpart of the other read-metadata predicate factories.
     */
    AuthorizerObjectGroupPredicate objectGroupReadMetadataPredicate(AuthenticatedPrincipal principal);

    void authorizeObjectGroupUsage(AuthenticatedPrincipal principal, Optional<UUID> objectGroupId);

    void authorizeIcebergCatalogCreate(AuthenticatedPrincipal principal);

    void authorizeIcebergCatalogAlter(AuthenticatedPrincipal principal, Optional<UUID> catalogId);

    void authorizeIcebergCatalogDrop(AuthenticatedPrincipal principal, Optional<UUID> catalogId);

    void authorizeIcebergCatalogGrantOwnership(AuthenticatedPrincipal principal, Optional<UUID> catalogId, UUID newOwnerId);

    void authorizeIcebergCatalogReadMetadata(AuthenticatedPrincipal principal, Optional<UUID> catalogId);

    AuthorizerIcebergCatalogPredicate icebergCatalogReadMetadataPredicate(AuthenticatedPrincipal principal);

    void authorizeIcebergCatalogUsage(AuthenticatedPrincipal principal, Optional<UUID> catalogId);

    /**
     * Namespace creation receives the parent catalog id, unlike catalog creation, which receives
     * no id.
     */
    void authorizeIcebergNamespaceCreate(AuthenticatedPrincipal principal, Optional<UUID> catalogId);

    void authorizeIcebergNamespaceAlter(AuthenticatedPrincipal principal, Optional<UUID> namespaceId);

    void authorizeIcebergNamespaceDrop(AuthenticatedPrincipal principal, Optional<UUID> namespaceId);

    void authorizeIcebergNamespaceGrantOwnership(AuthenticatedPrincipal principal, Optional<UUID> namespaceId, UUID newOwnerId);

    /**
     * The catalog id and namespace id here match the two parameters of
     * AuthorizerIcebergNamespacePredicate.
     */
    void authorizeIcebergNamespaceReadMetadata(AuthenticatedPrincipal principal, Optional<UUID> catalogId, Optional<UUID> namespaceId);

    AuthorizerIcebergNamespacePredicate icebergNamespaceReadMetadataPredicate(AuthenticatedPrincipal principal);

    void authorizeIcebergNamespaceUsage(AuthenticatedPrincipal principal, Optional<UUID> namespaceId);

    /**
     * Object creation is checked against the parent namespace id, not against an object id.
     */
    void authorizeIcebergObjectCreate(AuthenticatedPrincipal principal, Optional<UUID> namespaceId);

    void authorizeIcebergObjectAlter(AuthenticatedPrincipal principal, Optional<UUID> objectId);

    void authorizeIcebergObjectDrop(AuthenticatedPrincipal principal, Optional<UUID> objectId);

    void authorizeIcebergObjectGrantOwnership(AuthenticatedPrincipal principal, Optional<UUID> objectId, UUID newOwnerId);

    /**
     * This check receives the full catalog, namespace and object id chain, in the same order as
     * AuthorizerIcebergObjectPredicate.
     */
    void authorizeIcebergObjectReadMetadata(AuthenticatedPrincipal principal,
                                            Optional<UUID> catalogId, Optional<UUID> namespaceId, Optional<UUID> objectId);

    /**
     * No usage check follows for Iceberg objects, which matches the enum having no iceberg-object
     * usage privilege.
     */
    AuthorizerIcebergObjectPredicate icebergObjectReadMetadataPredicate(AuthenticatedPrincipal principal);

}
