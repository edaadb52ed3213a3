/*
 * Exposes the catalog's client operations as direct in-process calls on server-side services. Most
 * methods add the caller identity from the authentication context and hand their arguments to one
 * injected service, then return what it produces. A client is bound to one AuthenticationContext
 * for its lifetime, because the field is final. runAs switches identity by building a sibling
 * client that shares every service instance but holds an impersonated context. Iceberg REST
 * methods turn the library's Namespace into the service's flattened form, and rebuild Iceberg
 * response objects for namespace creation and property updates. Table creation, table loading and
 * object loading first refuse any requested access delegation.
 */
package ru.valvario.catalog.api;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.rest.requests.CreateNamespaceRequest;
import org.apache.iceberg.rest.requests.CreateTableRequest;
import org.apache.iceberg.rest.requests.CreateViewRequest;
import org.apache.iceberg.rest.requests.RegisterTableRequest;
import org.apache.iceberg.rest.requests.RenameTableRequest;
import org.apache.iceberg.rest.requests.UpdateNamespacePropertiesRequest;
import org.apache.iceberg.rest.requests.UpdateTableRequest;
import org.apache.iceberg.rest.responses.ConfigResponse;
import org.apache.iceberg.rest.responses.CreateNamespaceResponse;
import org.apache.iceberg.rest.responses.GetNamespaceResponse;
import org.apache.iceberg.rest.responses.ListNamespacesResponse;
import org.apache.iceberg.rest.responses.ListTablesResponse;
import org.apache.iceberg.rest.responses.LoadTableResponse;
import org.apache.iceberg.rest.responses.LoadViewResponse;
import org.apache.iceberg.rest.responses.UpdateNamespacePropertiesResponse;

import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.core.computeengine.ComputeEngineService;
import ru.valvario.catalog.core.filesystem.FileSystemService;
import ru.valvario.catalog.core.i18n.InternationalizationService;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationService;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.authorization.PrivilegeService;
import ru.valvario.catalog.core.security.provider.SecurityProviderService;
import ru.valvario.catalog.iceberg.InternalIcebergCatalogClient;
import ru.valvario.catalog.iceberg.LoadObjectResponse;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceService;
import ru.valvario.catalog.iceberg.rest.IcebergOptions;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.plugin.CatalogPluginRegistry;
import ru.valvario.catalog.server.ServerInitializationInfo;
import ru.valvario.catalog.server.ServerVersion;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.exception.CatalogUnsupportedOperationException;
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
 * Implements both the general internal client and the Iceberg-specific client on one object, so a
 * single instance can serve administrative calls and Iceberg REST calls under the same identity.
 */
public class EmbeddedInternalCatalogClient implements InternalCatalogClient, InternalIcebergCatalogClient {

    /**
     * Identity of the caller for every call made through this instance; most methods pass only its
     * subject() to a service, while a few pass the whole context.
     */
    private final AuthenticationContext context;
    private final ServerVersion serverVersion;
    private final ServerInitializationInfo serverInitializationInfo;
    private final PrincipalService principalService;
    private final PrivilegeService privilegeService;
    private final FileSystemService fileSystemService;
    private final ComputeEngineService computeEngineService;
    private final IcebergCatalogService icebergCatalogService;
    private final IcebergNamespaceService icebergNamespaceService;
    private final IcebergTableService icebergTableService;
    private final ObjectGroupService objectGroupService;
    private final MaintenanceOperationService maintenanceOperationsService;
    private final InternationalizationService internationalizationService;
    private final SecurityProviderService securityProviderService;
    /**
     * Used only by listPluginsMetadata, which performs no identity-based call.
     */
    private final CatalogPluginRegistry pluginRegistry;

    /**
     * The parameter order differs from the field order: object groups and maintenance come before
     * compute engine here. runAs must keep to this exact order, because several neighbouring
     * parameters share no type and a swap would not compile, but any reordering of same-typed ones
     * would silently mix services.
     */
    public EmbeddedInternalCatalogClient(
            AuthenticationContext context,
            ServerVersion serverVersion,
            ServerInitializationInfo serverInitializationInfo,
            PrincipalService principalService,
            PrivilegeService privilegeService,
            FileSystemService fileSystemService,
            IcebergCatalogService icebergCatalogService,
            IcebergNamespaceService icebergNamespaceService,
            IcebergTableService icebergTableService,
            ObjectGroupService objectGroupService,
            MaintenanceOperationService maintenanceOperationsService,
            ComputeEngineService computeEngineService,
            InternationalizationService internationalizationService,
            SecurityProviderService securityProviderService,
            CatalogPluginRegistry pluginRegistry
    ) {
        // Assignments only, with no validation: a null service is stored as given and fails only
        // when a method that uses it is called.
        this.context = context;
        this.serverVersion = serverVersion;
        this.serverInitializationInfo = serverInitializationInfo;
        this.principalService = principalService;
        this.privilegeService = privilegeService;
        this.fileSystemService = fileSystemService;
        this.icebergCatalogService = icebergCatalogService;
        this.icebergNamespaceService = icebergNamespaceService;
        this.icebergTableService = icebergTableService;
        this.maintenanceOperationsService = maintenanceOperationsService;
        this.computeEngineService = computeEngineService;
        this.objectGroupService = objectGroupService;
        this.internationalizationService = internationalizationService;
        this.securityProviderService = securityProviderService;
        this.pluginRegistry = pluginRegistry;
    }

    /**
     * Exposes the bound context so callers can see which identity a client, including one made by
     * runAs, acts as.
     */
    public AuthenticationContext context() {
        return this.context;
    }

    /**
     * The receiver is left unchanged; callers must use the returned client to act as the other
     * principal. Calling runAs on an already impersonated client hands the impersonated context to
     * the principal service as the starting point.
     */
    @Override
    public EmbeddedInternalCatalogClient runAs(String subjectPrincipalName) {
        // The principal service decides whether the current context may act as the named
        // principal; any refusal it raises propagates before a new client is built.
        var impersonatedContext = principalService.impersonate(context, subjectPrincipalName);
        // Every service reference is copied by reference, so the new client shares state held by
        // those services with this one; only the context differs.
        return new EmbeddedInternalCatalogClient(
                impersonatedContext,
                this.serverVersion,
                this.serverInitializationInfo,
                this.principalService,
                this.privilegeService,
                this.fileSystemService,
                this.icebergCatalogService,
                this.icebergNamespaceService,
                this.icebergTableService,
                this.objectGroupService,
                this.maintenanceOperationsService,
                this.computeEngineService,
                this.internationalizationService,
                this.securityProviderService,
                this.pluginRegistry
        );
    }

    /**
     * Takes no identity, so any caller with a client can read the server version and
     * initialization flag.
     */
    @Override
    public ServerInfo info() {
        // A new ServerInfo is built on each call, so the initialization flag reflects its state at
        // call time rather than when the client was created.
        return new ServerInfo(serverVersion.getVersion(), serverInitializationInfo.isInitialized());
    }

    // Principals
    @Override
    public void createPrincipal(PrincipalCreateRequest request) {
        // Principal operations pass context.subject(), the authenticated principal, so the service
        // can check whether that principal may act on the target.
        principalService.createPrincipal(context.subject(), request);
    }

    @Override
    public void updatePrincipal(String principalName, PrincipalUpdateRequest request) {
        principalService.updatePrincipal(context.subject(), principalName, request);
    }

    @Override
    public void deletePrincipal(String principalName) {
        principalService.deletePrincipal(context.subject(), principalName);
    }

    @Override
    public PrincipalInfo getPrincipal(String principalName) {
        return principalService.getPrincipal(context.subject(), principalName);
    }

    @Override
    public PrincipalListResponse listPrincipals(Optional<String> principalType, Optional<Boolean> active,
                                                ResultPage page) {
        // Both filters are Optional and forwarded as given; an empty Optional is left for the
        // service to interpret, and paging is driven entirely by the ResultPage argument.
        return principalService.listPrincipals(context.subject(), principalType, active, page);
    }

    // Access tokens
    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken() {
        // The no-argument form issues a token for the caller itself by taking the name from the
        // context's subject; unlike most methods it passes the full context, not just the subject.
        return principalService.createTemporaryAccessToken(context, context.subject().name());
    }

    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String subject) {
        // Lets the caller name the subject of the token; the full context is passed so the service
        // can judge whether the caller may issue a token for someone else.
        return principalService.createTemporaryAccessToken(context, subject);
    }

    @Override
    public AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request) {
        return principalService.createAccessToken(context.subject(), request);
    }

    @Override
    public void deleteAccessToken(String accessTokenId) {
        principalService.deleteAccessToken(context.subject(), accessTokenId);
    }

    @Override
    public AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage page) {
        // An empty principalName is forwarded untouched; how it is scoped is decided by the
        // principal service.
        return principalService.listAccessTokens(context.subject(), principalName, page);
    }

    // Role grants
    @Override
    public UpdateResponse grantRole(GrantRoleRequest request) {
        // Role grants go through the principal service, while privilege grants further down go
        // through the privilege service.
        return principalService.grantRole(context.subject(), request);
    }

    @Override
    public UpdateResponse revokeRole(RevokeRoleRequest request) {
        return principalService.revokeRole(context.subject(), request);
    }

    @Override
    public RoleMembersResponse roleMembers(String roleName) {
        return principalService.roleMembers(context.subject(), roleName);
    }

    // Privilege grants
    @Override
    public UpdateResponse grantPrivilege(GrantPrivilegeRequest request) {
        // Returns the service's UpdateResponse as is, so whatever it reports about the change
        // reaches the caller unaltered.
        return privilegeService.grantPrivilege(context.subject(), request);
    }

    @Override
    public UpdateResponse revokePrivilege(RevokePrivilegeRequest request) {
        return privilegeService.revokePrivilege(context.subject(), request);
    }

    @Override
    public PrivilegeGrantsResponse principalPrivilegeGrants(String principal) {
        return privilegeService.principalPrivilegeGrants(context.subject(), principal);
    }

    @Override
    public PrivilegeGrantsResponse securablePrivilegeGrants(SecurablePrivilegeGrantsRequest request) {
        return privilegeService.securablePrivilegeGrants(context.subject(), request);
    }

    @Override
    public UpdateResponse grantOwnership(GrantOwnershipRequest request) {
        return privilegeService.grantOwnership(context.subject(), request);
    }

    @Override
    public SecurableTypesResponse securableTypes() {
        // Reference lists of securable types, privilege types and privileged actions are read
        // without passing any identity.
        return privilegeService.securableTypes();
    }

    @Override
    public PrivilegeTypesResponse privilegeTypes() {
        return privilegeService.privilegeTypes();
    }

    @Override
    public PrivilegedActionsResponse privilegedActions() {
        return privilegeService.privilegedActions();
    }

    @Override
    public CheckAccessResponse checkAccess(CheckAccessRequest request) {
        // Receives the whole context rather than its subject, so the access check can use
        // everything the context carries.
        return privilegeService.checkAccess(context, request);
    }

    @Override
    public void createFileSystem(FileSystemCreateRequest request) {
        fileSystemService.createFileSystem(context.subject(), request);
    }

    @Override
    public void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request) {
        fileSystemService.updateFileSystem(context.subject(), fileSystemName, request);
    }

    @Override
    public void deleteFileSystem(String fileSystemName) {
        fileSystemService.deleteFileSystem(context.subject(), fileSystemName);
    }

    @Override
    public FileSystemInfo getFileSystem(String fileSystemName) {
        // The client name getFileSystem maps to the service method info; the same info/get pairing
        // is used for catalogs, namespaces, objects and object groups.
        return fileSystemService.info(context.subject(), fileSystemName);
    }

    @Override
    public FileSystemListResponse listFileSystems(ResultPage page) {
        return fileSystemService.listFileSystems(context.subject(), page);
    }

    @Override
    public FileSystemCheckResponse checkFileSystem(String fileSystemName) {
        // Returns the service's check result for the named file system under the caller's
        // identity.
        return fileSystemService.check(context.subject(), fileSystemName);
    }

    @Override
    public void createIcebergCatalog(IcebergCatalogCreateRequest request) {
        icebergCatalogService.create(context.subject(), request);
    }

    @Override
    public void updateIcebergCatalog(String catalogName, IcebergCatalogUpdateRequest request) {
        icebergCatalogService.update(context.subject(), catalogName, request);
    }

    @Override
    public void deleteIcebergCatalog(String catalogName) {
        icebergCatalogService.delete(context.subject(), catalogName);
    }

    @Override
    public IcebergCatalogInfo getIcebergCatalog(String catalogName) {
        return icebergCatalogService.info(context.subject(), catalogName);
    }

    @Override
    public IcebergCatalogListResponse listIcebergCatalogs(ResultPage page) {
        // Listing catalogs maps to listInfo on the catalog service.
        return icebergCatalogService.listInfo(context.subject(), page);
    }

    @Override
    public IcebergCatalogCheckResponse checkIcebergCatalog(String catalogName) {
        return icebergCatalogService.check(context.subject(), catalogName);
    }

    @Override
    public IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespaceName) {
        // Namespace and object lookups here take plain string names, unlike the rest* methods
        // below, which take Iceberg Namespace values and flatten them.
        return icebergNamespaceService.info(context.subject(), catalogName, namespaceName);
    }

    @Override
    public IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> catalogName, ResultPage page) {
        // With catalogName empty, the service receives an empty Optional and chooses the scope
        // itself.
        return icebergNamespaceService.list(context.subject(), catalogName, page);
    }

    @Override
    public IcebergObjectInfo getIcebergObject(
            String catalogName,
            String namespaceName,
            String objectName
    ) {
        return icebergTableService.info(context.subject(), catalogName, namespaceName, objectName);
    }

    @Override
    public IcebergObjectListResponse listIcebergObjects(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<String> objectType,
            ResultPage page
    ) {
        // All three filters pass through as Optional values, so any combination of them may be
        // empty.
        return icebergTableService.list(context.subject(), catalogName, namespaceName, objectType, page);
    }

    @Override
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(
            String catalogName,
            IcebergMaterializedViewForRewriteListRequest request
    ) {
        // Only the table-name list is taken from the request; any other field of the request
        // object is not passed to the service.
        return icebergTableService.listMaterializedViewsForRewrite(context.subject(), catalogName, request.getTableNames());
    }

    @Override
    public IcebergCteTableForReuseResponse getCteTableForReuse(
            String catalogName,
            IcebergCteTableForReuseRequest request
    ) {
        // The request is split into its canonical plan and minimum remaining TTL before the call;
        // the service never sees the request object itself.
        return icebergTableService.cteTableForReuse(
                context.subject(),
                catalogName,
                request.getCanonicalPlan(),
                request.getMinRemainingTtl()
        );
    }

    // ##########
    // Namespaces
    // ##########

    // Configuration
    @Override
    public ConfigResponse restIcebergGetConfig(String catalogName) {
        // Returns the Iceberg REST configuration for the named catalog as built by the catalog
        // service.
        return icebergCatalogService.getRestConfig(context.subject(), catalogName);
    }

    @Override
    public CreateNamespaceResponse restIcebergCreateNamespace(String catalogName, CreateNamespaceRequest request) {
        // The request namespace is flattened before the call and its properties are passed on; the
        // service returns a name and properties, not an Iceberg response.
        var response = icebergNamespaceService.restCreate(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(request.namespace()),
                request.properties()
        );

        // Namespace.of with the single returned name builds a one-level namespace, so a nested
        // namespace in the request is reported back as one level holding whatever name the service
        // returned.
        return CreateNamespaceResponse.builder()
                .withNamespace(Namespace.of(response.namespaceName()))
                .setProperties(response.properties())
                .build();
    }

    @Override
    public UpdateNamespacePropertiesResponse restIcebergUpdateNamespaceProperties(
            String catalogName,
            Namespace namespace,
            UpdateNamespacePropertiesRequest request
    ) {
        // Updates and removals are both forwarded in one call, so the service applies the two
        // together for the flattened namespace.
        var response = icebergNamespaceService.restUpdateProperties(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                request.updates(),
                request.removals()
        );

        // Copies the requested removals into a new set, so the request is not modified and
        // duplicate keys collapse to one.
        var missing = new HashSet<>(request.removals());
        // Keys the service reports as removed are taken out, leaving those that were asked for but
        // not removed. For example, removals [a, b, c] with removed [a, c] leaves missing {b}.
        missing.removeAll(response.removed());

        // Updated and removed come straight from the service, while missing is derived here from
        // the difference above.
        return UpdateNamespacePropertiesResponse.builder()
                .addUpdated(response.updated())
                .addRemoved(response.removed())
                .addMissing(missing)
                .build();
    }

    @Override
    public void restIcebergDropNamespace(String catalogName, Namespace namespace) {
        // Returns nothing, so a drop that cannot proceed can only be reported by the service
        // throwing.
        icebergNamespaceService.restDelete(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace)
        );
    }

    @Override
    public void restIcebergNamespaceExists(String catalogName, Namespace namespace) {
        // The method is void, so existence can only be signalled by the service returning normally
        // or throwing; no boolean reaches the caller.
        icebergNamespaceService.restExists(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace)
        );
    }


    @Override
    public GetNamespaceResponse restIcebergLoadNamespaceMetadata(String catalogName, Namespace namespace) {
        // The service already returns an Iceberg GetNamespaceResponse, so no rebuilding is needed
        // here, unlike creation.
        return icebergNamespaceService.restLoadMetadata(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace)
        );
    }

    @Override
    public ListNamespacesResponse restIcebergListNamespaces(
            String catalogName,
            Optional<Namespace> parentNamespace,
            ResultPage page
    ) {
        // Optional.map flattens a present parent; an absent parent stays empty, which lets the
        // service list from the catalog root.
        return icebergNamespaceService.restList(
                context.subject(),
                catalogName,
                parentNamespace.map(CatalogUtils::flattenIcebergNamespace),
                page
        );
    }

    // ########
    // Tables
    // ########
    @Override
    public LoadTableResponse restIcebergCreateTable(
            String catalogName,
            Namespace namespace,
            CreateTableRequest request,
            String accessDelegation,
            IcebergOptions icebergOptions
    ) {
        // Checked before any service call, so a request carrying a delegation header fails without
        // touching the table service.
        checkAccessDelegation(accessDelegation);
        return icebergTableService.restCreateTable(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                request,
                icebergOptions
        );
    }

    @Override
    public LoadTableResponse restIcebergRegisterTable(
            String catalogName,
            Namespace namespace,
            RegisterTableRequest request,
            IcebergOptions icebergOptions
    ) {
        // Registration passes the Iceberg request and options through unchanged and performs no
        // access delegation check.
        return icebergTableService.restRegisterTable(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                request,
                icebergOptions
        );
    }

    @Override
    public LoadTableResponse restIcebergUpdateTable(
            String catalogName,
            Namespace namespace,
            String tableName,
            UpdateTableRequest request,
            IcebergOptions icebergOptions
    ) {
        // The table name is passed separately from the flattened namespace, and the full
        // UpdateTableRequest goes to the service.
        return icebergTableService.restUpdateTable(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                tableName,
                request,
                icebergOptions
        );
    }

    @Override
    public void restIcebergRenameTable(String catalogName, RenameTableRequest request) {
        // Rename carries source and destination inside the request, so no namespace is flattened
        // here; the service reads both from the request.
        icebergTableService.restRenameTable(context.subject(), catalogName, request);
    }


    @Override
    public void restIcebergDropTable(
            String catalogName,
            Namespace namespace,
            String tableName,
            boolean purgeRequested,
            IcebergOptions icebergOptions
    ) {
        // purgeRequested is passed through, leaving the service to decide whether dropping a table
        // also removes its data.
        icebergTableService.restDropTable(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                tableName,
                purgeRequested,
                icebergOptions
        );
    }

    @Override
    public LoadTableResponse restIcebergLoadTable(
            String catalogName,
            Namespace namespace,
            String tableName,
            String snapshots,
            String accessDelegation,
            IcebergOptions icebergOptions
    ) {
        // Same delegation rule as table creation; only the catalog, flattened namespace, table
        // name and options reach the service.
        checkAccessDelegation(accessDelegation);
        return icebergTableService.restLoadTable(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                tableName,
                icebergOptions
        );
    }

    @Override
    public void restIcebergTableExists(String catalogName, Namespace namespace, String tableName) {
        // Like the namespace check, this is void: the service signals absence rather than
        // returning a flag.
        icebergTableService.restTableExists(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                tableName
        );
    }

    @Override
    public ListTablesResponse restIcebergListTables(String catalogName, Namespace namespace, ResultPage page) {
        // Table listing is paged by the caller's ResultPage within one flattened namespace.
        return icebergTableService.restListTables(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                page
        );
    }

    // ########
    // Views
    // ########
    @Override
    public LoadViewResponse restIcebergCreateView(
            String catalogName,
            Namespace namespace,
            CreateViewRequest request,
            IcebergOptions icebergOptions
    ) {
        // View creation, unlike table creation, does not run the access delegation check.
        return icebergTableService.restCreateView(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                request,
                icebergOptions
        );
    }

    @Override
    public LoadViewResponse restIcebergReplaceView(
            String catalogName,
            Namespace namespace,
            String viewName,
            UpdateTableRequest request,
            IcebergOptions icebergOptions
    ) {
        // Replacing a view is routed to the service's view update, and it takes an
        // UpdateTableRequest, the same request type as a table update.
        return icebergTableService.restUpdateView(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                viewName,
                request,
                icebergOptions
        );
    }

    @Override
    public void restIcebergRenameView(String catalogName, RenameTableRequest request) {
        // Uses the same RenameTableRequest type as table rename, routed to the view-specific
        // service method.
        icebergTableService.restRenameView(context.subject(), catalogName, request);
    }


    @Override
    public void restIcebergDropView(String catalogName, Namespace namespace, String viewName, IcebergOptions icebergOptions) {
        // Drop view takes no purge flag, unlike drop table.
        icebergTableService.restDropView(context.subject(), catalogName, CatalogUtils.flattenIcebergNamespace(namespace), viewName, icebergOptions);
    }

    @Override
    public LoadViewResponse restIcebergLoadView(
            String catalogName,
            Namespace namespace,
            String viewName,
            IcebergOptions icebergOptions
    ) {
        // Returns the service's LoadViewResponse directly, without the access delegation check
        // used for table and object loads.
        return icebergTableService.restLoadView(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                viewName,
                icebergOptions
        );
    }

    @Override
    public void restIcebergViewExists(String catalogName, Namespace namespace, String viewName) {
        icebergTableService.restViewExists(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                viewName
        );
    }

    @Override
    public ListTablesResponse restIcebergListViews(String catalogName, Namespace namespace, ResultPage page) {
        // Views are listed through the table service and returned as a ListTablesResponse, the
        // same type as table listing.
        return icebergTableService.restListViews(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                page
        );
    }

    @Override
    public LoadObjectResponse restIcebergLoadObject(
            String catalogName,
            Namespace namespace,
            String objectName,
            String snapshots,
            String accessDelegation,
            IcebergOptions icebergOptions
    ) {
        // The generic object load enforces the same delegation refusal as table load before asking
        // the table service for the object.
        checkAccessDelegation(accessDelegation);
        return icebergTableService.restLoadObject(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                objectName,
                icebergOptions
        );
    }

    @Override
    public MaintenanceOperationStartResponse startMaintenanceOperation(MaintenanceOperationStartRequest request) {
        // Operations are started, looked up and cancelled by UUID, while jobs below are addressed
        // by name.
        return maintenanceOperationsService.startOperation(context.subject(), request);
    }

    @Override
    public MaintenanceOperationInfo getMaintenanceOperation(UUID operationId) {
        return maintenanceOperationsService.operationInfo(context.subject(), operationId);
    }

    @Override
    public MaintenanceOperationListResponse listMaintenanceOperations(
            ResultPage page,
            Optional<Map<String, Object>> filter
    ) {
        // The filter is an optional map of arbitrary values handed to the service as is; this
        // class does not inspect its keys.
        return maintenanceOperationsService.listOperations(context.subject(), page, filter);
    }

    @Override
    public void cancelMaintenanceOperation(UUID operationId) {
        maintenanceOperationsService.cancelOperation(context.subject(), operationId);
    }

    @Override
    public void createMaintenanceJob(MaintenanceJobCreateRequest request) {
        // Job creation and update pass the full context instead of only the subject, unlike
        // deletion, lookup and listing of jobs.
        maintenanceOperationsService.createJob(context, request);
    }

    @Override
    public void updateMaintenanceJob(String jobName, MaintenanceJobUpdateRequest request) {
        maintenanceOperationsService.updateJob(context, jobName, request);
    }

    @Override
    public void deleteMaintenanceJob(String jobName) {
        // Deletion needs only the subject, so here the service gets just the principal, not the
        // full context.
        maintenanceOperationsService.deleteJob(context.subject(), jobName);
    }

    @Override
    public MaintenanceJobInfo getMaintenanceJob(String jobName) {
        return maintenanceOperationsService.getJob(context.subject(), jobName);
    }

    @Override
    public MaintenanceJobListResponse listMaintenanceJobs(
            ResultPage page,
            Optional<Map<String, Object>> filter
    ) {
        return maintenanceOperationsService.listJobs(context.subject(), page, filter);
    }

    @Override
    public void createComputeEngine(ComputeEngineCreateRequest request) {
        // Compute engine calls all pass the subject and the engine name or request straight to the
        // compute engine service.
        computeEngineService.createEngine(context.subject(), request);
    }

    @Override
    public ComputeEngineCheckResponse checkComputeEngine(String computeEngineName) {
        return computeEngineService.checkEngine(context.subject(), computeEngineName);
    }

    @Override
    public ComputeEngineInfo getComputeEngine(String computeEngineName) {
        return computeEngineService.getEngineInfo(context.subject(), computeEngineName);
    }

    @Override
    public ComputeEngineListResponse listComputeEngines(ResultPage page) {
        return computeEngineService.listEngines(context.subject(), page);
    }

    @Override
    public void updateComputeEngine(String computeEngineName, ComputeEngineUpdateRequest request) {
        computeEngineService.updateEngine(context.subject(), computeEngineName, request);
    }

    @Override
    public void deleteComputeEngine(String computeEngineName) {
        computeEngineService.deleteEngine(context.subject(), computeEngineName);
    }

    @Override
    public void createObjectGroup(ObjectGroupCreateRequest request) {
        objectGroupService.create(context.subject(), request);
    }

    @Override
    public void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request) {
        objectGroupService.update(context.subject(), objectGroupName, request);
    }

    @Override
    public void deleteObjectGroup(String objectGroupName) {
        objectGroupService.delete(context.subject(), objectGroupName);
    }

    @Override
    public ObjectGroupInfo getObjectGroup(String objectGroupName) {
        // Object group lookup maps to the service's info method.
        return objectGroupService.info(context.subject(), objectGroupName);
    }

    @Override
    public ObjectGroupListResponse listObjectGroups(ResultPage page) {
        return objectGroupService.list(context.subject(), page);
    }

    @Override
    public ObjectGroupObjectListResponse listObjectGroupObjects(
            String objectGroupName,
            Optional<UUID> itemId,
            Optional<String> objectType,
            ResultPage page
    ) {
        // Maps to the service's API-facing object listing; the item and type filters may each be
        // empty.
        return objectGroupService.listObjectsForApi(context.subject(), objectGroupName, itemId, objectType, page);
    }

    @Override
    public void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request) {
        objectGroupService.addItem(context.subject(), objectGroupName, request);
    }

    @Override
    public void deleteObjectGroupItem(String objectGroupName, UUID itemId) {
        // Items are removed by UUID within the named group, so the caller needs an item id, for
        // example from listObjectGroupItems.
        objectGroupService.deleteItem(context.subject(), objectGroupName, itemId);
    }

    @Override
    public ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page) {
        return objectGroupService.listItems(context.subject(), objectGroupName, page);
    }

    @Override
    public LocaleListResponse listLocales() {
        // Locale and label lookups take no identity, so they run the same for any caller.
        return internationalizationService.getLocales();
    }

    @Override
    public LabelListResponse listLabels(Locale locale) {
        // The Locale is passed as given; how an unknown locale is handled is left to the
        // internationalization service.
        return internationalizationService.getLabels(locale);
    }

    @Override
    public void createSecurityProvider(SecurityProviderCreateRequest request) {
        securityProviderService.createProvider(context.subject(), request);
    }

    @Override
    public UpdateResponse updateSecurityProvider(
            String securityProviderName,
            SecurityProviderUpdateRequest request
    ) {
        // Unlike create and delete, updating a provider returns the service's UpdateResponse to
        // the caller.
        return securityProviderService.updateProvider(context.subject(), securityProviderName, request);
    }

    @Override
    public void deleteSecurityProvider(String securityProviderName) {
        securityProviderService.deleteProvider(context.subject(), securityProviderName);
    }

    @Override
    public SecurityProviderCheckResponse checkSecurityProvider(String securityProviderName) {
        return securityProviderService.checkProvider(context.subject(), securityProviderName);
    }

    @Override
    public SecurityProviderInfo getSecurityProvider(String securityProviderName) {
        return securityProviderService.getProvider(context.subject(), securityProviderName);
    }

    @Override
    public SecurityProviderListResponse listSecurityProviders(ResultPage page) {
        return securityProviderService.listProviders(context.subject(), page);
    }

    @Override
    public PluginMetadataListResponse listPluginsMetadata(PluginCategory pluginCategory) {
        // Reads plugin metadata from the registry for one category without passing any identity.
        return pluginRegistry.listPluginsMetadata(pluginCategory);
    }

    /**
     * Used by table creation, table load and object load to refuse credential delegation; it has
     * no other effect.
     */
    private void checkAccessDelegation(String accessDelegation) {
        // Only a present, non-blank value is refused: null, "" or "   " pass through, while a
        // value such as " x " throws.
        if (accessDelegation != null && !accessDelegation.isBlank()) {
            // The exception names the Iceberg access delegation header, so the caller learns that
            // the header itself is not accepted.
            throw new CatalogUnsupportedOperationException("X-Iceberg-Access-Delegation is not supported");
        }
    }
}
