/*
 * Maps each catalog operation to a privileged action and a target securable, then hands the
 * decision to that action's check executor together with the injected services. Single-target
 * operations go through the private check helper, which runs the executor and calls enforce on the
 * result; they return nothing, so any denial can only come out of enforce. Listing operations
 * first run such a gate check, most of them against the metastore securable. They then return a
 * predicate that runs a describe or usage action per item in listing mode and yields only a
 * boolean. checkAccess is the one path that hands the raw check result back without enforcing it,
 * and the class keeps no state beyond the services object.
 */
package ru.valvario.catalog.core.security.authorization;

import com.google.inject.Inject;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckExecutor;
import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResult;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerCatalogPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerComputeEnginePredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerEventListenerPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerFileSystemPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerJobPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerMaintenancePolicyPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerNamespacePredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerObjectGroupPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerObjectPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerPrincipalPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerSecurityProviderPredicate;
import ru.valvario.catalog.core.security.authorization.securable.CatalogInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ComputeEngineInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.EventListenerInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.JobInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.MaintenancePolicyInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.MetastoreInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectGroupInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;

/**
 * An authorizer that performs system security policy checks.
 */
public class SystemAuthorizer implements Authorizer {

    /**
     * Passed unchanged into each executor call made here. Per its interface it offers privilege
     * evaluation, predefined role ids and authorization event logging, so this is how the
     * executors get what they need beyond principal and securable.
     */
    private final SystemAuthorizerServices services;

    /**
     * Constructs a system authorizer with the given services.
     *
     * @param services service collection used for security checks
     */
    @Inject
    public SystemAuthorizer(SystemAuthorizerServices services) {
        // The class holds no other field, so all per-request data arrives through method arguments
        // and the executors receive the same services instance on each call.
        this.services = services;
    }

    /**
     * Metrics reads have no specific target, so the read-metrics action is checked against the
     * metastore-wide securable.
     */
    @Override
    public void authorizeManagementRead(AuthenticatedPrincipal principal) {
        check(CatalogPrivilegedAction.ACTION_READ_METRICS, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
    }

    @Override
    public void authorizePrincipalCreate(AuthenticatedPrincipal principal) {
        // A principal being created does not exist yet, so the create right is checked on the
        // metastore securable rather than on any principal.
        check(CatalogPrivilegedAction.ACTION_PRINCIPAL_CREATE, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
    }

    /**
     * Checked against the target principal, not the caller. Drop, impersonate and describe below
     * follow the same shape, each with its own action on that target.
     */
    @Override
    public void authorizePrincipalAlter(AuthenticatedPrincipal principal, PrincipalInternalSecurable securablePrincipal) {
        check(CatalogPrivilegedAction.ACTION_PRINCIPAL_ALTER, principal, securablePrincipal);
    }

    @Override
    public void authorizePrincipalDrop(AuthenticatedPrincipal principal, PrincipalInternalSecurable securablePrincipal) {
        check(CatalogPrivilegedAction.ACTION_PRINCIPAL_DROP, principal, securablePrincipal);
    }

    @Override
    public void authorizePrincipalImpersonate(AuthenticatedPrincipal principal, PrincipalInternalSecurable securablePrincipal) {
        check(CatalogPrivilegedAction.ACTION_PRINCIPAL_IMPERSONATE, principal, securablePrincipal);
    }

    @Override
    public void authorizePrincipalDescribe(AuthenticatedPrincipal principal, PrincipalInternalSecurable securablePrincipal) {
        check(CatalogPrivilegedAction.ACTION_PRINCIPAL_DESCRIBE, principal, securablePrincipal);
    }

    /**
     * Two stages: the list action must pass on the metastore securable before any predicate is
     * built, so a caller that fails the gate never gets a filter back. Items are then filtered by
     * the principal describe action.
     */
    @Override
    public AuthorizerPrincipalPredicate authorizePrincipalList(AuthenticatedPrincipal principal) {
        check(CatalogPrivilegedAction.ACTION_PRINCIPAL_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        // Resolved once, before the lambda, and captured, so each predicate call reuses this
        // executor instead of looking it up again.
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_PRINCIPAL_DESCRIBE.executor();
        // Listing mode returns a result whose allowed flag becomes the predicate value; nothing is
        // enforced, so a denied item is just filtered out. The principal is captured as well, so
        // later calls check the same caller. Example: with three principals where describe passes
        // on two, filtering by this predicate keeps two.
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    @Override
    public void authorizePrincipalCreateAccessToken(AuthenticatedPrincipal principal, PrincipalInternalSecurable securablePrincipal) {
        check(CatalogPrivilegedAction.ACTION_PRINCIPAL_CREATE_ACCESS_TOKEN, principal, securablePrincipal);
    }

    @Override
    public void authorizePrincipalDropAccessToken(AuthenticatedPrincipal principal, PrincipalInternalSecurable securablePrincipal) {
        check(CatalogPrivilegedAction.ACTION_PRINCIPAL_DROP_ACCESS_TOKEN, principal, securablePrincipal);
    }

    /**
     * The gate uses the access-token list action, but each item is tested as a principal securable
     * with the principal describe action. Token visibility therefore follows describe rights on
     * the principal passed to the predicate.
     */
    @Override
    public AuthorizerPrincipalPredicate authorizePrincipalListAccessTokens(AuthenticatedPrincipal principal) {
        check(CatalogPrivilegedAction.ACTION_PRINCIPAL_LIST_ACCESS_TOKENS, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_PRINCIPAL_DESCRIBE.executor();
        // Same listing-mode evaluation as the principal list; each predicate call runs a fresh
        // check, so results reflect privileges at call time, not at creation time.
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    /**
     * Grant, revoke and member listing for roles are all checked on the role securable itself,
     * each with its own action.
     */
    @Override
    public void authorizeRoleGrant(AuthenticatedPrincipal principal, PrincipalInternalSecurable role) {
        check(CatalogPrivilegedAction.ACTION_ROLE_GRANT, principal, role);
    }

    @Override
    public void authorizeRoleRevoke(AuthenticatedPrincipal principal, PrincipalInternalSecurable role) {
        check(CatalogPrivilegedAction.ACTION_ROLE_REVOKE, principal, role);
    }

    @Override
    public void authorizeRoleListMembers(AuthenticatedPrincipal principal, PrincipalInternalSecurable role) {
        check(CatalogPrivilegedAction.ACTION_ROLE_LIST_MEMBERS, principal, role);
    }

    /**
     * The same grant action is used whatever kind of securable is passed, so any difference
     * between securable kinds must come from the executor.
     */
    @Override
    public void authorizePrivilegeGrant(AuthenticatedPrincipal principal, InternalSecurable securable) {
        check(CatalogPrivilegedAction.ACTION_PRIVILEGE_GRANT, principal, securable);
    }

    @Override
    public void authorizePrivilegeRevoke(AuthenticatedPrincipal principal, InternalSecurable securable) {
        check(CatalogPrivilegedAction.ACTION_PRIVILEGE_REVOKE, principal, securable);
    }

    /**
     * Listing the grants a principal holds is checked on that principal; the securable-side
     * listing below is checked on the securable instead.
     */
    @Override
    public void authorizePrivilegeListPrincipalGrants(AuthenticatedPrincipal principal, PrincipalInternalSecurable securablePrincipal) {
        check(CatalogPrivilegedAction.ACTION_PRIVILEGE_LIST_PRINCIPAL_GRANTS, principal, securablePrincipal);
    }

    @Override
    public void authorizePrivilegeListSecurableGrants(AuthenticatedPrincipal principal, InternalSecurable securable) {
        check(CatalogPrivilegedAction.ACTION_PRIVILEGE_LIST_SECURABLE_GRANTS, principal, securable);
    }

    /**
     * Ownership transfer is its own action on the securable, separate from privilege grant.
     */
    @Override
    public void authorizeGrantOwnership(AuthenticatedPrincipal principal, InternalSecurable securable) {
        check(CatalogPrivilegedAction.ACTION_GRANT_OWNERSHIP, principal, securable);
    }

    @Override
    public void authorizeFileSystemCreate(AuthenticatedPrincipal principal) {
        // The new file system has no securable yet, so creation is checked at metastore level.
        check(CatalogPrivilegedAction.ACTION_FILE_SYSTEM_CREATE, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
    }

    @Override
    public void authorizeFileSystemAlter(AuthenticatedPrincipal principal, FileSystemInternalSecurable fileSystem) {
        check(CatalogPrivilegedAction.ACTION_FILE_SYSTEM_ALTER, principal, fileSystem);
    }

    @Override
    public void authorizeFileSystemDrop(AuthenticatedPrincipal principal, FileSystemInternalSecurable fileSystem) {
        check(CatalogPrivilegedAction.ACTION_FILE_SYSTEM_DROP, principal, fileSystem);
    }

    @Override
    public void authorizeFileSystemDescribe(AuthenticatedPrincipal principal, FileSystemInternalSecurable fileSystem) {
        check(CatalogPrivilegedAction.ACTION_FILE_SYSTEM_DESCRIBE, principal, fileSystem);
    }

    /**
     * Check is a separate action from describe, so a principal can hold one without the other.
     */
    @Override
    public void authorizeFileSystemCheck(AuthenticatedPrincipal principal, FileSystemInternalSecurable fileSystem) {
        check(CatalogPrivilegedAction.ACTION_FILE_SYSTEM_CHECK, principal, fileSystem);
    }

    @Override
    public AuthorizerFileSystemPredicate authorizeFileSystemList(AuthenticatedPrincipal principal) {
        // The gate uses the list action; per-item filtering below uses the describe action, so
        // seeing a file system in a listing takes the same right as describing it.
        check(CatalogPrivilegedAction.ACTION_FILE_SYSTEM_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_FILE_SYSTEM_DESCRIBE.executor();
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    @Override
    public void authorizeCatalogCreate(AuthenticatedPrincipal principal) {
        // Catalog creation, like the other top-level creates here, is checked on the metastore
        // securable.
        check(CatalogPrivilegedAction.ACTION_CATALOG_CREATE, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
    }

    @Override
    public void authorizeCatalogAlter(AuthenticatedPrincipal principal, CatalogInternalSecurable catalog) {
        check(CatalogPrivilegedAction.ACTION_CATALOG_ALTER, principal, catalog);
    }

    @Override
    public void authorizeCatalogDrop(AuthenticatedPrincipal principal, CatalogInternalSecurable catalog) {
        check(CatalogPrivilegedAction.ACTION_CATALOG_DROP, principal, catalog);
    }

    @Override
    public void authorizeCatalogDescribe(AuthenticatedPrincipal principal, CatalogInternalSecurable catalog) {
        check(CatalogPrivilegedAction.ACTION_CATALOG_DESCRIBE, principal, catalog);
    }

    @Override
    public void authorizeCatalogCheck(AuthenticatedPrincipal principal, CatalogInternalSecurable catalog) {
        check(CatalogPrivilegedAction.ACTION_CATALOG_CHECK, principal, catalog);
    }

    @Override
    public AuthorizerCatalogPredicate authorizeCatalogList(AuthenticatedPrincipal principal) {
        // Gate on the metastore, then per-catalog filtering by the catalog describe action.
        check(CatalogPrivilegedAction.ACTION_CATALOG_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_CATALOG_DESCRIBE.executor();
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    @Override
    public void authorizeNamespaceCreate(AuthenticatedPrincipal principal, CatalogInternalSecurable catalog) {
        // Namespace creation is checked on the parent catalog, not on the metastore, so the right
        // is scoped per catalog.
        check(CatalogPrivilegedAction.ACTION_NAMESPACE_CREATE, principal, catalog);
    }

    @Override
    public void authorizeNamespaceAlter(AuthenticatedPrincipal principal, NamespaceInternalSecurable namespace) {
        check(CatalogPrivilegedAction.ACTION_NAMESPACE_ALTER, principal, namespace);
    }

    @Override
    public void authorizeNamespaceDrop(AuthenticatedPrincipal principal, NamespaceInternalSecurable namespace) {
        check(CatalogPrivilegedAction.ACTION_NAMESPACE_DROP, principal, namespace);
    }

    @Override
    public void authorizeNamespaceDescribe(AuthenticatedPrincipal principal, NamespaceInternalSecurable namespace) {
        check(CatalogPrivilegedAction.ACTION_NAMESPACE_DESCRIBE, principal, namespace);
    }

    @Override
    public AuthorizerNamespacePredicate authorizeNamespaceList(AuthenticatedPrincipal principal) {
        check(CatalogPrivilegedAction.ACTION_NAMESPACE_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_NAMESPACE_DESCRIBE.executor();
        // The gate is metastore-wide even though namespaces belong to catalogs; each namespace is
        // then filtered by namespace describe.
        return namespaceSecurable -> executor.executeForListing(principal, namespaceSecurable, services).allowed();
    }

    @Override
    public void authorizeObjectCreate(AuthenticatedPrincipal principal, NamespaceInternalSecurable namespace,
                                      AuthorizerObjectType objectType) {
        // The action comes from the caller-supplied object type, not a fixed constant, so each
        // object kind carries its own create right, checked on the parent namespace.
        check(objectType.createAction(), principal, namespace);
    }

    @Override
    public void authorizeObjectAlter(AuthenticatedPrincipal principal, ObjectInternalSecurable object) {
        // The action is derived from the object's own securable type, so the caller cannot choose
        // it; alter, drop, modify and describe below all map through the same lookup.
        check(AuthorizerObjectType.fromSecurableType(object.type()).alterAction(), principal, object);
    }

    @Override
    public void authorizeObjectDrop(AuthenticatedPrincipal principal, ObjectInternalSecurable object) {
        check(AuthorizerObjectType.fromSecurableType(object.type()).dropAction(), principal, object);
    }

    @Override
    public void authorizeObjectModify(AuthenticatedPrincipal principal, ObjectInternalSecurable object) {
        check(AuthorizerObjectType.fromSecurableType(object.type()).modifyAction(), principal, object);
    }

    @Override
    public void authorizeObjectDescribe(AuthenticatedPrincipal principal, ObjectInternalSecurable object) {
        // Describe maps to the type's usage action, so describing an object and seeing it in a
        // listing take the same right.
        check(AuthorizerObjectType.fromSecurableType(object.type()).usageAction(), principal, object);
    }

    @Override
    public AuthorizerObjectPredicate authorizeObjectList(AuthenticatedPrincipal principal) {
        // Gate on the generic object list action at metastore level before any per-object
        // filtering.
        check(CatalogPrivilegedAction.ACTION_OBJECT_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        // Unlike the other list methods, the executor is resolved inside the predicate because
        // items can be of different object types. Each item is checked against its own type's
        // usage action, so a mixed listing applies a different action per item.
        return securable ->
            AuthorizerObjectType.fromSecurableType(securable.type()).usageAction().executor()
                .executeForListing(principal, securable, services).allowed();
    }

    @Override
    public void authorizeObjectGroupCreate(AuthenticatedPrincipal principal) {
        // Object group creation is checked at metastore level.
        check(CatalogPrivilegedAction.ACTION_OBJECT_GROUP_CREATE, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
    }

    @Override
    public void authorizeObjectGroupAlter(AuthenticatedPrincipal principal, ObjectGroupInternalSecurable objectGroup) {
        check(CatalogPrivilegedAction.ACTION_OBJECT_GROUP_ALTER, principal, objectGroup);
    }

    @Override
    public void authorizeObjectGroupDrop(AuthenticatedPrincipal principal, ObjectGroupInternalSecurable objectGroup) {
        check(CatalogPrivilegedAction.ACTION_OBJECT_GROUP_DROP, principal, objectGroup);
    }

    @Override
    public void authorizeObjectGroupDescribe(AuthenticatedPrincipal principal, ObjectGroupInternalSecurable objectGroup) {
        check(CatalogPrivilegedAction.ACTION_OBJECT_GROUP_DESCRIBE, principal, objectGroup);
    }

    @Override
    public AuthorizerObjectGroupPredicate authorizeObjectGroupList(AuthenticatedPrincipal principal) {
        // Gate on the metastore, then per-group filtering by the object group describe action.
        check(CatalogPrivilegedAction.ACTION_OBJECT_GROUP_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_OBJECT_GROUP_DESCRIBE.executor();
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    @Override
    public AuthorizerObjectPredicate authorizeObjectGroupListObjects(AuthenticatedPrincipal principal, ObjectGroupInternalSecurable objectGroup) {
        // This gate is on the object group passed in, not on the metastore, so listing a group's
        // objects needs a right on that group.
        check(CatalogPrivilegedAction.ACTION_OBJECT_GROUP_LIST_OBJECTS, principal, objectGroup);
        // Per-object filtering repeats the object list logic: the usage action of each item's own
        // type, resolved per call.
        return securable ->
            AuthorizerObjectType.fromSecurableType(securable.type()).usageAction().executor()
                .executeForListing(principal, securable, services).allowed();
    }

    @Override
    public void authorizeComputeEngineCreate(AuthenticatedPrincipal principal) {
        // Compute engine creation is checked at metastore level.
        check(CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_CREATE, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
    }

    @Override
    public void authorizeComputeEngineAlter(AuthenticatedPrincipal principal, ComputeEngineInternalSecurable computeEngine) {
        check(CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_ALTER, principal, computeEngine);
    }

    @Override
    public void authorizeComputeEngineDrop(AuthenticatedPrincipal principal, ComputeEngineInternalSecurable computeEngine) {
        check(CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_DROP, principal, computeEngine);
    }

    @Override
    public void authorizeComputeEngineCheck(AuthenticatedPrincipal principal, ComputeEngineInternalSecurable computeEngine) {
        check(CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_CHECK, principal, computeEngine);
    }

    @Override
    public void authorizeComputeEngineDescribe(AuthenticatedPrincipal principal, ComputeEngineInternalSecurable computeEngine) {
        check(CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_DESCRIBE, principal, computeEngine);
    }

    @Override
    public void authorizeComputeEngineStartOperation(AuthenticatedPrincipal principal, ComputeEngineInternalSecurable computeEngine) {
        // Starting and cancelling operations are checked on the engine itself with separate
        // actions, so one right does not imply the other.
        check(CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_START_OPERATION, principal, computeEngine);
    }

    @Override
    public void authorizeComputeEngineCancelOperation(AuthenticatedPrincipal principal, ComputeEngineInternalSecurable computeEngine) {
        check(CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_CANCEL_OPERATION, principal, computeEngine);
    }

    @Override
    public AuthorizerComputeEnginePredicate authorizeComputeEngineList(AuthenticatedPrincipal principal) {
        check(CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_DESCRIBE.executor();
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    @Override
    public AuthorizerComputeEnginePredicate authorizeComputeEngineListOperations(AuthenticatedPrincipal principal) {
        // The gate is operation listing at metastore level, but items are filtered by engine
        // describe, so operation visibility follows describe rights on the engine passed to the
        // predicate.
        check(CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_LIST_OPERATIONS, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_COMPUTE_ENGINE_DESCRIBE.executor();
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    @Override
    public void authorizeJobCreate(AuthenticatedPrincipal principal, ComputeEngineInternalSecurable computeEngine) {
        // Job creation is checked on the compute engine that will own the job, not on the
        // metastore.
        check(CatalogPrivilegedAction.ACTION_JOB_CREATE, principal, computeEngine);
    }

    @Override
    public void authorizeJobAlter(AuthenticatedPrincipal principal, JobInternalSecurable job) {
        check(CatalogPrivilegedAction.ACTION_JOB_ALTER, principal, job);
    }

    @Override
    public void authorizeJobDrop(AuthenticatedPrincipal principal, JobInternalSecurable job) {
        check(CatalogPrivilegedAction.ACTION_JOB_DROP, principal, job);
    }

    @Override
    public void authorizeJobDescribe(AuthenticatedPrincipal principal, JobInternalSecurable job) {
        check(CatalogPrivilegedAction.ACTION_JOB_DESCRIBE, principal, job);
    }

    @Override
    public AuthorizerJobPredicate authorizeJobList(AuthenticatedPrincipal principal) {
        // Gate on the metastore, then per-job filtering by the job describe action.
        check(CatalogPrivilegedAction.ACTION_JOB_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_JOB_DESCRIBE.executor();
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    @Override
    public void authorizeSecurityProviderCreate(AuthenticatedPrincipal principal) {
        // Security provider creation is checked at metastore level.
        check(CatalogPrivilegedAction.ACTION_SECURITY_PROVIDER_CREATE, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
    }

    @Override
    public void authorizeSecurityProviderAlter(AuthenticatedPrincipal principal, SecurityProviderInternalSecurable securityProvider) {
        check(CatalogPrivilegedAction.ACTION_SECURITY_PROVIDER_ALTER, principal, securityProvider);
    }

    @Override
    public void authorizeSecurityProviderDrop(AuthenticatedPrincipal principal, SecurityProviderInternalSecurable securityProvider) {
        check(CatalogPrivilegedAction.ACTION_SECURITY_PROVIDER_DROP, principal, securityProvider);
    }

    @Override
    public void authorizeSecurityProviderCheck(AuthenticatedPrincipal principal, SecurityProviderInternalSecurable securityProvider) {
        check(CatalogPrivilegedAction.ACTION_SECURITY_PROVIDER_CHECK, principal, securityProvider);
    }

    @Override
    public void authorizeSecurityProviderDescribe(AuthenticatedPrincipal principal, SecurityProviderInternalSecurable securityProvider) {
        check(CatalogPrivilegedAction.ACTION_SECURITY_PROVIDER_DESCRIBE, principal, securityProvider);
    }

    @Override
    public AuthorizerSecurityProviderPredicate authorizeSecurityProviderList(AuthenticatedPrincipal principal) {
        // Gate on the metastore, then per-provider filtering by the provider describe action.
        check(CatalogPrivilegedAction.ACTION_SECURITY_PROVIDER_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_SECURITY_PROVIDER_DESCRIBE.executor();
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    @Override
    public void authorizeSecurityProviderUse(AuthenticatedPrincipal principal, SecurityProviderInternalSecurable securityProvider) {
        // Use is its own action on the provider, separate from describe and check.
        check(CatalogPrivilegedAction.ACTION_SECURITY_PROVIDER_USE, principal, securityProvider);
    }

    @Override
    public void authorizeEventListenerCreate(AuthenticatedPrincipal principal) {
        // Event listener creation is checked at metastore level.
        check(CatalogPrivilegedAction.ACTION_EVENT_LISTENER_CREATE, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
    }

    @Override
    public void authorizeEventListenerAlter(AuthenticatedPrincipal principal, EventListenerInternalSecurable eventListener) {
        check(CatalogPrivilegedAction.ACTION_EVENT_LISTENER_ALTER, principal, eventListener);
    }

    @Override
    public void authorizeEventListenerDrop(AuthenticatedPrincipal principal, EventListenerInternalSecurable eventListener) {
        check(CatalogPrivilegedAction.ACTION_EVENT_LISTENER_DROP, principal, eventListener);
    }

    @Override
    public void authorizeEventListenerDescribe(AuthenticatedPrincipal principal, EventListenerInternalSecurable eventListener) {
        check(CatalogPrivilegedAction.ACTION_EVENT_LISTENER_DESCRIBE, principal, eventListener);
    }

    @Override
    public AuthorizerEventListenerPredicate authorizeEventListenerList(AuthenticatedPrincipal principal) {
        // Gate on the metastore, then per-listener filtering by the listener describe action.
        check(CatalogPrivilegedAction.ACTION_EVENT_LISTENER_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_EVENT_LISTENER_DESCRIBE.executor();
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    @Override
    public void authorizeMaintenancePolicyCreate(AuthenticatedPrincipal principal) {
        // Maintenance policy creation is checked at metastore level.
        check(CatalogPrivilegedAction.ACTION_MAINTENANCE_POLICY_CREATE, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
    }

    @Override
    public void authorizeMaintenancePolicyAlter(AuthenticatedPrincipal principal, MaintenancePolicyInternalSecurable maintenancePolicy) {
        check(CatalogPrivilegedAction.ACTION_MAINTENANCE_POLICY_ALTER, principal, maintenancePolicy);
    }

    @Override
    public void authorizeMaintenancePolicyDrop(AuthenticatedPrincipal principal, MaintenancePolicyInternalSecurable maintenancePolicy) {
        check(CatalogPrivilegedAction.ACTION_MAINTENANCE_POLICY_DROP, principal, maintenancePolicy);
    }

    @Override
    public void authorizeMaintenancePolicyDescribe(AuthenticatedPrincipal principal, MaintenancePolicyInternalSecurable maintenancePolicy) {
        check(CatalogPrivilegedAction.ACTION_MAINTENANCE_POLICY_DESCRIBE, principal, maintenancePolicy);
    }

    @Override
    public AuthorizerMaintenancePolicyPredicate authorizeMaintenancePolicyList(AuthenticatedPrincipal principal) {
        // Gate on the metastore, then per-policy filtering by the policy describe action.
        check(CatalogPrivilegedAction.ACTION_MAINTENANCE_POLICY_LIST, principal, MetastoreInternalSecurable.METASTORE_SECURABLE);
        final AuthorizationCheckExecutor executor =
            CatalogPrivilegedAction.ACTION_MAINTENANCE_POLICY_DESCRIBE.executor();
        return securable -> executor.executeForListing(principal, securable, services).allowed();
    }

    /**
     * Unlike the authorize methods, the action is supplied by the caller and the result is
     * returned, not enforced, so the caller decides what a denial means.
     */
    @Override
    public AuthorizationCheckResult checkAccess(AuthenticatedPrincipal principal, CatalogPrivilegedAction action, InternalSecurable securable) {
        // Uses the executor's check-access mode, a call distinct from execute and
        // executeForListing.
        return action.executor().executeForCheckAccess(principal, securable, services);
    }

    /**
     * Each authorize method calls this helper at least once: single-target methods for their only
     * check, list methods for their gate.
     */
    private void check(CatalogPrivilegedAction action, AuthenticatedPrincipal principal, InternalSecurable securable) {
        // The result is used only for enforce and then dropped, so callers learn the outcome only
        // through enforce's effect.
        action.executor().execute(principal, securable, services).enforce();
    }
}
