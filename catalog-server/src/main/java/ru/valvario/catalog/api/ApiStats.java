/*
 * Keeps one ApiMethodStats holder for each catalog API operation and publishes all of them over
 * JMX. Each holder is built once, when ApiStats is constructed, and is stored in a final field.
 * Each annotated getter returns that same object, so whatever is recorded into a holder is what
 * JMX later reads. The jmxutils @Managed and @Nested annotations export each holder's own managed
 * attributes under the ApiStats MBean, grouped under a name taken from the getter. ApiStats keeps
 * no counters and does no arithmetic itself; all measurement lives in ApiMethodStats.
 */
package ru.valvario.catalog.api;

import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

public class ApiStats
{
    /**
     * Stands alone, ahead of the operation groups. Its exported group name comes from getInfo, so
     * it appears as Info.
     */
    private final ApiMethodStats info = new ApiMethodStats();

    /**
     * Holders for principals, access tokens, role membership, privilege grants, ownership, type
     * listings and access checks. Each holder belongs to exactly one operation, so reusing one
     * instance for two operations would merge their figures into one group.
     */
    private final ApiMethodStats createPrincipal = new ApiMethodStats();
    private final ApiMethodStats updatePrincipal = new ApiMethodStats();
    private final ApiMethodStats deletePrincipal = new ApiMethodStats();
    private final ApiMethodStats getPrincipal = new ApiMethodStats();
    private final ApiMethodStats listPrincipals = new ApiMethodStats();
    private final ApiMethodStats createTemporaryAccessToken = new ApiMethodStats();
    private final ApiMethodStats createAccessToken = new ApiMethodStats();
    private final ApiMethodStats deleteAccessToken = new ApiMethodStats();
    private final ApiMethodStats listAccessTokens = new ApiMethodStats();
    private final ApiMethodStats grantRole = new ApiMethodStats();
    private final ApiMethodStats revokeRole = new ApiMethodStats();
    private final ApiMethodStats roleMembers = new ApiMethodStats();
    private final ApiMethodStats grantPrivilege = new ApiMethodStats();
    private final ApiMethodStats revokePrivilege = new ApiMethodStats();
    private final ApiMethodStats principalPrivilegeGrants = new ApiMethodStats();
    private final ApiMethodStats securablePrivilegeGrants = new ApiMethodStats();
    private final ApiMethodStats grantOwnership = new ApiMethodStats();
    private final ApiMethodStats securableTypes = new ApiMethodStats();
    private final ApiMethodStats privilegeTypes = new ApiMethodStats();
    private final ApiMethodStats privilegedActions = new ApiMethodStats();
    private final ApiMethodStats checkAccess = new ApiMethodStats();

    /**
     * Holders for the file system operations, including a check operation next to the usual
     * create, update, delete, get and list.
     */
    private final ApiMethodStats createFileSystem = new ApiMethodStats();
    private final ApiMethodStats updateFileSystem = new ApiMethodStats();
    private final ApiMethodStats deleteFileSystem = new ApiMethodStats();
    private final ApiMethodStats getFileSystem = new ApiMethodStats();
    private final ApiMethodStats listFileSystems = new ApiMethodStats();
    private final ApiMethodStats checkFileSystem = new ApiMethodStats();

    /**
     * Holders for the Iceberg catalog operations, laid out the same way as the file system group,
     * check operation included.
     */
    private final ApiMethodStats createIcebergCatalog = new ApiMethodStats();
    private final ApiMethodStats updateIcebergCatalog = new ApiMethodStats();
    private final ApiMethodStats deleteIcebergCatalog = new ApiMethodStats();
    private final ApiMethodStats getIcebergCatalog = new ApiMethodStats();
    private final ApiMethodStats listIcebergCatalogs = new ApiMethodStats();
    private final ApiMethodStats checkIcebergCatalog = new ApiMethodStats();

    /**
     * Only get and list are tracked for namespaces; no create, update or delete holders exist for
     * them here.
     */
    private final ApiMethodStats getIcebergNamespace = new ApiMethodStats();
    private final ApiMethodStats listIcebergNamespaces = new ApiMethodStats();

    /**
     * Holders for Iceberg object lookups, maintenance summaries, listing, search, materialized
     * views for rewrite and CTE reuse lookups.
     */
    private final ApiMethodStats getIcebergObject = new ApiMethodStats();
    private final ApiMethodStats getIcebergObjectMaintenanceSummary = new ApiMethodStats();
    private final ApiMethodStats listIcebergObjects = new ApiMethodStats();
    private final ApiMethodStats searchIcebergObjects = new ApiMethodStats();
    private final ApiMethodStats listMaterializedViewsForRewrite = new ApiMethodStats();
    private final ApiMethodStats getCteTableForReuse = new ApiMethodStats();

    /**
     * Holders for the compute engine operations, again in the six-operation
     * create/update/delete/get/list/check shape.
     */
    private final ApiMethodStats createComputeEngine = new ApiMethodStats();
    private final ApiMethodStats updateComputeEngine = new ApiMethodStats();
    private final ApiMethodStats deleteComputeEngine = new ApiMethodStats();
    private final ApiMethodStats getComputeEngine = new ApiMethodStats();
    private final ApiMethodStats listComputeEngines = new ApiMethodStats();
    private final ApiMethodStats checkComputeEngine = new ApiMethodStats();

    /**
     * Holders for object groups. They cover the groups themselves, the objects listed or searched
     * through a group, and the items added to or removed from a group.
     */
    private final ApiMethodStats createObjectGroup = new ApiMethodStats();
    private final ApiMethodStats updateObjectGroup = new ApiMethodStats();
    private final ApiMethodStats deleteObjectGroup = new ApiMethodStats();
    private final ApiMethodStats getObjectGroup = new ApiMethodStats();
    private final ApiMethodStats listObjectGroups = new ApiMethodStats();
    private final ApiMethodStats listObjectGroupObjects = new ApiMethodStats();
    private final ApiMethodStats searchObjectGroupObjects = new ApiMethodStats();
    private final ApiMethodStats addObjectGroupItem = new ApiMethodStats();
    private final ApiMethodStats deleteObjectGroupItem = new ApiMethodStats();
    private final ApiMethodStats listObjectGroupItems = new ApiMethodStats();

    /**
     * Maintenance operations are started and cancelled rather than created and updated, so this
     * group has its own four holders.
     */
    private final ApiMethodStats startMaintenanceOperation = new ApiMethodStats();
    private final ApiMethodStats cancelMaintenanceOperation = new ApiMethodStats();
    private final ApiMethodStats getMaintenanceOperation = new ApiMethodStats();
    private final ApiMethodStats listMaintenanceOperations = new ApiMethodStats();

    /**
     * Holders for maintenance jobs: create, update, delete, get and list.
     */
    private final ApiMethodStats createMaintenanceJob = new ApiMethodStats();
    private final ApiMethodStats updateMaintenanceJob = new ApiMethodStats();
    private final ApiMethodStats deleteMaintenanceJob = new ApiMethodStats();
    private final ApiMethodStats getMaintenanceJob = new ApiMethodStats();
    private final ApiMethodStats listMaintenanceJobs = new ApiMethodStats();

    /**
     * Holders for maintenance policies, plus the trigger-condition validation and
     * trigger-evaluation test operations tracked next to them.
     */
    private final ApiMethodStats createMaintenancePolicy = new ApiMethodStats();
    private final ApiMethodStats updateMaintenancePolicy = new ApiMethodStats();
    private final ApiMethodStats deleteMaintenancePolicy = new ApiMethodStats();
    private final ApiMethodStats getMaintenancePolicy = new ApiMethodStats();
    private final ApiMethodStats listMaintenancePolicies = new ApiMethodStats();
    private final ApiMethodStats validateMaintenanceTriggerCondition = new ApiMethodStats();
    private final ApiMethodStats testMaintenanceTriggerEvaluation = new ApiMethodStats();

    /**
     * Holders for the rules inside a maintenance policy, tracked apart from the policy operations
     * above.
     */
    private final ApiMethodStats addMaintenancePolicyRule = new ApiMethodStats();
    private final ApiMethodStats updateMaintenancePolicyRule = new ApiMethodStats();
    private final ApiMethodStats deleteMaintenancePolicyRule = new ApiMethodStats();
    private final ApiMethodStats getMaintenancePolicyRule = new ApiMethodStats();
    private final ApiMethodStats listMaintenancePolicyRules = new ApiMethodStats();

    /**
     * Listing holders for evaluation logs and object operations. The single-item log lookup below
     * has its own holder.
     */
    private final ApiMethodStats listPolicyEvaluationLog = new ApiMethodStats();
    private final ApiMethodStats listIcebergObjectEvaluationLog = new ApiMethodStats();
    private final ApiMethodStats listIcebergObjectOperations = new ApiMethodStats();

    /**
     * Fetching one evaluation log entry is counted here, apart from the log listings above.
     */
    private final ApiMethodStats getMaintenancePolicyEvaluationLogItem = new ApiMethodStats();

    /**
     * Holders for the locale and label listings.
     */
    private final ApiMethodStats listLocales = new ApiMethodStats();
    private final ApiMethodStats listLabels = new ApiMethodStats();

    /**
     * Holders for security providers, in the same six-operation shape as file systems and compute
     * engines.
     */
    private final ApiMethodStats createSecurityProvider = new ApiMethodStats();
    private final ApiMethodStats updateSecurityProvider = new ApiMethodStats();
    private final ApiMethodStats deleteSecurityProvider = new ApiMethodStats();
    private final ApiMethodStats getSecurityProvider = new ApiMethodStats();
    private final ApiMethodStats listSecurityProviders = new ApiMethodStats();
    private final ApiMethodStats checkSecurityProvider = new ApiMethodStats();

    /**
     * Holders for event listeners. This group has no check operation.
     */
    private final ApiMethodStats createEventListener = new ApiMethodStats();
    private final ApiMethodStats updateEventListener = new ApiMethodStats();
    private final ApiMethodStats deleteEventListener = new ApiMethodStats();
    private final ApiMethodStats getEventListener = new ApiMethodStats();
    private final ApiMethodStats listEventListeners = new ApiMethodStats();

    /**
     * Plugin metadata listing is the last holder and the only one in its group.
     */
    private final ApiMethodStats listPluginsMetadata = new ApiMethodStats();

    @Managed
    @Nested
    public ApiMethodStats getInfo()
    {
        // Returns the field itself, not a copy, so JMX reads and any code recording through this
        // reference touch the same live holder.
        return this.info;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreatePrincipal()
    {
        return this.createPrincipal;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdatePrincipal()
    {
        return this.updatePrincipal;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeletePrincipal()
    {
        return this.deletePrincipal;
    }

    /**
     * The prefix "get" is stripped only once when the name is derived, so getGetPrincipal exports
     * under GetPrincipal. Renaming the method to getPrincipal would change the group to Principal
     * and clash with nothing only by luck; keep the doubled prefix to keep names stable.
     */
    @Managed
    @Nested
    public ApiMethodStats getGetPrincipal()
    {
        return this.getPrincipal;
    }

    @Managed
    @Nested
    public ApiMethodStats getListPrincipals()
    {
        return this.listPrincipals;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateTemporaryAccessToken()
    {
        return this.createTemporaryAccessToken;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateAccessToken()
    {
        return this.createAccessToken;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteAccessToken()
    {
        return this.deleteAccessToken;
    }

    @Managed
    @Nested
    public ApiMethodStats getListAccessTokens()
    {
        return this.listAccessTokens;
    }

    @Managed
    @Nested
    public ApiMethodStats getGrantRole()
    {
        return this.grantRole;
    }

    @Managed
    @Nested
    public ApiMethodStats getRevokeRole()
    {
        return this.revokeRole;
    }

    @Managed
    @Nested
    public ApiMethodStats getRoleMembers()
    {
        return this.roleMembers;
    }

    @Managed
    @Nested
    public ApiMethodStats getGrantPrivilege()
    {
        return this.grantPrivilege;
    }

    @Managed
    @Nested
    public ApiMethodStats getRevokePrivilege()
    {
        return this.revokePrivilege;
    }

    @Managed
    @Nested
    public ApiMethodStats getPrincipalPrivilegeGrants()
    {
        return this.principalPrivilegeGrants;
    }

    @Managed
    @Nested
    public ApiMethodStats getSecurablePrivilegeGrants()
    {
        return this.securablePrivilegeGrants;
    }

    @Managed
    @Nested
    public ApiMethodStats getGrantOwnership()
    {
        return this.grantOwnership;
    }

    @Managed
    @Nested
    public ApiMethodStats getSecurableTypes()
    {
        return this.securableTypes;
    }

    @Managed
    @Nested
    public ApiMethodStats getPrivilegeTypes()
    {
        return this.privilegeTypes;
    }

    @Managed
    @Nested
    public ApiMethodStats getPrivilegedActions()
    {
        return this.privilegedActions;
    }

    @Managed
    @Nested
    public ApiMethodStats getCheckAccess()
    {
        return this.checkAccess;
    }

    /**
     * The list and check getters come before create here, unlike the field order above. This has
     * no effect, because exported names come from method names, not from the order of declaration.
     */
    @Managed
    @Nested
    public ApiMethodStats getListFileSystems()
    {
        return this.listFileSystems;
    }

    @Managed
    @Nested
    public ApiMethodStats getCheckFileSystem()
    {
        return this.checkFileSystem;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateFileSystem()
    {
        return this.createFileSystem;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateFileSystem()
    {
        return this.updateFileSystem;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteFileSystem()
    {
        return this.deleteFileSystem;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetFileSystem()
    {
        return this.getFileSystem;
    }

    /**
     * Iceberg catalog getters follow the field order, create through check.
     */
    @Managed
    @Nested
    public ApiMethodStats getCreateIcebergCatalog()
    {
        return this.createIcebergCatalog;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateIcebergCatalog()
    {
        return this.updateIcebergCatalog;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteIcebergCatalog()
    {
        return this.deleteIcebergCatalog;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetIcebergCatalog()
    {
        return this.getIcebergCatalog;
    }

    @Managed
    @Nested
    public ApiMethodStats getListIcebergCatalogs()
    {
        return this.listIcebergCatalogs;
    }

    @Managed
    @Nested
    public ApiMethodStats getCheckIcebergCatalog()
    {
        return this.checkIcebergCatalog;
    }

    /**
     * Exported as GetIcebergNamespace and ListIcebergNamespaces, from the two getters in this
     * small group.
     */
    @Managed
    @Nested
    public ApiMethodStats getGetIcebergNamespace()
    {
        return this.getIcebergNamespace;
    }

    @Managed
    @Nested
    public ApiMethodStats getListIcebergNamespaces()
    {
        return this.listIcebergNamespaces;
    }

    /**
     * getGetIcebergObject exports under GetIcebergObject. Its neighbour
     * getGetIcebergObjectMaintenanceSummary keeps its longer name, so the two groups stay apart.
     */
    @Managed
    @Nested
    public ApiMethodStats getGetIcebergObject()
    {
        return this.getIcebergObject;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetIcebergObjectMaintenanceSummary()
    {
        return this.getIcebergObjectMaintenanceSummary;
    }

    @Managed
    @Nested
    public ApiMethodStats getListIcebergObjects()
    {
        return this.listIcebergObjects;
    }

    @Managed
    @Nested
    public ApiMethodStats getSearchIcebergObjects()
    {
        return this.searchIcebergObjects;
    }

    @Managed
    @Nested
    public ApiMethodStats getListMaterializedViewsForRewrite()
    {
        return this.listMaterializedViewsForRewrite;
    }

    /**
     * The doubled prefix again: this one exports as GetCteTableForReuse.
     */
    @Managed
    @Nested
    public ApiMethodStats getGetCteTableForReuse()
    {
        return this.getCteTableForReuse;
    }

    /**
     * As with file systems, the list and check getters for compute engines come before create, and
     * exported names are unaffected.
     */
    @Managed
    @Nested
    public ApiMethodStats getListComputeEngines()
    {
        return this.listComputeEngines;
    }

    @Managed
    @Nested
    public ApiMethodStats getCheckComputeEngine()
    {
        return this.checkComputeEngine;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateComputeEngine()
    {
        return this.createComputeEngine;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateComputeEngine()
    {
        return this.updateComputeEngine;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteComputeEngine()
    {
        return this.deleteComputeEngine;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetComputeEngine()
    {
        return this.getComputeEngine;
    }

    /**
     * The object group getters export ten groups, from CreateObjectGroup through
     * ListObjectGroupItems. Each is one-to-one with a field above.
     */
    @Managed
    @Nested
    public ApiMethodStats getCreateObjectGroup()
    {
        return this.createObjectGroup;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateObjectGroup()
    {
        return this.updateObjectGroup;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteObjectGroup()
    {
        return this.deleteObjectGroup;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetObjectGroup()
    {
        return this.getObjectGroup;
    }

    @Managed
    @Nested
    public ApiMethodStats getListObjectGroups()
    {
        return this.listObjectGroups;
    }

    @Managed
    @Nested
    public ApiMethodStats getListObjectGroupObjects()
    {
        return this.listObjectGroupObjects;
    }

    @Managed
    @Nested
    public ApiMethodStats getSearchObjectGroupObjects()
    {
        return this.searchObjectGroupObjects;
    }

    @Managed
    @Nested
    public ApiMethodStats getAddObjectGroupItem()
    {
        return this.addObjectGroupItem;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteObjectGroupItem()
    {
        return this.deleteObjectGroupItem;
    }

    @Managed
    @Nested
    public ApiMethodStats getListObjectGroupItems()
    {
        return this.listObjectGroupItems;
    }

    /**
     * The maintenance operation groups export as StartMaintenanceOperation,
     * CancelMaintenanceOperation, GetMaintenanceOperation and ListMaintenanceOperations.
     */
    @Managed
    @Nested
    public ApiMethodStats getStartMaintenanceOperation()
    {
        return this.startMaintenanceOperation;
    }

    @Managed
    @Nested
    public ApiMethodStats getCancelMaintenanceOperation()
    {
        return this.cancelMaintenanceOperation;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetMaintenanceOperation()
    {
        return this.getMaintenanceOperation;
    }

    @Managed
    @Nested
    public ApiMethodStats getListMaintenanceOperations()
    {
        return this.listMaintenanceOperations;
    }

    /**
     * The maintenance job getters mirror their five fields in the same order.
     */
    @Managed
    @Nested
    public ApiMethodStats getCreateMaintenanceJob()
    {
        return this.createMaintenanceJob;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateMaintenanceJob()
    {
        return this.updateMaintenanceJob;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteMaintenanceJob()
    {
        return this.deleteMaintenanceJob;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetMaintenanceJob()
    {
        return this.getMaintenanceJob;
    }

    @Managed
    @Nested
    public ApiMethodStats getListMaintenanceJobs()
    {
        return this.listMaintenanceJobs;
    }

    /**
     * The policy getters run through the five CRUD-style holders first, then the two trigger
     * holders.
     */
    @Managed
    @Nested
    public ApiMethodStats getCreateMaintenancePolicy()
    {
        return this.createMaintenancePolicy;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateMaintenancePolicy()
    {
        return this.updateMaintenancePolicy;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteMaintenancePolicy()
    {
        return this.deleteMaintenancePolicy;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetMaintenancePolicy()
    {
        return this.getMaintenancePolicy;
    }

    @Managed
    @Nested
    public ApiMethodStats getListMaintenancePolicies()
    {
        return this.listMaintenancePolicies;
    }

    /**
     * The trigger-condition validation has a getter of its own, so its figures stay apart from the
     * policy create and update groups.
     */
    @Managed
    @Nested
    public ApiMethodStats getValidateMaintenanceTriggerCondition()
    {
        return this.validateMaintenanceTriggerCondition;
    }

    @Managed
    @Nested
    public ApiMethodStats getTestMaintenanceTriggerEvaluation()
    {
        return this.testMaintenanceTriggerEvaluation;
    }

    /**
     * The policy rule getters export under names ending in MaintenancePolicyRule or
     * MaintenancePolicyRules. The singular and plural endings keep list apart from the other four.
     */
    @Managed
    @Nested
    public ApiMethodStats getAddMaintenancePolicyRule()
    {
        return this.addMaintenancePolicyRule;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateMaintenancePolicyRule()
    {
        return this.updateMaintenancePolicyRule;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteMaintenancePolicyRule()
    {
        return this.deleteMaintenancePolicyRule;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetMaintenancePolicyRule()
    {
        return this.getMaintenancePolicyRule;
    }

    @Managed
    @Nested
    public ApiMethodStats getListMaintenancePolicyRules()
    {
        return this.listMaintenancePolicyRules;
    }

    /**
     * The two log listing getters and the object operations listing export as three separate
     * groups.
     */
    @Managed
    @Nested
    public ApiMethodStats getListPolicyEvaluationLog()
    {
        return this.listPolicyEvaluationLog;
    }

    @Managed
    @Nested
    public ApiMethodStats getListIcebergObjectEvaluationLog()
    {
        return this.listIcebergObjectEvaluationLog;
    }

    @Managed
    @Nested
    public ApiMethodStats getListIcebergObjectOperations()
    {
        return this.listIcebergObjectOperations;
    }

    /**
     * The single log item getter carries the doubled prefix, so it exports as
     * GetMaintenancePolicyEvaluationLogItem.
     */
    @Managed
    @Nested
    public ApiMethodStats getGetMaintenancePolicyEvaluationLogItem()
    {
        return this.getMaintenancePolicyEvaluationLogItem;
    }

    /**
     * The locale and label listings each export a group of their own.
     */
    @Managed
    @Nested
    public ApiMethodStats getListLocales()
    {
        return this.listLocales;
    }

    @Managed
    @Nested
    public ApiMethodStats getListLabels()
    {
        return this.listLabels;
    }

    /**
     * The security provider getters export six groups, the last being CheckSecurityProvider.
     */
    @Managed
    @Nested
    public ApiMethodStats getCreateSecurityProvider()
    {
        return this.createSecurityProvider;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateSecurityProvider()
    {
        return this.updateSecurityProvider;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteSecurityProvider()
    {
        return this.deleteSecurityProvider;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetSecurityProvider()
    {
        return this.getSecurityProvider;
    }

    @Managed
    @Nested
    public ApiMethodStats getListSecurityProviders()
    {
        return this.listSecurityProviders;
    }

    @Managed
    @Nested
    public ApiMethodStats getCheckSecurityProvider()
    {
        return this.checkSecurityProvider;
    }

    /**
     * The event listener getters export five groups; there is no check group for listeners.
     */
    @Managed
    @Nested
    public ApiMethodStats getCreateEventListener()
    {
        return this.createEventListener;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateEventListener()
    {
        return this.updateEventListener;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteEventListener()
    {
        return this.deleteEventListener;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetEventListener()
    {
        return this.getEventListener;
    }

    @Managed
    @Nested
    public ApiMethodStats getListEventListeners()
    {
        return this.listEventListeners;
    }

    /**
     * Last getter. A new operation added after it needs its field declared above along with an
     * annotated getter like this one.
     */
    @Managed
    @Nested
    public ApiMethodStats getListPluginsMetadata()
    {
        return this.listPluginsMetadata;
    }
}
