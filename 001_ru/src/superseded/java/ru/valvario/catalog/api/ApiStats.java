/*
 * Holds one ApiMethodStats per catalog API operation and publishes them over JMX. Each final field
 * is built once with the object and never replaced, so every caller holding this ApiStats updates
 * the same counters. The module binds it as a Guice singleton, and the client factory hands that
 * one instance to each JmxEmbeddedInternalCatalogClient it builds. Each getter is marked @Managed
 * and @Nested, so jmxutils walks into the returned ApiMethodStats and exposes its request counter,
 * failure counter and timer as attributes grouped under that getter's property name.
 */
package ru.valvario.catalog.api;

import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

/**
 * A plain holder with no logic of its own: the getters only hand out the fields, and the counting
 * and timing are done by ApiMethodStats.wrap on the returned objects.
 */
public class ApiStats
{
    /**
     * Kept apart from the per-resource groups below. Like every field here it is created eagerly,
     * so its attributes are exported from startup, even before any call is recorded.
     */
    private final ApiMethodStats info = new ApiMethodStats();

    /**
     * Principal operations are split into create, update, delete, get and list, each with its own
     * counters, so a failure spike in one operation does not blend into the others.
     */
    private final ApiMethodStats createPrincipal = new ApiMethodStats();
    private final ApiMethodStats updatePrincipal = new ApiMethodStats();
    private final ApiMethodStats deletePrincipal = new ApiMethodStats();
    private final ApiMethodStats getPrincipal = new ApiMethodStats();
    private final ApiMethodStats listPrincipals = new ApiMethodStats();

    /**
     * Temporary and regular token creation are counted separately, so their request and failure
     * numbers can be compared side by side.
     */
    private final ApiMethodStats createTemporaryAccessToken = new ApiMethodStats();
    private final ApiMethodStats createAccessToken = new ApiMethodStats();
    private final ApiMethodStats deleteAccessToken = new ApiMethodStats();
    private final ApiMethodStats listAccessTokens = new ApiMethodStats();

    /**
     * Role grant, revoke and membership lookups each get an independent stats object.
     */
    private final ApiMethodStats grantRole = new ApiMethodStats();
    private final ApiMethodStats revokeRole = new ApiMethodStats();
    private final ApiMethodStats roleMembers = new ApiMethodStats();

    /**
     * Privilege grants and the related lookups share this block, but each has its own `new
     * ApiMethodStats()`, so no counter is ever shared by two operations.
     */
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
     * File-system counters follow the same six-entry pattern as compute engines and security
     * providers: a check operation next to the usual create, update, delete, get and list.
     */
    private final ApiMethodStats createFileSystem = new ApiMethodStats();
    private final ApiMethodStats updateFileSystem = new ApiMethodStats();
    private final ApiMethodStats deleteFileSystem = new ApiMethodStats();
    private final ApiMethodStats getFileSystem = new ApiMethodStats();
    private final ApiMethodStats listFileSystems = new ApiMethodStats();
    private final ApiMethodStats checkFileSystem = new ApiMethodStats();

    /**
     * Iceberg catalogs get the full six-entry set, while the namespace and object blocks below
     * have only get and list entries.
     */
    private final ApiMethodStats createIcebergCatalog = new ApiMethodStats();
    private final ApiMethodStats updateIcebergCatalog = new ApiMethodStats();
    private final ApiMethodStats deleteIcebergCatalog = new ApiMethodStats();
    private final ApiMethodStats getIcebergCatalog = new ApiMethodStats();
    private final ApiMethodStats listIcebergCatalogs = new ApiMethodStats();
    private final ApiMethodStats checkIcebergCatalog = new ApiMethodStats();

    private final ApiMethodStats getIcebergNamespace = new ApiMethodStats();
    private final ApiMethodStats listIcebergNamespaces = new ApiMethodStats();

    private final ApiMethodStats getIcebergObject = new ApiMethodStats();
    private final ApiMethodStats listIcebergObjects = new ApiMethodStats();

    /**
     * Two single lookups with no create, update or delete counterpart.
     */
    private final ApiMethodStats listMaterializedViewsForRewrite = new ApiMethodStats();
    private final ApiMethodStats getCteTableForReuse = new ApiMethodStats();

    private final ApiMethodStats createComputeEngine = new ApiMethodStats();
    private final ApiMethodStats updateComputeEngine = new ApiMethodStats();
    private final ApiMethodStats deleteComputeEngine = new ApiMethodStats();
    private final ApiMethodStats getComputeEngine = new ApiMethodStats();
    private final ApiMethodStats listComputeEngines = new ApiMethodStats();
    private final ApiMethodStats checkComputeEngine = new ApiMethodStats();

    /**
     * Object groups have the widest set: counters for the group itself, for its items, and
     * separate counters for listing group objects and listing group items.
     */
    private final ApiMethodStats createObjectGroup = new ApiMethodStats();
    private final ApiMethodStats updateObjectGroup = new ApiMethodStats();
    private final ApiMethodStats deleteObjectGroup = new ApiMethodStats();
    private final ApiMethodStats getObjectGroup = new ApiMethodStats();
    private final ApiMethodStats listObjectGroups = new ApiMethodStats();
    private final ApiMethodStats listObjectGroupObjects = new ApiMethodStats();
    private final ApiMethodStats addObjectGroupItem = new ApiMethodStats();
    private final ApiMethodStats deleteObjectGroupItem = new ApiMethodStats();
    private final ApiMethodStats listObjectGroupItems = new ApiMethodStats();

    /**
     * Maintenance operations are started and cancelled rather than created and deleted.
     * Maintenance jobs below use the usual create, update, delete, get and list set.
     */
    private final ApiMethodStats startMaintenanceOperation = new ApiMethodStats();
    private final ApiMethodStats cancelMaintenanceOperation = new ApiMethodStats();
    private final ApiMethodStats getMaintenanceOperation = new ApiMethodStats();
    private final ApiMethodStats listMaintenanceOperations = new ApiMethodStats();

    private final ApiMethodStats createMaintenanceJob = new ApiMethodStats();
    private final ApiMethodStats updateMaintenanceJob = new ApiMethodStats();
    private final ApiMethodStats deleteMaintenanceJob = new ApiMethodStats();
    private final ApiMethodStats getMaintenanceJob = new ApiMethodStats();
    private final ApiMethodStats listMaintenanceJobs = new ApiMethodStats();

    /**
     * Read-only entries with only a list counter each.
     */
    private final ApiMethodStats listLocales = new ApiMethodStats();
    private final ApiMethodStats listLabels = new ApiMethodStats();

    private final ApiMethodStats createSecurityProvider = new ApiMethodStats();
    private final ApiMethodStats updateSecurityProvider = new ApiMethodStats();
    private final ApiMethodStats deleteSecurityProvider = new ApiMethodStats();
    private final ApiMethodStats getSecurityProvider = new ApiMethodStats();
    private final ApiMethodStats listSecurityProviders = new ApiMethodStats();
    private final ApiMethodStats checkSecurityProvider = new ApiMethodStats();
    /**
     * Placed with the security-provider block but counted on its own.
     */
    private final ApiMethodStats listPluginsMetadata = new ApiMethodStats();

    /**
     * Returns the live object, not a snapshot, so every JMX read reflects the latest recorded
     * calls.
     */
    @Managed
    @Nested
    public ApiMethodStats getInfo()
    {
        return info;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreatePrincipal()
    {
        return createPrincipal;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdatePrincipal()
    {
        return updatePrincipal;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeletePrincipal()
    {
        return deletePrincipal;
    }

    /**
     * The doubled Get is needed because the field itself is named getPrincipal. The exported
     * property name comes from the method name minus its get prefix, so renaming this getter
     * renames the attribute group seen in JMX.
     */
    @Managed
    @Nested
    public ApiMethodStats getGetPrincipal()
    {
        return getPrincipal;
    }

    @Managed
    @Nested
    public ApiMethodStats getListPrincipals()
    {
        return listPrincipals;
    }

    /**
     * The getter name must stay in step with the field name. If two getters shared a property
     * name, their exported attribute groups would collide.
     */
    @Managed
    @Nested
    public ApiMethodStats getCreateTemporaryAccessToken()
    {
        return createTemporaryAccessToken;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateAccessToken()
    {
        return createAccessToken;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteAccessToken()
    {
        return deleteAccessToken;
    }

    @Managed
    @Nested
    public ApiMethodStats getListAccessTokens()
    {
        return listAccessTokens;
    }

    @Managed
    @Nested
    public ApiMethodStats getGrantRole()
    {
        return grantRole;
    }

    @Managed
    @Nested
    public ApiMethodStats getRevokeRole()
    {
        return revokeRole;
    }

    @Managed
    @Nested
    public ApiMethodStats getRoleMembers()
    {
        return roleMembers;
    }

    @Managed
    @Nested
    public ApiMethodStats getGrantPrivilege()
    {
        return grantPrivilege;
    }

    @Managed
    @Nested
    public ApiMethodStats getRevokePrivilege()
    {
        return revokePrivilege;
    }

    @Managed
    @Nested
    public ApiMethodStats getPrincipalPrivilegeGrants()
    {
        return principalPrivilegeGrants;
    }

    @Managed
    @Nested
    public ApiMethodStats getSecurablePrivilegeGrants()
    {
        return securablePrivilegeGrants;
    }

    @Managed
    @Nested
    public ApiMethodStats getGrantOwnership()
    {
        return grantOwnership;
    }

    @Managed
    @Nested
    public ApiMethodStats getSecurableTypes()
    {
        return securableTypes;
    }

    @Managed
    @Nested
    public ApiMethodStats getPrivilegeTypes()
    {
        return privilegeTypes;
    }

    @Managed
    @Nested
    public ApiMethodStats getPrivilegedActions()
    {
        return privilegedActions;
    }

    /**
     * Like every getter here, it returns the same instance on each call, so a JMX client that
     * caches the object still sees updates.
     */
    @Managed
    @Nested
    public ApiMethodStats getCheckAccess()
    {
        return checkAccess;
    }

    /**
     * The getter order here differs from the field order, with list and check first. Attributes
     * are identified by name, so reordering the getters does not change what they are exported as.
     */
    @Managed
    @Nested
    public ApiMethodStats getListFileSystems()
    {
        return listFileSystems;
    }

    @Managed
    @Nested
    public ApiMethodStats getCheckFileSystem()
    {
        return checkFileSystem;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateFileSystem()
    {
        return createFileSystem;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateFileSystem()
    {
        return updateFileSystem;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteFileSystem()
    {
        return deleteFileSystem;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetFileSystem()
    {
        return getFileSystem;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateIcebergCatalog()
    {
        return createIcebergCatalog;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateIcebergCatalog()
    {
        return updateIcebergCatalog;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteIcebergCatalog()
    {
        return deleteIcebergCatalog;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetIcebergCatalog()
    {
        return getIcebergCatalog;
    }

    @Managed
    @Nested
    public ApiMethodStats getListIcebergCatalogs()
    {
        return listIcebergCatalogs;
    }

    @Managed
    @Nested
    public ApiMethodStats getCheckIcebergCatalog()
    {
        return checkIcebergCatalog;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetIcebergNamespace()
    {
        return getIcebergNamespace;
    }

    @Managed
    @Nested
    public ApiMethodStats getListIcebergNamespaces()
    {
        return listIcebergNamespaces;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetIcebergObject()
    {
        return getIcebergObject;
    }

    @Managed
    @Nested
    public ApiMethodStats getListIcebergObjects()
    {
        return listIcebergObjects;
    }

    @Managed
    @Nested
    public ApiMethodStats getListMaterializedViewsForRewrite()
    {
        return listMaterializedViewsForRewrite;
    }

    /**
     * Uses the same doubled-Get naming as getGetPrincipal, because the field name itself starts
     * with get.
     */
    @Managed
    @Nested
    public ApiMethodStats getGetCteTableForReuse()
    {
        return getCteTableForReuse;
    }

    /**
     * The same reordering as the file-system getters: list and check come before create.
     */
    @Managed
    @Nested
    public ApiMethodStats getListComputeEngines()
    {
        return listComputeEngines;
    }

    @Managed
    @Nested
    public ApiMethodStats getCheckComputeEngine()
    {
        return checkComputeEngine;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateComputeEngine()
    {
        return createComputeEngine;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateComputeEngine()
    {
        return updateComputeEngine;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteComputeEngine()
    {
        return deleteComputeEngine;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetComputeEngine()
    {
        return getComputeEngine;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateObjectGroup()
    {
        return createObjectGroup;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateObjectGroup()
    {
        return updateObjectGroup;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteObjectGroup()
    {
        return deleteObjectGroup;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetObjectGroup()
    {
        return getObjectGroup;
    }

    @Managed
    @Nested
    public ApiMethodStats getListObjectGroups()
    {
        return listObjectGroups;
    }

    @Managed
    @Nested
    public ApiMethodStats getListObjectGroupObjects()
    {
        return listObjectGroupObjects;
    }

    @Managed
    @Nested
    public ApiMethodStats getAddObjectGroupItem()
    {
        return addObjectGroupItem;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteObjectGroupItem()
    {
        return deleteObjectGroupItem;
    }

    @Managed
    @Nested
    public ApiMethodStats getListObjectGroupItems()
    {
        return listObjectGroupItems;
    }

    /**
     * The getter names for started and cancelled operations follow the field names exactly, so the
     * exported groups read StartMaintenanceOperation and CancelMaintenanceOperation.
     */
    @Managed
    @Nested
    public ApiMethodStats getStartMaintenanceOperation()
    {
        return startMaintenanceOperation;
    }

    @Managed
    @Nested
    public ApiMethodStats getCancelMaintenanceOperation()
    {
        return cancelMaintenanceOperation;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetMaintenanceOperation()
    {
        return getMaintenanceOperation;
    }

    @Managed
    @Nested
    public ApiMethodStats getListMaintenanceOperations()
    {
        return listMaintenanceOperations;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateMaintenanceJob()
    {
        return createMaintenanceJob;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateMaintenanceJob()
    {
        return updateMaintenanceJob;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteMaintenanceJob()
    {
        return deleteMaintenanceJob;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetMaintenanceJob()
    {
        return getMaintenanceJob;
    }

    @Managed
    @Nested
    public ApiMethodStats getListMaintenanceJobs()
    {
        return listMaintenanceJobs;
    }

    @Managed
    @Nested
    public ApiMethodStats getListLocales()
    {
        return listLocales;
    }

    @Managed
    @Nested
    public ApiMethodStats getListLabels()
    {
        return listLabels;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateSecurityProvider()
    {
        return createSecurityProvider;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateSecurityProvider()
    {
        return updateSecurityProvider;
    }

    @Managed
    @Nested
    public ApiMethodStats getDeleteSecurityProvider()
    {
        return deleteSecurityProvider;
    }

    @Managed
    @Nested
    public ApiMethodStats getGetSecurityProvider()
    {
        return getSecurityProvider;
    }

    @Managed
    @Nested
    public ApiMethodStats getListSecurityProviders()
    {
        return listSecurityProviders;
    }

    @Managed
    @Nested
    public ApiMethodStats getCheckSecurityProvider()
    {
        return checkSecurityProvider;
    }

    /**
     * Any new ApiMethodStats field needs a getter with these two annotations. Without one, its
     * counters are still updated but are never visible over JMX.
     */
    @Managed
    @Nested
    public ApiMethodStats getListPluginsMetadata()
    {
        return listPluginsMetadata;
    }
}
