/*
 * Interface with one method per remote operation, grouped by area: identity scoping, principals,
 * access tokens, roles and privileges, file systems, Iceberg catalogs with their namespaces and
 * objects, maintenance operations and jobs, compute engines, object groups, localisation, security
 * providers and plugin metadata. Named resources are addressed by a name string, while maintenance
 * operations and object-group items are addressed by UUID. List calls take a ResultPage for paging
 * and often Optional filters. Several areas also offer a check call with its own response type.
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
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadataListResponse;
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

/**
 * Low-level operations behind CatalogClient. The public sub-clients in
 * ru.valvario.catalog.spi.client wrap this interface.
 */
public interface InternalCatalogClient
{
    /**
     * Returns another client rather than changing this one; CatalogClient.runAs wraps that
     * returned client, so the identity applies only to calls made through it.
     */
    InternalCatalogClient runAs(String subjectPrincipalName);

    /**
     * Same contract as runAs, but the scoped client is built from a bearer token instead of a
     * principal name.
     */
    InternalCatalogClient runAsBearerToken(String token);

    ServerInfo info();

    /**
     * The create request carries the identity; update, delete and get then address the principal
     * by name.
     */
    void createPrincipal(PrincipalCreateRequest request);

    void updatePrincipal(String principalName, PrincipalUpdateRequest request);

    void deletePrincipal(String principalName);

    PrincipalInfo getPrincipal(String principalName);

    /**
     * Both filters are Optional, so callers pass Optional.empty() rather than null to skip one.
     * The page comes last here, while the maintenance list calls put it first.
     */
    PrincipalListResponse listPrincipals(Optional<String> filter, Optional<Boolean> enabled, ResultPage page);

    /**
     * The no-argument overload names no principal; the overload below takes a principal name
     * explicitly.
     */
    AccessTokenCreateTemporaryResponse createTemporaryAccessToken();

    AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String principalName);

    AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request);

    /**
     * Tokens are deleted by token id, not by principal name.
     */
    void deleteAccessToken(String tokenId);

    /**
     * Leaving principalName empty applies no principal filter to the token list.
     */
    AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage page);

    /**
     * Role and privilege grants and revokes return an UpdateResponse instead of void, unlike the
     * create and update calls for resources.
     */
    UpdateResponse grantRole(GrantRoleRequest request);

    UpdateResponse revokeRole(RevokeRoleRequest request);

    RoleMembersResponse roleMembers(String roleName);

    UpdateResponse grantPrivilege(GrantPrivilegeRequest request);

    UpdateResponse revokePrivilege(RevokePrivilegeRequest request);

    /**
     * Privilege grants can be read from two directions: per principal by name, or per securable
     * through a request object.
     */
    PrivilegeGrantsResponse principalPrivilegeGrants(String principalName);

    PrivilegeGrantsResponse securablePrivilegeGrants(SecurablePrivilegeGrantsRequest request);

    UpdateResponse grantOwnership(GrantOwnershipRequest request);

    /**
     * These three calls take no arguments and return the vocabularies of securable types,
     * privilege types and privileged actions.
     */
    SecurableTypesResponse securableTypes();

    PrivilegeTypesResponse privilegeTypes();

    PrivilegedActionsResponse privilegedActions();

    CheckAccessResponse checkAccess(CheckAccessRequest request);

    /**
     * File system lifecycle: create from a request, then update, delete, get and check by name.
     * For update, the name passed as an argument picks the target.
     */
    void createFileSystem(FileSystemCreateRequest request);

    void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request);

    void deleteFileSystem(String fileSystemName);

    FileSystemInfo getFileSystem(String fileSystemName);

    FileSystemListResponse listFileSystems(ResultPage page);

    FileSystemCheckResponse checkFileSystem(String fileSystemName);

    /**
     * Iceberg catalog lifecycle follows the same pattern as file systems, keyed by catalog name.
     */
    void createIcebergCatalog(IcebergCatalogCreateRequest request);

    void updateIcebergCatalog(String catalogName, IcebergCatalogUpdateRequest request);

    void deleteIcebergCatalog(String catalogName);

    IcebergCatalogInfo getIcebergCatalog(String catalogName);

    IcebergCatalogListResponse listIcebergCatalogs(ResultPage page);

    IcebergCatalogCheckResponse checkIcebergCatalog(String catalogName);

    /**
     * A namespace is addressed by catalog name plus namespace name. Listing can be narrowed to one
     * catalog, or left across all catalogs with Optional.empty().
     */
    IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespaceName);

    IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> catalogName, ResultPage page);

    /**
     * An object is addressed by catalog, namespace and object name. The list variant takes each of
     * these as an optional filter.
     */
    IcebergObjectInfo getIcebergObject(String catalogName, String namespaceName, String objectName);

    IcebergObjectListResponse listIcebergObjects(
            Optional<String> catalogName, Optional<String> namespaceName,
            Optional<String> objectName, ResultPage page);

    /**
     * Both calls are scoped to a single catalog by name and take a request object; neither is
     * paged.
     */
    IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(String catalogName,
            IcebergMaterializedViewForRewriteListRequest request);

    IcebergCteTableForReuseResponse getCteTableForReuse(String catalogName, IcebergCteTableForReuseRequest request);

    /**
     * Operations are started through a request and are afterwards fetched or cancelled by UUID,
     * not by name.
     */
    MaintenanceOperationStartResponse startMaintenanceOperation(MaintenanceOperationStartRequest request);

    MaintenanceOperationInfo getMaintenanceOperation(UUID operationId);

    /**
     * The filter is an optional map from string keys to arbitrary values, and the page precedes it
     * in the argument order.
     */
    MaintenanceOperationListResponse listMaintenanceOperations(
            ResultPage page, Optional<Map<String, Object>> filter);

    void cancelMaintenanceOperation(UUID operationId);

    /**
     * Compute engine lifecycle, keyed by engine name like file systems and Iceberg catalogs.
     */
    void createComputeEngine(ComputeEngineCreateRequest request);

    void updateComputeEngine(String computeEngineName, ComputeEngineUpdateRequest request);

    void deleteComputeEngine(String computeEngineName);

    ComputeEngineCheckResponse checkComputeEngine(String computeEngineName);

    ComputeEngineInfo getComputeEngine(String computeEngineName);

    ComputeEngineListResponse listComputeEngines(ResultPage page);

    /**
     * Object groups are keyed by name. Their items are added through a request and removed by item
     * UUID.
     */
    void createObjectGroup(ObjectGroupCreateRequest request);

    void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request);

    void deleteObjectGroup(String objectGroupName);

    ObjectGroupInfo getObjectGroup(String objectGroupName);

    ObjectGroupListResponse listObjectGroups(ResultPage page);

    /**
     * Lists the objects in a named group. The results can be narrowed by object UUID, by object
     * name, or both.
     */
    ObjectGroupObjectListResponse listObjectGroupObjects(
            String objectGroupName, Optional<UUID> objectId, Optional<String> objectName, ResultPage page);

    void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request);

    void deleteObjectGroupItem(String objectGroupName, UUID itemId);

    ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page);

    /**
     * Maintenance jobs are keyed by name and listed with the same optional map filter as
     * maintenance operations.
     */
    void createMaintenanceJob(MaintenanceJobCreateRequest request);

    void updateMaintenanceJob(String jobName, MaintenanceJobUpdateRequest request);

    void deleteMaintenanceJob(String jobName);

    MaintenanceJobInfo getMaintenanceJob(String jobName);

    MaintenanceJobListResponse listMaintenanceJobs(ResultPage page, Optional<Map<String, Object>> filter);

    /**
     * Lists the available locales; listLabels then returns the labels for one chosen Locale.
     */
    LocaleListResponse listLocales();

    LabelListResponse listLabels(Locale locale);

    void createSecurityProvider(SecurityProviderCreateRequest request);

    /**
     * Unlike the other update methods here, updating a security provider returns an
     * UpdateResponse.
     */
    UpdateResponse updateSecurityProvider(String providerName, SecurityProviderUpdateRequest request);

    void deleteSecurityProvider(String providerName);

    SecurityProviderCheckResponse checkSecurityProvider(String providerName);

    SecurityProviderInfo getSecurityProvider(String providerName);

    SecurityProviderListResponse listSecurityProviders(ResultPage page);

    /**
     * Plugin metadata is listed per PluginCategory and is not paged.
     */
    PluginMetadataListResponse listPluginsMetadata(PluginCategory pluginCategory);
}
