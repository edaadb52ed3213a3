/*
 * Declares the contract that CatalogPrincipalClient and CatalogInternationalizationClient hold one
 * implementation of and forward to, passing arguments through unchanged, so a signature change
 * here needs a matching change in the facade method. It covers principals, access tokens, role and
 * privilege grants, file systems, Iceberg catalogs, namespaces and objects, maintenance operations
 * and jobs, compute engines, object groups, and locales with labels. Most named resources follow
 * one shape: create from a request object, update or delete by name, get by name, and list with a
 * ResultPage for paging.
 */
package ru.valvario.catalog.spi.client.internal;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.AccessTokenCreateRequest;
import ru.valvario.catalog.spi.model.AccessTokenCreateResponse;
import ru.valvario.catalog.spi.model.AccessTokenCreateTemporaryResponse;
import ru.valvario.catalog.spi.model.AccessTokenListResponse;
import ru.valvario.catalog.spi.model.CheckAccessRequest;
import ru.valvario.catalog.spi.model.CheckAccessResponse;
import ru.valvario.catalog.spi.model.ComputeEngineCheckResponse;
import ru.valvario.catalog.spi.model.ComputeEngineCreateRequest;
import ru.valvario.catalog.spi.model.ComputeEngineInfo;
import ru.valvario.catalog.spi.model.ComputeEngineListResponse;
import ru.valvario.catalog.spi.model.ComputeEngineUpdateRequest;
import ru.valvario.catalog.spi.model.FileSystemCheckResponse;
import ru.valvario.catalog.spi.model.FileSystemCreateRequest;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.model.FileSystemListResponse;
import ru.valvario.catalog.spi.model.FileSystemUpdateRequest;
import ru.valvario.catalog.spi.model.GrantOwnershipRequest;
import ru.valvario.catalog.spi.model.GrantPrivilegeRequest;
import ru.valvario.catalog.spi.model.GrantRoleRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogCheckResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogCreateRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogUpdateRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseResponse;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListRequest;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergNamespaceInfo;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;
import ru.valvario.catalog.spi.model.LabelListResponse;
import ru.valvario.catalog.spi.model.LocaleListResponse;
import ru.valvario.catalog.spi.model.MaintenanceJobCreateRequest;
import ru.valvario.catalog.spi.model.MaintenanceJobInfo;
import ru.valvario.catalog.spi.model.MaintenanceJobListResponse;
import ru.valvario.catalog.spi.model.MaintenanceJobUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;
import ru.valvario.catalog.spi.model.MaintenanceOperationListResponse;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartResponse;
import ru.valvario.catalog.spi.model.ObjectGroupCreateRequest;
import ru.valvario.catalog.spi.model.ObjectGroupInfo;
import ru.valvario.catalog.spi.model.ObjectGroupItemAddRequest;
import ru.valvario.catalog.spi.model.ObjectGroupItemListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupObjectListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupUpdateRequest;
import ru.valvario.catalog.spi.model.PrincipalCreateRequest;
import ru.valvario.catalog.spi.model.PrincipalInfo;
import ru.valvario.catalog.spi.model.PrincipalListResponse;
import ru.valvario.catalog.spi.model.PrincipalUpdateRequest;
import ru.valvario.catalog.spi.model.PrivilegeGrantsResponse;
import ru.valvario.catalog.spi.model.PrivilegeTypesResponse;
import ru.valvario.catalog.spi.model.PrivilegedActionsResponse;
import ru.valvario.catalog.spi.model.RevokePrivilegeRequest;
import ru.valvario.catalog.spi.model.RevokeRoleRequest;
import ru.valvario.catalog.spi.model.RoleMembersResponse;
import ru.valvario.catalog.spi.model.SecurablePrivilegeGrantsRequest;
import ru.valvario.catalog.spi.model.SecurableTypesResponse;
import ru.valvario.catalog.spi.model.ServerInfo;
import ru.valvario.catalog.spi.model.UpdateResponse;

public interface InternalCatalogClient {
    /**
     * CatalogClient.runAs wraps whatever this returns in a new CatalogClient, so every area client
     * made from that wrapper shares the returned instance.
     */
    InternalCatalogClient runAs(String subjectPrincipalName);

    /**
     * Takes no arguments; CatalogClient.info exposes it directly instead of through an area
     * client.
     */
    ServerInfo info();

    // Principal API
    void createPrincipal(PrincipalCreateRequest request);

    void updatePrincipal(String principalName, PrincipalUpdateRequest request);

    void deletePrincipal(String principalName);

    PrincipalInfo getPrincipal(String principalName);

    /**
     * Both filters are Optional rather than nullable. CatalogPrincipalClient passes
     * Optional.empty() for active when the caller gives no activity filter, and listAllPrincipals
     * repeats this call with each returned page token.
     */
    PrincipalListResponse listPrincipals(Optional<String> principalType, Optional<Boolean> active, ResultPage page);

    // Access token API
    AccessTokenCreateTemporaryResponse createTemporaryAccessToken();

    /**
     * Overload that names the principal explicitly; the form above takes no principal argument.
     */
    AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String principalName);

    AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request);

    /**
     * Tokens are removed by id, the same id that listAccessTokens accepts as an optional filter.
     */
    void deleteAccessToken(String tokenId);

    /**
     * tokenId is Optional, so callers can omit it; paging uses the same ResultPage type as the
     * other list methods.
     */
    AccessTokenListResponse listAccessTokens(Optional<String> tokenId, ResultPage page);

    // Privileges API
    UpdateResponse grantRole(GrantRoleRequest request);

    /**
     * Role grant and revoke both return an UpdateResponse, as do privilege grant, revoke and
     * ownership transfer.
     */
    UpdateResponse revokeRole(RevokeRoleRequest request);

    /**
     * Members are looked up by roleId, while principal-scoped calls here take a principal name.
     */
    RoleMembersResponse roleMembers(String roleId);

    UpdateResponse grantPrivilege(GrantPrivilegeRequest request);

    UpdateResponse revokePrivilege(RevokePrivilegeRequest request);

    /**
     * Grants can be read from either side: by principal name here, or per securable through a
     * request object in securablePrivilegeGrants.
     */
    PrivilegeGrantsResponse principalPrivilegeGrants(String principalName);

    PrivilegeGrantsResponse securablePrivilegeGrants(SecurablePrivilegeGrantsRequest request);

    UpdateResponse grantOwnership(GrantOwnershipRequest request);

    /**
     * These three lookups take no arguments and each returns its own response type.
     */
    SecurableTypesResponse securableTypes();

    PrivilegeTypesResponse privilegeTypes();

    PrivilegedActionsResponse privilegedActions();

    CheckAccessResponse checkAccess(CheckAccessRequest request);

    /**
     * File systems, Iceberg catalogs, compute engines, object groups and maintenance jobs share
     * one shape: create from a request, update or delete by name, get by name, list with a
     * ResultPage.
     */
    void createFileSystem(FileSystemCreateRequest request);
    void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request);
    void deleteFileSystem(String fileSystemName);
    FileSystemInfo getFileSystem(String fileSystemName);
    FileSystemListResponse listFileSystems(ResultPage page);
    /**
     * Check calls exist for file systems, Iceberg catalogs and compute engines, each addressed by
     * name and returning its own response type.
     */
    FileSystemCheckResponse checkFileSystem(String fileSystemName);

    void createIcebergCatalog(IcebergCatalogCreateRequest request);
    void updateIcebergCatalog(String catalogName, IcebergCatalogUpdateRequest request);
    void deleteIcebergCatalog(String catalogName);
    IcebergCatalogInfo getIcebergCatalog(String catalogName);
    IcebergCatalogListResponse listIcebergCatalogs(ResultPage page);
    IcebergCatalogCheckResponse checkIcebergCatalog(String catalogName);

    /**
     * A namespace is read within a named catalog, while listing takes the catalog as Optional, so
     * it can be called without one.
     */
    IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespace);
    IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> catalogName, ResultPage page);

    /**
     * An object is located by catalog, name and a type string; listIcebergObjects takes catalog,
     * namespace and type as Optional filters.
     */
    IcebergObjectInfo getIcebergObject(String catalogName, String objectName, String objectType);
    IcebergObjectListResponse listIcebergObjects(Optional<String> catalogName, Optional<String> namespace,
                                                 Optional<String> objectType, ResultPage page);

    /**
     * This call and getCteTableForReuse both take the catalog name outside the request object.
     */
    IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(String catalogName,
                                                                                  IcebergMaterializedViewForRewriteListRequest request);

    IcebergCteTableForReuseResponse getCteTableForReuse(String catalogName, IcebergCteTableForReuseRequest request);

    // Maintenance API
    MaintenanceOperationStartResponse startMaintenanceOperation(MaintenanceOperationStartRequest request);
    /**
     * Operations are identified by UUID, unlike jobs and the other resources here, which are
     * addressed by name.
     */
    MaintenanceOperationInfo getMaintenanceOperation(UUID operationId);
    /**
     * The page comes before the optional free-form filter map; listMaintenanceJobs uses the same
     * argument order.
     */
    MaintenanceOperationListResponse listMaintenanceOperations(ResultPage page,
                                                               Optional<Map<String, Object>> filter);
    /**
     * Cancels by the same UUID used in getMaintenanceOperation.
     */
    void cancelMaintenanceOperation(UUID operationId);

    void createComputeEngine(ComputeEngineCreateRequest request);
    void updateComputeEngine(String engineName, ComputeEngineUpdateRequest request);
    void deleteComputeEngine(String engineName);
    ComputeEngineCheckResponse checkComputeEngine(String engineName);
    ComputeEngineInfo getComputeEngine(String engineName);
    ComputeEngineListResponse listComputeEngines(ResultPage page);

    void createObjectGroup(ObjectGroupCreateRequest request);
    void updateObjectGroup(String groupName, ObjectGroupUpdateRequest request);
    void deleteObjectGroup(String groupName);
    ObjectGroupInfo getObjectGroup(String groupName);
    ObjectGroupListResponse listObjectGroups(ResultPage page);
    /**
     * Lists the objects inside one named group, optionally narrowed by object UUID and a type
     * string.
     */
    ObjectGroupObjectListResponse listObjectGroupObjects(String groupName, Optional<UUID> objectId,
                                                         Optional<String> objectType, ResultPage page);
    /**
     * Items belong to a named group; deleting one takes the group name plus the item's UUID, not
     * an item name.
     */
    void addObjectGroupItem(String groupName, ObjectGroupItemAddRequest request);
    void deleteObjectGroupItem(String groupName, UUID itemId);
    ObjectGroupItemListResponse listObjectGroupItems(String groupName, ResultPage page);

    void createMaintenanceJob(MaintenanceJobCreateRequest request);
    void updateMaintenanceJob(String jobName, MaintenanceJobUpdateRequest request);
    void deleteMaintenanceJob(String jobName);
    MaintenanceJobInfo getMaintenanceJob(String jobName);
    MaintenanceJobListResponse listMaintenanceJobs(ResultPage page, Optional<Map<String, Object>> filter);

    LocaleListResponse listLocales();
    /**
     * Labels are fetched per java.util.Locale, which CatalogInternationalizationClient passes
     * through as given.
     */
    LabelListResponse listLabels(Locale locale);
}
