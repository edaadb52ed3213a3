/*
 * Puts a per-operation stat object in front of each call on an EmbeddedInternalCatalogClient.
 * Every method except context() and runAs fetches its entry from apiStats or icebergApiStats
 * through a getter named after the operation. It then hands wrap a lambda or method reference that
 * calls the delegate method of the same name with the same arguments in the same order, and
 * returns what wrap yields. The restIceberg protocol methods use icebergApiStats, while the
 * administrative, maintenance and Iceberg browsing methods use apiStats. Clients made through
 * runAs share both stats holders, and no state exists beyond the three final fields set in the
 * constructor.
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
 * Implements both client interfaces over one delegate, so a caller holding either interface type
 * reaches the same embedded client and the same stats holders. A new abstract operation on either
 * interface needs a forwarding method here with its own stat getter, or this class stops
 * compiling, unless the interface supplies a default body.
 */
public class JmxEmbeddedInternalCatalogClient
        implements InternalCatalogClient, InternalIcebergCatalogClient
{
    /**
     * Typed as the concrete embedded client rather than an interface, so runAs can pass the
     * delegate's own runAs result straight back into this constructor.
     */
    private final EmbeddedInternalCatalogClient delegate;
    /**
     * Supplies one entry per administrative operation, read through getters such as
     * getCreatePrincipal, and is shared unchanged with every client built by runAs.
     */
    private final ApiStats apiStats;
    /**
     * Kept apart from apiStats so that Iceberg REST protocol calls use their own entries, even
     * where an administrative call does similar work, such as listIcebergNamespaces beside
     * restIcebergListNamespaces.
     */
    private final IcebergApiStats icebergApiStats;

    /**
     * Stores the three collaborators as given, with no null checks, so a null argument shows up
     * only as a NullPointerException the first time a method uses that field.
     */
    public JmxEmbeddedInternalCatalogClient(
            EmbeddedInternalCatalogClient delegate,
            ApiStats apiStats,
            IcebergApiStats icebergApiStats
    ) {
        this.delegate = delegate;
        this.apiStats = apiStats;
        this.icebergApiStats = icebergApiStats;
    }

    /**
     * Goes straight to the delegate without any stat entry, so reading the authentication context
     * never passes through wrap.
     */
    public AuthenticationContext context()
    {
        return delegate.context();
    }

    /**
     * Wraps the delegate's impersonating client in a new instance that reuses the same apiStats
     * and icebergApiStats objects. Calls made as subjectPrincipalName therefore land in the same
     * entries as calls made as the original principal. This instance is left unchanged. Returning
     * the delegate's runAs result without wrapping would give callers a client whose calls skip
     * wrap entirely.
     */
    @Override
    public JmxEmbeddedInternalCatalogClient runAs(String subjectPrincipalName)
    {
        return new JmxEmbeddedInternalCatalogClient(delegate.runAs(subjectPrincipalName), apiStats, icebergApiStats);
    }

    @Override
    public ServerInfo info()
    {
        // info takes no arguments, so the method reference delegate::info serves as the work
        // handed to wrap. The server info returned is whatever wrap gives back from that call.
        return apiStats.getInfo().wrap(delegate::info);
    }

    @Override
    public void createPrincipal(PrincipalCreateRequest request)
    {
        // createPrincipal is void, so the lambda produces no value and this call resolves to a
        // form of wrap that accepts work with no result. Every void operation in the class follows
        // this shape. The value-returning ones pass an expression lambda or method reference and
        // return wrap's result.
        apiStats.getCreatePrincipal().wrap(() -> {
            delegate.createPrincipal(request);
        });
    }

    @Override
    public void updatePrincipal(String principalName, PrincipalUpdateRequest request)
    {
        apiStats.getUpdatePrincipal().wrap(() -> {
            delegate.updatePrincipal(principalName, request);
        });
    }

    @Override
    public void deletePrincipal(String principalName)
    {
        apiStats.getDeletePrincipal().wrap(() -> {
            delegate.deletePrincipal(principalName);
        });
    }

    @Override
    public PrincipalInfo getPrincipal(String principalName)
    {
        // The lambda captures principalName and leaves the delegate call to wrap, so the lookup
        // runs under the getGetPrincipal entry. This method adds no check of its own.
        return apiStats.getGetPrincipal().wrap(() -> delegate.getPrincipal(principalName));
    }

    @Override
    public PrincipalListResponse listPrincipals(
            Optional<String> principalType,
            Optional<Boolean> active,
            ResultPage page
    ) {
        // Both Optionals and the page reach the delegate exactly as received. An empty
        // principalType or active filter stays empty, and no default page is filled in here.
        return apiStats.getListPrincipals().wrap(() -> delegate.listPrincipals(principalType, active, page));
    }

    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken()
    {
        // Issues a token for the current principal. It shares its stat entry with the overload
        // that takes a subject.
        return apiStats.getCreateTemporaryAccessToken().wrap(() -> delegate.createTemporaryAccessToken());
    }

    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String subject)
    {
        // Uses the same getCreateTemporaryAccessToken entry as the no-argument overload, so the
        // entry does not tell tokens for the caller apart from tokens for a named subject.
        return apiStats.getCreateTemporaryAccessToken().wrap(() -> delegate.createTemporaryAccessToken(subject));
    }

    @Override
    public AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request)
    {
        return apiStats.getCreateAccessToken().wrap(() -> delegate.createAccessToken(request));
    }

    @Override
    public void deleteAccessToken(String accessTokenId)
    {
        // The token is named only by its id string. The id is forwarded as given, and this wrapper
        // never checks it.
        apiStats.getDeleteAccessToken().wrap(() -> {
            delegate.deleteAccessToken(accessTokenId);
        });
    }

    @Override
    public AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage page)
    {
        // An empty principalName is passed on as empty rather than being replaced here by the
        // caller's own name. Any such defaulting is left to the delegate.
        return apiStats.getListAccessTokens().wrap(() -> delegate.listAccessTokens(principalName, page));
    }

    @Override
    public UpdateResponse grantRole(GrantRoleRequest request)
    {
        // Role grants and revokes return the delegate's UpdateResponse through wrap, unlike the
        // void create and delete methods for other resources.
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
        // The role name is forwarded unchecked, so an unknown role is handled entirely by the
        // delegate.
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
        // Grant queries run in two directions, by principal here and by securable in
        // securablePrivilegeGrants. Each direction has its own entry, so the two views of the same
        // grants stay apart.
        return apiStats.getPrincipalPrivilegeGrants().wrap(() -> delegate.principalPrivilegeGrants(principal));
    }

    @Override
    public PrivilegeGrantsResponse securablePrivilegeGrants(SecurablePrivilegeGrantsRequest request)
    {
        return apiStats.getSecurablePrivilegeGrants().wrap(() -> delegate.securablePrivilegeGrants(request));
    }

    @Override
    public UpdateResponse grantOwnership(GrantOwnershipRequest request)
    {
        return apiStats.getGrantOwnership().wrap(() -> delegate.grantOwnership(request));
    }

    @Override
    public SecurableTypesResponse securableTypes()
    {
        // securableTypes, privilegeTypes and privilegedActions take no arguments and, like info,
        // pass method references to wrap under separate entries.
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
    public CheckAccessResponse checkAccess(CheckAccessRequest request)
    {
        // An access check is itself wrapped under getCheckAccess, rather than being folded into
        // the entry of the operation it asks about.
        return apiStats.getCheckAccess().wrap(() -> delegate.checkAccess(request));
    }

    @Override
    public void createFileSystem(FileSystemCreateRequest request)
    {
        // File system create, update and delete are void and take the name either in the request
        // (create) or as a separate argument (update, delete). Each goes to its own entry.
        apiStats.getCreateFileSystem().wrap(() -> {
            delegate.createFileSystem(request);
        });
    }

    @Override
    public void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request)
    {
        apiStats.getUpdateFileSystem().wrap(() -> {
            delegate.updateFileSystem(fileSystemName, request);
        });
    }

    @Override
    public void deleteFileSystem(String fileSystemName)
    {
        apiStats.getDeleteFileSystem().wrap(() -> {
            delegate.deleteFileSystem(fileSystemName);
        });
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
        // The check call returns a response object, unlike the void create, update and delete
        // calls for the same resource, and it is kept in its own getCheckFileSystem entry.
        return apiStats.getCheckFileSystem().wrap(() -> delegate.checkFileSystem(fileSystemName));
    }

    @Override
    public void createIcebergCatalog(IcebergCatalogCreateRequest request)
    {
        // Iceberg catalog management follows the file system pattern: void create, update and
        // delete, plus get, list and check calls that return responses.
        apiStats.getCreateIcebergCatalog().wrap(() -> {
            delegate.createIcebergCatalog(request);
        });
    }

    @Override
    public void updateIcebergCatalog(String catalogName, IcebergCatalogUpdateRequest request)
    {
        apiStats.getUpdateIcebergCatalog().wrap(() -> {
            delegate.updateIcebergCatalog(catalogName, request);
        });
    }

    @Override
    public void deleteIcebergCatalog(String catalogName)
    {
        apiStats.getDeleteIcebergCatalog().wrap(() -> {
            delegate.deleteIcebergCatalog(catalogName);
        });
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
        return apiStats.getCheckIcebergCatalog().wrap(() -> delegate.checkIcebergCatalog(catalogName));
    }

    @Override
    public IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespaceName)
    {
        // These Iceberg browsing calls use apiStats despite their subject. This covers namespace
        // and object lookups, materialized views for rewrite and CTE reuse. Only the restIceberg
        // methods use icebergApiStats.
        return apiStats.getGetIcebergNamespace().wrap(() -> delegate.getIcebergNamespace(catalogName, namespaceName));
    }

    @Override
    public IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> catalogName, ResultPage page)
    {
        // An empty catalogName Optional is forwarded as empty, not narrowed to any catalog here.
        return apiStats.getListIcebergNamespaces().wrap(() -> delegate.listIcebergNamespaces(catalogName, page));
    }

    @Override
    public IcebergObjectInfo getIcebergObject(String catalogName, String namespaceName, String objectName)
    {
        return apiStats.getGetIcebergObject().wrap(() -> delegate.getIcebergObject(catalogName, namespaceName, objectName));
    }

    @Override
    public IcebergObjectListResponse listIcebergObjects(Optional<String> catalogName, Optional<String> namespaceName, Optional<String> objectType, ResultPage page)
    {
        // All three filters are Optional and reach the delegate unchanged, so any mix of empty and
        // present values is passed through as is.
        return apiStats.getListIcebergObjects().wrap(() -> delegate.listIcebergObjects(catalogName, namespaceName, objectType, page));
    }

    @Override
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(String catalogName, IcebergMaterializedViewForRewriteListRequest request)
    {
        // The catalog name travels beside the request object rather than inside it. Both are
        // forwarded in the same order to the delegate.
        return apiStats.getListMaterializedViewsForRewrite().wrap(() -> delegate.listMaterializedViewsForRewrite(catalogName, request));
    }

    @Override
    public IcebergCteTableForReuseResponse getCteTableForReuse(String catalogName, IcebergCteTableForReuseRequest request)
    {
        return apiStats.getGetCteTableForReuse().wrap(() -> delegate.getCteTableForReuse(catalogName, request));
    }

    @Override
    public ConfigResponse restIcebergGetConfig(String catalogName)
    {
        // The restIceberg methods take their entries from icebergApiStats. Their Iceberg library
        // request objects are handed to the delegate by reference, and this code makes no copy.
        return icebergApiStats.getGetConfig().wrap(() -> delegate.restIcebergGetConfig(catalogName));
    }

    @Override
    public CreateNamespaceResponse restIcebergCreateNamespace(String catalogName, CreateNamespaceRequest request)
    {
        return icebergApiStats.getCreateNamespace().wrap(() -> delegate.restIcebergCreateNamespace(catalogName, request));
    }

    @Override
    public UpdateNamespacePropertiesResponse restIcebergUpdateNamespaceProperties(String catalogName,
            Namespace namespace,
            UpdateNamespacePropertiesRequest request)
    {
        // The Namespace and the properties request are forwarded together. This wrapper does not
        // read which keys are set or removed.
        return icebergApiStats.getUpdateNamespaceProperties().wrap(() -> delegate.restIcebergUpdateNamespaceProperties(catalogName, namespace, request));
    }

    @Override
    public void restIcebergDropNamespace(String catalogName, Namespace namespace)
    {
        icebergApiStats.getDropNamespace().wrap(() -> {
            delegate.restIcebergDropNamespace(catalogName, namespace);
        });
    }

    @Override
    public void restIcebergNamespaceExists(String catalogName, Namespace namespace)
    {
        // Returns nothing, so a caller learns whether the namespace exists only from whether an
        // exception comes out of this call. The table and view existence checks below work the
        // same way.
        icebergApiStats.getNamespaceExists().wrap(() -> {
            delegate.restIcebergNamespaceExists(catalogName, namespace);
        });
    }

    @Override
    public GetNamespaceResponse restIcebergLoadNamespaceMetadata(String catalogName, Namespace namespace)
    {
        return icebergApiStats.getLoadNamespaceMetadata().wrap(() -> delegate.restIcebergLoadNamespaceMetadata(catalogName, namespace));
    }

    @Override
    public ListNamespacesResponse restIcebergListNamespaces(String catalogName,
            Optional<Namespace> parentNamespace,
            ResultPage page)
    {
        // An empty parentNamespace reaches the delegate as empty. This wrapper does not substitute
        // a root namespace.
        return icebergApiStats.getListNamespaces().wrap(() -> delegate.restIcebergListNamespaces(catalogName, parentNamespace, page));
    }

    @Override
    public LoadTableResponse restIcebergCreateTable(String catalogName,
            Namespace namespace,
            CreateTableRequest request,
            String accessDelegation,
            IcebergOptions icebergOptions)
    {
        // accessDelegation and icebergOptions are passed through without being read or validated
        // here. The same holds for every restIceberg method that takes them.
        return icebergApiStats.getCreateTable().wrap(() -> delegate.restIcebergCreateTable(catalogName, namespace, request, accessDelegation, icebergOptions));
    }

    @Override
    public LoadTableResponse restIcebergRegisterTable(String catalogName,
            Namespace namespace,
            RegisterTableRequest request,
            IcebergOptions icebergOptions)
    {
        // Registering a table takes no accessDelegation argument, unlike create and load, and it
        // has its own getRegisterTable entry.
        return icebergApiStats.getRegisterTable().wrap(() -> delegate.restIcebergRegisterTable(catalogName, namespace, request, icebergOptions));
    }

    @Override
    public LoadTableResponse restIcebergUpdateTable(String catalogName,
            Namespace namespace,
            String tableName,
            UpdateTableRequest request,
            IcebergOptions icebergOptions)
    {
        // The table name is a separate argument from the Namespace, and both are forwarded in the
        // order the delegate declares.
        return icebergApiStats.getUpdateTable().wrap(() -> delegate.restIcebergUpdateTable(catalogName, namespace, tableName, request, icebergOptions));
    }

    @Override
    public void restIcebergRenameTable(String catalogName, RenameTableRequest request)
    {
        icebergApiStats.getRenameTable().wrap(() -> {
            // Rename takes only the catalog and the request, because an Iceberg RenameTableRequest
            // carries both the source and destination identifiers.
            delegate.restIcebergRenameTable(catalogName, request);
        });
    }

    @Override
    public void restIcebergDropTable(String catalogName,
            Namespace namespace,
            String tableName,
            boolean purgeRequested,
            IcebergOptions icebergOptions)
    {
        icebergApiStats.getDropTable().wrap(() -> {
            // purgeRequested is forwarded as given. This wrapper neither defaults nor overrides
            // it, so any purge decision rests with the delegate.
            delegate.restIcebergDropTable(catalogName, namespace, tableName, purgeRequested, icebergOptions);
        });
    }

    @Override
    public LoadTableResponse restIcebergLoadTable(String catalogName,
            Namespace namespace,
            String tableName,
            String snapshots,
            String accessDelegation,
            IcebergOptions icebergOptions)
    {
        // The snapshots string is passed along with accessDelegation and icebergOptions without
        // interpretation, under the getLoadTable entry.
        return icebergApiStats.getLoadTable().wrap(() -> delegate.restIcebergLoadTable(catalogName, namespace, tableName, snapshots, accessDelegation, icebergOptions));
    }

    @Override
    public void restIcebergTableExists(String catalogName, Namespace namespace, String tableName)
    {
        icebergApiStats.getTableExists().wrap(() -> {
            delegate.restIcebergTableExists(catalogName, namespace, tableName);
        });
    }

    @Override
    public ListTablesResponse restIcebergListTables(String catalogName, Namespace namespace, ResultPage page)
    {
        return icebergApiStats.getListTables().wrap(() -> delegate.restIcebergListTables(catalogName, namespace, page));
    }

    @Override
    public LoadViewResponse restIcebergCreateView(String catalogName,
            Namespace namespace,
            CreateViewRequest request,
            IcebergOptions icebergOptions)
    {
        return icebergApiStats.getCreateView().wrap(() -> delegate.restIcebergCreateView(catalogName, namespace, request, icebergOptions));
    }

    @Override
    public LoadViewResponse restIcebergReplaceView(String catalogName,
            Namespace namespace,
            String viewName,
            UpdateTableRequest request,
            IcebergOptions icebergOptions)
    {
        // Replacing a view takes an UpdateTableRequest, the same request type as
        // restIcebergUpdateTable, but it runs under the separate getReplaceView entry.
        return icebergApiStats.getReplaceView().wrap(() -> delegate.restIcebergReplaceView(catalogName, namespace, viewName, request, icebergOptions));
    }

    @Override
    public void restIcebergRenameView(String catalogName, RenameTableRequest request)
    {
        icebergApiStats.getRenameView().wrap(() -> {
            // View rename reuses RenameTableRequest, as table rename does, but it has its own
            // getRenameView entry.
            delegate.restIcebergRenameView(catalogName, request);
        });
    }

    @Override
    public void restIcebergDropView(String catalogName, Namespace namespace, String viewName, IcebergOptions icebergOptions)
    {
        icebergApiStats.getDropView().wrap(() -> {
            delegate.restIcebergDropView(catalogName, namespace, viewName, icebergOptions);
        });
    }

    @Override
    public LoadViewResponse restIcebergLoadView(String catalogName,
            Namespace namespace,
            String viewName,
            IcebergOptions icebergOptions)
    {
        return icebergApiStats.getLoadView().wrap(() -> delegate.restIcebergLoadView(catalogName, namespace, viewName, icebergOptions));
    }

    @Override
    public void restIcebergViewExists(String catalogName, Namespace namespace, String viewName)
    {
        icebergApiStats.getViewExists().wrap(() -> {
            delegate.restIcebergViewExists(catalogName, namespace, viewName);
        });
    }

    @Override
    public ListTablesResponse restIcebergListViews(String catalogName, Namespace namespace, ResultPage page)
    {
        // Views are listed with the same ListTablesResponse type used for tables, while the call
        // stays under its own getListViews entry.
        return icebergApiStats.getListViews().wrap(() -> delegate.restIcebergListViews(catalogName, namespace, page));
    }

    @Override
    public LoadObjectResponse restIcebergLoadObject(String catalogName,
            Namespace namespace,
            String objectName,
            String snapshots,
            String accessDelegation,
            IcebergOptions icebergOptions)
    {
        // Takes the same arguments as restIcebergLoadTable, with objectName in place of tableName,
        // but returns the project's LoadObjectResponse. It runs under a distinct getLoadObject
        // entry.
        return icebergApiStats.getLoadObject().wrap(() -> delegate.restIcebergLoadObject(catalogName, namespace, objectName, snapshots, accessDelegation, icebergOptions));
    }

    @Override
    public MaintenanceOperationStartResponse startMaintenanceOperation(MaintenanceOperationStartRequest request)
    {
        // Maintenance calls go back to apiStats, not icebergApiStats.
        return apiStats.getStartMaintenanceOperation().wrap(() -> delegate.startMaintenanceOperation(request));
    }

    @Override
    public MaintenanceOperationInfo getMaintenanceOperation(UUID operationId)
    {
        // Operations are addressed by UUID, while maintenance jobs below are addressed by name
        // string.
        return apiStats.getGetMaintenanceOperation().wrap(() -> delegate.getMaintenanceOperation(operationId));
    }

    @Override
    public MaintenanceOperationListResponse listMaintenanceOperations(ResultPage page, Optional<Map<String, Object>> filter)
    {
        // The filter is an Optional map forwarded untouched, so an empty filter and an empty map
        // both reach the delegate as given.
        return apiStats.getListMaintenanceOperations().wrap(() -> delegate.listMaintenanceOperations(page, filter));
    }

    @Override
    public void cancelMaintenanceOperation(UUID operationId)
    {
        // Cancel is void, like the job mutations below, so nothing from the delegate is returned
        // through wrap.
        apiStats.getCancelMaintenanceOperation().wrap(() -> {
            delegate.cancelMaintenanceOperation(operationId);
        });
    }

    @Override
    public void createMaintenanceJob(MaintenanceJobCreateRequest request)
    {
        apiStats.getCreateMaintenanceJob().wrap(() -> {
            delegate.createMaintenanceJob(request);
        });
    }

    @Override
    public void updateMaintenanceJob(String jobName, MaintenanceJobUpdateRequest request)
    {
        apiStats.getUpdateMaintenanceJob().wrap(() -> {
            delegate.updateMaintenanceJob(jobName, request);
        });
    }

    @Override
    public void deleteMaintenanceJob(String jobName)
    {
        apiStats.getDeleteMaintenanceJob().wrap(() -> {
            delegate.deleteMaintenanceJob(jobName);
        });
    }

    @Override
    public MaintenanceJobInfo getMaintenanceJob(String jobName)
    {
        return apiStats.getGetMaintenanceJob().wrap(() -> delegate.getMaintenanceJob(jobName));
    }

    @Override
    public MaintenanceJobListResponse listMaintenanceJobs(ResultPage page, Optional<Map<String, Object>> filter)
    {
        // Listing jobs takes the same page and Optional filter pair as listing operations, but the
        // two use separate entries.
        return apiStats.getListMaintenanceJobs().wrap(() -> delegate.listMaintenanceJobs(page, filter));
    }

    @Override
    public void createComputeEngine(ComputeEngineCreateRequest request)
    {
        apiStats.getCreateComputeEngine().wrap(() -> {
            delegate.createComputeEngine(request);
        });
    }

    @Override
    public ComputeEngineCheckResponse checkComputeEngine(String computeEngineName)
    {
        // A compute engine check returns a response, so it goes through wrap's value-returning
        // form like get and list.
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
        // The engine name comes first and the request second, matching the delegate's argument
        // order.
        apiStats.getUpdateComputeEngine().wrap(() -> {
            delegate.updateComputeEngine(computeEngineName, request);
        });
    }

    @Override
    public void deleteComputeEngine(String computeEngineName)
    {
        apiStats.getDeleteComputeEngine().wrap(() -> {
            delegate.deleteComputeEngine(computeEngineName);
        });
    }

    @Override
    public void createObjectGroup(ObjectGroupCreateRequest request)
    {
        apiStats.getCreateObjectGroup().wrap(() -> {
            delegate.createObjectGroup(request);
        });
    }

    @Override
    public void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request)
    {
        apiStats.getUpdateObjectGroup().wrap(() -> {
            delegate.updateObjectGroup(objectGroupName, request);
        });
    }

    @Override
    public void deleteObjectGroup(String objectGroupName)
    {
        apiStats.getDeleteObjectGroup().wrap(() -> {
            delegate.deleteObjectGroup(objectGroupName);
        });
    }

    @Override
    public ObjectGroupInfo getObjectGroup(String objectGroupName)
    {
        // Object groups follow the same pattern of create, update, delete, get and list, each with
        // its own apiStats entry.
        return apiStats.getGetObjectGroup().wrap(() -> delegate.getObjectGroup(objectGroupName));
    }

    @Override
    public ObjectGroupListResponse listObjectGroups(ResultPage page)
    {
        return apiStats.getListObjectGroups().wrap(() -> delegate.listObjectGroups(page));
    }

    @Override
    public ObjectGroupObjectListResponse listObjectGroupObjects(String objectGroupName,
            Optional<UUID> itemId,
            Optional<String> objectType,
            ResultPage page)
    {
        // itemId and objectType are Optional and reach the delegate unchanged, including when both
        // are empty.
        return apiStats.getListObjectGroupObjects().wrap(() -> delegate.listObjectGroupObjects(objectGroupName, itemId, objectType, page));
    }

    @Override
    public void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request)
    {
        apiStats.getAddObjectGroupItem().wrap(() -> {
            delegate.addObjectGroupItem(objectGroupName, request);
        });
    }

    @Override
    public void deleteObjectGroupItem(String objectGroupName, UUID itemId)
    {
        // Items inside a group are removed by UUID, while groups themselves are named by string.
        apiStats.getDeleteObjectGroupItem().wrap(() -> {
            delegate.deleteObjectGroupItem(objectGroupName, itemId);
        });
    }

    @Override
    public ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page)
    {
        return apiStats.getListObjectGroupItems().wrap(() -> delegate.listObjectGroupItems(objectGroupName, page));
    }

    @Override
    public LocaleListResponse listLocales()
    {
        // Takes no arguments, so delegate::listLocales is handed to wrap directly.
        return apiStats.getListLocales().wrap(delegate::listLocales);
    }

    @Override
    public LabelListResponse listLabels(Locale locale)
    {
        // The Locale is forwarded as received, and no default locale is substituted here.
        return apiStats.getListLabels().wrap(() -> delegate.listLabels(locale));
    }

    @Override
    public void createSecurityProvider(SecurityProviderCreateRequest request)
    {
        apiStats.getCreateSecurityProvider().wrap(() -> {
            delegate.createSecurityProvider(request);
        });
    }

    @Override
    public UpdateResponse updateSecurityProvider(String securityProviderName, SecurityProviderUpdateRequest request)
    {
        // Unlike the other update methods in this class, updateSecurityProvider returns an
        // UpdateResponse. This wrapper returns it from wrap rather than discarding it.
        return apiStats.getUpdateSecurityProvider().wrap(() -> delegate.updateSecurityProvider(securityProviderName, request));
    }

    @Override
    public void deleteSecurityProvider(String securityProviderName)
    {
        apiStats.getDeleteSecurityProvider().wrap(() -> {
            delegate.deleteSecurityProvider(securityProviderName);
        });
    }

    @Override
    public SecurityProviderCheckResponse checkSecurityProvider(String securityProviderName)
    {
        // The check goes through its own getCheckSecurityProvider entry, separate from get and
        // list.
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
        // The pluginCategory is forwarded as given, and this method neither narrows nor defaults
        // it.
        return apiStats.getListPluginsMetadata().wrap(() -> delegate.listPluginsMetadata(pluginCategory));
    }
}
