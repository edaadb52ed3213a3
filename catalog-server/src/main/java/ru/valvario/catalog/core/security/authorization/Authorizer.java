/*
 * Declares one authorization entry point per catalog operation, each taking the running principal
 * and, where the operation targets an existing entity, that entity's securable. Create methods
 * take either no securable or the securable of the parent the new item goes under. Most methods
 * return void, while the list methods return a predicate type specific to the entity kind.
 * checkAccess is the general form: it takes an explicit CatalogPrivilegedAction and returns an
 * AuthorizationCheckResult, the same type AuditManager hands to audit listeners.
 */
package ru.valvario.catalog.core.security.authorization;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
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
import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectGroupInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.PrincipalInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;

public interface Authorizer
{
    /**
     * Takes only the principal and no securable, so the decision cannot depend on any particular
     * entity.
     */
    void authorizeManagementRead(AuthenticatedPrincipal runningPrincipal);

    /**
     * Takes no securable, unlike the alter, drop and describe methods below, which name an
     * existing principal.
     */
    void authorizePrincipalCreate(AuthenticatedPrincipal runningPrincipal);

    void authorizePrincipalAlter(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable principalSecurable);

    void authorizePrincipalDrop(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable principalSecurable);

    /**
     * Two principals take part here: runningPrincipal and the one named by principalSecurable.
     */
    void authorizePrincipalImpersonate(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable principalSecurable);

    void authorizePrincipalDescribe(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable principalSecurable);

    /**
     * Returns an AuthorizerPrincipalPredicate rather than void; authorizePrincipalListAccessTokens
     * returns the same type.
     */
    AuthorizerPrincipalPredicate authorizePrincipalList(AuthenticatedPrincipal runningPrincipal);

    /**
     * Token operations take the principal's securable; this interface has no separate token
     * securable type.
     */
    void authorizePrincipalCreateAccessToken(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable principalSecurable);

    void authorizePrincipalDropAccessToken(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable principalSecurable);

    AuthorizerPrincipalPredicate authorizePrincipalListAccessTokens(AuthenticatedPrincipal runningPrincipal);

    /**
     * The role is passed as a PrincipalInternalSecurable; the grantee is not a parameter of this
     * check.
     */
    void authorizeRoleGrant(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable securable);

    void authorizeRoleRevoke(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable securable);

    /**
     * Listing role members returns void, unlike the list methods that return predicates.
     */
    void authorizeRoleListMembers(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable securable);

    /**
     * Takes the base InternalSecurable type, so one method covers grants on any securable subtype.
     */
    void authorizePrivilegeGrant(AuthenticatedPrincipal runningPrincipal, InternalSecurable securable);

    void authorizePrivilegeRevoke(AuthenticatedPrincipal runningPrincipal, InternalSecurable securable);

    /**
     * Unlike authorizePrivilegeListSecurableGrants, this takes a PrincipalInternalSecurable rather
     * than any securable.
     */
    void authorizePrivilegeListPrincipalGrants(AuthenticatedPrincipal runningPrincipal, PrincipalInternalSecurable securable);

    void authorizePrivilegeListSecurableGrants(AuthenticatedPrincipal runningPrincipal, InternalSecurable securable);

    /**
     * Takes the base securable type, like privilege grant and revoke, so it applies to any
     * securable subtype.
     */
    void authorizeGrantOwnership(AuthenticatedPrincipal runningPrincipal, InternalSecurable securable);

    /**
     * Takes only the principal, as do the catalog, object group, compute engine, security
     * provider, event listener and maintenance policy creates.
     */
    void authorizeFileSystemCreate(AuthenticatedPrincipal runningPrincipal);

    void authorizeFileSystemAlter(AuthenticatedPrincipal runningPrincipal, FileSystemInternalSecurable securable);

    void authorizeFileSystemDrop(AuthenticatedPrincipal runningPrincipal, FileSystemInternalSecurable securable);

    void authorizeFileSystemDescribe(AuthenticatedPrincipal runningPrincipal, FileSystemInternalSecurable securable);

    /**
     * A check method exists for file systems, catalogs, compute engines and security providers,
     * each taking that entity's securable.
     */
    void authorizeFileSystemCheck(AuthenticatedPrincipal runningPrincipal, FileSystemInternalSecurable securable);

    AuthorizerFileSystemPredicate authorizeFileSystemList(AuthenticatedPrincipal runningPrincipal);

    void authorizeCatalogCreate(AuthenticatedPrincipal runningPrincipal);

    void authorizeCatalogAlter(AuthenticatedPrincipal runningPrincipal, CatalogInternalSecurable securable);

    void authorizeCatalogDrop(AuthenticatedPrincipal runningPrincipal, CatalogInternalSecurable securable);

    void authorizeCatalogDescribe(AuthenticatedPrincipal runningPrincipal, CatalogInternalSecurable securable);

    void authorizeCatalogCheck(AuthenticatedPrincipal runningPrincipal, CatalogInternalSecurable securable);

    AuthorizerCatalogPredicate authorizeCatalogList(AuthenticatedPrincipal runningPrincipal);

    /**
     * Takes a CatalogInternalSecurable rather than a namespace one; the other namespace methods
     * take a NamespaceInternalSecurable.
     */
    void authorizeNamespaceCreate(AuthenticatedPrincipal runningPrincipal, CatalogInternalSecurable securable);

    void authorizeNamespaceAlter(AuthenticatedPrincipal runningPrincipal, NamespaceInternalSecurable securable);

    void authorizeNamespaceDrop(AuthenticatedPrincipal runningPrincipal, NamespaceInternalSecurable securable);

    void authorizeNamespaceDescribe(AuthenticatedPrincipal runningPrincipal, NamespaceInternalSecurable securable);

    AuthorizerNamespacePredicate authorizeNamespaceList(AuthenticatedPrincipal runningPrincipal);

    /**
     * Takes the namespace securable plus an AuthorizerObjectType, the enum that maps table, view
     * and materialized view to their create actions.
     */
    void authorizeObjectCreate(AuthenticatedPrincipal runningPrincipal, NamespaceInternalSecurable securable, AuthorizerObjectType objectType);

    /**
     * No AuthorizerObjectType parameter here, unlike create; the object securable is the only
     * target.
     */
    void authorizeObjectAlter(AuthenticatedPrincipal runningPrincipal, ObjectInternalSecurable securable);

    void authorizeObjectDrop(AuthenticatedPrincipal runningPrincipal, ObjectInternalSecurable securable);

    /**
     * Modify is separate from alter; AuthorizerObjectType defines a modify action for tables and
     * materialized views only, and asking VIEW for one throws.
     */
    void authorizeObjectModify(AuthenticatedPrincipal runningPrincipal, ObjectInternalSecurable securable);

    /**
     * AuthorizerObjectType stores each kind's describe action in its usageAction field.
     */
    void authorizeObjectDescribe(AuthenticatedPrincipal runningPrincipal, ObjectInternalSecurable securable);

    AuthorizerObjectPredicate authorizeObjectList(AuthenticatedPrincipal runningPrincipal);

    void authorizeObjectGroupCreate(AuthenticatedPrincipal runningPrincipal);

    void authorizeObjectGroupAlter(AuthenticatedPrincipal runningPrincipal, ObjectGroupInternalSecurable securable);

    void authorizeObjectGroupDrop(AuthenticatedPrincipal runningPrincipal, ObjectGroupInternalSecurable securable);

    void authorizeObjectGroupDescribe(AuthenticatedPrincipal runningPrincipal, ObjectGroupInternalSecurable securable);

    AuthorizerObjectGroupPredicate authorizeObjectGroupList(AuthenticatedPrincipal runningPrincipal);

    /**
     * Returns AuthorizerObjectPredicate, the same type as authorizeObjectList, while also taking
     * the object group securable.
     */
    AuthorizerObjectPredicate authorizeObjectGroupListObjects(AuthenticatedPrincipal runningPrincipal, ObjectGroupInternalSecurable securable);

    void authorizeComputeEngineCreate(AuthenticatedPrincipal runningPrincipal);

    void authorizeComputeEngineAlter(AuthenticatedPrincipal runningPrincipal, ComputeEngineInternalSecurable securable);

    void authorizeComputeEngineDrop(AuthenticatedPrincipal runningPrincipal, ComputeEngineInternalSecurable securable);

    void authorizeComputeEngineCheck(AuthenticatedPrincipal runningPrincipal, ComputeEngineInternalSecurable securable);

    void authorizeComputeEngineDescribe(AuthenticatedPrincipal runningPrincipal, ComputeEngineInternalSecurable securable);

    /**
     * Start and cancel operation both take the engine securable; no operation securable type
     * appears in this interface.
     */
    void authorizeComputeEngineStartOperation(AuthenticatedPrincipal runningPrincipal, ComputeEngineInternalSecurable securable);

    void authorizeComputeEngineCancelOperation(AuthenticatedPrincipal runningPrincipal, ComputeEngineInternalSecurable securable);

    AuthorizerComputeEnginePredicate authorizeComputeEngineList(AuthenticatedPrincipal runningPrincipal);

    /**
     * Returns the compute engine predicate, the same type as authorizeComputeEngineList, not a
     * type specific to operations.
     */
    AuthorizerComputeEnginePredicate authorizeComputeEngineListOperations(AuthenticatedPrincipal runningPrincipal);

    /**
     * The securable is the compute engine, whereas the other job methods take a
     * JobInternalSecurable.
     */
    void authorizeJobCreate(AuthenticatedPrincipal runningPrincipal, ComputeEngineInternalSecurable securable);

    void authorizeJobAlter(AuthenticatedPrincipal runningPrincipal, JobInternalSecurable securable);

    void authorizeJobDrop(AuthenticatedPrincipal runningPrincipal, JobInternalSecurable securable);

    void authorizeJobDescribe(AuthenticatedPrincipal runningPrincipal, JobInternalSecurable securable);

    AuthorizerJobPredicate authorizeJobList(AuthenticatedPrincipal runningPrincipal);

    void authorizeSecurityProviderCreate(AuthenticatedPrincipal runningPrincipal);

    void authorizeSecurityProviderAlter(AuthenticatedPrincipal runningPrincipal, SecurityProviderInternalSecurable securable);

    void authorizeSecurityProviderDrop(AuthenticatedPrincipal runningPrincipal, SecurityProviderInternalSecurable securable);

    void authorizeSecurityProviderCheck(AuthenticatedPrincipal runningPrincipal, SecurityProviderInternalSecurable securable);

    void authorizeSecurityProviderDescribe(AuthenticatedPrincipal runningPrincipal, SecurityProviderInternalSecurable securable);

    AuthorizerSecurityProviderPredicate authorizeSecurityProviderList(AuthenticatedPrincipal runningPrincipal);

    /**
     * Use is an action only security providers have here, beside their create, alter, drop, check,
     * describe and list.
     */
    void authorizeSecurityProviderUse(AuthenticatedPrincipal runningPrincipal, SecurityProviderInternalSecurable securable);

    void authorizeEventListenerCreate(AuthenticatedPrincipal runningPrincipal);

    void authorizeEventListenerAlter(AuthenticatedPrincipal runningPrincipal, EventListenerInternalSecurable securable);

    void authorizeEventListenerDrop(AuthenticatedPrincipal runningPrincipal, EventListenerInternalSecurable securable);

    void authorizeEventListenerDescribe(AuthenticatedPrincipal runningPrincipal, EventListenerInternalSecurable securable);

    AuthorizerEventListenerPredicate authorizeEventListenerList(AuthenticatedPrincipal runningPrincipal);

    void authorizeMaintenancePolicyCreate(AuthenticatedPrincipal runningPrincipal);

    void authorizeMaintenancePolicyAlter(AuthenticatedPrincipal runningPrincipal, MaintenancePolicyInternalSecurable securable);

    void authorizeMaintenancePolicyDrop(AuthenticatedPrincipal runningPrincipal, MaintenancePolicyInternalSecurable securable);

    void authorizeMaintenancePolicyDescribe(AuthenticatedPrincipal runningPrincipal, MaintenancePolicyInternalSecurable securable);

    AuthorizerMaintenancePolicyPredicate authorizeMaintenancePolicyList(AuthenticatedPrincipal runningPrincipal);

    /**
     * The only method taking an explicit CatalogPrivilegedAction, such as those
     * AuthorizerObjectType returns, and the only one yielding an AuthorizationCheckResult, the
     * type AuditListener receives.
     */
    AuthorizationCheckResult checkAccess(AuthenticatedPrincipal runningPrincipal, CatalogPrivilegedAction action, InternalSecurable securable);
}
