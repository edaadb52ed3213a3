/*
 * Exposes the catalog's internal API and its Iceberg REST operations as in-process method calls by
 * forwarding each call to one of the injected domain services. The caller identity lives in the
 * AuthenticationContext held by the instance. Most methods give the services context.subject(), a
 * few give the whole context, and a handful of metadata lookups pass no identity at all. runAs and
 * runAsBearerToken leave this instance unchanged and build a new one around another context,
 * reusing the same service objects. Iceberg REST methods that take a Namespace flatten it with
 * CatalogUtils before calling the namespace or table service, and table creation, table load and
 * object load first reject any non-blank access-delegation value.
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
import ru.valvario.catalog.core.eventlistener.EventListenerService;
import ru.valvario.catalog.core.filesystem.FileSystemService;
import ru.valvario.catalog.core.i18n.InternationalizationService;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationService;
import ru.valvario.catalog.core.maintenance.MaintenancePolicyService;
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
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;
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
import ru.valvario.catalog.spi.model.ServerInfo;
import ru.valvario.catalog.spi.model.UpdateResponse;

/**
 * Its own fields are all final and set once in the constructor, so an instance stays bound to one
 * caller identity for its whole lifetime. To act for a different identity, obtain a new instance
 * from runAs or runAsBearerToken instead of trying to change the context in place.
 */
public class EmbeddedInternalCatalogClient
        implements InternalCatalogClient, InternalIcebergCatalogClient {
    /**
     * The identity behind every delegating call. Depending on the method, services receive either
     * this whole object or only its subject(), and callers of this class cannot choose which.
     */
    private final AuthenticationContext context;
    /**
     * Read only by info(), together with serverInitializationInfo, to report the running version
     * and whether the server has been initialized.
     */
    private final ServerVersion serverVersion;
    private final ServerInitializationInfo serverInitializationInfo;
    /**
     * Besides backing the principal, access-token and role methods, this service resolves
     * identities for runAs through impersonate and for runAsBearerToken through the two token
     * lookups.
     */
    private final PrincipalService principalService;
    /**
     * Backs grants, revokes, ownership transfer, the type catalogues and checkAccess.
     */
    private final PrivilegeService privilegeService;
    private final FileSystemService fileSystemService;
    private final ComputeEngineService computeEngineService;
    private final IcebergCatalogService icebergCatalogService;
    private final IcebergNamespaceService icebergNamespaceService;
    private final IcebergTableService icebergTableService;
    private final ObjectGroupService objectGroupService;
    /**
     * Serves policies, policy rules, evaluation logs and the per-object maintenance summary. The
     * summary is reached through getIcebergObjectMaintenanceSummary and not through the table
     * service.
     */
    private final MaintenancePolicyService maintenancePolicyService;
    /**
     * Handles both maintenance operations (start, inspect, list, cancel) and maintenance jobs.
     */
    private final MaintenanceOperationService maintenanceOperationsService;
    /**
     * Backs only listLocales and listLabels, neither of which passes a caller identity.
     */
    private final InternationalizationService internationalizationService;
    /**
     * Also consulted by info() to report whether an OpenID Connect provider is available, in
     * addition to the provider CRUD methods.
     */
    private final SecurityProviderService securityProviderService;
    private final EventListenerService eventListenerService;
    /**
     * Read only by listPluginsMetadata, which returns plugin metadata without consulting the
     * caller identity.
     */
    private final CatalogPluginRegistry pluginRegistry;

    /**
     * Stores each dependency exactly as given, with no null checks, so a null service surfaces
     * only when a method that uses it is first called. The parameter order differs from the field
     * order; for example, objectGroupService comes before the maintenance services and
     * computeEngineService after them. The copies built in runAs and runAsBearerToken must
     * therefore follow this parameter list, not the field declarations.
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
            MaintenancePolicyService maintenancePolicyService,
            MaintenanceOperationService maintenanceOperationsService,
            ComputeEngineService computeEngineService,
            InternationalizationService internationalizationService,
            SecurityProviderService securityProviderService,
            EventListenerService eventListenerService,
            CatalogPluginRegistry pluginRegistry
    ) {
        this.context = context;
        this.serverVersion = serverVersion;
        this.serverInitializationInfo = serverInitializationInfo;
        this.principalService = principalService;
        this.privilegeService = privilegeService;
        this.fileSystemService = fileSystemService;
        this.icebergCatalogService = icebergCatalogService;
        this.icebergNamespaceService = icebergNamespaceService;
        this.icebergTableService = icebergTableService;
        this.maintenancePolicyService = maintenancePolicyService;
        this.maintenanceOperationsService = maintenanceOperationsService;
        this.computeEngineService = computeEngineService;
        this.objectGroupService = objectGroupService;
        this.internationalizationService = internationalizationService;
        this.securityProviderService = securityProviderService;
        this.eventListenerService = eventListenerService;
        this.pluginRegistry = pluginRegistry;
    }

    /**
     * Returns the same context object the instance was built with. Callers can use it to see which
     * identity a client produced by runAs or runAsBearerToken is acting as.
     */
    public AuthenticationContext context() {
        return context;
    }

    @Override
    public EmbeddedInternalCatalogClient runAs(String subjectPrincipalName) {
        // The current context is passed together with the target name, so principalService decides
        // on the impersonation knowing who is asking, not only whom they want to become.
        var impersonatedContext = principalService.impersonate(context, subjectPrincipalName);
        // The new client shares every service reference with this one and differs only in context.
        // This instance keeps acting as the original caller, so both can be used side by side.
        return new EmbeddedInternalCatalogClient(
                impersonatedContext,
                serverVersion,
                serverInitializationInfo,
                principalService,
                privilegeService,
                fileSystemService,
                icebergCatalogService,
                icebergNamespaceService,
                icebergTableService,
                objectGroupService,
                maintenancePolicyService,
                maintenanceOperationsService,
                computeEngineService,
                internationalizationService,
                securityProviderService,
                eventListenerService,
                pluginRegistry
        );
    }

    @Override
    public EmbeddedInternalCatalogClient runAsBearerToken(String token) {
        // The internally managed access token is tried first. The resulting context comes only
        // from the token's principal, and nothing from this instance's own context carries over to
        // the new client.
        var principal = principalService.authenticateAccessToken(
                token
        );
        // The external lookup runs only when the first lookup found no principal, so a token that
        // the first lookup accepts is never also checked externally.
        if (principal.isEmpty()) {
            principal = principalService.authenticateExternalAccessToken(
                    token
            );
        }
        // Both lookups came back empty, so the token is rejected with
        // CatalogAuthenticationException and no client is created.
        if (principal.isEmpty()) {
            throw new CatalogAuthenticationException();
        }
        // Built from the authenticated principal's own context via toContext(). The services are
        // the same instances this client uses, exactly as in runAs.
        return new EmbeddedInternalCatalogClient(
                principal.get().toContext(),
                serverVersion,
                serverInitializationInfo,
                principalService,
                privilegeService,
                fileSystemService,
                icebergCatalogService,
                icebergNamespaceService,
                icebergTableService,
                objectGroupService,
                maintenancePolicyService,
                maintenanceOperationsService,
                computeEngineService,
                internationalizationService,
                securityProviderService,
                eventListenerService,
                pluginRegistry
        );
    }

    @Override
    public ServerInfo info() {
        // Uses no caller identity. Whoever this client is bound to gets the same version string,
        // initialization flag and OpenID Connect availability.
        return new ServerInfo(
                serverVersion.getVersion(),
                serverInitializationInfo.isInitialized(),
                securityProviderService.openIDConnectProviderAvailable()
        );
    }

    @Override
    public void createPrincipal(PrincipalCreateRequest request) {
        // Like the other principal-management calls, this passes only the acting subject ahead of
        // the request and returns nothing to the caller.
        principalService.createPrincipal(
                context.subject(),
                request
        );
    }

    @Override
    public void updatePrincipal(String principalName, PrincipalUpdateRequest request) {
        principalService.updatePrincipal(
                context.subject(),
                principalName,
                request
        );
    }

    @Override
    public void deletePrincipal(String principalName) {
        principalService.deletePrincipal(
                context.subject(),
                principalName
        );
    }

    @Override
    public PrincipalInfo getPrincipal(String principalName) {
        return principalService.getPrincipal(
                context.subject(),
                principalName
        );
    }

    @Override
    public PrincipalListResponse listPrincipals(
            Optional<String> principalType,
            Optional<Boolean> active,
            ResultPage page
    ) {
        // Both optional filters and the page are forwarded unchanged, so an empty Optional reaches
        // the service as empty and is not replaced with a default here.
        return principalService.listPrincipals(
                context.subject(),
                principalType,
                active,
                page
        );
    }

    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken() {
        // Issues a temporary token for the caller itself by naming its own subject as the target.
        // Unlike most methods here, it hands over the whole context and not just the subject.
        return principalService.createTemporaryAccessToken(
                context,
                context.subject().name()
        );
    }

    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String subject) {
        // Same service call as the no-argument overload, but the target is the given subject name
        // instead of the caller's own. The caller's full context still goes along with it.
        return principalService.createTemporaryAccessToken(
                context,
                subject
        );
    }

    @Override
    public AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request) {
        return principalService.createAccessToken(
                context.subject(),
                request
        );
    }

    @Override
    public void deleteAccessToken(String accessTokenId) {
        principalService.deleteAccessToken(
                context.subject(),
                accessTokenId
        );
    }

    @Override
    public AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage page) {
        // An empty principalName is forwarded as is, together with the acting subject and the
        // page.
        return principalService.listAccessTokens(
                context.subject(),
                principalName,
                page
        );
    }

    @Override
    public UpdateResponse grantRole(GrantRoleRequest request) {
        return principalService.grantRole(
                context.subject(),
                request
        );
    }

    @Override
    public UpdateResponse revokeRole(RevokeRoleRequest request) {
        // Role changes and role membership lookups go through principalService, while privilege
        // grants below go through privilegeService.
        return principalService.revokeRole(context.subject(), request);
    }

    @Override
    public RoleMembersResponse roleMembers(String roleName) {
        return principalService.roleMembers(context.subject(), roleName);
    }

    @Override
    public UpdateResponse grantPrivilege(GrantPrivilegeRequest request) {
        // The grant, revoke, ownership and grant-listing calls all pass only the subject.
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
        // This and the next two lookups take no identity and return the same result for every
        // caller.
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
        // Passes the whole context, unlike the grant and revoke calls above that pass only the
        // subject.
        return privilegeService.checkAccess(context, request);
    }

    @Override
    public void createFileSystem(FileSystemCreateRequest request) {
        // File-system calls all pass only the subject. Creation and update return nothing, so a
        // caller learns of a problem only through an exception from the service.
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
        // A single file system is fetched through the service's info method, and a connectivity
        // check through check below.
        return fileSystemService.info(context.subject(), fileSystemName);
    }

    @Override
    public FileSystemListResponse listFileSystems(ResultPage page) {
        return fileSystemService.listFileSystems(context.subject(), page);
    }

    @Override
    public FileSystemCheckResponse checkFileSystem(String fileSystemName) {
        return fileSystemService.check(context.subject(), fileSystemName);
    }

    @Override
    public void createIcebergCatalog(IcebergCatalogCreateRequest request) {
        // Iceberg catalog management follows the same pattern: subject plus name or request, with
        // create, update and delete returning nothing.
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
        return icebergCatalogService.listInfo(context.subject(), page);
    }

    @Override
    public IcebergCatalogCheckResponse checkIcebergCatalog(String catalogName) {
        return icebergCatalogService.check(context.subject(), catalogName);
    }

    @Override
    public IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespaceName) {
        // Namespaces here are addressed by a plain namespace name string, unlike the REST methods
        // further down, which take an Iceberg Namespace and flatten it.
        return icebergNamespaceService.info(
                context.subject(),
                catalogName,
                namespaceName
        );
    }

    @Override
    public IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> catalogName, ResultPage page) {
        // catalogName is optional and forwarded unchanged along with the page.
        return icebergNamespaceService.list(
                context.subject(),
                catalogName,
                page
        );
    }

    @Override
    public IcebergObjectInfo getIcebergObject(String catalogName, String namespaceName, String objectName) {
        // Object details come from the table service, which answers for the object named by
        // catalog, namespace and object name.
        return icebergTableService.info(
                context.subject(),
                catalogName,
                namespaceName,
                objectName
        );
    }

    @Override
    public IcebergObjectMaintenanceSummary getIcebergObjectMaintenanceSummary(String catalogName, String namespaceName, String objectName) {
        // The maintenance summary for the same object coordinates is served by
        // maintenancePolicyService, not by the table service used by getIcebergObject.
        return maintenancePolicyService.getObjectMaintenanceSummary(
                context.subject(),
                catalogName,
                namespaceName,
                objectName
        );
    }

    @Override
    public IcebergObjectListResponse listIcebergObjects(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<String> objectType,
            ResultPage page
    ) {
        // The three optional filters are forwarded as given, and none is defaulted or validated
        // here.
        return icebergTableService.list(
                context.subject(),
                catalogName,
                namespaceName,
                objectType,
                page
        );
    }

    @Override
    public IcebergObjectListResponse searchIcebergObjects(
            String search,
            Optional<String> objectType,
            ResultPage page
    ) {
        // The search text is passed through untouched. Only objectType and the page narrow the
        // result at this layer.
        return icebergTableService.search(
                context.subject(),
                search,
                objectType,
                page
        );
    }

    @Override
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(
            String catalogName,
            IcebergMaterializedViewForRewriteListRequest request
    ) {
        // Only the table names are taken from the request, so any other data the request carries
        // is not seen by the service.
        return icebergTableService.listMaterializedViewsForRewrite(
                context.subject(),
                catalogName,
                request.getTableNames()
        );
    }

    @Override
    public IcebergCteTableForReuseResponse getCteTableForReuse(
            String catalogName,
            IcebergCteTableForReuseRequest request
    ) {
        // Unpacks the canonical plan and the minimum remaining TTL from the request and passes
        // them as separate arguments alongside the subject and catalog.
        return icebergTableService.cteTableForReuse(
                context.subject(),
                catalogName,
                request.getCanonicalPlan(),
                request.getMinRemainingTtl()
        );
    }

    @Override
    public ConfigResponse restIcebergGetConfig(String catalogName) {
        // Returns the Iceberg REST configuration for the named catalog. No namespace is involved,
        // so nothing is flattened here.
        return icebergCatalogService.getRestConfig(
                context.subject(),
                catalogName
        );
    }

    @Override
    public CreateNamespaceResponse restIcebergCreateNamespace(
            String catalogName,
            CreateNamespaceRequest request
    ) {
        // Flattens the requested Iceberg namespace into the form the namespace service takes and
        // passes the requested properties unchanged.
        var namespaceInfo = icebergNamespaceService.restCreate(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(request.namespace()),
                request.properties()
        );
        // The response is built from what the service returned, so the namespace name and
        // properties reflect the stored result and not a copy of the request.
        return CreateNamespaceResponse.builder()
                .withNamespace(Namespace.of(namespaceInfo.namespaceName()))
                .setProperties(namespaceInfo.properties())
                .build();
    }

    @Override
    public UpdateNamespacePropertiesResponse restIcebergUpdateNamespaceProperties(
            String catalogName,
            Namespace namespace,
            UpdateNamespacePropertiesRequest request
    ) {
        // The service reports back which keys it actually updated and which it actually removed,
        // and those lists drive the response below.
        var result = icebergNamespaceService.restUpdateProperties(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                request.updates(),
                request.removals()
        );
        // Requested removals that were not actually removed are reported as missing
        var missing = new HashSet<String>(request.removals());
        // Example: removals [a, b, c] with result.removed() = [a, c] leaves missing = {b}. Copying
        // into a new HashSet leaves request.removals() untouched and collapses duplicates, so a
        // repeated missing key is reported once. The HashSet constructor needs a non-null removals
        // collection.
        missing.removeAll(result.removed());
        // updated and removed are copied straight from the service result. missing is the only
        // field computed in this method.
        return UpdateNamespacePropertiesResponse.builder()
                .addUpdated(result.updated())
                .addRemoved(result.removed())
                .addMissing(missing)
                .build();
    }

    @Override
    public void restIcebergDropNamespace(String catalogName, Namespace namespace) {
        // Drops the namespace addressed by its flattened name and returns nothing.
        icebergNamespaceService.restDelete(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace)
        );
    }

    @Override
    public void restIcebergNamespaceExists(String catalogName, Namespace namespace) {
        // With a void result, the only outcomes a caller can observe are normal completion or an
        // exception thrown by restExists.
        icebergNamespaceService.restExists(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace)
        );
    }

    @Override
    public GetNamespaceResponse restIcebergLoadNamespaceMetadata(
            String catalogName,
            Namespace namespace
    ) {
        // Unlike the existence check, this returns the service's GetNamespaceResponse directly,
        // without rebuilding it here.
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
        // Optional.map flattens a present parent and leaves an absent one empty, so a call without
        // a parent reaches the service as Optional.empty().
        return icebergNamespaceService.restList(
                context.subject(),
                catalogName,
                parentNamespace.map(CatalogUtils::flattenIcebergNamespace),
                page
        );
    }

    @Override
    public LoadTableResponse restIcebergCreateTable(
            String catalogName,
            Namespace namespace,
            CreateTableRequest request,
            String accessDelegation,
            IcebergOptions icebergOptions
    ) {
        // Runs before the service is called, so a request carrying a non-blank access-delegation
        // value fails without the table service being reached.
        checkAccessDelegation(accessDelegation);
        // Once the check passes, accessDelegation is not forwarded. The Iceberg request and
        // options go to the service unchanged.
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
        // Unlike create and load, registration takes no access-delegation value and performs no
        // check before delegating.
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
        // The table is addressed by flattened namespace plus table name, and the Iceberg update
        // request is forwarded whole for the service to apply.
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
        // The rename request carries both source and destination identifiers itself, so it is
        // forwarded whole with no namespace flattening here.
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
        // The purge flag is forwarded as received, so whether data files are removed is decided by
        // the table service based on it.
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
        checkAccessDelegation(accessDelegation);
        // The table is resolved from the flattened namespace and table name. Only the catalog,
        // identifiers and icebergOptions reach the service.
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
        // Like the namespace check, this is void, so existence is reported only by normal
        // completion versus an exception from the service.
        icebergTableService.restTableExists(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                tableName
        );
    }

    @Override
    public ListTablesResponse restIcebergListTables(String catalogName, Namespace namespace, ResultPage page) {
        // Table listing is paged through the same ResultPage type as the internal list methods
        // above.
        return icebergTableService.restListTables(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                page
        );
    }

    @Override
    public LoadViewResponse restIcebergCreateView(
            String catalogName,
            Namespace namespace,
            CreateViewRequest request,
            IcebergOptions icebergOptions
    ) {
        // View creation has no access-delegation parameter and therefore no check, unlike table
        // creation.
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
        // Replacing a view is routed to restUpdateView and carries its changes in Iceberg's
        // UpdateTableRequest type.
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
        // Forwarded whole for the same reason as the table rename: the request holds both
        // identifiers.
        icebergTableService.restRenameView(context.subject(), catalogName, request);
    }

    @Override
    public void restIcebergDropView(
            String catalogName,
            Namespace namespace,
            String viewName,
            IcebergOptions icebergOptions
    ) {
        // View drop has no purge flag, unlike table drop.
        icebergTableService.restDropView(
                context.subject(),
                catalogName,
                CatalogUtils.flattenIcebergNamespace(namespace),
                viewName,
                icebergOptions
        );
    }

    @Override
    public LoadViewResponse restIcebergLoadView(
            String catalogName,
            Namespace namespace,
            String viewName,
            IcebergOptions icebergOptions
    ) {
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
        // Views are listed with Iceberg's ListTablesResponse, the same response type used for
        // table listings.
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
        // Object load applies the same access-delegation rejection as table create and table load
        // before the service is reached.
        checkAccessDelegation(accessDelegation);
        // Returns the project's own LoadObjectResponse, letting one call load an object addressed
        // by namespace and name.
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
        // Maintenance operation calls pass only the subject, and operations are addressed by UUID.
        return maintenanceOperationsService.startOperation(
                context.subject(),
                request
        );
    }

    @Override
    public MaintenanceOperationInfo getMaintenanceOperation(UUID operationId) {
        return maintenanceOperationsService.operationInfo(
                context.subject(),
                operationId
        );
    }

    @Override
    public MaintenanceOperationListResponse listMaintenanceOperations(ResultPage page, Optional<Map<String, Object>> filter) {
        return maintenanceOperationsService.listOperations(
                context.subject(),
                page,
                filter
        );
    }

    @Override
    public MaintenanceOperationListResponse listIcebergObjectOperations(
            String catalogName,
            String namespaceName,
            String objectName,
            Optional<UUID> ruleId,
            ResultPage page
    ) {
        // ruleId is optional and forwarded as is, along with the object's catalog, namespace and
        // name.
        return maintenanceOperationsService.listObjectOperations(
                context.subject(),
                catalogName,
                namespaceName,
                objectName,
                ruleId,
                page
        );
    }

    @Override
    public void cancelMaintenanceOperation(UUID operationId) {
        maintenanceOperationsService.cancelOperation(
                context.subject(),
                operationId
        );
    }

    @Override
    public void createMaintenanceJob(MaintenanceJobCreateRequest request) {
        // Job creation and update pass the whole context, while deleteMaintenanceJob and
        // getMaintenanceJob below pass only the subject.
        maintenanceOperationsService.createJob(
                context,
                request
        );
    }

    @Override
    public void updateMaintenanceJob(String jobName, MaintenanceJobUpdateRequest request) {
        maintenanceOperationsService.updateJob(
                context,
                jobName,
                request
        );
    }

    @Override
    public void deleteMaintenanceJob(String jobName) {
        maintenanceOperationsService.deleteJob(
                context.subject(),
                jobName
        );
    }

    @Override
    public MaintenanceJobInfo getMaintenanceJob(String jobName) {
        return maintenanceOperationsService.getJob(
                context.subject(),
                jobName
        );
    }

    @Override
    public MaintenanceJobListResponse listMaintenanceJobs(ResultPage page, Optional<Map<String, Object>> filter) {
        // The optional free-form filter map is forwarded unchanged, just as in
        // listMaintenanceOperations.
        return maintenanceOperationsService.listJobs(
                context.subject(),
                page,
                filter
        );
    }

    @Override
    public void createMaintenancePolicy(MaintenancePolicyCreateRequest request) {
        // Policy creation and update pass the whole context; every other policy call below passes
        // only the subject.
        maintenancePolicyService.createPolicy(context, request);
    }

    @Override
    public void updateMaintenancePolicy(String policyName, MaintenancePolicyUpdateRequest request) {
        maintenancePolicyService.updatePolicy(
                context,
                policyName,
                request
        );
    }

    @Override
    public void deleteMaintenancePolicy(String policyName) {
        maintenancePolicyService.deletePolicy(context.subject(), policyName);
    }

    @Override
    public MaintenancePolicyInfo getMaintenancePolicy(String policyName) {
        return maintenancePolicyService.getPolicy(context.subject(), policyName);
    }

    @Override
    public MaintenancePolicyListResponse listMaintenancePolicies(ResultPage page) {
        return maintenancePolicyService.listPolicies(context.subject(), page);
    }

    @Override
    public MaintenanceTriggerConditionValidationResponse validateMaintenanceTriggerCondition(
            MaintenanceTriggerConditionValidationRequest request
    ) {
        // Validation uses no identity, so the same condition gets the same verdict whoever the
        // client is bound to.
        return maintenancePolicyService.validateTriggerCondition(request);
    }

    @Override
    public MaintenanceTriggerTestResponse testMaintenanceTriggerEvaluation(MaintenanceTriggerTestRequest request) {
        // Unlike validation above, the trigger test does take the caller's subject.
        return maintenancePolicyService.testTriggerEvaluation(context.subject(), request);
    }

    @Override
    public void addMaintenancePolicyRule(String policyName, MaintenancePolicyRuleAddRequest request) {
        // Rules are addressed by the owning policy's name plus the rule's UUID in the update,
        // delete and get calls that follow.
        maintenancePolicyService.addPolicyRule(
                context.subject(),
                policyName,
                request
        );
    }

    @Override
    public void updateMaintenancePolicyRule(
            String policyName,
            UUID policyRuleId,
            MaintenancePolicyRuleUpdateRequest request
    ) {
        maintenancePolicyService.updatePolicyRule(
                context.subject(),
                policyName,
                policyRuleId,
                request
        );
    }

    @Override
    public void deleteMaintenancePolicyRule(String policyName, UUID policyRuleId) {
        maintenancePolicyService.deletePolicyRule(
                context.subject(),
                policyName,
                policyRuleId
        );
    }

    @Override
    public MaintenancePolicyRuleInfo getMaintenancePolicyRule(String policyName, UUID policyRuleId) {
        return maintenancePolicyService.getPolicyRule(
                context.subject(),
                policyName,
                policyRuleId
        );
    }

    @Override
    public MaintenancePolicyRuleListResponse listMaintenancePolicyRules(String policyName, ResultPage page) {
        return maintenancePolicyService.listPolicyRules(
                context.subject(),
                policyName,
                page
        );
    }

    @Override
    public MaintenancePolicyEvaluationLogItem getMaintenancePolicyEvaluationLogItem(UUID evaluationId) {
        return maintenancePolicyService.getEvaluationLogItem(
                context.subject(),
                evaluationId
        );
    }

    @Override
    public MaintenancePolicyEvaluationLogResponse listPolicyEvaluationLog(
            String policyName,
            Optional<UUID> ruleId,
            ResultPage page
    ) {
        // The optional ruleId and the page are forwarded unchanged with the policy name.
        return maintenancePolicyService.listPolicyEvaluationLog(
                context.subject(),
                policyName,
                ruleId,
                page
        );
    }

    @Override
    public MaintenancePolicyEvaluationLogResponse listIcebergObjectEvaluationLog(
            String catalogName,
            String namespaceName,
            String objectName,
            Optional<UUID> ruleId,
            ResultPage page
    ) {
        // Same evaluation log as above, but selected by object coordinates instead of by policy
        // name.
        return maintenancePolicyService.listIcebergObjectEvaluationLog(
                context.subject(),
                catalogName,
                namespaceName,
                objectName,
                ruleId,
                page
        );
    }

    @Override
    public void createComputeEngine(ComputeEngineCreateRequest request) {
        // Every compute-engine call passes only the subject, together with the engine name or
        // request.
        computeEngineService.createEngine(
                context.subject(),
                request
        );
    }

    @Override
    public ComputeEngineCheckResponse checkComputeEngine(String computeEngineName) {
        return computeEngineService.checkEngine(
                context.subject(),
                computeEngineName
        );
    }

    @Override
    public ComputeEngineInfo getComputeEngine(String computeEngineName) {
        return computeEngineService.getEngineInfo(
                context.subject(),
                computeEngineName
        );
    }

    @Override
    public ComputeEngineListResponse listComputeEngines(ResultPage page) {
        return computeEngineService.listEngines(
                context.subject(),
                page
        );
    }

    @Override
    public void updateComputeEngine(String computeEngineName, ComputeEngineUpdateRequest request) {
        computeEngineService.updateEngine(
                context.subject(),
                computeEngineName,
                request
        );
    }

    @Override
    public void deleteComputeEngine(String computeEngineName) {
        computeEngineService.deleteEngine(context.subject(), computeEngineName);
    }

    @Override
    public void createObjectGroup(ObjectGroupCreateRequest request) {
        objectGroupService.create(
                context.subject(),
                request
        );
    }

    @Override
    public void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request) {
        objectGroupService.update(
                context.subject(),
                objectGroupName,
                request
        );
    }

    @Override
    public void deleteObjectGroup(String objectGroupName) {
        objectGroupService.delete(context.subject(), objectGroupName);
    }

    @Override
    public ObjectGroupInfo getObjectGroup(String objectGroupName) {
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
        // Routes to the service's listObjectsForApi. itemId and objectType stay Optional and are
        // forwarded as given.
        return objectGroupService.listObjectsForApi(
                context.subject(),
                objectGroupName,
                itemId,
                objectType,
                page
        );
    }

    @Override
    public ObjectGroupObjectListResponse searchObjectGroupObjects(
            String objectGroupName,
            String search,
            Optional<String> objectType,
            ResultPage page
    ) {
        // The search counterpart of the listing above; the search text goes through untouched.
        return objectGroupService.searchObjectsForApi(
                context.subject(),
                objectGroupName,
                search,
                objectType,
                page
        );
    }

    @Override
    public void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request) {
        objectGroupService.addItem(
                context.subject(),
                objectGroupName,
                request
        );
    }

    @Override
    public void deleteObjectGroupItem(String objectGroupName, UUID itemId) {
        // Items are removed by UUID within the named group, and nothing is returned.
        objectGroupService.deleteItem(
                context.subject(),
                objectGroupName,
                itemId
        );
    }

    @Override
    public ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page) {
        return objectGroupService.listItems(
                context.subject(),
                objectGroupName,
                page
        );
    }

    @Override
    public LocaleListResponse listLocales() {
        // Locale and label lookups take no caller identity.
        return internationalizationService.getLocales();
    }

    @Override
    public LabelListResponse listLabels(Locale locale) {
        return internationalizationService.getLabels(locale);
    }

    @Override
    public void createSecurityProvider(SecurityProviderCreateRequest request) {
        // Create and update pass the whole context; delete, check, get and list below pass only
        // the subject.
        securityProviderService.createProvider(context, request);
    }

    @Override
    public UpdateResponse updateSecurityProvider(
            String securityProviderName,
            SecurityProviderUpdateRequest request
    ) {
        // Unlike create, update returns the service's UpdateResponse to the caller.
        return securityProviderService.updateProvider(context, securityProviderName, request);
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
        // The plugin category is passed straight to the registry, and no caller identity is
        // involved.
        return pluginRegistry.listPluginsMetadata(pluginCategory);
    }

    @Override
    public void createEventListener(EventListenerCreateRequest request) {
        // Every event-listener call passes only the subject; update alone returns an
        // UpdateResponse.
        eventListenerService.createEventListener(context.subject(), request);
    }

    @Override
    public UpdateResponse updateEventListener(String eventListenerName, EventListenerUpdateRequest request) {
        return eventListenerService.updateEventListener(context.subject(), eventListenerName, request);
    }

    @Override
    public void deleteEventListener(String eventListenerName) {
        eventListenerService.deleteEventListener(context.subject(), eventListenerName);
    }

    @Override
    public EventListenerInfo getEventListener(String eventListenerName) {
        return eventListenerService.getEventListener(context.subject(), eventListenerName);
    }

    @Override
    public EventListenerListResponse listEventListeners(ResultPage page) {
        return eventListenerService.listEventListeners(context.subject(), page);
    }

    /**
     * Allows null, empty and whitespace-only values; isBlank covers the latter two. For example,
     * "" and "   " pass, while any value with a visible character, such as "x", throws
     * CatalogUnsupportedOperationException, so the surrounding call never reaches its service.
     */
    private void checkAccessDelegation(String accessDelegation) {
        if (accessDelegation != null && !accessDelegation.isBlank()) {
            // The message names the HTTP header the value came from, so a REST client can see
            // which part of its request was refused.
            throw new CatalogUnsupportedOperationException(
                    "X-Iceberg-Access-Delegation is not supported"
            );
        }
    }
}
