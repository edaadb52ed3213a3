/*
 * Exposes catalog administration and Iceberg metadata operations as JAX-RS handlers that turn HTTP
 * inputs into calls on an internal catalog client. On every call, a client is requested from the
 * injected factory with the caller's AuthenticationContext. Many path names are decoded through a
 * per-kind validation constant before use, and paging query values are folded into a ResultPage.
 * Absent query values become empty Optionals. Most create, update and delete handlers answer 204
 * with no body, while reads, checks, grants and lists answer 200 with the client's result as the
 * body. The private helpers parseFilter and parseLocale turn the raw filter and locale strings
 * into typed values, raising CatalogBadRequestException when parsing fails.
 */
package ru.valvario.catalog.server.rest;

import com.google.inject.Inject;

import io.airlift.json.JsonCodec;

import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.api.EmbeddedInternalCatalogClientFactory;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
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
import ru.valvario.catalog.spi.model.UpdateResponse;

import static java.lang.String.format;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_CATALOG;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_OBJECT;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_PRINCIPAL;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER;
import static ru.valvario.catalog.CatalogObjectNameValidation.decodeIcebergNamespace;
import static ru.valvario.catalog.CatalogObjectNameValidation.decodeOptionalIcebergNamespace;
import static ru.valvario.catalog.CatalogUtils.flattenIcebergNamespace;

public class V1ApiImpl
{
    /**
     * Shared by the two filtered list handlers through parseFilter, so maintenance operations and
     * maintenance jobs accept the same filter shape: a JSON object mapped to String keys and
     * untyped values.
     */
    private static final JsonCodec<Map<String, Object>> FILTER_CODEC = JsonCodec.mapJsonCodec(String.class, Object.class);

    /**
     * The only dependency. Every handler calls createClient with its own context and uses the
     * client for a single call, so no client or caller identity is held between requests.
     */
    private final EmbeddedInternalCatalogClientFactory clientFactory;

    /**
     * Guice injects the factory through this constructor. The class has no other instance state.
     */
    @Inject
    public V1ApiImpl(EmbeddedInternalCatalogClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * The request body reaches the client as given. Nothing in it is decoded here, unlike the path
     * names in the update, delete and get handlers below.
     */
    public Response createPrincipal(AuthenticationContext principal, PrincipalCreateRequest request) {
        clientFactory.createClient(principal).createPrincipal(request);
        return Response.noContent().build();
    }

    public Response updatePrincipal(AuthenticationContext context, String principalName, PrincipalUpdateRequest request) {
        // The path segment is decoded before the client is created. Reassigning the parameter
        // ensures that only the decoded name reaches updatePrincipal.
        principalName = VALIDATION_PRINCIPAL.decodeString(principalName);
        clientFactory.createClient(context).updatePrincipal(principalName, request);
        return Response.noContent().build();
    }

    public Response deletePrincipal(AuthenticationContext context, String principalName) {
        // Decoded the same way as in updatePrincipal, so delete and update resolve the same
        // principal for the same encoded path segment.
        principalName = VALIDATION_PRINCIPAL.decodeString(principalName);
        clientFactory.createClient(context).deletePrincipal(principalName);
        return Response.noContent().build();
    }

    public Response getPrincipal(AuthenticationContext context, String principalName) {
        // Read handlers return the client's info object as a 200 body rather than 204.
        principalName = VALIDATION_PRINCIPAL.decodeString(principalName);
        PrincipalInfo result = clientFactory.createClient(context).getPrincipal(principalName);
        return Response.ok(result).build();
    }

    /**
     * principalType and principalActive are optional filters, and the last three parameters
     * control paging. All five may be null when their query parameters are absent.
     */
    public Response listPrincipals(AuthenticationContext context,
                                   String principalType,
                                   Boolean principalActive,
                                   String pageToken,
                                   String prevPageToken,
                                   Integer pageSize
    ) {
        // ResultPage.fromQueryParams combines the forward token, the backward token and the page
        // size into one paging object that is handed to the client unchanged.
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        PrincipalListResponse result = clientFactory.createClient(context)
                .listPrincipals(
                        Optional.ofNullable(principalType),
                        principalActive != null ? Optional.of(principalActive) : Optional.empty(),
                        page);
        return Response.ok(result).build();
    }

    public Response createTemporaryAccessToken(AuthenticationContext context, String subject) {
        // The subject comes from the path and is decoded as a principal name, so the temporary
        // token is issued for the decoded principal.
        subject = VALIDATION_PRINCIPAL.decodeString(subject);
        AccessTokenCreateTemporaryResponse result = clientFactory.createClient(context).createTemporaryAccessToken(subject);
        return Response.ok(result).build();
    }

    public Response createTemporaryAccessTokenForSelf(AuthenticationContext context) {
        // Same client operation with no subject argument, used when callers want a token for the
        // identity in their own context.
        AccessTokenCreateTemporaryResponse result = clientFactory.createClient(context).createTemporaryAccessToken();
        return Response.ok(result).build();
    }

    public Response createAccessToken(AuthenticationContext context, AccessTokenCreateRequest request) {
        // The new token's details come back in the 200 body, unlike other create handlers, which
        // answer 204.
        AccessTokenCreateResponse response = clientFactory.createClient(context).createAccessToken(request);
        return Response.ok(response).build();
    }

    public Response deleteAccessToken(AuthenticationContext context, String accessTokenId) {
        // accessTokenId goes to the client exactly as received; no decoding step is applied.
        clientFactory.createClient(context).deleteAccessToken(accessTokenId);
        return Response.noContent().build();
    }

    public Response listAccessTokens(AuthenticationContext context,
                                     String principalName,
                                     String pageToken,
                                     String prevPageToken,
                                     Integer pageSize
    ) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // principalName is an optional query value. decodeOptionalString turns it into an Optional
        // of the decoded name, which listAccessTokens takes together with the page.
        AccessTokenListResponse response = clientFactory.createClient(context).listAccessTokens(VALIDATION_PRINCIPAL.decodeOptionalString(principalName), page);
        return Response.ok(response).build();
    }

    public Response grantRole(AuthenticationContext context, GrantRoleRequest request) {
        // Role grants and revokes return the client's UpdateResponse with 200 instead of an empty
        // 204.
        UpdateResponse response = clientFactory.createClient(context).grantRole(request);
        return Response.ok(response).build();
    }

    public Response revokeRole(AuthenticationContext context, RevokeRoleRequest request) {
        UpdateResponse response = clientFactory.createClient(context).revokeRole(request);
        return Response.ok(response).build();
    }

    public Response roleMembers(AuthenticationContext context, String roleName) {
        // roleName is passed through without a decoding step, unlike the principal names above.
        RoleMembersResponse response = clientFactory.createClient(context).roleMembers(roleName);
        return Response.ok(response).build();
    }

    public Response grantPrivilege(AuthenticationContext context, GrantPrivilegeRequest request) {
        // Privilege grant and revoke mirror the role handlers: the body goes to the client and its
        // UpdateResponse comes back.
        UpdateResponse response = clientFactory.createClient(context).grantPrivilege(request);
        return Response.ok(response).build();
    }

    public Response revokePrivilege(AuthenticationContext context, RevokePrivilegeRequest request) {
        UpdateResponse response = clientFactory.createClient(context).revokePrivilege(request);
        return Response.ok(response).build();
    }

    public Response principalPrivilegeGrants(AuthenticationContext context, String principal) {
        // The principal name is passed through as received; the grants held by it come back in the
        // body.
        PrivilegeGrantsResponse response = clientFactory.createClient(context).principalPrivilegeGrants(principal);
        return Response.ok(response).build();
    }

    public Response securablePrivilegeGrants(AuthenticationContext context, SecurablePrivilegeGrantsRequest request) {
        // The securable to inspect is described in the request body rather than in the path.
        PrivilegeGrantsResponse response = clientFactory.createClient(context).securablePrivilegeGrants(request);
        return Response.ok(response).build();
    }

    public Response grantOwnership(AuthenticationContext context, GrantOwnershipRequest request) {
        // Ownership transfer reports its outcome as an UpdateResponse, like the grant handlers.
        UpdateResponse response = clientFactory.createClient(context).grantOwnership(request);
        return Response.ok(response).build();
    }

    public Response securableTypes(AuthenticationContext context) {
        // This and the next two handlers take only the context and return catalog-wide type and
        // action lists.
        SecurableTypesResponse response = clientFactory.createClient(context).securableTypes();
        return Response.ok(response).build();
    }

    public Response privilegeTypes(AuthenticationContext context) {
        PrivilegeTypesResponse response = clientFactory.createClient(context).privilegeTypes();
        return Response.ok(response).build();
    }

    public Response privilegedActions(AuthenticationContext context) {
        PrivilegedActionsResponse response = clientFactory.createClient(context).privilegedActions();
        return Response.ok(response).build();
    }

    public Response checkAccess(AuthenticationContext context, CheckAccessRequest request) {
        // The access question is described in the request body, and the client's verdict comes
        // back in the 200 body.
        CheckAccessResponse response = clientFactory.createClient(context).checkAccess(request);
        return Response.ok(response).build();
    }

    public Response createFileSystem(AuthenticationContext context, FileSystemCreateRequest request) {
        // File-system handlers follow the principal pattern: names from the path are decoded with
        // VALIDATION_FILE_SYSTEM before the client call.
        clientFactory.createClient(context).createFileSystem(request);
        return Response.noContent().build();
    }

    public Response updateFileSystem(AuthenticationContext context, String fileSystem, FileSystemUpdateRequest request) {
        // Decoding happens before the client is created, so updateFileSystem only sees the decoded
        // name.
        fileSystem = VALIDATION_FILE_SYSTEM.decodeString(fileSystem);
        clientFactory.createClient(context).updateFileSystem(fileSystem, request);
        return Response.noContent().build();
    }

    public Response deleteFileSystem(AuthenticationContext context, String fileSystem) {
        fileSystem = VALIDATION_FILE_SYSTEM.decodeString(fileSystem);
        clientFactory.createClient(context).deleteFileSystem(fileSystem);
        return Response.noContent().build();
    }

    public Response getFileSystem(AuthenticationContext context, String fileSystem) {
        fileSystem = VALIDATION_FILE_SYSTEM.decodeString(fileSystem);
        // Returns the stored file-system description with 200.
        FileSystemInfo response = clientFactory.createClient(context).getFileSystem(fileSystem);
        return Response.ok(response).build();
    }

    public Response listFileSystems(AuthenticationContext context,
                                    String pageToken,
                                    String prevPageToken,
                                    Integer pageSize
    ) {
        // Paging works as in listPrincipals. There are no filters for file systems.
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        FileSystemListResponse result = clientFactory.createClient(context).listFileSystems(page);
        return Response.ok(result).build();
    }

    public Response checkFileSystem(AuthenticationContext principal, String fileSystem) {
        // Unlike get, update and delete, the check handler passes the name without decoding it.
        FileSystemCheckResponse result = clientFactory.createClient(principal).checkFileSystem(fileSystem);
        return Response.ok(result).build();
    }

    public Response createIcebergCatalog(AuthenticationContext principal, IcebergCatalogCreateRequest request) {
        // Iceberg catalog handlers decode catalog names with VALIDATION_CATALOG, with the same 204
        // and 200 split as file systems.
        clientFactory.createClient(principal).createIcebergCatalog(request);
        return Response.noContent().build();
    }

    public Response updateIcebergCatalog(AuthenticationContext principal, String catalog, IcebergCatalogUpdateRequest request) {
        // The catalog name is decoded first so the update targets the decoded name.
        catalog = VALIDATION_CATALOG.decodeString(catalog);
        clientFactory.createClient(principal).updateIcebergCatalog(catalog, request);
        return Response.noContent().build();
    }

    public Response deleteIcebergCatalog(AuthenticationContext principal, String catalog) {
        // Deletion uses the decoded name and answers 204.
        catalog = VALIDATION_CATALOG.decodeString(catalog);
        clientFactory.createClient(principal).deleteIcebergCatalog(catalog);
        return Response.noContent().build();
    }

    public Response getIcebergCatalog(AuthenticationContext principal, String catalog) {
        catalog = VALIDATION_CATALOG.decodeString(catalog);
        // The decoded name selects the catalog, and its info is returned with 200.
        IcebergCatalogInfo response = clientFactory.createClient(principal).getIcebergCatalog(catalog);
        return Response.ok(response).build();
    }

    public Response listIcebergCatalogs(AuthenticationContext context,
                                        String pageToken,
                                        String prevPageToken,
                                        Integer pageSize
    ) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // Catalog listing takes only paging, with no filter values.
        IcebergCatalogListResponse result = clientFactory.createClient(context).listIcebergCatalogs(page);
        return Response.ok(result).build();
    }

    public Response checkIcebergCatalog(AuthenticationContext principal, String catalog) {
        // As with checkFileSystem, the catalog name reaches the client without a decoding step.
        IcebergCatalogCheckResponse result = clientFactory.createClient(principal).checkIcebergCatalog(catalog);
        return Response.ok(result).build();
    }

    public Response getIcebergNamespace(AuthenticationContext context, String catalog, String namespace) {
        // The catalog is decoded first. The namespace then goes through its own decoder, because
        // it is multi-part rather than a single name.
        catalog = VALIDATION_CATALOG.decodeString(catalog);
        namespace = flattenIcebergNamespace(decodeIcebergNamespace(namespace));
        // Both arguments here are in decoded and flattened form, never the raw path values.
        IcebergNamespaceInfo response = clientFactory.createClient(context).getIcebergNamespace(catalog, namespace);
        return Response.ok(response).build();
    }

    public Response listIcebergNamespaces(AuthenticationContext context,
                                          String catalog,
                                          String pageToken,
                                          String prevPageToken,
                                          Integer pageSize
    ) {
        // The catalog is optional here. decodeOptionalString gives an Optional, so the listing can
        // run with or without a catalog.
        Optional<String> optionalCatalog = VALIDATION_CATALOG.decodeOptionalString(catalog);
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // The Optional catalog and the page are passed as separate arguments, leaving the "no
        // catalog" case to the client.
        IcebergNamespaceListResponse result = clientFactory.createClient(context).listIcebergNamespaces(optionalCatalog, page);
        return Response.ok(result).build();
    }

    public Response getIcebergObject(AuthenticationContext context, String catalog, String namespace, String object) {
        // An object lookup needs all three levels. The catalog and namespace are treated exactly
        // as in getIcebergNamespace.
        catalog = VALIDATION_CATALOG.decodeString(catalog);
        namespace = flattenIcebergNamespace(decodeIcebergNamespace(namespace));
        // The object name uses its own VALIDATION_OBJECT rules rather than the catalog rules.
        object = VALIDATION_OBJECT.decodeString(object);
        IcebergObjectInfo response = clientFactory.createClient(context).getIcebergObject(catalog, namespace, object);
        return Response.ok(response).build();
    }

    public Response listIcebergObjects(AuthenticationContext context,
                                       String catalog,
                                       String namespaceName,
                                       String objectType,
                                       String pageToken,
                                       String prevPageToken,
                                       Integer pageSize
    ) {
        Optional<String> optionalCatalog = VALIDATION_CATALOG.decodeOptionalString(catalog);
        // The namespace is optional. map applies flattenIcebergNamespace only when a value is
        // present, so an absent namespace stays empty instead of being flattened.
        Optional<String> optionalNamespace = decodeOptionalIcebergNamespace(namespaceName).map(CatalogUtils::flattenIcebergNamespace);
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // Optional.ofNullable turns a missing objectType into an empty Optional. Catalog,
        // namespace and type are then passed as three independent optional filters.
        IcebergObjectListResponse result = clientFactory.createClient(context).listIcebergObjects(optionalCatalog, optionalNamespace, Optional.ofNullable(objectType), page);
        return Response.ok(result).build();
    }

    public Response listMaterializedViewsForRewrite(AuthenticationContext context,
                                                    String catalog,
                                                    IcebergMaterializedViewForRewriteListRequest request
    ) {
        // The catalog comes from the path and is decoded. The rewrite criteria arrive in the
        // request body and are passed through unchanged.
        catalog = VALIDATION_CATALOG.decodeString(catalog);
        IcebergMaterializedViewForRewriteListResponse result = clientFactory.createClient(context).listMaterializedViewsForRewrite(catalog, request);
        return Response.ok(result).build();
    }

    public Response getCteTableForReuse(AuthenticationContext context,
                                        String catalog,
                                        IcebergCteTableForReuseRequest request
    ) {
        // Decoded as in listMaterializedViewsForRewrite. The reuse request body goes to the client
        // as is.
        catalog = VALIDATION_CATALOG.decodeString(catalog);
        IcebergCteTableForReuseResponse result = clientFactory.createClient(context).getCteTableForReuse(catalog, request);
        return Response.ok(result).build();
    }

    public Response checkComputeEngine(AuthenticationContext context, String computeEngineName) {
        // The compute-engine check, like the other check handlers, passes the name without
        // decoding.
        ComputeEngineCheckResponse result = clientFactory.createClient(context).checkComputeEngine(computeEngineName);
        return Response.ok(result).build();
    }

    public Response createComputeEngine(AuthenticationContext context, ComputeEngineCreateRequest request) {
        // The request body is passed through, and the handler answers 204.
        clientFactory.createClient(context).createComputeEngine(request);
        return Response.noContent().build();
    }

    public Response updateComputeEngine(AuthenticationContext context, String computeEngineName, ComputeEngineUpdateRequest request) {
        // Compute-engine names are decoded with VALIDATION_COMPUTE_ENGINE in update, get and
        // delete.
        computeEngineName = VALIDATION_COMPUTE_ENGINE.decodeString(computeEngineName);
        clientFactory.createClient(context).updateComputeEngine(computeEngineName, request);
        return Response.noContent().build();
    }

    public Response startMaintenanceOperation(AuthenticationContext context, MaintenanceOperationStartRequest request) {
        // Starting an operation returns the client's start response with 200, so the caller
        // receives whatever the response carries about the new operation.
        MaintenanceOperationStartResponse response = clientFactory.createClient(context).startMaintenanceOperation(request);
        return Response.ok(response).build();
    }

    public Response getMaintenanceOperation(AuthenticationContext context, UUID operationId) {
        // operationId is typed as UUID, so no string decoding is done here.
        MaintenanceOperationInfo response = clientFactory.createClient(context).getMaintenanceOperation(operationId);
        return Response.ok(response).build();
    }

    public Response cancelMaintenanceOperation(AuthenticationContext context, UUID operationId) {
        // Cancellation returns 204 with no body.
        clientFactory.createClient(context).cancelMaintenanceOperation(operationId);
        return Response.noContent().build();
    }

    /**
     * Combines paging with an optional JSON filter.
     */
    public Response listMaintenanceOperations(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize, String filter) {
        var page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // The client is created before the arguments are evaluated, so parseFilter runs after
        // createClient. An invalid filter therefore throws before listMaintenanceOperations is
        // reached.
        MaintenanceOperationListResponse response = clientFactory.createClient(context).listMaintenanceOperations(page, parseFilter(filter));
        return Response.ok(response).build();
    }

    public Response getComputeEngine(AuthenticationContext context, String computeEngineName) {
        // The engine name is decoded before lookup, matching update and delete.
        computeEngineName = VALIDATION_COMPUTE_ENGINE.decodeString(computeEngineName);
        ComputeEngineInfo response = clientFactory.createClient(context).getComputeEngine(computeEngineName);
        return Response.ok(response).build();
    }

    public Response listComputeEngines(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // Engine listing takes only paging.
        ComputeEngineListResponse result = clientFactory.createClient(context).listComputeEngines(page);
        return Response.ok(result).build();
    }

    public Response deleteComputeEngine(AuthenticationContext context, String computeEngineName) {
        // The engine name is decoded, as in update and get, before deletion.
        computeEngineName = VALIDATION_COMPUTE_ENGINE.decodeString(computeEngineName);
        clientFactory.createClient(context).deleteComputeEngine(computeEngineName);
        return null;
    }

    public Response createObjectGroup(AuthenticationContext context, ObjectGroupCreateRequest request) {
        // Object-group handlers pass the group name to the client as received, with no decoding
        // step.
        clientFactory.createClient(context).createObjectGroup(request);
        return Response.noContent().build();
    }

    public Response updateObjectGroup(AuthenticationContext context, String objectGroupName, ObjectGroupUpdateRequest request) {
        // objectGroupName goes directly into updateObjectGroup alongside the body.
        clientFactory.createClient(context).updateObjectGroup(objectGroupName, request);
        return Response.noContent().build();
    }

    public Response deleteObjectGroup(AuthenticationContext context, String objectGroupName) {
        // Deletion answers 204.
        clientFactory.createClient(context).deleteObjectGroup(objectGroupName);
        return Response.noContent().build();
    }

    public Response getObjectGroup(AuthenticationContext context, String objectGroupName) {
        // Returns the group's info with 200.
        ObjectGroupInfo response = clientFactory.createClient(context).getObjectGroup(objectGroupName);
        return Response.ok(response).build();
    }

    public Response listObjectGroups(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        // Group listing takes only paging.
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        ObjectGroupListResponse result = clientFactory.createClient(context).listObjectGroups(page);
        return Response.ok(result).build();
    }

    /**
     * Lists the objects a group resolves to. itemId and objectType are optional narrowing values,
     * and either may be null.
     */
    public Response listObjectGroupObjects(AuthenticationContext context, String objectGroupName, UUID itemId, String objectType, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        ObjectGroupObjectListResponse result = clientFactory.createClient(context)
                .listObjectGroupObjects(objectGroupName, Optional.ofNullable(itemId), Optional.ofNullable(objectType), page);
        return Response.ok(result).build();
    }

    public Response addObjectGroupItem(AuthenticationContext context, String objectGroupName, ObjectGroupItemAddRequest request) {
        // Adds one item described by the body to the named group, answering 204.
        clientFactory.createClient(context).addObjectGroupItem(objectGroupName, request);
        return Response.noContent().build();
    }

    public Response deleteObjectGroupItem(AuthenticationContext context, String objectGroupName, UUID itemId) {
        // The item is addressed by the group name plus its UUID.
        clientFactory.createClient(context).deleteObjectGroupItem(objectGroupName, itemId);
        return Response.noContent().build();
    }

    public Response listObjectGroupItems(AuthenticationContext context, String objectGroupName, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // Lists the group's items, as opposed to the objects they resolve to in
        // listObjectGroupObjects.
        ObjectGroupItemListResponse result = clientFactory.createClient(context).listObjectGroupItems(objectGroupName, page);
        return Response.ok(result).build();
    }

    public Response createMaintenanceJob(AuthenticationContext context, MaintenanceJobCreateRequest request) {
        // Maintenance-job handlers pass jobName through without decoding, like object groups.
        clientFactory.createClient(context).createMaintenanceJob(request);
        return Response.noContent().build();
    }

    public Response updateMaintenanceJob(AuthenticationContext context, String jobName, MaintenanceJobUpdateRequest request) {
        // The body is applied to the named job, answering 204.
        clientFactory.createClient(context).updateMaintenanceJob(jobName, request);
        return Response.noContent().build();
    }

    public Response deleteMaintenanceJob(AuthenticationContext context, String jobName) {
        // Deletion answers 204.
        clientFactory.createClient(context).deleteMaintenanceJob(jobName);
        return Response.noContent().build();
    }

    public Response getMaintenanceJob(AuthenticationContext context, String jobName) {
        // Returns the job's info with 200.
        MaintenanceJobInfo result = clientFactory.createClient(context).getMaintenanceJob(jobName);
        return Response.ok(result).build();
    }

    public Response listMaintenanceJobs(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize, String filter) {
        // The paging object is built inline, and the filter is parsed by parseFilter exactly as
        // for maintenance operations, so the same JSON object syntax works for both.
        MaintenanceJobListResponse result = clientFactory.createClient(context).listMaintenanceJobs(ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize), parseFilter(filter));
        return Response.ok(result).build();
    }

    public Response listLocales(AuthenticationContext context) {
        // Returns the available locales.
        LocaleListResponse response = clientFactory.createClient(context).listLocales();
        return Response.ok(response).build();
    }

    public Response listLabels(AuthenticationContext context, String locale) {
        // parseLocale reduces the locale string to a single Locale and rejects a missing or empty
        // value, so listLabels always receives one concrete locale.
        LabelListResponse response = clientFactory.createClient(context).listLabels(parseLocale(locale));
        return Response.ok(response).build();
    }

    public Response checkSecurityProvider(AuthenticationContext context, String securityProviderName) {
        // The security-provider check passes the name without decoding, like the other check
        // handlers.
        SecurityProviderCheckResponse result = clientFactory.createClient(context).checkSecurityProvider(securityProviderName);
        return Response.ok(result).build();
    }

    public Response createSecurityProvider(AuthenticationContext context, SecurityProviderCreateRequest request) {
        // The request body is passed through, and the handler answers 204.
        clientFactory.createClient(context).createSecurityProvider(request);
        return Response.noContent().build();
    }

    public Response updateSecurityProvider(AuthenticationContext context, String securityProviderName, SecurityProviderUpdateRequest request) {
        // The name is decoded with VALIDATION_SECURITY_PROVIDER. Unlike most updates, this one
        // returns the client's UpdateResponse with 200.
        securityProviderName = VALIDATION_SECURITY_PROVIDER.decodeString(securityProviderName);
        UpdateResponse response = clientFactory.createClient(context).updateSecurityProvider(securityProviderName, request);
        return Response.ok(response).build();
    }

    public Response getSecurityProvider(AuthenticationContext context, String securityProviderName) {
        securityProviderName = VALIDATION_SECURITY_PROVIDER.decodeString(securityProviderName);
        // Decoded as in update and delete.
        SecurityProviderInfo response = clientFactory.createClient(context).getSecurityProvider(securityProviderName);
        return Response.ok(response).build();
    }

    public Response listSecurityProviders(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // Provider listing takes only paging.
        SecurityProviderListResponse result = clientFactory.createClient(context).listSecurityProviders(page);
        return Response.ok(result).build();
    }

    public Response deleteSecurityProvider(AuthenticationContext context, String securityProviderName) {
        // Decoded before deletion, like the other provider handlers.
        securityProviderName = VALIDATION_SECURITY_PROVIDER.decodeString(securityProviderName);
        clientFactory.createClient(context).deleteSecurityProvider(securityProviderName);
        return null;
    }

    public Response listPluginsMetadata(AuthenticationContext context, PluginCategory pluginCategory) {
        // The category argument is passed straight to the client to choose which plugins' metadata
        // to list.
        PluginMetadataListResponse result = clientFactory.createClient(context).listPluginsMetadata(pluginCategory);
        return Response.ok(result).build();
    }

    /**
     * A null or empty filter means no filter and yields Optional.empty(). Any other text,
     * including whitespace only, is handed to the codec. For example, {"status":"RUNNING"} becomes
     * a one-entry map from "status" to "RUNNING".
     */
    private static Optional<Map<String, Object>> parseFilter(String filter) {
        if (filter != null && !filter.isEmpty()) {
            try {
                // ofNullable keeps a null result from the codec as an empty Optional instead of
                // throwing.
                return Optional.ofNullable(FILTER_CODEC.fromJson(filter));
            }
            catch (IllegalArgumentException e) {
                // Parse failures reported as IllegalArgumentException become a
                // CatalogBadRequestException. Its message quotes the raw filter text, not the
                // parser's own error text.
                throw new CatalogBadRequestException(format("Invalid filter \"%s\"", filter));
            }
        }

        return Optional.empty();
    }

    /**
     * Takes a weighted language-range list such as "en;q=0.5,ru". Locale.LanguageRange.parse
     * orders the ranges by weight, highest first. For that input the list is ru then en, so the
     * method returns the Locale for "ru".
     */
    private static Locale parseLocale(String locale) {
        // Starts empty, so a null or empty argument skips parsing and reaches the emptiness check
        // below.
        List<Locale> locales = List.of();
        if (locale != null && !locale.isEmpty()) {
            try {
                locales = Locale.LanguageRange.parse(locale).stream()
                        .map(range -> Locale.forLanguageTag(range.getRange()))
                        .toList();
            }
            catch (IllegalArgumentException e) {
                // Malformed ranges make LanguageRange.parse throw IllegalArgumentException, which
                // is reported as a bad request quoting the input.
                throw new CatalogBadRequestException(format("Invalid locale \"%s\"", locale));
            }
        }

        // Covers both a missing or empty argument and a parse that produced no ranges. Either way
        // the caller gets a bad request instead of a missing locale.
        if (locales.isEmpty()) {
            throw new CatalogBadRequestException("Locale can not be empty");
        }

        // Returns the highest-weighted locale; lower-weighted alternatives are dropped.
        return locales.getFirst();
    }
}
