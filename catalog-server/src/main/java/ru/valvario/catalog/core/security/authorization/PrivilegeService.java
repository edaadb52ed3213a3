/*
 * Handles privilege and ownership administration: granting and revoking privileges on a securable
 * to a role, listing grants by principal or by securable, changing ownership, describing the known
 * securable types, privileges and actions, and running access checks. The grant and revoke paths
 * keep the same order. They normalize and resolve names, validate the request, bind the securable,
 * ask the Authorizer, write through PrivilegeInternalService and then publish an event. Ownership
 * changes are routed by securable type to the domain service that owns that kind of object, with
 * the calling principal passed along. Access checks turn the authorizer's result tree into a
 * nested response.
 */
package ru.valvario.catalog.core.security.authorization;

import com.google.common.base.Verify;
import com.google.inject.Inject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.core.computeengine.ComputeEngineService;
import ru.valvario.catalog.core.eventlistener.CatalogEventListenerManager;
import ru.valvario.catalog.core.eventlistener.EventListenerService;
import ru.valvario.catalog.core.filesystem.FileSystemService;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationService;
import ru.valvario.catalog.core.maintenance.MaintenancePolicyService;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.PrincipalRoleIdService;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.principal.PrincipalType;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResult;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResultStep;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableType;
import ru.valvario.catalog.core.security.authorization.securable.UnboundSecurableInfo;
import ru.valvario.catalog.core.security.provider.SecurityProviderService;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceService;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.spi.eventlistener.CatalogOwnershipEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogPrivilegeEvent;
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

/**
 * Holds no mutable state of its own; every field is an injected collaborator assigned once in the
 * constructor, so concurrent calls share only those services.
 */
public class PrivilegeService
{
   private final PrincipalService principalService;

   private final FileSystemService fileSystemService;
   private final IcebergCatalogService catalogService;
   private final IcebergNamespaceService namespaceService;
   private final IcebergTableService objectService;
   private final ObjectGroupService objectGroupService;
   private final ComputeEngineService computeEngineService;

   private final MaintenancePolicyService maintenancePolicyService;
   private final MaintenanceOperationService maintenanceOperationService;

   private final SecurityProviderService securityProviderService;
   private final EventListenerService eventListenerService;

   private final CatalogEventListenerManager eventListenerManager;
   /**
    * Despite the field name, this is the internal service, not this class; it binds securables and
    * reads and writes grant records.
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
         MaintenancePolicyService maintenancePolicyService,
         MaintenanceOperationService maintenanceOperationService,
         PrivilegeInternalService privilegeService,
         PrincipalRoleIdService roleIdService,
         SecurityProviderService securityProviderService,
         EventListenerService eventListenerService,
         CatalogEventListenerManager eventListenerManager,
         Authorizer authorizer)
   {
      this.principalService = principalService;

      this.fileSystemService = fileSystemService;
      this.catalogService = catalogService;
      this.namespaceService = namespaceService;
      this.objectService = objectService;
      this.objectGroupService = objectGroupService;
      this.computeEngineService = computeEngineService;

      this.maintenancePolicyService = maintenancePolicyService;
      this.maintenanceOperationService = maintenanceOperationService;

      this.privilegeService = privilegeService;
      this.roleIdService = roleIdService;
      this.securityProviderService = securityProviderService;
      this.eventListenerService = eventListenerService;
      this.eventListenerManager = eventListenerManager;
      this.authorizer = authorizer;
   }

   /**
    * Returns the boolean reported by createPrivileges, wrapped unchanged. Privilege names are
    * resolved against the securable's target type, and duplicate names collapse because they are
    * collected into a Set. The request is rejected with a bad-request error when the privilege
    * list is null or empty, when the target is a user, or when the target is a built-in role other
    * than the public role.
    */
   public UpdateResponse grantPrivilege(AuthenticatedPrincipal principal, GrantPrivilegeRequest request)
   {
      String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());
      UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());

      // This check runs after name normalization and securable resolution, so a malformed
      // securable or principal name is reported before an empty privilege list.
      if (request.getPrivileges() == null || request.getPrivileges().isEmpty()) {
         throw new CatalogBadRequestException("No privileges provided");
      }

      // Extract privileges
      Set<CatalogPrivilege> privileges = request.getPrivileges().stream()
            .map(privilegeName -> CatalogPrivilege.resolveForSecurable(unboundSecurable.targetType(), privilegeName))
            .collect(Collectors.toSet());

      // Get principal for the subject of the privilege and check if the subject is VALID
      AuthenticatedPrincipal targetPrincipal = principalService.principal(normalizedPrincipalName);
      if (targetPrincipal.isUser()) {
         throw new CatalogBadRequestException("Privileges can be granted only to role");
      }

      // The exemption compares ids, not names. A grant to the public role passes, while a grant to
      // any other name that isBuiltinRole accepts is refused.
      if (PrincipalService.isBuiltinRole(normalizedPrincipalName) && !targetPrincipal.id().equals(roleIdService.publicRoleId())) {
         throw new CatalogBadRequestException(String.format("Cannot grant privileges to the built-in role \"%s\"", normalizedPrincipalName));
      }

      // Bind securable firstly to check if it exists
      InternalSecurable boundSecurable = privilegeService.bindSecurable(unboundSecurable);

      // Authorization needs the bound securable, so it must come after binding and before anything
      // is written.
      authorizer.authorizePrivilegeGrant(principal, boundSecurable);

      // The caller's id is stored as the grantor alongside the target role id, the privileges and
      // the bound securable.
      boolean updated = privilegeService.createPrivileges(targetPrincipal.id(), privileges, boundSecurable, principal.id());
      // The event is published whatever createPrivileges returned. It always names the target type
      // as ROLE, since users were rejected above, and it carries the privilege captions rather
      // than the enum values.
      eventListenerManager.privilegeEvent(new CatalogPrivilegeEvent(Instant.now(), CatalogPrivilegeEvent.EventType.GRANT, principal.name(),
            PrincipalType.ROLE.getCaption(), targetPrincipal.name(), unboundSecurable.targetType().caption(), unboundSecurable.names(),
            privileges.stream().map(CatalogPrivilege::caption).collect(Collectors.toSet())));

      return new UpdateResponse(updated);
   }

   /**
    * Follows the same steps as grantPrivilege, with the same validation and the same public-role
    * exemption. It differs in calling the revoke authorization check and revokePrivileges, which
    * takes no grantor id, and in publishing a REVOKE event.
    */
   public UpdateResponse revokePrivilege(AuthenticatedPrincipal principal, RevokePrivilegeRequest request)
   {
      String normalizedPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(request.getPrincipalName());
      UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());

      if (request.getPrivileges() == null || request.getPrivileges().isEmpty()) {
         throw new CatalogBadRequestException("No privileges provided");
      }

      // Extract privileges
      Set<CatalogPrivilege> privileges = request.getPrivileges().stream()
            .map(privilegeName -> CatalogPrivilege.resolveForSecurable(unboundSecurable.targetType(), privilegeName))
            .collect(Collectors.toSet());

      // Get principal for the subject of the privilege and check if the subject is VALID
      AuthenticatedPrincipal targetPrincipal = principalService.principal(normalizedPrincipalName);
      if (targetPrincipal.isUser()) {
         throw new CatalogBadRequestException("Privileges can be revoked only from role");
      }

      if (PrincipalService.isBuiltinRole(normalizedPrincipalName) && !targetPrincipal.id().equals(roleIdService.publicRoleId())) {
         throw new CatalogBadRequestException(String.format("Cannot revoke privileges from the built-in role \"%s\"", normalizedPrincipalName));
      }

      // Bind securable firstly to check if it exists
      InternalSecurable boundSecurable = privilegeService.bindSecurable(unboundSecurable);

      // As with granting, the securable must already be bound when authorization runs, and the
      // check happens before any grant is removed.
      authorizer.authorizePrivilegeRevoke(principal, boundSecurable);

      // The result is passed back as-is, and the event below is sent even when nothing was
      // revoked.
      boolean updated = privilegeService.revokePrivileges(targetPrincipal.id(), privileges, boundSecurable);
      eventListenerManager.privilegeEvent(new CatalogPrivilegeEvent(Instant.now(), CatalogPrivilegeEvent.EventType.REVOKE, principal.name(),
            PrincipalType.ROLE.getCaption(), targetPrincipal.name(), unboundSecurable.targetType().caption(), unboundSecurable.names(),
            privileges.stream().map(CatalogPrivilege::caption).collect(Collectors.toSet())));
      return new UpdateResponse(updated);
   }

   /**
    * Authorization is checked against the target principal treated as a securable. Grants are then
    * looked up by the target's role ids rather than by a single principal id.
    */
   public PrivilegeGrantsResponse principalPrivilegeGrants(AuthenticatedPrincipal principal, String principalName)
   {
      String normalizedTargetPrincipalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName);
      AuthenticatedPrincipal targetPrincipal = principalService.principal(normalizedTargetPrincipalName);
      authorizer.authorizePrivilegeListPrincipalGrants(principal, targetPrincipal.toSecurable());

      List<PrivilegeGrantInfo> grants = privilegeService.listPrincipalGrants(targetPrincipal.roleIds());
      return new PrivilegeGrantsResponse(grants);
   }

   /**
    * Reports grants that affect one securable. Grants are gathered from the securable and from
    * every ancestor in its chain, limited to the privileges that apply to the securable's own
    * type.
    */
   public PrivilegeGrantsResponse securablePrivilegeGrants(AuthenticatedPrincipal principal, SecurablePrivilegeGrantsRequest request)
   {
      UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());
      InternalSecurable boundSecurable = privilegeService.bindSecurable(unboundSecurable);
      authorizer.authorizePrivilegeListSecurableGrants(principal, boundSecurable);

      // This set is passed to listSecurableGrants as the privilege filter for all collected ids,
      // including the ancestors' ids.
      Set<CatalogPrivilege> privileges = CatalogPrivilege.applicablePrivileges(boundSecurable.type());
      // A HashSet keeps each id once even if collect visits the same item more than once.
      Set<UUID> securableIds = new HashSet<>();
      // Collect all securable ids in chain of ancestors including the securable itself
      boundSecurable.collect((type, item) -> securableIds.add(item.id()));

      List<PrivilegeGrantInfo> grants = privilegeService.listSecurableGrants(securableIds, privileges);
      return new PrivilegeGrantsResponse(grants);
   }

   /**
    * Changes the owner of exactly one object. Names are positional, so for a table name(0),
    * name(1) and name(2) are the catalog, namespace and table. No Authorizer call is made here;
    * the calling principal goes to the domain service for the type. The switch has no default, so
    * the compiler requires it to cover every SecurableType constant.
    */
   public UpdateResponse grantOwnership(AuthenticatedPrincipal principal, GrantOwnershipRequest request)
   {
      UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());
      // A request whose target type differs from its parent type addresses more than one object,
      // and it is refused before the new owner is looked up.
      if (unboundSecurable.parentType() != unboundSecurable.targetType()) {
         throw new CatalogUnsupportedOperationException("Bulk ownership update is not supported yet");
      }

      // The new owner is resolved before the type switch. A metastore request therefore still
      // looks up the principal before it is rejected.
      AuthenticatedPrincipal newOwnerPrincipal = principalService.principal(request.getNewOwnerName());
      boolean updated = switch (unboundSecurable.targetType()) {
         case SECURABLE_TYPE_METASTORE -> throw new CatalogBadRequestException("Cannot change metastore owner");
         case SECURABLE_TYPE_PRINCIPAL -> principalService.grantOwnership(principal, unboundSecurable.name(0), newOwnerPrincipal);
         case SECURABLE_TYPE_FILE_SYSTEM -> fileSystemService.grantOwnership(principal, unboundSecurable.name(0), newOwnerPrincipal);
         case SECURABLE_TYPE_CATALOG -> catalogService.grantOwnership(principal, unboundSecurable.name(0), newOwnerPrincipal);
         case SECURABLE_TYPE_NAMESPACE -> namespaceService.grantOwnership(principal, unboundSecurable.name(0), unboundSecurable.name(1), newOwnerPrincipal);
         case SECURABLE_TYPE_TABLE ->
             objectService.grantOwnership(principal, unboundSecurable.name(0), unboundSecurable.name(1), unboundSecurable.name(2), AuthorizerObjectType.TABLE, newOwnerPrincipal);
         case SECURABLE_TYPE_VIEW ->
             objectService.grantOwnership(principal, unboundSecurable.name(0), unboundSecurable.name(1), unboundSecurable.name(2), AuthorizerObjectType.VIEW, newOwnerPrincipal);
         case SECURABLE_TYPE_MATERIALIZED_VIEW ->
             objectService.grantOwnership(principal, unboundSecurable.name(0), unboundSecurable.name(1), unboundSecurable.name(2), AuthorizerObjectType.MATERIALIZED_VIEW, newOwnerPrincipal);
         case SECURABLE_TYPE_OBJECT_GROUP -> objectGroupService.grantOwnership(principal, unboundSecurable.name(0), newOwnerPrincipal);
         case SECURABLE_TYPE_COMPUTE_ENGINE -> computeEngineService.grantOwnership(principal, unboundSecurable.name(0), newOwnerPrincipal);
         case SECURABLE_TYPE_MAINTENANCE_POLICY -> maintenancePolicyService.grantPolicyOwnership(principal, unboundSecurable.name(0), newOwnerPrincipal);
         case SECURABLE_TYPE_JOB -> {
            // A job is named either by its job name alone or by an engine name followed by a job
            // name; any other count makes Verify throw.
            Verify.verify(unboundSecurable.names().size() == 1 || unboundSecurable.names().size() == 2);
            // For names ["e1", "j1"], engineName is Optional.of("e1") and jobName is "j1". For
            // ["j1"], engineName is empty and jobName is still "j1", because getLast takes the
            // final element in both cases.
            Optional<String> engineName = unboundSecurable.names().size() == 2 ? Optional.of(unboundSecurable.name(0)) : Optional.empty();
            String jobName = unboundSecurable.names().getLast();
            yield maintenanceOperationService.grantJobOwnership(principal, engineName, jobName, newOwnerPrincipal);
         }
         case SECURABLE_TYPE_SECURITY_PROVIDER -> securityProviderService.grantOwnership(principal, unboundSecurable.name(0), newOwnerPrincipal);
         case SECURABLE_TYPE_EVENT_LISTENER -> eventListenerService.grantOwnership(principal, unboundSecurable.name(0), newOwnerPrincipal);
      };
      // The event reports parentType, which the guard above made equal to targetType. It is
      // published whatever value the domain service returned.
      eventListenerManager.ownershipEvent(new CatalogOwnershipEvent(Instant.now(), CatalogOwnershipEvent.EventType.CHANGE_OWNER, principal.name(),
            newOwnerPrincipal.name(), unboundSecurable.parentType().caption(), unboundSecurable.names()));
      return new UpdateResponse(updated);
   }

   /**
    * Lists one entry per SecurableType constant, in enum declaration order; a type with no parent
    * gets a null parent caption.
    */
   public SecurableTypesResponse securableTypes()
   {
      List<SecurableTypeInfo> infos = new ArrayList<>();
      for (SecurableType type : SecurableType.values()) {
         infos.add(new SecurableTypeInfo(type.caption(), type.parent().map(SecurableType::caption).orElse(null)));
      }
      return new SecurableTypesResponse(infos);
   }

   /**
    * Lists each CatalogPrivilege with the caption of the securable type it applies to and the set
    * of captions of the privileges it implies.
    */
   public PrivilegeTypesResponse privilegeTypes()
   {
      List<PrivilegeTypeInfo> infos = new ArrayList<>();
      for (CatalogPrivilege privilege : CatalogPrivilege.values()) {
         infos.add(new PrivilegeTypeInfo(
               privilege.caption(),
               privilege.securableType().caption(),
               privilege.getImpliedPrivileges().stream().map(CatalogPrivilege::caption).collect(Collectors.toSet())
         ));
      }
      return new PrivilegeTypesResponse(infos);
   }

   /**
    * A null securable type in an entry marks an action not tied to any one securable type.
    */
   public PrivilegedActionsResponse privilegedActions()
   {
      List<PrivilegedActionInfo> infos = new ArrayList<>();
      for (CatalogPrivilegedAction action : CatalogPrivilegedAction.values()) {
         infos.add(new PrivilegedActionInfo(action.caption(), action.getSecurableType().map(SecurableType::caption).orElse(null)));
      }
      return new PrivilegedActionsResponse(infos);
   }

   /**
    * Without a principal name the caller's own context is checked; with one, the check runs as
    * that principal through impersonate. An action that declares a securable type can only be
    * checked against a securable of exactly that type. An action with no declared type is accepted
    * for any securable.
    */
   public CheckAccessResponse checkAccess(AuthenticationContext context, CheckAccessRequest request)
   {
      // Get the real context or impersonate an exact user
      AuthenticationContext targetContext = context;
      if (request.getPrincipalName() != null) {
         AuthenticatedPrincipal principal = principalService.principal(request.getPrincipalName());
         targetContext = principalService.impersonate(context, principal);
      }

      CatalogPrivilegedAction action = CatalogPrivilegedAction.resolveByCaption(request.getAction());
      UnboundSecurableInfo unboundSecurable = UnboundSecurableInfo.resolve(request.getSecurable());
      InternalSecurable boundSecurable = privilegeService.bindSecurable(unboundSecurable);
      if (action.getSecurableType().isPresent() && !action.getSecurableType().get().equals(boundSecurable.type())) {
         throw new CatalogBadRequestException(String.format("Privileged action \"%s\" cannot be applied to securable \"%s\"",
               action.caption(), boundSecurable.type().caption()));
      }

      // Only the result's root step is converted; its descendants are reached through recursion in
      // convertAccessCheck.
      AuthorizationCheckResult result = authorizer.checkAccess(targetContext.subject(), action, boundSecurable);
      AccessCheck rootCheck = convertAccessCheck(result.rootCheck(), boundSecurable);
      return new CheckAccessResponse(rootCheck);
   }

   /**
    * Builds the response tree depth-first, one AccessCheck per step, so recursion depth equals the
    * depth of the result tree. Every node's descriptor is computed against the same top-level
    * securable, not a per-node one. A step with no children leaves childChecks unset instead of
    * setting an empty list.
    */
   private static AccessCheck convertAccessCheck(AuthorizationCheckResultStep internalCheck, InternalSecurable securable)
   {
      AccessCheck.Builder builder = AccessCheck.newBuilder();
      builder.setAllowed(internalCheck.allowed());
      builder.setDescriptor(internalCheck.check().descriptor(securable));
      List<AccessCheck> childChecks = internalCheck.children().stream().map(child -> convertAccessCheck(child, securable)).toList();
      if (!childChecks.isEmpty()) {
         builder.setChildChecks(childChecks);
      }
      return builder.build();
   }
}
