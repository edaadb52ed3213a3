/*
 * Declares every catalog operation behind the public client wrappers: principals, access tokens,
 * roles and privileges, file systems, Iceberg catalogs and objects, maintenance operations and
 * jobs, compute engines, object groups, locales and labels, and security providers. CatalogClient
 * holds one implementation and passes it to each area wrapper, as CatalogSecurityProviderClient
 * does for the security provider methods. Most resources follow a create, update, delete, get and
 * list pattern keyed by a String name, with list calls paged through a ResultPage.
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
import ru.valvario.catalog.spi.model.SecurityProviderCheckResponse;
import ru.valvario.catalog.spi.model.SecurityProviderCreateRequest;
import ru.valvario.catalog.spi.model.SecurityProviderInfo;
import ru.valvario.catalog.spi.model.SecurityProviderListResponse;
import ru.valvario.catalog.spi.model.SecurityProviderUpdateRequest;
import ru.valvario.catalog.spi.model.ServerInfo;
import ru.valvario.catalog.spi.model.UpdateResponse;

public interface InternalCatalogClient
{
    /**
     * CatalogClient.runAs wraps the instance returned here in a fresh CatalogClient rather than
     * replacing the delegate of the one it was called on.
     */
    InternalCatalogClient runAs(String subjectPrincipalName);

    ServerInfo info();

    /**
     * Create methods take only the request object and return nothing, while update, delete and get
     * take a String identifier separately; the same split recurs for file systems, Iceberg
     * catalogs, compute engines, object groups, maintenance jobs and security providers.
     */
    void createPrincipal(PrincipalCreateRequest request);

    void updatePrincipal(String principalName, PrincipalUpdateRequest request);

    void deletePrincipal(String principalName);

    PrincipalInfo getPrincipal(String principalName);

    /**
     * The namespace and enabled filters are typed Optional, so a caller with no value for one
     * passes Optional.empty(); paging is controlled by the ResultPage.
     */
    PrincipalListResponse listPrincipals(Optional<String> namespace, Optional<Boolean> enabled, ResultPage page);

    /**
     * The no-argument overload names no principal while the next one takes principalName; both
     * return the temporary-token response, a different type from createAccessToken's response.
     */
    AccessTokenCreateTemporaryResponse createTemporaryAccessToken();

    AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String principalName);

    AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request);

    /**
     * Tokens are deleted by their value string, not by a separate identifier.
     */
    void deleteAccessToken(String accessTokenValue);

    /**
     * principalName is an Optional filter here, unlike createTemporaryAccessToken(String), which
     * requires it.
     */
    AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage page);

    /**
     * Role, privilege and ownership changes return an UpdateResponse, whereas most create and
     * update methods in this interface return void.
     */
    UpdateResponse grantRole(GrantRoleRequest request);

    UpdateResponse revokeRole(RevokeRoleRequest request);

    /**
     * Takes a namespace string and no ResultPage, so results are not paged through this call.
     */
    RoleMembersResponse roleMembers(String namespace);

    UpdateResponse grantPrivilege(GrantPrivilegeRequest request);

    UpdateResponse revokePrivilege(RevokePrivilegeRequest request);

    /**
     * Grants can be looked up from two sides, by principal name here or by a request describing
     * the securable below; both produce a PrivilegeGrantsResponse.
     */
    PrivilegeGrantsResponse principalPrivilegeGrants(String principalName);

    PrivilegeGrantsResponse securablePrivilegeGrants(SecurablePrivilegeGrantsRequest request);

    UpdateResponse grantOwnership(GrantOwnershipRequest request);

    /**
     * The type and action listings take no arguments and no page.
     */
    SecurableTypesResponse securableTypes();

    PrivilegeTypesResponse privilegeTypes();

    PrivilegedActionsResponse privilegedActions();

    CheckAccessResponse checkAccess(CheckAccessRequest request);

    void createFileSystem(FileSystemCreateRequest request);

    void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request);

    void deleteFileSystem(String fileSystemName);

    FileSystemInfo getFileSystem(String fileSystemName);

    FileSystemListResponse listFileSystems(ResultPage page);

    /**
     * Each manageable resource with a check method is checked by name and gets its own check
     * response type; the same holds for Iceberg catalogs, compute engines and security providers.
     */
    FileSystemCheckResponse checkFileSystem(String fileSystemName);

    void createIcebergCatalog(IcebergCatalogCreateRequest request);

    void updateIcebergCatalog(String catalogName, IcebergCatalogUpdateRequest request);

    void deleteIcebergCatalog(String catalogName);

    IcebergCatalogInfo getIcebergCatalog(String catalogName);

    IcebergCatalogListResponse listIcebergCatalogs(ResultPage page);

    IcebergCatalogCheckResponse checkIcebergCatalog(String catalogName);

    /**
     * Iceberg lookups nest: a namespace is addressed within a catalog, and an object within a
     * catalog and namespace.
     */
    IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespace);

    /**
     * Takes no catalog name; narrowing is by the optional parent namespace only.
     */
    IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> parentNamespace, ResultPage page);

    IcebergObjectInfo getIcebergObject(String catalogName, String namespace, String objectName);

    /**
     * All three coordinates are Optional here, so any mix of catalog, namespace and object name
     * can be left out when listing.
     */
    IcebergObjectListResponse listIcebergObjects(Optional<String> catalogName, Optional<String> namespace, Optional<String> objectName, ResultPage page);

    /**
     * Both this call and getCteTableForReuse are scoped by a catalog name plus a request body
     * rather than by namespace parameters.
     */
    IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(String catalogName, IcebergMaterializedViewForRewriteListRequest request);

    IcebergCteTableForReuseResponse getCteTableForReuse(String catalogName, IcebergCteTableForReuseRequest request);

    /**
     * Operations are started from a request, then addressed by a UUID for get and cancel rather
     * than by a name.
     */
    MaintenanceOperationStartResponse startMaintenanceOperation(MaintenanceOperationStartRequest request);

    MaintenanceOperationInfo getMaintenanceOperation(UUID operationId);

    /**
     * Takes the page first, then an optional map whose values are typed Object, so the signature
     * fixes neither the filter keys nor their value types; listMaintenanceJobs takes the same
     * pair.
     */
    MaintenanceOperationListResponse listMaintenanceOperations(ResultPage page, Optional<Map<String, Object>> filters);

    void cancelMaintenanceOperation(UUID operationId);

    void createComputeEngine(ComputeEngineCreateRequest request);

    void updateComputeEngine(String propertiesSource, ComputeEngineUpdateRequest request);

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
     * Lists a group's objects, optionally narrowed by a UUID id and a name, with paging.
     */
    ObjectGroupObjectListResponse listObjectGroupObjects(String groupName, Optional<UUID> id, Optional<String> name, ResultPage page);

    /**
     * Items are added through a request but removed by their UUID, unlike groups themselves, which
     * are removed by name.
     */
    void addObjectGroupItem(String groupName, ObjectGroupItemAddRequest request);

    void deleteObjectGroupItem(String groupName, UUID objectGroupItemId);

    ObjectGroupItemListResponse listObjectGroupItems(String groupName, ResultPage page);

    void createMaintenanceJob(MaintenanceJobCreateRequest request);

    void updateMaintenanceJob(String propertiesSource, MaintenanceJobUpdateRequest request);

    void deleteMaintenanceJob(String jobname);

    MaintenanceJobInfo getMaintenanceJob(String jobName);

    MaintenanceJobListResponse listMaintenanceJobs(ResultPage page, Optional<Map<String, Object>> filters);

    /**
     * listLocales takes no arguments, while listLabels takes a java.util.Locale and returns labels
     * for it.
     */
    LocaleListResponse listLocales();

    LabelListResponse listLabels(Locale locale);

    void createSecurityProvider(SecurityProviderCreateRequest request);

    /**
     * The only update method here that returns an UpdateResponse;
     * CatalogSecurityProviderClient.updateProvider passes it back to its caller unchanged.
     */
    UpdateResponse updateSecurityProvider(String name, SecurityProviderUpdateRequest request);

    void deleteSecurityProvider(String name);

    SecurityProviderCheckResponse checkSecurityProvider(String name);

    SecurityProviderInfo getSecurityProvider(String name);

    SecurityProviderListResponse listSecurityProviders(ResultPage page);
}
