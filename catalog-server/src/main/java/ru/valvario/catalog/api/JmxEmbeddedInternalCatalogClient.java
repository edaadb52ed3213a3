/*
 * Wraps an embedded catalog client so that its calls run inside per-operation stats holders before
 * reaching the real client. Each wrapped method fetches one holder from either the general API
 * stats or the Iceberg REST stats. It hands that holder the delegate call as a lambda or method
 * reference and returns whatever the holder's wrap returns. The delegate and both stats objects
 * are set once at construction. Switching identity builds a fresh wrapper around the delegate's
 * new client that reuses the same two stats objects. Only context, runAs and runAsBearerToken
 * reach the delegate directly; every other method goes through a stats holder.
 */
package ru.valvario.catalog.api;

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

import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.iceberg.InternalIcebergCatalogClient;
import ru.valvario.catalog.iceberg.LoadObjectResponse;
import ru.valvario.catalog.iceberg.rest.IcebergOptions;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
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
 * Implements both the general internal client interface and the Iceberg one, so one instance can
 * stand in for the embedded client wherever either interface is expected; routing through the
 * stats holders is the only thing it adds to the delegate's behaviour.
 */
public class JmxEmbeddedInternalCatalogClient
        implements InternalCatalogClient, InternalIcebergCatalogClient
{
    /**
     * The real client that does the work; every operation ends in a call on it, with the caller's
     * arguments forwarded unchanged and in the same order.
     */
    private final EmbeddedInternalCatalogClient delegate;
    /**
     * Supplies one holder per management operation through getters such as getCreatePrincipal; the
     * same instance is handed to every wrapper derived through runAs or runAsBearerToken, so all
     * of them add to one set of figures.
     */
    private final ApiStats apiStats;
    /**
     * Supplies holders for the restIceberg methods only, keeping Iceberg REST traffic apart from
     * management calls even where both kinds of call deal with the same namespaces, tables or
     * views.
     */
    private final IcebergApiStats icebergApiStats;

    /**
     * Stores its three arguments as given without checks; a null one surfaces only on the first
     * call that uses it, not here.
     */
    public JmxEmbeddedInternalCatalogClient(EmbeddedInternalCatalogClient delegate, ApiStats apiStats, IcebergApiStats icebergApiStats)
    {
        this.delegate = delegate;
        this.apiStats = apiStats;
        this.icebergApiStats = icebergApiStats;
    }

    /**
     * Reads the delegate's authentication context directly with no holder around it, so asking
     * which identity this client acts for is never recorded in either stats object.
     */
    public AuthenticationContext context()
    {
        return delegate.context();
    }

    /**
     * The return type is narrowed to this class so callers keep the wrapping after switching
     * identity. The delegate's new client is wrapped again with the same two stats objects.
     * Returning it unwrapped would let every later call skip the stats. The switch itself is not
     * recorded.
     */
    @Override
    public JmxEmbeddedInternalCatalogClient runAs(String subjectPrincipalName)
    {
        return new JmxEmbeddedInternalCatalogClient(delegate.runAs(subjectPrincipalName), apiStats, icebergApiStats);
    }

    /**
     * Works like runAs but the identity comes from a bearer token; the token goes to the delegate
     * untouched, and the resulting client is wrapped with the shared stats objects.
     */
    @Override
    public JmxEmbeddedInternalCatalogClient runAsBearerToken(String token)
    {
        return new JmxEmbeddedInternalCatalogClient(delegate.runAsBearerToken(token), apiStats, icebergApiStats);
    }

    @Override
    public ServerInfo info()
    {
        // Since info takes no arguments a method reference is enough; the caller receives exactly
        // what wrap returns, so the server info reaches the caller only if wrap passes the
        // supplier's value back.
        return apiStats.getInfo().wrap(delegate::info);
    }

    @Override
    public void createPrincipal(PrincipalCreateRequest request)
    {
        // Void operations hand wrap a lambda with no result, so the method has nothing to return;
        // the caller learns only whether the call completes, and how a thrown exception is treated
        // is decided inside wrap.
        apiStats.getCreatePrincipal().wrap(() -> delegate.createPrincipal(request));
    }

    @Override
    public void updatePrincipal(String principalName, PrincipalUpdateRequest request)
    {
        // The principal name and request are forwarded together; updates use a different getter
        // from creates and deletes, so each kind of change can be told apart in the figures.
        apiStats.getUpdatePrincipal().wrap(() -> delegate.updatePrincipal(principalName, request));
    }

    @Override
    public void deletePrincipal(String principalName)
    {
        apiStats.getDeletePrincipal().wrap(() -> delegate.deletePrincipal(principalName));
    }

    @Override
    public PrincipalInfo getPrincipal(String principalName)
    {
        // The result comes back through wrap unchanged; this class adds no caching, so each lookup
        // reaches the delegate.
        return apiStats.getGetPrincipal().wrap(() -> delegate.getPrincipal(principalName));
    }

    @Override
    public PrincipalListResponse listPrincipals(Optional<String> principalType, Optional<Boolean> active, ResultPage page)
    {
        // Both Optional filters and the page are forwarded as received; an empty Optional is
        // handed on as it is, so any default filtering is the delegate's choice.
        return apiStats.getListPrincipals().wrap(() -> delegate.listPrincipals(principalType, active, page));
    }

    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken()
    {
        return apiStats.getCreateTemporaryAccessToken().wrap(() -> delegate.createTemporaryAccessToken());
    }

    /**
     * Uses the same getter as the no-argument overload, so temporary tokens issued for the current
     * identity and for a named subject are recorded together rather than split.
     */
    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String subject)
    {
        return apiStats.getCreateTemporaryAccessToken().wrap(() -> delegate.createTemporaryAccessToken(subject));
    }

    @Override
    public AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request)
    {
        // Token creation with a full request uses its own getter, apart from the temporary-token
        // calls above.
        return apiStats.getCreateAccessToken().wrap(() -> delegate.createAccessToken(request));
    }

    @Override
    public void deleteAccessToken(String accessTokenId)
    {
        apiStats.getDeleteAccessToken().wrap(() -> delegate.deleteAccessToken(accessTokenId));
    }

    @Override
    public AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage resultPage)
    {
        // The optional principal filter and the page pass straight through; paging state is not
        // kept here between calls.
        return apiStats.getListAccessTokens().wrap(() -> delegate.listAccessTokens(principalName, resultPage));
    }

    @Override
    public UpdateResponse grantRole(GrantRoleRequest request)
    {
        // Role grants and revokes each take their own getter; both return the delegate's
        // UpdateResponse through wrap.
        return apiStats.getGrantRole().wrap(() -> delegate.grantRole(request));
    }

    @Override
    public UpdateResponse revokeRole(RevokeRoleRequest request)
    {
        return apiStats.getRevokeRole().wrap(() -> delegate.revokeRole(request));
    }

    @Override
    public RoleMembersResponse roleMembers(String roleName)
    {
        // Only the role name is forwarded; member lookup is recorded apart from the grant and
        // revoke calls that change membership.
        return apiStats.getRoleMembers().wrap(() -> delegate.roleMembers(roleName));
    }

    @Override
    public UpdateResponse grantPrivilege(GrantPrivilegeRequest request)
    {
        return apiStats.getGrantPrivilege().wrap(() -> delegate.grantPrivilege(request));
    }

    @Override
    public UpdateResponse revokePrivilege(RevokePrivilegeRequest request)
    {
        return apiStats.getRevokePrivilege().wrap(() -> delegate.revokePrivilege(request));
    }

    @Override
    public PrivilegeGrantsResponse principalPrivilegeGrants(String principal)
    {
        // Grants listed by principal and by securable use different getters, so the two directions
        // of lookup are counted separately.
        return apiStats.getPrincipalPrivilegeGrants().wrap(() -> delegate.principalPrivilegeGrants(principal));
    }

    @Override
    public PrivilegeGrantsResponse securablePrivilegeGrants(
            SecurablePrivilegeGrantsRequest securablePrivilegeGrantsRequest
    )
    {
        // The whole request object is forwarded rather than unpacked, so new request fields need
        // no change here.
        return apiStats.getSecurablePrivilegeGrants().wrap(() -> delegate.securablePrivilegeGrants(securablePrivilegeGrantsRequest));
    }

    @Override
    public UpdateResponse grantOwnership(GrantOwnershipRequest request)
    {
        // Ownership changes return an UpdateResponse like privilege grants, but go through their
        // own getter.
        return apiStats.getGrantOwnership().wrap(() -> delegate.grantOwnership(request));
    }

    @Override
    public SecurableTypesResponse securableTypes()
    {
        // Argument-free lookups such as this one pass a method reference instead of a lambda; the
        // call wrap receives behaves the same either way.
        return apiStats.getSecurableTypes().wrap(delegate::securableTypes);
    }

    @Override
    public PrivilegeTypesResponse privilegeTypes()
    {
        return apiStats.getPrivilegeTypes().wrap(delegate::privilegeTypes);
    }

    @Override
    public PrivilegedActionsResponse privilegedActions()
    {
        return apiStats.getPrivilegedActions().wrap(delegate::privilegedActions);
    }

    @Override
    public CheckAccessResponse checkAccess(CheckAccessRequest checkAccessRequest)
    {
        // Access checks are recorded like any other call, each one adding to the figures from
        // getCheckAccess.
        return apiStats.getCheckAccess().wrap(() -> delegate.checkAccess(checkAccessRequest));
    }

    @Override
    public void createFileSystem(FileSystemCreateRequest request)
    {
        // File system create, update and delete are void and differ only in the getter used and
        // the arguments forwarded.
        apiStats.getCreateFileSystem().wrap(() -> delegate.createFileSystem(request));
    }

    @Override
    public void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request)
    {
        apiStats.getUpdateFileSystem().wrap(() -> delegate.updateFileSystem(fileSystemName, request));
    }

    @Override
    public void deleteFileSystem(String fileSystemName)
    {
        apiStats.getDeleteFileSystem().wrap(() -> delegate.deleteFileSystem(fileSystemName));
    }

    @Override
    public FileSystemInfo getFileSystem(String fileSystemName)
    {
        return apiStats.getGetFileSystem().wrap(() -> delegate.getFileSystem(fileSystemName));
    }

    @Override
    public FileSystemListResponse listFileSystems(ResultPage page)
    {
        return apiStats.getListFileSystems().wrap(() -> delegate.listFileSystems(page));
    }

    @Override
    public FileSystemCheckResponse checkFileSystem(String fileSystemName)
    {
        // The check call takes only the name, like getFileSystem, but is recorded under its own
        // getter so checks and plain reads stay apart.
        return apiStats.getCheckFileSystem().wrap(() -> delegate.checkFileSystem(fileSystemName));
    }

    @Override
    public void createIcebergCatalog(IcebergCatalogCreateRequest request)
    {
        // Catalog management follows the same pattern as file systems, one getter per operation on
        // apiStats.
        apiStats.getCreateIcebergCatalog().wrap(() -> delegate.createIcebergCatalog(request));
    }

    @Override
    public void updateIcebergCatalog(String catalogName, IcebergCatalogUpdateRequest request)
    {
        apiStats.getUpdateIcebergCatalog().wrap(() -> delegate.updateIcebergCatalog(catalogName, request));
    }

    @Override
    public void deleteIcebergCatalog(String catalogName)
    {
        apiStats.getDeleteIcebergCatalog().wrap(() -> delegate.deleteIcebergCatalog(catalogName));
    }

    @Override
    public IcebergCatalogInfo getIcebergCatalog(String catalogName)
    {
        return apiStats.getGetIcebergCatalog().wrap(() -> delegate.getIcebergCatalog(catalogName));
    }

    @Override
    public IcebergCatalogListResponse listIcebergCatalogs(ResultPage page)
    {
        return apiStats.getListIcebergCatalogs().wrap(() -> delegate.listIcebergCatalogs(page));
    }

    @Override
    public IcebergCatalogCheckResponse checkIcebergCatalog(String catalogName)
    {
        // Catalog checks are recorded apart from catalog reads, as with file systems.
        return apiStats.getCheckIcebergCatalog().wrap(() -> delegate.checkIcebergCatalog(catalogName));
    }

    @Override
    public IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespaceName)
    {
        // Management-side namespace lookups go to apiStats; the REST namespace operations further
        // down use icebergApiStats instead, so the same namespace can appear in both stats
        // objects.
        return apiStats.getGetIcebergNamespace().wrap(() -> delegate.getIcebergNamespace(catalogName, namespaceName));
    }

    @Override
    public IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> catalogName, ResultPage page)
    {
        // An empty catalog name is forwarded as an empty Optional, leaving to the delegate whether
        // that means all catalogs.
        return apiStats.getListIcebergNamespaces().wrap(() -> delegate.listIcebergNamespaces(catalogName, page));
    }

    @Override
    public IcebergObjectInfo getIcebergObject(String catalogName, String namespaceName, String objectName)
    {
        // The block-bodied lambda with an explicit return behaves the same as the expression
        // lambdas used elsewhere; only the layout differs.
        return apiStats.getGetIcebergObject().wrap(() -> {
            return delegate.getIcebergObject(catalogName, namespaceName, objectName);
        });
    }

    @Override
    public IcebergObjectMaintenanceSummary getIcebergObjectMaintenanceSummary(String catalogName, String namespaceName, String objectName)
    {
        // Maintenance summaries for an object are recorded apart from reading the object itself.
        return apiStats.getGetIcebergObjectMaintenanceSummary().wrap(() -> {
            return delegate.getIcebergObjectMaintenanceSummary(catalogName, namespaceName, objectName);
        });
    }

    @Override
    public IcebergObjectListResponse listIcebergObjects(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<String> objectType,
            ResultPage page
    )
    {
        // All three optional filters and the page are forwarded in order; this method combines
        // none of them.
        return apiStats.getListIcebergObjects().wrap(() -> delegate.listIcebergObjects(catalogName, namespaceName, objectType, page));
    }

    @Override
    public IcebergObjectListResponse searchIcebergObjects(String search, Optional<String> objectType, ResultPage page)
    {
        // The search string is forwarded as received, with no trimming, lowercasing or null check
        // here.
        return apiStats.getSearchIcebergObjects().wrap(() -> delegate.searchIcebergObjects(search, objectType, page));
    }

    @Override
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(String catalogName, IcebergMaterializedViewForRewriteListRequest request)
    {
        // Although this deals with Iceberg views, it belongs to the management API and is recorded
        // in apiStats, not icebergApiStats.
        return apiStats.getListMaterializedViewsForRewrite().wrap(() -> {
            return delegate.listMaterializedViewsForRewrite(catalogName, request);
        });
    }

    @Override
    public IcebergCteTableForReuseResponse getCteTableForReuse(String catalogName, IcebergCteTableForReuseRequest request)
    {
        // Also recorded in apiStats; the catalog name and request pass to the delegate unchanged.
        return apiStats.getGetCteTableForReuse().wrap(() -> {
            return delegate.getCteTableForReuse(catalogName, request);
        });
    }

    @Override
    public ConfigResponse restIcebergGetConfig(String catalogName)
    {
        // From here the restIceberg methods draw their holders from icebergApiStats, each keyed by
        // the REST operation it serves.
        return icebergApiStats.getGetConfig().wrap(() -> {
            return delegate.restIcebergGetConfig(catalogName);
        });
    }

    @Override
    public CreateNamespaceResponse restIcebergCreateNamespace(String catalogName, CreateNamespaceRequest request)
    {
        return icebergApiStats.getCreateNamespace().wrap(() -> {
            return delegate.restIcebergCreateNamespace(catalogName, request);
        });
    }

    @Override
    public UpdateNamespacePropertiesResponse restIcebergUpdateNamespaceProperties(String catalogName, Namespace namespace, UpdateNamespacePropertiesRequest request)
    {
        // The Namespace object is forwarded as given; no conversion to or from a string name
        // happens in this class.
        return icebergApiStats.getUpdateNamespaceProperties().wrap(() -> {
            return delegate.restIcebergUpdateNamespaceProperties(catalogName, namespace, request);
        });
    }

    @Override
    public void restIcebergDropNamespace(String catalogName, Namespace namespace)
    {
        // Void REST operations wrap a block lambda without a result, the same shape as the void
        // management calls.
        icebergApiStats.getDropNamespace().wrap(() -> {
            delegate.restIcebergDropNamespace(catalogName, namespace);
        });
    }

    @Override
    public void restIcebergNamespaceExists(String catalogName, Namespace namespace)
    {
        // Returns nothing, so the only outcome a caller sees is whether the call completes
        // normally; the delegate decides what a missing namespace does.
        icebergApiStats.getNamespaceExists().wrap(() -> {
            delegate.restIcebergNamespaceExists(catalogName, namespace);
        });
    }

    @Override
    public GetNamespaceResponse restIcebergLoadNamespaceMetadata(String catalogName, Namespace namespace)
    {
        return icebergApiStats.getLoadNamespaceMetadata().wrap(() -> {
            return delegate.restIcebergLoadNamespaceMetadata(catalogName, namespace);
        });
    }

    @Override
    public ListNamespacesResponse restIcebergListNamespaces(String catalogName, Optional<Namespace> parentNamespace, ResultPage page)
    {
        // An empty parent namespace is passed on as empty, so whether that lists top-level
        // namespaces is up to the delegate.
        return icebergApiStats.getListNamespaces().wrap(() -> {
            return delegate.restIcebergListNamespaces(catalogName, parentNamespace, page);
        });
    }

    @Override
    public LoadTableResponse restIcebergCreateTable(String catalogName, Namespace namespace, CreateTableRequest request, String accessDelegationMode, IcebergOptions icebergOptions)
    {
        // The access delegation mode and Iceberg options pass through untouched; they do not
        // affect which holder is used.
        return icebergApiStats.getCreateTable().wrap(() -> {
            return delegate.restIcebergCreateTable(catalogName, namespace, request, accessDelegationMode, icebergOptions);
        });
    }

    @Override
    public LoadTableResponse restIcebergRegisterTable(String catalogName, Namespace namespace, RegisterTableRequest request, IcebergOptions icebergOptions)
    {
        // Registering an existing table is recorded under its own getter, apart from createTable,
        // although both return a LoadTableResponse.
        return icebergApiStats.getRegisterTable().wrap(() -> {
            return delegate.restIcebergRegisterTable(catalogName, namespace, request, icebergOptions);
        });
    }

    @Override
    public LoadTableResponse restIcebergUpdateTable(String catalogName, Namespace namespace, String tableName, UpdateTableRequest request, IcebergOptions icebergOptions)
    {
        // Table updates are recorded under UpdateTable; view replacement below uses the same
        // request type but a different holder.
        return icebergApiStats.getUpdateTable().wrap(() -> {
            return delegate.restIcebergUpdateTable(catalogName, namespace, tableName, request, icebergOptions);
        });
    }

    @Override
    public void restIcebergRenameTable(String catalogName, RenameTableRequest request)
    {
        // Renames carry both source and target inside the request, so only the catalog name
        // travels beside it.
        icebergApiStats.getRenameTable().wrap(() -> {
            delegate.restIcebergRenameTable(catalogName, request);
        });
    }

    @Override
    public void restIcebergDropTable(String catalogName, Namespace namespace, String tableName, boolean purgeRequested, IcebergOptions icebergOptions)
    {
        // The purge flag is forwarded as received, so drops with and without purge add to the same
        // DropTable figures.
        icebergApiStats.getDropTable().wrap(() -> {
            delegate.restIcebergDropTable(catalogName, namespace, tableName, purgeRequested, icebergOptions);
        });
    }

    @Override
    public LoadTableResponse restIcebergLoadTable(String catalogName, Namespace namespace, String tableName, String snapshotsStr, String accessDelegationMode, IcebergOptions icebergOptions)
    {
        // The snapshots string is passed on raw; any parsing of it happens in the delegate.
        return icebergApiStats.getLoadTable().wrap(() -> {
            return delegate.restIcebergLoadTable(catalogName, namespace, tableName, snapshotsStr, accessDelegationMode, icebergOptions);
        });
    }

    @Override
    public void restIcebergTableExists(String catalogName, Namespace namespace, String tableName)
    {
        // Like the namespace check, the outcome shows only as whether the call completes.
        icebergApiStats.getTableExists().wrap(() -> {
            delegate.restIcebergTableExists(catalogName, namespace, tableName);
        });
    }

    @Override
    public ListTablesResponse restIcebergListTables(String catalogName, Namespace namespace, ResultPage page)
    {
        // Table listing uses the namespace and page as given; no paging state is kept here.
        return icebergApiStats.getListTables().wrap(() -> {
            return delegate.restIcebergListTables(catalogName, namespace, page);
        });
    }

    @Override
    public LoadViewResponse restIcebergCreateView(String catalogName, Namespace namespace, CreateViewRequest request, IcebergOptions icebergOptions)
    {
        // View creation has its own holder, apart from createTable.
        return icebergApiStats.getCreateView().wrap(() -> {
            return delegate.restIcebergCreateView(catalogName, namespace, request, icebergOptions);
        });
    }

    @Override
    public LoadViewResponse restIcebergReplaceView(String catalogName, Namespace namespace, String viewName, UpdateTableRequest request, IcebergOptions icebergOptions)
    {
        // Counted under ReplaceView, apart from UpdateTable, even though the request type is
        // UpdateTableRequest.
        return icebergApiStats.getReplaceView().wrap(() -> {
            return delegate.restIcebergReplaceView(catalogName, namespace, viewName, request, icebergOptions);
        });
    }

    @Override
    public void restIcebergRenameView(String catalogName, RenameTableRequest request)
    {
        // Takes a RenameTableRequest, yet is recorded under RenameView, so view and table renames
        // stay apart.
        icebergApiStats.getRenameView().wrap(() -> {
            delegate.restIcebergRenameView(catalogName, request);
        });
    }

    @Override
    public void restIcebergDropView(String catalogName, Namespace namespace, String viewName, IcebergOptions icebergOptions)
    {
        // View drops take no purge flag, unlike table drops, and use their own holder.
        icebergApiStats.getDropView().wrap(() -> {
            delegate.restIcebergDropView(catalogName, namespace, viewName, icebergOptions);
        });
    }

    @Override
    public LoadViewResponse restIcebergLoadView(String catalogName, Namespace namespace, String viewName, IcebergOptions icebergOptions)
    {
        // View loads are recorded apart from table loads and from the generic loadObject below.
        return icebergApiStats.getLoadView().wrap(() -> {
            return delegate.restIcebergLoadView(catalogName, namespace, viewName, icebergOptions);
        });
    }

    @Override
    public void restIcebergViewExists(String catalogName, Namespace namespace, String viewName)
    {
        // Void like the other existence checks; the caller sees only normal completion or not.
        icebergApiStats.getViewExists().wrap(() -> {
            delegate.restIcebergViewExists(catalogName, namespace, viewName);
        });
    }

    @Override
    public ListTablesResponse restIcebergListViews(String catalogName, Namespace namespace, ResultPage page)
    {
        // Returns a ListTablesResponse but is recorded under ListViews, so view listings are not
        // mixed into table listing figures.
        return icebergApiStats.getListViews().wrap(() -> {
            return delegate.restIcebergListViews(catalogName, namespace, page);
        });
    }

    @Override
    public LoadObjectResponse restIcebergLoadObject(String catalogName, Namespace namespace, String objectName, String snapshotsStr, String accessDelegationMode , IcebergOptions icebergOptions) {
        // The generic object load has its own holder, apart from LoadTable and LoadView, even
        // though its arguments mirror loadTable.
        return icebergApiStats.getLoadObject().wrap(() -> {
            return delegate.restIcebergLoadObject(catalogName, namespace, objectName, snapshotsStr, accessDelegationMode, icebergOptions);
        });
    }

    @Override
    public MaintenanceOperationStartResponse startMaintenanceOperation(MaintenanceOperationStartRequest request)
    {
        // Maintenance operations return to apiStats; starting one yields the delegate's start
        // response through wrap.
        return apiStats.getStartMaintenanceOperation().wrap(() -> delegate.startMaintenanceOperation(request));
    }

    @Override
    public MaintenanceOperationInfo getMaintenanceOperation(UUID operationId)
    {
        // Operations are looked up by UUID, forwarded as given.
        return apiStats.getGetMaintenanceOperation().wrap(() -> delegate.getMaintenanceOperation(operationId));
    }

    @Override
    public MaintenanceOperationListResponse listMaintenanceOperations(ResultPage resultPage, Optional<Map<String, Object>> filter)
    {
        // The optional filter map is forwarded untouched; its keys and values mean whatever the
        // delegate gives them.
        return apiStats.getListMaintenanceOperations().wrap(() -> delegate.listMaintenanceOperations(resultPage, filter));
    }

    @Override
    public void cancelMaintenanceOperation(UUID operationId)
    {
        // Cancelling is void and recorded apart from starting, so the two can be compared in the
        // figures.
        apiStats.getCancelMaintenanceOperation().wrap(() -> delegate.cancelMaintenanceOperation(operationId));
    }

    @Override
    public void createMaintenanceJob(MaintenanceJobCreateRequest request)
    {
        apiStats.getCreateMaintenanceJob().wrap(() -> delegate.createMaintenanceJob(request));
    }

    @Override
    public void updateMaintenanceJob(String jobName, MaintenanceJobUpdateRequest request)
    {
        // Maintenance jobs follow the create, update, delete, get and list pattern, each with its
        // own getter.
        apiStats.getUpdateMaintenanceJob().wrap(() -> delegate.updateMaintenanceJob(jobName, request));
    }

    @Override
    public void deleteMaintenanceJob(String jobName)
    {
        apiStats.getDeleteMaintenanceJob().wrap(() -> delegate.deleteMaintenanceJob(jobName));
    }

    @Override
    public MaintenanceJobInfo getMaintenanceJob(String jobName)
    {
        return apiStats.getGetMaintenanceJob().wrap(() -> delegate.getMaintenanceJob(jobName));
    }

    @Override
    public MaintenanceJobListResponse listMaintenanceJobs(ResultPage resultPage, Optional<Map<String, Object>> filter)
    {
        // The page and optional filter map pass straight through, as for operations.
        return apiStats.getListMaintenanceJobs().wrap(() -> delegate.listMaintenanceJobs(resultPage, filter));
    }

    @Override
    public void createMaintenancePolicy(MaintenancePolicyCreateRequest request)
    {
        apiStats.getCreateMaintenancePolicy().wrap(() -> delegate.createMaintenancePolicy(request));
    }

    @Override
    public void updateMaintenancePolicy(String policyName, MaintenancePolicyUpdateRequest request)
    {
        // Policies are addressed by name; the update request is forwarded whole.
        apiStats.getUpdateMaintenancePolicy().wrap(() -> delegate.updateMaintenancePolicy(policyName, request));
    }

    @Override
    public void deleteMaintenancePolicy(String policyName)
    {
        apiStats.getDeleteMaintenancePolicy().wrap(() -> delegate.deleteMaintenancePolicy(policyName));
    }

    @Override
    public MaintenancePolicyInfo getMaintenancePolicy(String policyName)
    {
        return apiStats.getGetMaintenancePolicy().wrap(() -> delegate.getMaintenancePolicy(policyName));
    }

    @Override
    public MaintenancePolicyListResponse listMaintenancePolicies(ResultPage resultPage)
    {
        return apiStats.getListMaintenancePolicies().wrap(() -> delegate.listMaintenancePolicies(resultPage));
    }

    @Override
    public MaintenanceTriggerConditionValidationResponse validateMaintenanceTriggerCondition(MaintenanceTriggerConditionValidationRequest request)
    {
        // Validation returns the delegate's verdict as a response object rather than throwing from
        // here.
        return apiStats.getValidateMaintenanceTriggerCondition().wrap(() -> delegate.validateMaintenanceTriggerCondition(request));
    }

    @Override
    public MaintenanceTriggerTestResponse testMaintenanceTriggerEvaluation(MaintenanceTriggerTestRequest request)
    {
        // Trigger test runs are recorded apart from validation, though both take a request and
        // return a response.
        return apiStats.getTestMaintenanceTriggerEvaluation().wrap(() -> delegate.testMaintenanceTriggerEvaluation(request));
    }

    @Override
    public void addMaintenancePolicyRule(String policyName, MaintenancePolicyRuleAddRequest request)
    {
        // Rules belong to a policy, so every rule call forwards the policy name alongside its own
        // arguments.
        apiStats.getAddMaintenancePolicyRule().wrap(() -> delegate.addMaintenancePolicyRule(policyName, request));
    }

    @Override
    public void updateMaintenancePolicyRule(String policyName, UUID policyRuleId, MaintenancePolicyRuleUpdateRequest request)
    {
        // A rule is picked by policy name plus rule UUID; both pass to the delegate in that order.
        apiStats.getUpdateMaintenancePolicyRule().wrap(() -> delegate.updateMaintenancePolicyRule(policyName, policyRuleId, request));
    }

    @Override
    public void deleteMaintenancePolicyRule(String policyName, UUID policyRuleId)
    {
        apiStats.getDeleteMaintenancePolicyRule().wrap(() -> delegate.deleteMaintenancePolicyRule(policyName, policyRuleId));
    }

    @Override
    public MaintenancePolicyRuleInfo getMaintenancePolicyRule(String policyName, UUID policyRuleId)
    {
        return apiStats.getGetMaintenancePolicyRule().wrap(() -> delegate.getMaintenancePolicyRule(policyName, policyRuleId));
    }

    @Override
    public MaintenancePolicyRuleListResponse listMaintenancePolicyRules(String policyName, ResultPage resultPage)
    {
        return apiStats.getListMaintenancePolicyRules().wrap(() -> delegate.listMaintenancePolicyRules(policyName, resultPage));
    }

    @Override
    public MaintenancePolicyEvaluationLogResponse listPolicyEvaluationLog(String policyName, Optional<UUID> policyRuleId, ResultPage resultPage)
    {
        // An empty rule id is forwarded as empty, leaving to the delegate whether the log covers
        // all rules of the policy.
        return apiStats.getListPolicyEvaluationLog().wrap(() -> delegate.listPolicyEvaluationLog(policyName, policyRuleId, resultPage));
    }

    @Override
    public MaintenancePolicyEvaluationLogResponse listIcebergObjectEvaluationLog(String catalogName, String namespaceName, String objectName, Optional<UUID> policyRuleId, ResultPage resultPage)
    {
        // Object-level evaluation logs take the catalog, namespace and object names plus the same
        // optional rule filter.
        return apiStats.getListIcebergObjectEvaluationLog().wrap(() -> delegate.listIcebergObjectEvaluationLog(catalogName, namespaceName, objectName, policyRuleId, resultPage));
    }

    @Override
    public MaintenanceOperationListResponse listIcebergObjectOperations(String catalogName, String namespaceName, String objectName, Optional<UUID> policyRuleId, ResultPage resultPage)
    {
        // Returns the same response type as listMaintenanceOperations, but is recorded under its
        // own getter for object-scoped listings.
        return apiStats.getListIcebergObjectOperations().wrap(() -> delegate.listIcebergObjectOperations(catalogName, namespaceName, objectName, policyRuleId, resultPage));
    }

    @Override
    public MaintenancePolicyEvaluationLogItem getMaintenancePolicyEvaluationLogItem(UUID evaluationLogItemId)
    {
        // A single log entry is fetched by UUID alone, with no policy name needed.
        return apiStats.getGetMaintenancePolicyEvaluationLogItem().wrap(() -> delegate.getMaintenancePolicyEvaluationLogItem(evaluationLogItemId));
    }

    @Override
    public void createComputeEngine(ComputeEngineCreateRequest request)
    {
        // Compute engine calls follow the same per-operation getter pattern.
        apiStats.getCreateComputeEngine().wrap(() -> delegate.createComputeEngine(request));
    }

    @Override
    public ComputeEngineCheckResponse checkComputeEngine(String computeEngineName)
    {
        // Checks are recorded apart from reads, as for file systems and catalogs.
        return apiStats.getCheckComputeEngine().wrap(() -> delegate.checkComputeEngine(computeEngineName));
    }

    @Override
    public ComputeEngineInfo getComputeEngine(String computeEngineName)
    {
        return apiStats.getGetComputeEngine().wrap(() -> delegate.getComputeEngine(computeEngineName));
    }

    @Override
    public ComputeEngineListResponse listComputeEngines(ResultPage page)
    {
        return apiStats.getListComputeEngines().wrap(() -> delegate.listComputeEngines(page));
    }

    @Override
    public void updateComputeEngine(String computeEngineName, ComputeEngineUpdateRequest request)
    {
        apiStats.getUpdateComputeEngine().wrap(() -> delegate.updateComputeEngine(computeEngineName, request));
    }

    @Override
    public void deleteComputeEngine(String computeEngineName)
    {
        apiStats.getDeleteComputeEngine().wrap(() -> delegate.deleteComputeEngine(computeEngineName));
    }

    @Override
    public void createObjectGroup(ObjectGroupCreateRequest request)
    {
        // Object groups use one getter per operation, including for their items.
        apiStats.getCreateObjectGroup().wrap(() -> delegate.createObjectGroup(request));
    }

    @Override
    public void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request)
    {
        apiStats.getUpdateObjectGroup().wrap(() -> delegate.updateObjectGroup(objectGroupName, request));
    }

    @Override
    public void deleteObjectGroup(String objectGroupName)
    {
        apiStats.getDeleteObjectGroup().wrap(() -> delegate.deleteObjectGroup(objectGroupName));
    }

    @Override
    public ObjectGroupInfo getObjectGroup(String objectGroupName)
    {
        return apiStats.getGetObjectGroup().wrap(() -> delegate.getObjectGroup(objectGroupName));
    }

    @Override
    public ObjectGroupListResponse listObjectGroups(ResultPage page)
    {
        return apiStats.getListObjectGroups().wrap(() -> delegate.listObjectGroups(page));
    }

    @Override
    public ObjectGroupObjectListResponse listObjectGroupObjects(String objectGroupName, Optional<UUID> itemId, Optional<String> objectType, ResultPage page)
    {
        // The optional item id and object type are forwarded as received; empty values are not
        // replaced here.
        return apiStats.getListObjectGroupObjects().wrap(() -> delegate.listObjectGroupObjects(objectGroupName, itemId, objectType, page));
    }

    @Override
    public ObjectGroupObjectListResponse searchObjectGroupObjects(String objectGroupName, String search, Optional<String> objectType, ResultPage page)
    {
        // The search string goes to the delegate unchanged, as with searchIcebergObjects.
        return apiStats.getSearchObjectGroupObjects().wrap(() -> delegate.searchObjectGroupObjects(objectGroupName, search, objectType, page));
    }

    @Override
    public void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request)
    {
        apiStats.getAddObjectGroupItem().wrap(() -> delegate.addObjectGroupItem(objectGroupName, request));
    }

    @Override
    public void deleteObjectGroupItem(String objectGroupName, UUID itemId)
    {
        // An item is removed by group name plus item UUID.
        apiStats.getDeleteObjectGroupItem().wrap(() -> delegate.deleteObjectGroupItem(objectGroupName, itemId));
    }

    @Override
    public ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page)
    {
        return apiStats.getListObjectGroupItems().wrap(() -> delegate.listObjectGroupItems(objectGroupName, page));
    }

    @Override
    public LocaleListResponse listLocales()
    {
        // Locale listing takes no arguments and uses a method reference.
        return apiStats.getListLocales().wrap(delegate::listLocales);
    }

    @Override
    public LabelListResponse listLabels(Locale locale)
    {
        // The Locale object is forwarded as given; null handling is left to the delegate.
        return apiStats.getListLabels().wrap(() -> delegate.listLabels(locale));
    }

    @Override
    public void createSecurityProvider(SecurityProviderCreateRequest request)
    {
        // Security provider creation is void, while the update below returns an UpdateResponse.
        apiStats.getCreateSecurityProvider().wrap(() -> delegate.createSecurityProvider(request));
    }

    @Override
    public UpdateResponse updateSecurityProvider(String securityProviderName, SecurityProviderUpdateRequest request)
    {
        // Unlike most updates here, this one returns the delegate's UpdateResponse to the caller
        // through wrap.
        return apiStats.getUpdateSecurityProvider().wrap(() -> delegate.updateSecurityProvider(securityProviderName, request));
    }

    @Override
    public void deleteSecurityProvider(String securityProviderName)
    {
        apiStats.getDeleteSecurityProvider().wrap(() -> delegate.deleteSecurityProvider(securityProviderName));
    }

    @Override
    public SecurityProviderCheckResponse checkSecurityProvider(String securityProviderName)
    {
        // Provider checks have their own getter, apart from reads.
        return apiStats.getCheckSecurityProvider().wrap(() -> delegate.checkSecurityProvider(securityProviderName));
    }

    @Override
    public SecurityProviderInfo getSecurityProvider(String securityProviderName)
    {
        return apiStats.getGetSecurityProvider().wrap(() -> delegate.getSecurityProvider(securityProviderName));
    }

    @Override
    public SecurityProviderListResponse listSecurityProviders(ResultPage page)
    {
        return apiStats.getListSecurityProviders().wrap(() -> delegate.listSecurityProviders(page));
    }

    @Override
    public PluginMetadataListResponse listPluginsMetadata(PluginCategory pluginCategory)
    {
        // The plugin category selects which metadata the delegate lists; it does not change which
        // holder is used.
        return apiStats.getListPluginsMetadata().wrap(() -> delegate.listPluginsMetadata(pluginCategory));
    }

    @Override
    public void createEventListener(EventListenerCreateRequest request)
    {
        // Event listener calls mirror security providers: create and delete are void, update
        // returns a response.
        apiStats.getCreateEventListener().wrap(() -> delegate.createEventListener(request));
    }

    @Override
    public UpdateResponse updateEventListener(String eventListenerName, EventListenerUpdateRequest request)
    {
        // The listener name and update request are forwarded together; the response comes back
        // through wrap.
        return apiStats.getUpdateEventListener().wrap(() -> delegate.updateEventListener(eventListenerName, request));
    }

    @Override
    public void deleteEventListener(String eventListenerName)
    {
        apiStats.getDeleteEventListener().wrap(() -> delegate.deleteEventListener(eventListenerName));
    }

    @Override
    public EventListenerInfo getEventListener(String eventListenerName)
    {
        return apiStats.getGetEventListener().wrap(() -> delegate.getEventListener(eventListenerName));
    }

    @Override
    public EventListenerListResponse listEventListeners(ResultPage page)
    {
        // Listing passes the page straight through, like the other list calls.
        return apiStats.getListEventListeners().wrap(() -> delegate.listEventListeners(page));
    }
}
