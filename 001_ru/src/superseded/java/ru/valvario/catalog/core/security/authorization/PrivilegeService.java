/*
 * Handles the public privilege operations: granting and revoking privileges on roles, listing
 * grants, transferring ownership, describing the available securable, privilege and action types,
 * and checking access. Grant, revoke and listing requests take the same path: names are
 * normalized, the request's securable is resolved into an unbound form, bound through the internal
 * service, checked by the authorizer against the caller, and only then read or written through the
 * internal service. Ownership transfer makes no authorizer call here; it dispatches on securable
 * type to the owning service and passes the caller along. Access checks may impersonate another
 * principal and turn the authorizer's check tree into a nested response.
 */
package ru.valvario.catalog.core.security.authorization;

import com.google.common.base.Verify;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.core.computeengine.ComputeEngineService;
import ru.valvario.catalog.core.filesystem.FileSystemService;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationService;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.PrincipalRoleIdService;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResult;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResultStep;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.core.security.authorization.securable.UnboundSecurableInfo;
import ru.valvario.catalog.core.security.provider.SecurityProviderService;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceService;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogUnsupportedOperationException;
import ru.valvario.catalog.spi.model.AccessCheck;
import ru.valvario.catalog.spi.model.CheckAccessRequest;
import ru.valvario.catalog.spi.model.CheckAccessResponse;
import ru.valvario.catalog.spi.model.GrantOwnershipRequest;
import ru.valvario.catalog.spi.model.GrantPrivilegeRequest;
import ru.valvario.catalog.spi.model.PrivilegeGrantInfo;
import ru.valvario.catalog.spi.model.PrivilegeGrantsResponse;
import ru.valvario.catalog.spi.model.PrivilegeTypeInfo;
import ru.valvario.catalog.spi.model.PrivilegeTypesResponse;
import ru.valvario.catalog.spi.model.PrivilegedActionInfo;
import ru.valvario.catalog.spi.model.PrivilegedActionsResponse;
import ru.valvario.catalog.spi.model.RevokePrivilegeRequest;
import ru.valvario.catalog.spi.model.SecurablePrivilegeGrantsRequest;
import ru.valvario.catalog.spi.model.SecurableTypeInfo;
import ru.valvario.catalog.spi.model.SecurableTypesResponse;
import ru.valvario.catalog.spi.model.UpdateResponse;

public class PrivilegeService {
    private final PrincipalService principalService;
    private final FileSystemService fileSystemService;
    private final IcebergCatalogService catalogService;
    private final IcebergNamespaceService namespaceService;
    private final IcebergTableService objectService;
    private final ObjectGroupService objectGroupService;
    private final ComputeEngineService computeEngineService;
    private final MaintenanceOperationService maintenanceOperationService;
    private final SecurityProviderService securityProviderService;

    /**
     * Internal service that binds unbound securables and stores and lists grants; the public
     * methods here validate and authorize before reaching it.
     */
    private final PrivilegeInternalService privilegeService;
    private final PrincipalRoleIdService roleIdService;

    private final Authorizer authorizer;

    @Inject
    public PrivilegeService(
            PrincipalService principalService,
            FileSystemService fileSystemService,
            IcebergCatalogService catalogService,
            IcebergNamespaceService namespaceService,
            IcebergTableService objectService,
            ObjectGroupService objectGroupService,
            ComputeEngineService computeEngineService,
            MaintenanceOperationService maintenanceOperationService,
            PrivilegeInternalService privilegeService,
            PrincipalRoleIdService roleIdService,
            SecurityProviderService securityProviderService,
            Authorizer authorizer
    ) {
        this.principalService = principalService;
        this.fileSystemService = fileSystemService;
        this.catalogService = catalogService;
        this.namespaceService = namespaceService;
        this.objectService = objectService;
        this.objectGroupService = objectGroupService;
        this.computeEngineService = computeEngineService;
        this.maintenanceOperationService = maintenanceOperationService;
        this.privilegeService = privilegeService;
        this.roleIdService = roleIdService;
        this.securityProviderService = securityProviderService;
        this.authorizer = authorizer;
    }

    /**
     * All input validation happens before any lookup: the name is normalized, the securable is
     * parsed, the privilege list must be non-empty, and each privilege name is resolved. Only
     * after that is the target principal fetched and checked. The binding and the authorizer call
     * come last, just before the write.
     */
    public UpdateResponse grantPrivilege(AuthenticatedPrincipal principal, GrantPrivilegeRequest request) {
        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL
                .normalizeObjectName(request.getPrincipalName());
        UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());

        // A null list and an empty list are both rejected with a bad request before any privilege
        // name is resolved.
        if (request.getPrivileges() == null || request.getPrivileges().isEmpty()) {
            throw new CatalogBadRequestException("No privileges provided");
        }

        // Names are resolved against the securable's target type, not its parent type; collecting
        // into a set merges duplicate names, so a request listing the same name twice yields one
        // entry.
        Set<CatalogPrivilege> privileges = request.getPrivileges().stream()
                .map(privilegeName -> CatalogPrivilege.resolveForSecurable(unboundSecurable.targetType(), privilegeName))
                .collect(Collectors.toSet());
        AuthenticatedPrincipal targetPrincipal = principalService.principal(normalizedPrincipalName);
        // Grants attach only to roles; a user target is refused even if the caller could otherwise
        // grant on the securable.
        if (targetPrincipal.isUser()) {
            throw new CatalogBadRequestException("Privileges can be granted only to role");
        }
        // Both the name and the id are tested: a built-in role name is refused unless the
        // principal it resolves to has the public role's id, so only the public role among
        // built-in roles can receive grants.
        if (PrincipalService.isBuiltinRole(normalizedPrincipalName) && !targetPrincipal.id().equals(roleIdService.publicRoleId())) {
            throw new CatalogBadRequestException(String.format("Cannot grant privileges to the built-in role \"%s\"", normalizedPrincipalName));
        }
        // Binding must precede authorization because the authorizer takes the bound securable, not
        // the unbound request form.
        InternalSecurable boundSecurable = privilegeService.bindSecurable(unboundSecurable);
        authorizer.authorizePrivilegeGrant(principal, boundSecurable);

        // The caller's id is passed along with the target role id; the returned flag comes
        // straight from the internal service.
        boolean updated = privilegeService.createPrivileges(targetPrincipal.id(), privileges, boundSecurable, principal.id());
        return new UpdateResponse(updated);
    }

    /**
     * Same validation order as grantPrivilege; it differs only in the authorizer check used and in
     * calling revokePrivileges, which takes no caller id.
     */
    public UpdateResponse revokePrivilege(AuthenticatedPrincipal principal, RevokePrivilegeRequest request) {
        String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL
                .normalizeObjectName(request.getPrincipalName());
        UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());

        if (request.getPrivileges() == null || request.getPrivileges().isEmpty()) {
            throw new CatalogBadRequestException("No privileges provided");
        }

        Set<CatalogPrivilege> privileges = request.getPrivileges().stream()
                .map(privilegeName -> CatalogPrivilege.resolveForSecurable(unboundSecurable.targetType(), privilegeName))
                .collect(Collectors.toSet());
        AuthenticatedPrincipal targetPrincipal = principalService.principal(normalizedPrincipalName);
        if (targetPrincipal.isUser()) {
            throw new CatalogBadRequestException("Privileges can be revoked only from role");
        }
        if (PrincipalService.isBuiltinRole(normalizedPrincipalName) && !targetPrincipal.id().equals(roleIdService.publicRoleId())) {
            throw new CatalogBadRequestException(String.format("Cannot revoke privileges from the built-in role \"%s\"", normalizedPrincipalName));
        }
        InternalSecurable boundSecurable = privilegeService.bindSecurable(unboundSecurable);
        authorizer.authorizePrivilegeRevoke(principal, boundSecurable);

        boolean updated = privilegeService.revokePrivileges(targetPrincipal.id(), privileges, boundSecurable);
        return new UpdateResponse(updated);
    }

    /**
     * The authorizer sees the target principal as a securable, so listing someone's grants is a
     * permission on that principal. Grants are fetched for every role id the target reports, not
     * just its own id.
     */
    public PrivilegeGrantsResponse principalPrivilegeGrants(AuthenticatedPrincipal principal, String principalName) {
        String normalizedTargetPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL
                .normalizeObjectName(principalName);

        AuthenticatedPrincipal targetPrincipal = principalService.principal(normalizedTargetPrincipalName);
        authorizer.authorizePrivilegeListPrincipalGrants(principal, targetPrincipal.toSecurable());

        List<PrivilegeGrantInfo> grants = privilegeService.listPrincipalGrants(targetPrincipal.roleIds());
        return new PrivilegeGrantsResponse(grants);
    }

    /**
     * Only privileges applicable to the bound securable's type are queried. The id of every item
     * that collect visits is gathered into a set, so the grant query spans all of them and
     * repeated ids count once.
     */
    public PrivilegeGrantsResponse securablePrivilegeGrants(AuthenticatedPrincipal principal, SecurablePrivilegeGrantsRequest request) {
        UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());
        InternalSecurable boundSecurable = privilegeService.bindSecurable(unboundSecurable);
        authorizer.authorizePrivilegeListSecurableGrants(principal, boundSecurable);

        Set<CatalogPrivilege> privileges = CatalogPrivilege.applicablePrivileges(boundSecurable.type());
        Set<UUID> securableIds = new HashSet<>();
        boundSecurable.collect((type, item) -> securableIds.add(item.id()));

        List<PrivilegeGrantInfo> grants = privilegeService.listSecurableGrants(securableIds, privileges);
        return new PrivilegeGrantsResponse(grants);
    }

    /**
     * Only single-target securables are accepted: when the parent type differs from the target
     * type the request addresses many objects and is refused. The new owner name is used as given,
     * without the normalization applied in the grant methods.
     */
    public UpdateResponse grantOwnership(AuthenticatedPrincipal principal, GrantOwnershipRequest request) {
        UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());
        if (unboundSecurable.parentType() != unboundSecurable.targetType()) {
            throw new CatalogUnsupportedOperationException("Bulk ownership update is not supported yet");
        }
        AuthenticatedPrincipal newOwnerPrincipal = principalService.principal(request.getNewOwnerName());

        // This switch expression has no default branch, so it compiles only while every constant
        // of the target type's enum has a case; a new type forces a branch here.
        var updated = switch (unboundSecurable.targetType()) {
            case SECURABLE_TYPE_METASTORE -> throw new CatalogBadRequestException("Cannot change metastore owner");
            // Names are passed by position in the securable's path; one-level types use name(0),
            // namespaces name(0) and name(1), and table, view and materialized view use three
            // names with a kind flag telling the shared object service which one to update.
            case SECURABLE_TYPE_PRINCIPAL -> principalService.grantOwnership(principal,
                    unboundSecurable.name(0), newOwnerPrincipal);
            case SECURABLE_TYPE_FILE_SYSTEM -> fileSystemService.grantOwnership(principal,
                    unboundSecurable.name(0), newOwnerPrincipal);
            case SECURABLE_TYPE_CATALOG -> catalogService.grantOwnership(principal,
                    unboundSecurable.name(0), newOwnerPrincipal);
            case SECURABLE_TYPE_NAMESPACE -> namespaceService.grantOwnership(principal,
                    unboundSecurable.name(0), unboundSecurable.name(1), newOwnerPrincipal);
            case SECURABLE_TYPE_TABLE -> objectService.grantOwnership(
                    principal, unboundSecurable.name(0), unboundSecurable.name(1),
                    unboundSecurable.name(2), AuthorizerObjectType.TABLE, newOwnerPrincipal);
            case SECURABLE_TYPE_VIEW -> objectService.grantOwnership(
                    principal, unboundSecurable.name(0), unboundSecurable.name(1),
                    unboundSecurable.name(2), AuthorizerObjectType.VIEW, newOwnerPrincipal);
            case SECURABLE_TYPE_MATERIALIZED_VIEW -> objectService.grantOwnership(
                    principal, unboundSecurable.name(0), unboundSecurable.name(1),
                    unboundSecurable.name(2), AuthorizerObjectType.MATERIALIZED_VIEW, newOwnerPrincipal);
            case SECURABLE_TYPE_OBJECT_GROUP -> objectGroupService.grantOwnership(principal,
                    unboundSecurable.name(0), newOwnerPrincipal);
            case SECURABLE_TYPE_COMPUTE_ENGINE -> computeEngineService.grantOwnership(principal,
                    unboundSecurable.name(0), newOwnerPrincipal);
            // A job path holds one or two names. With two, the first is the engine name; the job
            // name is always the last. For example ["eng", "nightly"] gives engine "eng" and job
            // "nightly", while ["nightly"] gives an empty engine. Any other length fails the
            // Verify check with a VerifyException.
            case SECURABLE_TYPE_JOB -> {
                Verify.verify(unboundSecurable.names().size() == 1 || unboundSecurable.names().size() == 2);
                Optional<String> engineName = unboundSecurable.names().size() == 2
                        ? Optional.of(unboundSecurable.name(0))
                        : Optional.empty();
                String jobName = unboundSecurable.names().getLast();
                yield maintenanceOperationService.grantJobOwnership(principal, engineName, jobName, newOwnerPrincipal);
            }
            case SECURABLE_TYPE_SECURITY_PROVIDER -> securityProviderService.grantOwnership(principal,
                    unboundSecurable.name(0), newOwnerPrincipal);
        };
        return new UpdateResponse(updated);
    }

    /**
     * Builds one entry per SecurableType constant in declaration order; a type with no parent gets
     * a null parent caption.
     */
    public SecurableTypesResponse securableTypes() {
        List<SecurableTypeInfo> infos = new ArrayList<>();

        for (SecurableType type : SecurableType.values()) {
            infos.add(new SecurableTypeInfo(
                    type.caption(),
                    type.parent().map(SecurableType::caption).orElse(null)));
        }

        return new SecurableTypesResponse(infos);
    }

    /**
     * Each privilege is listed with its securable type's caption and the set of captions of the
     * privileges it implies.
     */
    public PrivilegeTypesResponse privilegeTypes() {
        List<PrivilegeTypeInfo> infos = new ArrayList<>();

        for (CatalogPrivilege privilege : CatalogPrivilege.values()) {
            infos.add(new PrivilegeTypeInfo(
                    privilege.caption(),
                    privilege.securableType().caption(),
                    privilege.getImpliedPrivileges().stream()
                            .map(CatalogPrivilege::caption)
                            .collect(Collectors.toSet())
            ));
        }

        return new PrivilegeTypesResponse(infos);
    }

    /**
     * An action without a securable type is reported with a null type caption.
     */
    public PrivilegedActionsResponse privilegedActions() {
        List<PrivilegedActionInfo> infos = new ArrayList<>();

        for (CatalogPrivilegedAction action : CatalogPrivilegedAction.values()) {
            infos.add(new PrivilegedActionInfo(
                    action.caption(),
                    action.getSecurableType().map(SecurableType::caption).orElse(null)
            ));
        }

        return new PrivilegedActionsResponse(infos);
    }

    /**
     * With no principal name in the request, the check runs for the caller's own context; with
     * one, it runs in a context impersonating that principal, built from the caller's context.
     */
    public CheckAccessResponse checkAccess(AuthenticationContext context, CheckAccessRequest request) {
        AuthenticationContext targetContext = context;
        if (request.getPrincipalName() != null) {
            AuthenticatedPrincipal principal = principalService.principal(request.getPrincipalName());
            targetContext = principalService.impersonate(context, principal);
        }

        CatalogPrivilegedAction action = CatalogPrivilegedAction.resolveByCaption(request.getAction());
        UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());
        InternalSecurable boundSecurable = privilegeService.bindSecurable(unboundSecurable);

        // An action tied to a securable type applies only to a securable of exactly that type; for
        // example an action tied to tables applied to a catalog is a bad request. Actions without
        // a type pass this test for any securable.
        if (action.getSecurableType().isPresent() && !action.getSecurableType().get().equals(boundSecurable.type())) {
            throw new CatalogBadRequestException(String.format("Privileged action \"%s\" cannot be applied to securable \"%s\"",
                    action.caption(), boundSecurable.type().caption()));
        }

        // The result is a tree of check steps, not only a yes or no; only its root is passed on.
        AuthorizationCheckResult result = authorizer.checkAccess(targetContext.subject(), action, boundSecurable);

        AccessCheck rootCheck = convertAccessCheck(result.rootCheck(), boundSecurable);

        return new CheckAccessResponse(rootCheck);
    }

    /**
     * Recurses through the check tree in step order; each node's descriptor is rendered against
     * the same top-level securable. A node with no children leaves the child list unset rather
     * than setting an empty one.
     */
    private static AccessCheck convertAccessCheck(AuthorizationCheckResultStep internalCheck, InternalSecurable securable) {
        AccessCheck.Builder builder = AccessCheck.newBuilder();
        builder.setAllowed(internalCheck.allowed());
        builder.setDescriptor(internalCheck.check().descriptor(securable));
        List<AccessCheck> childChecks = internalCheck.children().stream()
                .map(child -> convertAccessCheck(child, securable))
                .toList();
        if (!childChecks.isEmpty()) {
            builder.setChildChecks(childChecks);
        }
        return builder.build();
    }

}
