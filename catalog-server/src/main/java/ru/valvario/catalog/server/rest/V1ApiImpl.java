/*
 * Serves the catalog's version-one REST operations by turning each call into one call on a catalog
 * client obtained from the injected factory for the caller's authentication context. Each method
 * follows the same path: it decodes path names with the matching CatalogObjectNameValidation
 * rules, builds a ResultPage from the paging query values, and wraps absent query values in
 * Optional. It then calls the client and wraps the outcome in a JAX-RS Response, either 204 with
 * no body or 200 with the client's result as the entity. The only shared state is the factory
 * field and a static JSON codec used for list filters, so the methods keep no state between calls
 * and need no call order. Exceptions thrown by decoding, parsing or the client are not caught
 * here, apart from the two parsing helpers at the end, which turn bad input into
 * CatalogBadRequestException.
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

import ru.valvario.catalog.CatalogObjectNameValidation;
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
import ru.valvario.catalog.spi.model.EventListenerCreateRequest;
import ru.valvario.catalog.spi.model.EventListenerInfo;
import ru.valvario.catalog.spi.model.EventListenerListResponse;
import ru.valvario.catalog.spi.model.EventListenerUpdateRequest;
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
import ru.valvario.catalog.spi.model.IcebergObjectMaintenanceSummary;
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
import ru.valvario.catalog.spi.model.MaintenancePolicyCreateRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyEvaluationLogItem;
import ru.valvario.catalog.spi.model.MaintenancePolicyEvaluationLogResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyInfo;
import ru.valvario.catalog.spi.model.MaintenancePolicyListResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleAddRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleInfo;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleListResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerConditionValidationRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerConditionValidationResponse;
import ru.valvario.catalog.spi.model.MaintenanceTriggerTestRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerTestResponse;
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

import static io.airlift.json.JsonCodec.mapJsonCodec;
import static ru.valvario.catalog.CatalogObjectNameValidation.decodeIcebergNamespace;
import static ru.valvario.catalog.CatalogObjectNameValidation.decodeOptionalIcebergNamespace;
import static ru.valvario.catalog.CatalogUtils.flattenIcebergNamespace;

/**
 * Stateless apart from the injected factory, so one instance can serve every operation; each
 * method asks the factory for a new client bound to the context it was given.
 */
public class V1ApiImpl {

    /**
     * Decodes a JSON object into a map from string keys to arbitrary values; parseFilter is its
     * only user, for the maintenance operation and job listings.
     */
    private static final JsonCodec<Map<String, Object>> FILTER_CODEC = mapJsonCodec(String.class, Object.class);
    /**
     * Set once by the constructor and only read afterwards; every method calls createClient on it
     * with the caller's context before doing any catalog work.
     */
    private final EmbeddedInternalCatalogClientFactory clientFactory;

    /**
     * Guice supplies the factory, so the class has no other way to be configured and no default
     * client.
     */
    @Inject
    public V1ApiImpl(EmbeddedInternalCatalogClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /*
     *
     * Principals
     *
     */

    public Response createPrincipal(AuthenticationContext principal, PrincipalCreateRequest request) {
        // The whole request goes to the client untouched and no name is decoded here; on success
        // the reply is 204 with no entity, and any exception from the client leaves this method
        // unchanged.
        clientFactory.createClient(principal)
                .createPrincipal(request);
        return Response.noContent().build();
    }

    /**
     * The three principal methods that take a name from the path all decode it first, so the
     * client only ever receives the decoded form.
     */
    public Response updatePrincipal(AuthenticationContext context, String principalName, PrincipalUpdateRequest request) {
        // The parameter is reassigned so that the client call below sees the name after the
        // principal rules have been applied rather than the string as received.
        principalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.decodeString(principalName);
        clientFactory.createClient(context)
                .updatePrincipal(principalName, request);
        return Response.noContent().build();
    }

    public Response deletePrincipal(AuthenticationContext context, String principalName) {
        principalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.decodeString(principalName);
        clientFactory.createClient(context)
                .deletePrincipal(principalName);
        return Response.noContent().build();
    }

    /**
     * Unlike the write methods, a read returns 200 with the client's PrincipalInfo as the entity.
     */
    public Response getPrincipal(AuthenticationContext context, String principalName) {
        principalName = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.decodeString(principalName);
        PrincipalInfo result = clientFactory.createClient(context)
                .getPrincipal(principalName);
        return Response.ok(result)
                .build();
    }

    /**
     * Both filters are optional query values: a null type or a null active flag becomes an empty
     * Optional, so the client receives "not given" rather than null.
     */
    public Response listPrincipals(AuthenticationContext context, String principalType, Boolean principalActive,
                                   String pageToken, String prevPageToken, Integer pageSize) {
        // The three paging values are combined into one ResultPage before the client exists; every
        // list method in the class builds its page the same way.
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // The ternary on the active flag has the same effect as Optional.ofNullable: null gives
        // empty, and true or false gives a present value.
        PrincipalListResponse result = clientFactory.createClient(context)
                .listPrincipals(Optional.ofNullable(principalType), principalActive != null ? Optional.of(principalActive) : Optional.empty(), page);
        return Response.ok(result)
                .build();
    }

    /*
     *
     * Access Tokens
     *
     */

    public Response createTemporaryAccessToken(AuthenticationContext context, String subject) {
        // The subject is a principal name, so it is decoded with the principal rules, the same
        // ones updatePrincipal uses.
        subject = CatalogObjectNameValidation.VALIDATION_PRINCIPAL.decodeString(subject);
        AccessTokenCreateTemporaryResponse result = clientFactory.createClient(context)
                .createTemporaryAccessToken(subject);
        return Response.ok(result)
                .build();
    }

    /**
     * Calls the client's no-argument overload, so no subject name is passed; the only identity the
     * call can draw on is the context the client was built with.
     */
    public Response createTemporaryAccessTokenForSelf(AuthenticationContext context) {
        AccessTokenCreateTemporaryResponse result = clientFactory.createClient(context)
                .createTemporaryAccessToken();
        return Response.ok(result)
                .build();
    }

    /**
     * Replies with 200 and the client's response as the body, unlike the other create methods in
     * this class, which reply with 204 and no body.
     */
    public Response createAccessToken(AuthenticationContext context, AccessTokenCreateRequest request) {
        AccessTokenCreateResponse response = clientFactory.createClient(context)
                .createAccessToken(request);
        return Response.ok(response).build();
    }

    /**
     * The token id is passed through as received, with no name decoding.
     */
    public Response deleteAccessToken(AuthenticationContext context, String accessTokenId) {
        clientFactory.createClient(context)
                .deleteAccessToken(accessTokenId);
        return Response.noContent().build();
    }

    /**
     * The principal filter is optional, so it is decoded with decodeOptionalString, which yields
     * an Optional rather than failing on an absent value.
     */
    public Response listAccessTokens(AuthenticationContext context, String principalName,
                                     String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        AccessTokenListResponse response = clientFactory.createClient(context)
                .listAccessTokens(CatalogObjectNameValidation.VALIDATION_PRINCIPAL.decodeOptionalString(principalName), page);
        return Response.ok(response).build();
    }

    /*
     *
     * Security
     *
     */

    public Response grantRole(AuthenticationContext context, GrantRoleRequest request) {
        // The role and privilege changes pass the request body straight to the client and reply
        // with 200 and the UpdateResponse the client returns.
        UpdateResponse response = clientFactory.createClient(context)
                .grantRole(request);
        return Response.ok(response).build();
    }

    public Response revokeRole(AuthenticationContext context, RevokeRoleRequest request) {
        UpdateResponse response = clientFactory.createClient(context)
                .revokeRole(request);
        return Response.ok(response).build();
    }

    /**
     * The role name goes to the client as received, with no name-validation decoding.
     */
    public Response roleMembers(AuthenticationContext context, String roleName) {
        RoleMembersResponse response = clientFactory.createClient(context)
                .roleMembers(roleName);
        return Response.ok(response).build();
    }

    public Response grantPrivilege(AuthenticationContext context, GrantPrivilegeRequest request) {
        UpdateResponse response = clientFactory.createClient(context)
                .grantPrivilege(request);
        return Response.ok(response).build();
    }

    public Response revokePrivilege(AuthenticationContext context, RevokePrivilegeRequest request) {
        UpdateResponse response = clientFactory.createClient(context)
                .revokePrivilege(request);
        return Response.ok(response).build();
    }

    /**
     * The principal string is passed to the client without decoding, unlike the principal methods
     * above.
     */
    public Response principalPrivilegeGrants(AuthenticationContext context, String principal) {
        PrivilegeGrantsResponse response = clientFactory.createClient(context)
                .principalPrivilegeGrants(principal);
        return Response.ok(response).build();
    }

    /**
     * The securable to inspect is named in the request body rather than in a path value, so
     * nothing is decoded here.
     */
    public Response securablePrivilegeGrants(AuthenticationContext context, SecurablePrivilegeGrantsRequest request) {
        PrivilegeGrantsResponse response = clientFactory.createClient(context)
                .securablePrivilegeGrants(request);
        return Response.ok(response).build();
    }

    public Response grantOwnership(AuthenticationContext context, GrantOwnershipRequest request) {
        UpdateResponse response = clientFactory.createClient(context).grantOwnership(request);
        return Response.ok(response).build();
    }

    /**
     * These listings take no input beyond the context, so each is a single client call wrapped in
     * 200.
     */
    public Response securableTypes(AuthenticationContext context) {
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

    /**
     * The body is handed over unchanged, and the client's answer is the 200 entity.
     */
    public Response checkAccess(AuthenticationContext context, CheckAccessRequest request) {
        CheckAccessResponse response = clientFactory.createClient(context).checkAccess(request);
        return Response.ok(response).build();
    }

    /*
     *
     * File systems
     *
     */

    public Response createFileSystem(AuthenticationContext context, FileSystemCreateRequest request) {
        // Replies 204 on success; the file system name is inside the request and is not decoded
        // here.
        clientFactory.createClient(context).createFileSystem(request);
        return Response.noContent().build();
    }

    public Response updateFileSystem(AuthenticationContext context, String fileSystem, FileSystemUpdateRequest request) {
        // Decoded with the file-system rules before use; getFileSystem and deleteFileSystem apply
        // the same step.
        fileSystem = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.decodeString(fileSystem);
        clientFactory.createClient(context).updateFileSystem(fileSystem, request);
        return Response.noContent().build();
    }

    public Response deleteFileSystem(AuthenticationContext context, String fileSystem) {
        fileSystem = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.decodeString(fileSystem);
        clientFactory.createClient(context).deleteFileSystem(fileSystem);
        return Response.noContent().build();
    }

    public Response getFileSystem(AuthenticationContext context, String fileSystem) {
        fileSystem = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.decodeString(fileSystem);
        FileSystemInfo response = clientFactory.createClient(context).getFileSystem(fileSystem);
        return Response.ok(response).build();
    }

    /**
     * Same paging flow as the other list methods: build the page, call the client, reply 200.
     */
    public Response listFileSystems(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        FileSystemListResponse result = clientFactory.createClient(context)
                .listFileSystems(page);
        return Response.ok(result).build();
    }

    /**
     * The first parameter is the authentication context despite its name; the file system name is
     * passed to the client as received.
     */
    public Response checkFileSystem(AuthenticationContext principal, String fileSystem) {
        FileSystemCheckResponse result = clientFactory.createClient(principal)
                .checkFileSystem(fileSystem);
        return Response.ok(result)
                .build();
    }

    /*
     *
     * Iceberg Catalogs
     *
     */

    public Response createIcebergCatalog(AuthenticationContext principal, IcebergCatalogCreateRequest request) {
        // The body goes to the client untouched and the reply is 204 with no entity.
        clientFactory.createClient(principal)
                .createIcebergCatalog(request);
        return Response.noContent().build();
    }

    public Response updateIcebergCatalog(AuthenticationContext principal, String catalog, IcebergCatalogUpdateRequest request) {
        // Catalog names from the path go through the catalog rules here and in every Iceberg
        // method below that takes a required catalog.
        catalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalog);
        clientFactory.createClient(principal)
                .updateIcebergCatalog(catalog, request);
        return Response.noContent().build();
    }

    public Response deleteIcebergCatalog(AuthenticationContext principal, String catalog) {
        catalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalog);
        clientFactory.createClient(principal).deleteIcebergCatalog(catalog);
        return Response.noContent().build();
    }

    public Response getIcebergCatalog(AuthenticationContext principal, String catalog) {
        catalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalog);
        IcebergCatalogInfo response = clientFactory.createClient(principal).getIcebergCatalog(catalog);
        return Response.ok(response).build();
    }

    /**
     * Every catalog visible through the client is listed one page at a time; no name filter exists
     * in this call.
     */
    public Response listIcebergCatalogs(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        IcebergCatalogListResponse result = clientFactory.createClient(context)
                .listIcebergCatalogs(page);
        return Response.ok(result).build();
    }

    /**
     * The catalog name is passed through without decoding, and the check result is returned with
     * 200.
     */
    public Response checkIcebergCatalog(AuthenticationContext principal, String catalog) {
        IcebergCatalogCheckResponse result = clientFactory.createClient(principal)
                .checkIcebergCatalog(catalog);
        return Response.ok(result)
                .build();
    }

    /*
     *
     * Iceberg Namespaces
     *
     */

    public Response getIcebergNamespace(AuthenticationContext context, String catalog, String namespace) {
        // The order is fixed: the catalog is decoded with the catalog rules, then the namespace is
        // decoded and flattened by CatalogUtils into the one-string form the client takes.
        catalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalog);
        namespace = flattenIcebergNamespace(decodeIcebergNamespace(namespace));
        IcebergNamespaceInfo response = clientFactory.createClient(context).getIcebergNamespace(catalog, namespace);
        return Response.ok(response).build();
    }

    public Response listIcebergNamespaces(
            AuthenticationContext context,
            String catalog,
            String pageToken,
            String prevPageToken,
            Integer pageSize) {
        // The catalog is optional here, so decodeOptionalString returns an empty Optional when
        // none is given instead of decoding a required name.
        Optional<String> optionalCatalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeOptionalString(catalog);
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        IcebergNamespaceListResponse result = clientFactory.createClient(context).listIcebergNamespaces(optionalCatalog, page);
        return Response.ok(result).build();
    }

    /*
     *
     * Iceberg Objects
     *
     */

    public Response getIcebergObject(AuthenticationContext context, String catalog, String namespace, String object) {
        // Catalog, namespace and object are each decoded with their own rules before the client is
        // called, in the same order as getIcebergNamespace plus the object step.
        catalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalog);
        namespace = flattenIcebergNamespace(decodeIcebergNamespace(namespace));
        // The object name uses the object rules, which are separate from the catalog rules applied
        // above.
        object = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(object);
        IcebergObjectInfo response = clientFactory.createClient(context).getIcebergObject(catalog, namespace, object);
        return Response.ok(response).build();
    }

    /**
     * Decodes the three names exactly as getIcebergObject does; only the client call and the
     * returned type differ.
     */
    public Response getIcebergObjectMaintenanceSummary(AuthenticationContext context, String catalog, String namespace, String object) {
        catalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalog);
        namespace = flattenIcebergNamespace(decodeIcebergNamespace(namespace));
        object = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(object);
        IcebergObjectMaintenanceSummary response = clientFactory.createClient(context).getIcebergObjectMaintenanceSummary(catalog, namespace, object);
        return Response.ok(response).build();
    }

    public Response listIcebergObjects(
            AuthenticationContext context,
            String catalog,
            String namespaceName,
            String objectType,
            String pageToken,
            String prevPageToken,
            Integer pageSize) {
        // Catalog and namespace are both optional filters, so each is decoded into an Optional
        // rather than required.
        Optional<String> optionalCatalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeOptionalString(catalog);
        // Flattening runs only inside map, so an absent namespace stays empty and is never
        // flattened; a present one ends up in the same string form getIcebergNamespace passes.
        Optional<String> optionalNamespace = decodeOptionalIcebergNamespace(namespaceName).map(CatalogUtils::flattenIcebergNamespace);
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // The object type is not decoded; a null query value just becomes an empty Optional, and
        // the client receives three Optionals plus the page.
        IcebergObjectListResponse result = clientFactory.createClient(context)
                .listIcebergObjects(optionalCatalog, optionalNamespace, Optional.ofNullable(objectType), page);
        return Response.ok(result).build();
    }

    public Response searchIcebergObjects(
            AuthenticationContext context,
            String search,
            String objectType,
            String pageToken,
            String prevPageToken,
            Integer pageSize) {
        // The search text is passed to the client as given, with no decoding; only the type filter
        // is wrapped in an Optional.
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        IcebergObjectListResponse result = clientFactory.createClient(context)
                .searchIcebergObjects(search, Optional.ofNullable(objectType), page);
        return Response.ok(result).build();
    }

    /**
     * Only the catalog comes from the path and is decoded; everything else the client needs is in
     * the request body.
     */
    public Response listMaterializedViewsForRewrite(AuthenticationContext context, String catalog, IcebergMaterializedViewForRewriteListRequest request) {
        catalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalog);
        IcebergMaterializedViewForRewriteListResponse result = clientFactory.createClient(context)
                .listMaterializedViewsForRewrite(catalog, request);
        return Response.ok(result).build();
    }

    /**
     * Follows the same shape as the materialized-view call: decode the catalog, forward the body,
     * reply 200 with the client's result.
     */
    public Response getCteTableForReuse(AuthenticationContext context, String catalog, IcebergCteTableForReuseRequest request) {
        catalog = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalog);
        IcebergCteTableForReuseResponse result = clientFactory.createClient(context)
                .getCteTableForReuse(catalog, request);
        return Response.ok(result).build();
    }

    /*
     *
     * Compute engines
     *
     */

    public Response checkComputeEngine(AuthenticationContext context, String computeEngineName) {
        // The engine name is passed to the client as received, unlike update, get and delete,
        // which decode it first.
        ComputeEngineCheckResponse result = clientFactory.createClient(context).checkComputeEngine(computeEngineName);
        return Response.ok(result).build();
    }

    /**
     * The body goes to the client untouched, and success replies 204.
     */
    public Response createComputeEngine(AuthenticationContext context, ComputeEngineCreateRequest request) {
        clientFactory.createClient(context).createComputeEngine(request);
        return Response.noContent().build();
    }

    public Response updateComputeEngine(AuthenticationContext context, String computeEngineName, ComputeEngineUpdateRequest request) {
        // Decoded with the compute-engine rules so the client receives the same form that
        // getComputeEngine and deleteComputeEngine pass.
        computeEngineName = CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.decodeString(computeEngineName);
        clientFactory.createClient(context).updateComputeEngine(computeEngineName, request);
        return Response.noContent().build();
    }

    /**
     * Starting an operation replies with 200 and the start response, unlike the create methods,
     * which reply 204.
     */
    public Response startMaintenanceOperation(AuthenticationContext context, MaintenanceOperationStartRequest request) {
        MaintenanceOperationStartResponse response = clientFactory.createClient(context).startMaintenanceOperation(request);
        return Response.ok(response).build();
    }

    /**
     * Validation and trial evaluation of trigger conditions both forward the request body and
     * return the client's result with 200.
     */
    public Response validateMaintenanceTriggerCondition(AuthenticationContext context, MaintenanceTriggerConditionValidationRequest request) {
        MaintenanceTriggerConditionValidationResponse response = clientFactory.createClient(context).validateMaintenanceTriggerCondition(request);
        return Response.ok(response).build();
    }

    public Response testMaintenanceTriggerEvaluation(AuthenticationContext context, MaintenanceTriggerTestRequest request) {
        MaintenanceTriggerTestResponse response = clientFactory.createClient(context).testMaintenanceTriggerEvaluation(request);
        return Response.ok(response).build();
    }

    /**
     * The id arrives already typed as UUID, so there is no string decoding step in this method.
     */
    public Response getMaintenanceOperation(AuthenticationContext context, UUID operationId) {
        MaintenanceOperationInfo response = clientFactory.createClient(context)
                .getMaintenanceOperation(operationId);
        return Response.ok(response).build();
    }

    /**
     * Cancelling replies 204 with no body once the client call returns.
     */
    public Response cancelMaintenanceOperation(AuthenticationContext context, UUID operationId) {
        clientFactory.createClient(context).cancelMaintenanceOperation(operationId);
        return Response.noContent().build();
    }

    /**
     * The page is built before the client, but parseFilter runs as an argument after createClient,
     * so an invalid filter is rejected only after the client has been obtained.
     */
    public Response listMaintenanceOperations(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize, String filter) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        // Example: a filter of {"k":1} reaches the client as a present one-entry map, while a null
        // or empty filter reaches it as an empty Optional.
        MaintenanceOperationListResponse response = clientFactory.createClient(context).listMaintenanceOperations(page, parseFilter(filter));
        return Response.ok(response).build();
    }

    public Response getComputeEngine(AuthenticationContext context, String computeEngineName) {
        computeEngineName = CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.decodeString(computeEngineName);
        ComputeEngineInfo response = clientFactory.createClient(context)
                .getComputeEngine(computeEngineName);
        return Response.ok(response).build();
    }

    /**
     * Pages through compute engines with the shared ResultPage construction.
     */
    public Response listComputeEngines(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        ComputeEngineListResponse result = clientFactory.createClient(context)
                .listComputeEngines(page);
        return Response.ok(result).build();
    }

    public Response deleteComputeEngine(AuthenticationContext context, String computeEngineName) {
        // Decoded with the compute-engine rules before deletion, like the other name-taking engine
        // methods.
        computeEngineName = CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.decodeString(computeEngineName);
        clientFactory.createClient(context).deleteComputeEngine(computeEngineName);
        return null;
    }

    /*
     *
     * Object groups
     *
     */

    public Response createObjectGroup(AuthenticationContext context, ObjectGroupCreateRequest request) {
        // Object group writes pass the group name and body to the client without name decoding and
        // reply 204.
        clientFactory.createClient(context).createObjectGroup(request);
        return Response.noContent().build();
    }

    public Response updateObjectGroup(AuthenticationContext context, String objectGroupName, ObjectGroupUpdateRequest request) {
        // The group name goes to the client as received.
        clientFactory.createClient(context).updateObjectGroup(objectGroupName, request);
        return Response.noContent().build();
    }

    public Response deleteObjectGroup(AuthenticationContext context, String objectGroupName) {
        clientFactory.createClient(context).deleteObjectGroup(objectGroupName);
        return Response.noContent().build();
    }

    /**
     * The group name is not decoded; the client's ObjectGroupInfo is returned with 200.
     */
    public Response getObjectGroup(AuthenticationContext context, String objectGroupName) {
        ObjectGroupInfo response = clientFactory.createClient(context).getObjectGroup(objectGroupName);
        return Response.ok(response).build();
    }

    public Response listObjectGroups(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        ObjectGroupListResponse result = clientFactory.createClient(context)
                .listObjectGroups(page);
        return Response.ok(result).build();
    }

    /**
     * Both the item id and the object type are optional filters: nulls become empty Optionals
     * before the client call.
     */
    public Response listObjectGroupObjects(AuthenticationContext context, String objectGroupName, UUID itemId, String objectType, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        ObjectGroupObjectListResponse result = clientFactory.createClient(context).listObjectGroupObjects(objectGroupName, Optional.ofNullable(itemId), Optional.ofNullable(objectType), page);
        return Response.ok(result).build();
    }

    /**
     * The search text is forwarded unchanged, and only the type is optional.
     */
    public Response searchObjectGroupObjects(AuthenticationContext context, String objectGroupName, String search, String objectType, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        ObjectGroupObjectListResponse result = clientFactory.createClient(context).searchObjectGroupObjects(objectGroupName, search, Optional.ofNullable(objectType), page);
        return Response.ok(result).build();
    }

    /**
     * Adding an item forwards the group name and the body; success replies 204.
     */
    public Response addObjectGroupItem(AuthenticationContext context, String objectGroupName, ObjectGroupItemAddRequest request) {
        clientFactory.createClient(context).addObjectGroupItem(objectGroupName, request);
        return Response.noContent().build();
    }

    /**
     * The item id is already a UUID, so only the group name is passed without any decoding.
     */
    public Response deleteObjectGroupItem(AuthenticationContext context, String objectGroupName, UUID itemId) {
        clientFactory.createClient(context).deleteObjectGroupItem(objectGroupName, itemId);
        return Response.noContent().build();
    }

    /**
     * Lists the items of one group one page at a time, using the same paging flow as the other
     * lists.
     */
    public Response listObjectGroupItems(AuthenticationContext context, String objectGroupName, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        ObjectGroupItemListResponse result = clientFactory.createClient(context).listObjectGroupItems(objectGroupName, page);
        return Response.ok(result).build();
    }

    /*
     *
     * Maintenance
     *
     */

    public Response createMaintenanceJob(AuthenticationContext context, MaintenanceJobCreateRequest request) {
        // Maintenance job and policy writes forward names and bodies unchanged and reply 204.
        clientFactory.createClient(context).createMaintenanceJob(request);
        return Response.noContent().build();
    }

    public Response updateMaintenanceJob(AuthenticationContext context, String jobName, MaintenanceJobUpdateRequest request) {
        clientFactory.createClient(context).updateMaintenanceJob(jobName, request);
        return Response.noContent().build();
    }

    public Response deleteMaintenanceJob(AuthenticationContext context, String jobName) {
        clientFactory.createClient(context).deleteMaintenanceJob(jobName);
        return Response.noContent().build();
    }

    /**
     * The job name goes to the client without name decoding.
     */
    public Response getMaintenanceJob(AuthenticationContext context, String jobName) {
        MaintenanceJobInfo result = clientFactory.createClient(context).getMaintenanceJob(jobName);
        return Response.ok(result).build();
    }

    /**
     * Arguments are evaluated left to right, so createClient runs first, then the page is built,
     * then the filter is parsed; a bad filter still fails the call with a bad-request error.
     */
    public Response listMaintenanceJobs(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize, String filter) {
        MaintenanceJobListResponse result = clientFactory.createClient(context).listMaintenanceJobs(
                ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize),
                parseFilter(filter));
        return Response.ok(result).build();
    }

    public Response createMaintenancePolicy(AuthenticationContext context, MaintenancePolicyCreateRequest request) {
        clientFactory.createClient(context).createMaintenancePolicy(request);
        return Response.noContent().build();
    }

    public Response updateMaintenancePolicy(AuthenticationContext context, String policyName, MaintenancePolicyUpdateRequest request) {
        clientFactory.createClient(context).updateMaintenancePolicy(policyName, request);
        return Response.noContent().build();
    }

    public Response deleteMaintenancePolicy(AuthenticationContext context, String policyName) {
        clientFactory.createClient(context).deleteMaintenancePolicy(policyName);
        return Response.noContent().build();
    }

    public Response getMaintenancePolicy(AuthenticationContext context, String policyName) {
        MaintenancePolicyInfo result = clientFactory.createClient(context).getMaintenancePolicy(policyName);
        return Response.ok(result).build();
    }

    /**
     * Policies are listed with paging only; there is no filter argument, unlike
     * listMaintenanceJobs.
     */
    public Response listMaintenancePolicies(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        MaintenancePolicyListResponse result = clientFactory.createClient(context).listMaintenancePolicies(
                ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize));
        return Response.ok(result).build();
    }

    /**
     * Rules belong to a policy, so each rule method passes the policy name together with the rule
     * id or body.
     */
    public Response addPolicyRule(AuthenticationContext context, String policyName, MaintenancePolicyRuleAddRequest request) {
        clientFactory.createClient(context).addMaintenancePolicyRule(policyName, request);
        return Response.noContent().build();
    }

    /**
     * The rule id is typed as UUID, and the policy name is passed as received.
     */
    public Response updatePolicyRule(AuthenticationContext context, String policyName, UUID policyRuleId, MaintenancePolicyRuleUpdateRequest request) {
        clientFactory.createClient(context).updateMaintenancePolicyRule(policyName, policyRuleId, request);
        return Response.noContent().build();
    }

    public Response deletePolicyRule(AuthenticationContext context, String policyName, UUID policyRuleId) {
        clientFactory.createClient(context).deleteMaintenancePolicyRule(policyName, policyRuleId);
        return Response.noContent().build();
    }

    /**
     * Returns the single rule as the 200 entity.
     */
    public Response getPolicyRule(AuthenticationContext context, String policyName, UUID policyRuleId) {
        MaintenancePolicyRuleInfo result = clientFactory.createClient(context).getMaintenancePolicyRule(policyName, policyRuleId);
        return Response.ok(result).build();
    }

    public Response listPolicyRules(AuthenticationContext context, String policyName, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        MaintenancePolicyRuleListResponse result = clientFactory.createClient(context).listMaintenancePolicyRules(policyName, page);
        return Response.ok(result).build();
    }

    /**
     * A single evaluation entry is fetched by its UUID alone, with no policy name.
     */
    public Response getMaintenancePolicyEvaluationLogItem(AuthenticationContext context, UUID evaluationId) {
        MaintenancePolicyEvaluationLogItem result = clientFactory.createClient(context).getMaintenancePolicyEvaluationLogItem(evaluationId);
        return Response.ok(result).build();
    }

    /**
     * The rule id narrows the log when given; a null id becomes an empty Optional.
     */
    public Response listPolicyEvaluationLog(AuthenticationContext context, String policyName, UUID ruleId, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        Optional<UUID> ruleIdOptional = Optional.ofNullable(ruleId);
        MaintenancePolicyEvaluationLogResponse result = clientFactory.createClient(context).listPolicyEvaluationLog(policyName, ruleIdOptional, page);
        return Response.ok(result).build();
    }

    /**
     * The three names are passed to the client as received, with no Iceberg decoding or namespace
     * flattening, unlike getIcebergObject.
     */
    public Response listIcebergObjectEvaluationLog(AuthenticationContext context, String catalogName, String namespaceName, String objectName, UUID ruleId, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        Optional<UUID> ruleIdOptional = Optional.ofNullable(ruleId);
        MaintenancePolicyEvaluationLogResponse result = clientFactory.createClient(context).listIcebergObjectEvaluationLog(catalogName, namespaceName, objectName, ruleIdOptional, page);
        return Response.ok(result).build();
    }

    /**
     * Same argument handling as the evaluation-log listing, but the client returns maintenance
     * operations instead of log entries.
     */
    public Response listIcebergObjectOperations(AuthenticationContext context, String catalogName, String namespaceName, String objectName, UUID ruleId, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        Optional<UUID> ruleIdOptional = Optional.ofNullable(ruleId);
        MaintenanceOperationListResponse result = clientFactory.createClient(context).listIcebergObjectOperations(catalogName, namespaceName, objectName, ruleIdOptional, page);
        return Response.ok(result).build();
    }

    /*
     *
     * Localization
     *
     */

    public Response listLocales(AuthenticationContext context) {
        // The only input is the context; the client's locale list is the 200 entity.
        LocaleListResponse response = clientFactory.createClient(context).listLocales();
        return Response.ok(response).build();
    }

    /**
     * parseLocale turns the raw value into exactly one Locale before the client is called, so a
     * missing or malformed value fails with a bad-request error and no client call is made.
     */
    public Response listLabels(AuthenticationContext context, String locale) {
        LabelListResponse response = clientFactory.createClient(context).listLabels(parseLocale(locale));
        return Response.ok(response).build();
    }

    /*
     *
     * Security providers
     *
     */

    public Response checkSecurityProvider(AuthenticationContext context, String securityProviderName) {
        // The provider name is forwarded as received, with no decoding.
        SecurityProviderCheckResponse result = clientFactory.createClient(context).checkSecurityProvider(securityProviderName);
        return Response.ok(result)
                .build();
    }

    /**
     * The body is forwarded and the reply is 204.
     */
    public Response createSecurityProvider(AuthenticationContext context, SecurityProviderCreateRequest request) {
        clientFactory.createClient(context).createSecurityProvider(request);
        return Response.noContent().build();
    }

    public Response updateSecurityProvider(AuthenticationContext context, String securityProviderName, SecurityProviderUpdateRequest request) {
        // Decoded with the security-provider rules; unlike most update methods, this one replies
        // 200 with the client's UpdateResponse.
        securityProviderName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.decodeString(securityProviderName);
        UpdateResponse response = clientFactory.createClient(context).updateSecurityProvider(securityProviderName, request);
        return Response.ok(response).build();
    }

    public Response getSecurityProvider(AuthenticationContext context, String securityProviderName) {
        // Get and delete decode the name with the same security-provider rules as update.
        securityProviderName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.decodeString(securityProviderName);
        SecurityProviderInfo response = clientFactory.createClient(context).getSecurityProvider(securityProviderName);
        return Response.ok(response).build();
    }

    /**
     * Pages through security providers using the shared ResultPage construction.
     */
    public Response listSecurityProviders(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        SecurityProviderListResponse result = clientFactory.createClient(context)
                .listSecurityProviders(page);
        return Response.ok(result).build();
    }

    public Response deleteSecurityProvider(AuthenticationContext context, String securityProviderName) {
        // Decoded with the security-provider rules before the client deletes the provider.
        securityProviderName = CatalogObjectNameValidation.VALIDATION_SECURITY_PROVIDER.decodeString(securityProviderName);
        clientFactory.createClient(context).deleteSecurityProvider(securityProviderName);
        return null;
    }

    /*
     *
     * Plugins
     *
     */

    public Response listPluginsMetadata(AuthenticationContext context, PluginCategory pluginCategory) {
        // The category is already a typed value, so it goes straight to the client.
        PluginMetadataListResponse result = clientFactory.createClient(context).listPluginsMetadata(pluginCategory);
        return Response.ok(result).build();
    }

    /*
     *
     * Event listeners
     *
     */

    public Response createEventListener(AuthenticationContext context, EventListenerCreateRequest request) {
        // The body goes to the client untouched and the reply is 204.
        clientFactory.createClient(context).createEventListener(request);
        return Response.noContent().build();
    }

    public Response updateEventListener(AuthenticationContext context, String eventListenerName,
            EventListenerUpdateRequest request) {
        // Decoded with the event-listener rules; the reply carries the client's UpdateResponse
        // with 200.
        eventListenerName = CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER.decodeString(eventListenerName);
        UpdateResponse response = clientFactory.createClient(context).updateEventListener(eventListenerName, request);
        return Response.ok(response).build();
    }

    public Response deleteEventListener(AuthenticationContext context, String eventListenerName) {
        // Delete and get apply the same event-listener decoding as update before calling the
        // client.
        eventListenerName = CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER.decodeString(eventListenerName);
        clientFactory.createClient(context).deleteEventListener(eventListenerName);
        return Response.noContent().build();
    }

    public Response getEventListener(AuthenticationContext context, String eventListenerName) {
        eventListenerName = CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER.decodeString(eventListenerName);
        EventListenerInfo info = clientFactory.createClient(context).getEventListener(eventListenerName);
        return Response.ok(info).build();
    }

    /**
     * Pages through event listeners using the shared ResultPage construction.
     */
    public Response listEventListeners(AuthenticationContext context, String pageToken, String prevPageToken, Integer pageSize) {
        ResultPage page = ResultPage.fromQueryParams(pageToken, prevPageToken, pageSize);
        EventListenerListResponse result = clientFactory.createClient(context)
                .listEventListeners(page);
        return Response.ok(result).build();
    }

    /**
     * Turns the optional filter query value into an optional JSON map for the maintenance
     * listings.
     */
    private static Optional<Map<String, Object>> parseFilter(String filter) {
        // Only null or the empty string count as "no filter"; a blank string such as a single
        // space is not empty, so it is sent to the codec.
        if (filter != null && !filter.isEmpty()) {
            try {
                // ofNullable covers a document that decodes to null, which then counts as no
                // filter instead of a present null map.
                return Optional.ofNullable(FILTER_CODEC.fromJson(filter));
            }
            catch (IllegalArgumentException e) {
                // airlift's JsonCodec reports JSON it cannot read as IllegalArgumentException;
                // this turns it into a bad-request error that quotes the raw filter text.
                throw new CatalogBadRequestException(String.format("Invalid filter \"%s\"", filter));
            }
        }
        return Optional.empty();
    }

    /**
     * Reads a language-range list such as an Accept-Language value and returns the single locale
     * the client should use.
     */
    private static Locale parseLocale(String locale) {
        // Starts empty, so a null or empty input falls through to the emptiness check below and is
        // rejected.
        List<Locale> locales = List.of();
        if (locale != null && !locale.isEmpty()) {
            try {
                // LanguageRange.parse orders ranges by weight, highest first; for example
                // "fr;q=0.5, en-US" gives en-us then fr, and forLanguageTag maps them to en_US and
                // fr.
                locales = Locale.LanguageRange.parse(locale).stream()
                        .map(range -> Locale.forLanguageTag(range.getRange()))
                        .toList();
            }
            catch (IllegalArgumentException e) {
                // LanguageRange.parse throws IllegalArgumentException for a malformed list; this
                // turns it into a bad-request error that quotes the input.
                throw new CatalogBadRequestException(String.format("Invalid locale \"%s\"", locale));
            }
        }
        // Rejects the null or empty input, and also a parse that yields no ranges.
        if (locales.isEmpty()) {
            throw new CatalogBadRequestException("Locale can not be empty");
        }
        // Only the highest-weighted range is used, so in the example above en_US wins even though
        // fr was listed first.
        return locales.getFirst();
    }
}
