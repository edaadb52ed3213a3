/*
 * Wraps each catalog and Iceberg REST call in an OpenTelemetry span and forwards it unchanged to a
 * JmxEmbeddedInternalCatalogClient delegate. Every public method first calls a startSpan helper.
 * It names the span from the ApiType caption plus the operation, such as "api.getPrincipal" or
 * "iceberg-api.loadTable", and tags recording spans with actor and subject names. Paged calls also
 * tag the page size. The span then goes to TracingScopedSpan in try-with-resources, so the
 * delegate runs inside that scope, which is closed whether the call returns or throws. The
 * authentication context is read once, from the delegate at construction.
 */
package ru.valvario.catalog.api;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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
import ru.valvario.catalog.tracing.TracingAttributes;
import ru.valvario.catalog.tracing.TracingScopedSpan;

/**
 * Implements both client interfaces purely by delegation: no method alters arguments, results or
 * exceptions, so callers get the delegate's behaviour with spans added around it. Delegate
 * exceptions pass straight out because each try block has no catch clause, and this class sets no
 * error status on the span itself.
 */
public class TracingEmbeddedInternalCatalogClient implements InternalCatalogClient, InternalIcebergCatalogClient {

    /**
     * Chooses the span-name prefix. API is used for the management methods and ICEBERG_API for the
     * restIceberg methods, whose span names drop the restIceberg part, so restIcebergGetConfig is
     * traced as "iceberg-api.getConfig".
     */
    private enum ApiType {
        API("api"),
        ICEBERG_API("iceberg-api");

        /**
         * Text placed before the dot in every span name of its group; changing it renames all
         * spans of that group at once.
         */
        private final String caption;

        /**
         * Private constructor as for any enum; the two constants are the only instances, so only
         * two prefixes can ever appear.
         */
        ApiType(String caption) {
            this.caption = caption;
        }

        /**
         * Read only by startSpan when building the span name.
         */
        private String getCaption() {
            return caption;
        }
    }

    /**
     * Taken from the delegate rather than passed in, so the actor and subject on spans match the
     * identity the delegate reported when this wrapper was built. It is final and is not refreshed
     * afterwards.
     */
    private final AuthenticationContext context;
    /**
     * Held as the concrete JMX client type, not the interface, because the constructor needs its
     * context() method and runAs must get back that same type to wrap it again.
     */
    private final JmxEmbeddedInternalCatalogClient delegate;
    /**
     * Source of every span this class creates; sampling is not checked here, each span is asked
     * through isRecording() instead.
     */
    private final Tracer tracer;

    /**
     * Both arguments must be non-null; a null one fails with NullPointerException whose message
     * names it. The delegate check runs before delegate.context(), so a null delegate is reported
     * as "delegate" instead of failing inside the context call.
     */
    public TracingEmbeddedInternalCatalogClient(JmxEmbeddedInternalCatalogClient delegate, Tracer tracer) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.context = delegate.context();
        this.tracer = Objects.requireNonNull(tracer, "tracer");
    }

    /**
     * Traces the switch itself as "api.runAs" under the current actor and subject, then wraps the
     * delegate's runAs result in a fresh tracing client that shares this tracer. The new instance
     * reads its own context from that new delegate, so its later spans carry whatever identity the
     * new delegate reports, while this instance keeps its original one.
     */
    @Override
    public InternalCatalogClient runAs(String subject) {
        Span span = startSpan(context, ApiType.API, "runAs");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return new TracingEmbeddedInternalCatalogClient(delegate.runAs(subject), tracer);
        }
    }

    /**
     * Takes no arguments, so the span "api.info" carries only the actor and subject attributes;
     * the ServerInfo comes back exactly as the delegate returns it.
     */
    @Override
    public ServerInfo info() {
        Span span = startSpan(context, ApiType.API, "info");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.info();
        }
    }

    /**
     * The request body is not copied onto the span; only who made the call is recorded. The span
     * starts before the delegate runs, so a failing create still leaves a span.
     */
    @Override
    public void createPrincipal(PrincipalCreateRequest request) {
        Span span = startSpan(context, ApiType.API, "createPrincipal");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createPrincipal(request);
        }
    }

    /**
     * The principal name is forwarded but not recorded, so traces of "api.updatePrincipal" show
     * which caller acted but not on which principal.
     */
    @Override
    public void updatePrincipal(String principalName, PrincipalUpdateRequest request) {
        Span span = startSpan(context, ApiType.API, "updatePrincipal");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updatePrincipal(principalName, request);
        }
    }

    /**
     * Span "api.deletePrincipal" is opened before the delegate runs; an exception from the delete
     * leaves through the try block after the scope is closed.
     */
    @Override
    public void deletePrincipal(String principalName) {
        Span span = startSpan(context, ApiType.API, "deletePrincipal");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deletePrincipal(principalName);
        }
    }

    /**
     * A lookup that fails in the delegate throws straight through this method, since nothing here
     * catches or translates it.
     */
    @Override
    public PrincipalInfo getPrincipal(String principalName) {
        Span span = startSpan(context, ApiType.API, "getPrincipal");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getPrincipal(principalName);
        }
    }

    /**
     * Uses the four-argument startSpan so the span also carries the page limit; the principalType
     * and active filters are forwarded but not traced. A page whose pageSize is 25 yields the
     * attribute value "25".
     */
    @Override
    public PrincipalListResponse listPrincipals(Optional<String> principalType, Optional<Boolean> active, ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listPrincipals", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listPrincipals(principalType, active, page);
        }
    }

    /**
     * Both createTemporaryAccessToken overloads share the span name
     * "api.createTemporaryAccessToken", so a trace alone does not show whether a subject was
     * supplied.
     */
    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken() {
        Span span = startSpan(context, ApiType.API, "createTemporaryAccessToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.createTemporaryAccessToken();
        }
    }

    /**
     * Span attributes come from this client's context, not from the subject argument; the target
     * subject is seen only by the delegate.
     */
    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String subject) {
        Span span = startSpan(context, ApiType.API, "createTemporaryAccessToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.createTemporaryAccessToken(subject);
        }
    }

    /**
     * The returned token response is passed back without being inspected or written to the span.
     */
    @Override
    public AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request) {
        Span span = startSpan(context, ApiType.API, "createAccessToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.createAccessToken(request);
        }
    }

    /**
     * The token id is not recorded; the span shows only the actor and subject performing the
     * delete.
     */
    @Override
    public void deleteAccessToken(String accessTokenId) {
        Span span = startSpan(context, ApiType.API, "deleteAccessToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteAccessToken(accessTokenId);
        }
    }

    /**
     * Paged call: the limit attribute comes from page, while the optional principal filter is
     * forwarded but not traced. With no page size set, the limit is written as "0".
     */
    @Override
    public AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listAccessTokens", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listAccessTokens(principalName, page);
        }
    }

    /**
     * Span "api.grantRole"; the UpdateResponse from the delegate is returned unchanged.
     */
    @Override
    public UpdateResponse grantRole(GrantRoleRequest request) {
        Span span = startSpan(context, ApiType.API, "grantRole");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.grantRole(request);
        }
    }

    /**
     * Same shape as grantRole, traced as "api.revokeRole" so grants and revocations stay apart in
     * traces.
     */
    @Override
    public UpdateResponse revokeRole(RevokeRoleRequest request) {
        Span span = startSpan(context, ApiType.API, "revokeRole");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.revokeRole(request);
        }
    }

    /**
     * The role name is forwarded but not recorded on the span "api.roleMembers".
     */
    @Override
    public RoleMembersResponse roleMembers(String roleName) {
        Span span = startSpan(context, ApiType.API, "roleMembers");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.roleMembers(roleName);
        }
    }

    /**
     * Span "api.grantPrivilege"; the request is handed to the delegate as it was received.
     */
    @Override
    public UpdateResponse grantPrivilege(GrantPrivilegeRequest request) {
        Span span = startSpan(context, ApiType.API, "grantPrivilege");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.grantPrivilege(request);
        }
    }

    /**
     * Counterpart of grantPrivilege, traced as "api.revokePrivilege".
     */
    @Override
    public UpdateResponse revokePrivilege(RevokePrivilegeRequest request) {
        Span span = startSpan(context, ApiType.API, "revokePrivilege");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.revokePrivilege(request);
        }
    }

    /**
     * The principal argument is not recorded, so all "api.principalPrivilegeGrants" spans look
     * alike apart from actor and subject.
     */
    @Override
    public PrivilegeGrantsResponse principalPrivilegeGrants(String principal) {
        Span span = startSpan(context, ApiType.API, "principalPrivilegeGrants");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.principalPrivilegeGrants(principal);
        }
    }

    /**
     * Takes a request rather than a ResultPage, so the three-argument startSpan is used and no
     * limit attribute is set.
     */
    @Override
    public PrivilegeGrantsResponse securablePrivilegeGrants(SecurablePrivilegeGrantsRequest request) {
        Span span = startSpan(context, ApiType.API, "securablePrivilegeGrants");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.securablePrivilegeGrants(request);
        }
    }

    /**
     * Span "api.grantOwnership"; the request is not recorded.
     */
    @Override
    public UpdateResponse grantOwnership(GrantOwnershipRequest request) {
        Span span = startSpan(context, ApiType.API, "grantOwnership");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.grantOwnership(request);
        }
    }

    /**
     * No arguments; the span "api.securableTypes" records only the caller identity.
     */
    @Override
    public SecurableTypesResponse securableTypes() {
        Span span = startSpan(context, ApiType.API, "securableTypes");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.securableTypes();
        }
    }

    /**
     * No arguments; traced as "api.privilegeTypes" with actor and subject only.
     */
    @Override
    public PrivilegeTypesResponse privilegeTypes() {
        Span span = startSpan(context, ApiType.API, "privilegeTypes");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.privilegeTypes();
        }
    }

    /**
     * No arguments; traced as "api.privilegedActions" with actor and subject only.
     */
    @Override
    public PrivilegedActionsResponse privilegedActions() {
        Span span = startSpan(context, ApiType.API, "privilegedActions");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.privilegedActions();
        }
    }

    /**
     * The access decision inside the response is not copied to the span; only the call and its
     * caller are traced.
     */
    @Override
    public CheckAccessResponse checkAccess(CheckAccessRequest request) {
        Span span = startSpan(context, ApiType.API, "checkAccess");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkAccess(request);
        }
    }

    /**
     * Span "api.createFileSystem"; the file system definition in the request is not recorded.
     */
    @Override
    public void createFileSystem(FileSystemCreateRequest request) {
        Span span = startSpan(context, ApiType.API, "createFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createFileSystem(request);
        }
    }

    /**
     * The file system name is forwarded but not recorded on "api.updateFileSystem".
     */
    @Override
    public void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request) {
        Span span = startSpan(context, ApiType.API, "updateFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateFileSystem(fileSystemName, request);
        }
    }

    /**
     * Span "api.deleteFileSystem" is opened before the delegate, so a failed delete still appears
     * in traces.
     */
    @Override
    public void deleteFileSystem(String fileSystemName) {
        Span span = startSpan(context, ApiType.API, "deleteFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteFileSystem(fileSystemName);
        }
    }

    /**
     * Span "api.getFileSystem"; the FileSystemInfo is returned as the delegate gives it.
     */
    @Override
    public FileSystemInfo getFileSystem(String fileSystemName) {
        Span span = startSpan(context, ApiType.API, "getFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getFileSystem(fileSystemName);
        }
    }

    /**
     * Paged: with a page size of 10 the limit attribute reads "10".
     */
    @Override
    public FileSystemListResponse listFileSystems(ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listFileSystems", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listFileSystems(page);
        }
    }

    /**
     * The check result is returned to the caller but not attached to the span
     * "api.checkFileSystem".
     */
    @Override
    public FileSystemCheckResponse checkFileSystem(String fileSystemName) {
        Span span = startSpan(context, ApiType.API, "checkFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkFileSystem(fileSystemName);
        }
    }

    /**
     * Span "api.createIcebergCatalog"; this is a management call, so it uses the "api" caption,
     * not "iceberg-api".
     */
    @Override
    public void createIcebergCatalog(IcebergCatalogCreateRequest request) {
        Span span = startSpan(context, ApiType.API, "createIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createIcebergCatalog(request);
        }
    }

    /**
     * The catalog name is forwarded but not recorded on "api.updateIcebergCatalog".
     */
    @Override
    public void updateIcebergCatalog(String catalogName, IcebergCatalogUpdateRequest request) {
        Span span = startSpan(context, ApiType.API, "updateIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateIcebergCatalog(catalogName, request);
        }
    }

    /**
     * Span "api.deleteIcebergCatalog"; exceptions from the delegate reach the caller unchanged.
     */
    @Override
    public void deleteIcebergCatalog(String catalogName) {
        Span span = startSpan(context, ApiType.API, "deleteIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteIcebergCatalog(catalogName);
        }
    }

    /**
     * Span "api.getIcebergCatalog"; the returned info is not inspected.
     */
    @Override
    public IcebergCatalogInfo getIcebergCatalog(String catalogName) {
        Span span = startSpan(context, ApiType.API, "getIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getIcebergCatalog(catalogName);
        }
    }

    /**
     * Paged: the page limit is the only call-specific attribute.
     */
    @Override
    public IcebergCatalogListResponse listIcebergCatalogs(ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listIcebergCatalogs", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listIcebergCatalogs(page);
        }
    }

    /**
     * The check outcome stays in the response and is not recorded on "api.checkIcebergCatalog".
     */
    @Override
    public IcebergCatalogCheckResponse checkIcebergCatalog(String catalogName) {
        Span span = startSpan(context, ApiType.API, "checkIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkIcebergCatalog(catalogName);
        }
    }

    /**
     * Catalog and namespace names are not recorded, so spans for different namespaces share the
     * name "api.getIcebergNamespace".
     */
    @Override
    public IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespaceName) {
        Span span = startSpan(context, ApiType.API, "getIcebergNamespace");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getIcebergNamespace(catalogName, namespaceName);
        }
    }

    /**
     * Paged: the optional catalog filter is forwarded but only the page limit is traced.
     */
    @Override
    public IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> catalogName, ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listIcebergNamespaces", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listIcebergNamespaces(catalogName, page);
        }
    }

    /**
     * None of the three name arguments reaches the span "api.getIcebergObject".
     */
    @Override
    public IcebergObjectInfo getIcebergObject(String catalogName, String namespaceName, String objectName) {
        Span span = startSpan(context, ApiType.API, "getIcebergObject");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getIcebergObject(catalogName, namespaceName, objectName);
        }
    }

    /**
     * Paged with three optional filters; only page contributes an attribute, so the filters are
     * visible to the delegate alone.
     */
    @Override
    public IcebergObjectListResponse listIcebergObjects(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<String> objectType,
            ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listIcebergObjects", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listIcebergObjects(catalogName, namespaceName, objectType, page);
        }
    }

    /**
     * Takes a request, not a ResultPage, so no limit attribute is set on
     * "api.listMaterializedViewsForRewrite".
     */
    @Override
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(
            String catalogName, IcebergMaterializedViewForRewriteListRequest request) {
        Span span = startSpan(context, ApiType.API, "listMaterializedViewsForRewrite");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listMaterializedViewsForRewrite(catalogName, request);
        }
    }

    /**
     * Span "api.getCteTableForReuse"; catalog name and request are forwarded untouched.
     */
    @Override
    public IcebergCteTableForReuseResponse getCteTableForReuse(
            String catalogName, IcebergCteTableForReuseRequest request) {
        Span span = startSpan(context, ApiType.API, "getCteTableForReuse");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getCteTableForReuse(catalogName, request);
        }
    }

    /**
     * From here the Iceberg REST methods use the "iceberg-api" caption with the bare REST
     * operation name, giving "iceberg-api.getConfig" rather than "api.restIcebergGetConfig".
     */
    @Override
    public ConfigResponse restIcebergGetConfig(String catalogName) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "getConfig");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergGetConfig(catalogName);
        }
    }

    /**
     * The catalog name is not recorded on "iceberg-api.createNamespace", so namespaces created in
     * different catalogs share one span name.
     */
    @Override
    public CreateNamespaceResponse restIcebergCreateNamespace(String catalogName, CreateNamespaceRequest request) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "createNamespace");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergCreateNamespace(catalogName, request);
        }
    }

    /**
     * Span "iceberg-api.updateNamespaceProperties"; the property changes in the request are not
     * traced.
     */
    @Override
    public UpdateNamespacePropertiesResponse restIcebergUpdateNamespaceProperties(
            String catalogName,
            Namespace namespace,
            UpdateNamespacePropertiesRequest request) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "updateNamespaceProperties");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergUpdateNamespaceProperties(catalogName, namespace, request);
        }
    }

    /**
     * Returns nothing; whatever the delegate does, by returning or throwing, reaches the caller
     * unchanged.
     */
    @Override
    public void restIcebergDropNamespace(String catalogName, Namespace namespace) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "dropNamespace");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergDropNamespace(catalogName, namespace);
        }
    }

    /**
     * Like dropNamespace this returns void, so the delegate's normal return or exception is the
     * whole outcome passed to the caller.
     */
    @Override
    public void restIcebergNamespaceExists(String catalogName, Namespace namespace) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "namespaceExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergNamespaceExists(catalogName, namespace);
        }
    }

    /**
     * Span "iceberg-api.loadNamespaceMetadata"; the namespace properties in the response are not
     * recorded.
     */
    @Override
    public GetNamespaceResponse restIcebergLoadNamespaceMetadata(String catalogName, Namespace namespace) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "loadNamespaceMetadata");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergLoadNamespaceMetadata(catalogName, namespace);
        }
    }

    /**
     * Paged Iceberg call: the limit attribute is set as for the management list calls, and the
     * optional parent namespace is not recorded.
     */
    @Override
    public ListNamespacesResponse restIcebergListNamespaces(
            String catalogName,
            Optional<Namespace> parentNamespace,
            ResultPage page) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "listNamespaces", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergListNamespaces(catalogName, parentNamespace, page);
        }
    }

    /**
     * The accessDelegation string and icebergOptions are forwarded but not traced; only the
     * page-free base attributes are set.
     */
    @Override
    public LoadTableResponse restIcebergCreateTable(
            String catalogName,
            Namespace namespace,
            CreateTableRequest request,
            String accessDelegation,
            IcebergOptions icebergOptions) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "createTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergCreateTable(catalogName, namespace, request, accessDelegation, icebergOptions);
        }
    }

    /**
     * Span "iceberg-api.registerTable"; the request is passed through as received.
     */
    @Override
    public LoadTableResponse restIcebergRegisterTable(
            String catalogName, Namespace namespace, RegisterTableRequest request, IcebergOptions icebergOptions) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "registerTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergRegisterTable(catalogName, namespace, request, icebergOptions);
        }
    }

    /**
     * Span "iceberg-api.updateTable"; the table name and update requirements are not recorded.
     */
    @Override
    public LoadTableResponse restIcebergUpdateTable(
            String catalogName,
            Namespace namespace,
            String tableName,
            UpdateTableRequest request,
            IcebergOptions options) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "updateTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergUpdateTable(catalogName, namespace, tableName, request, options);
        }
    }

    /**
     * Takes only the catalog and a rename request; source and target names are not put on the
     * span.
     */
    @Override
    public void restIcebergRenameTable(String catalogName, RenameTableRequest request) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "renameTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergRenameTable(catalogName, request);
        }
    }

    /**
     * The only method that adds an attribute of its own: purgeRequested is recorded as the string
     * "true" or "false", so dropped and purged tables can be told apart in traces.
     */
    @Override
    public void restIcebergDropTable(
            String catalogName,
            Namespace namespace,
            String tableName,
            boolean purgeRequested,
            IcebergOptions icebergOptions) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "dropTable");
        // Set before the scope opens and only for recording spans, which skips the string
        // conversion when the span is not sampled.
        if (span.isRecording()) {
            span.setAttribute(TracingAttributes.ICEBERG_TABLE_PURGE_REQUESTED, Boolean.toString(purgeRequested));
        }
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergDropTable(catalogName, namespace, tableName, purgeRequested, icebergOptions);
        }
    }

    /**
     * The snapshots and accessDelegation strings pass through untouched and are not traced.
     */
    @Override
    public LoadTableResponse restIcebergLoadTable(
            String catalogName,
            Namespace namespace,
            String tableName,
            String snapshots,
            String accessDelegation,
            IcebergOptions icebergOptions) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "loadTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergLoadTable(catalogName, namespace, tableName, snapshots, accessDelegation, icebergOptions);
        }
    }

    /**
     * Returns void; the delegate's return or exception is the whole answer the caller gets.
     */
    @Override
    public void restIcebergTableExists(String catalogName, Namespace namespace, String tableName) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "tableExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergTableExists(catalogName, namespace, tableName);
        }
    }

    /**
     * Paged: a page with pageSize absent records the limit as "0".
     */
    @Override
    public ListTablesResponse restIcebergListTables(String catalogName, Namespace namespace, ResultPage page) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "listTables", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergListTables(catalogName, namespace, page);
        }
    }

    /**
     * Span "iceberg-api.createView"; the view definition is not recorded.
     */
    @Override
    public LoadViewResponse restIcebergCreateView(
            String catalogName, Namespace namespace, CreateViewRequest request, IcebergOptions options) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "createView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergCreateView(catalogName, namespace, request, options);
        }
    }

    /**
     * Takes an UpdateTableRequest, the same type restIcebergUpdateTable uses, and is traced
     * separately as "iceberg-api.replaceView".
     */
    @Override
    public LoadViewResponse restIcebergReplaceView(
            String catalogName, Namespace namespace, String viewName, UpdateTableRequest request, IcebergOptions options) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "replaceView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergReplaceView(catalogName, namespace, viewName, request, options);
        }
    }

    /**
     * Reuses RenameTableRequest for views; the distinct span name "iceberg-api.renameView" keeps
     * it apart from renameTable.
     */
    @Override
    public void restIcebergRenameView(String catalogName, RenameTableRequest request) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "renameView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergRenameView(catalogName, request);
        }
    }

    /**
     * Span "iceberg-api.dropView"; unlike dropTable there is no purge flag, so no extra attribute
     * is set.
     */
    @Override
    public void restIcebergDropView(
            String catalogName, Namespace namespace, String viewName, IcebergOptions icebergOptions) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "dropView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergDropView(catalogName, namespace, viewName, icebergOptions);
        }
    }

    /**
     * Span "iceberg-api.loadView"; the view metadata in the response is not traced.
     */
    @Override
    public LoadViewResponse restIcebergLoadView(
            String catalogName, Namespace namespace, String viewName, IcebergOptions icebergOptions) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "loadView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergLoadView(catalogName, namespace, viewName, icebergOptions);
        }
    }

    /**
     * Returns void; the caller sees only what the delegate signals by returning or throwing.
     */
    @Override
    public void restIcebergViewExists(String catalogName, Namespace namespace, String viewName) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "viewExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergViewExists(catalogName, namespace, viewName);
        }
    }

    /**
     * Returns a ListTablesResponse for views; being paged, it also records the limit.
     */
    @Override
    public ListTablesResponse restIcebergListViews(String catalogName, Namespace namespace, ResultPage page) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "listViews", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergListViews(catalogName, namespace, page);
        }
    }

    /**
     * Takes the same extra arguments as loadTable but is traced under its own name,
     * "iceberg-api.loadObject".
     */
    @Override
    public LoadObjectResponse restIcebergLoadObject(
            String catalogName,
            Namespace namespace,
            String objectName,
            String snapshots,
            String accessDelegation,
            IcebergOptions icebergOptions) {
        Span span = startSpan(context, ApiType.ICEBERG_API, "loadObject");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergLoadObject(catalogName, namespace, objectName, snapshots, accessDelegation, icebergOptions);
        }
    }

    /**
     * Back to the "api" caption after the Iceberg REST group; the start request is not recorded.
     */
    @Override
    public MaintenanceOperationStartResponse startMaintenanceOperation(MaintenanceOperationStartRequest request) {
        Span span = startSpan(context, ApiType.API, "startMaintenanceOperation");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.startMaintenanceOperation(request);
        }
    }

    /**
     * The operation id is forwarded but not recorded, so spans for different operations look the
     * same.
     */
    @Override
    public MaintenanceOperationInfo getMaintenanceOperation(UUID operationId) {
        Span span = startSpan(context, ApiType.API, "getMaintenanceOperation");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getMaintenanceOperation(operationId);
        }
    }

    /**
     * Paged with an optional filter map; only the page limit is traced, and the filter contents
     * never reach the span.
     */
    @Override
    public MaintenanceOperationListResponse listMaintenanceOperations(
            ResultPage page, Optional<Map<String, Object>> filter) {
        Span span = startSpan(context, ApiType.API, "listMaintenanceOperations", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listMaintenanceOperations(page, filter);
        }
    }

    /**
     * The id of the cancelled operation is not recorded on "api.cancelMaintenanceOperation".
     */
    @Override
    public void cancelMaintenanceOperation(UUID operationId) {
        Span span = startSpan(context, ApiType.API, "cancelMaintenanceOperation");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.cancelMaintenanceOperation(operationId);
        }
    }

    /**
     * Span "api.createMaintenanceJob"; the job definition is not traced.
     */
    @Override
    public void createMaintenanceJob(MaintenanceJobCreateRequest request) {
        Span span = startSpan(context, ApiType.API, "createMaintenanceJob");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createMaintenanceJob(request);
        }
    }

    /**
     * The job name is forwarded but not recorded.
     */
    @Override
    public void updateMaintenanceJob(String jobName, MaintenanceJobUpdateRequest request) {
        Span span = startSpan(context, ApiType.API, "updateMaintenanceJob");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateMaintenanceJob(jobName, request);
        }
    }

    /**
     * Span "api.deleteMaintenanceJob" starts before the delegate, so failed deletes still produce
     * a span.
     */
    @Override
    public void deleteMaintenanceJob(String jobName) {
        Span span = startSpan(context, ApiType.API, "deleteMaintenanceJob");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteMaintenanceJob(jobName);
        }
    }

    /**
     * Span "api.getMaintenanceJob"; the job info is returned unchanged.
     */
    @Override
    public MaintenanceJobInfo getMaintenanceJob(String jobName) {
        Span span = startSpan(context, ApiType.API, "getMaintenanceJob");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getMaintenanceJob(jobName);
        }
    }

    /**
     * Paged like listMaintenanceOperations: the limit is recorded and the filter is not.
     */
    @Override
    public MaintenanceJobListResponse listMaintenanceJobs(
            ResultPage page, Optional<Map<String, Object>> filter) {
        Span span = startSpan(context, ApiType.API, "listMaintenanceJobs", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listMaintenanceJobs(page, filter);
        }
    }

    /**
     * Span "api.createComputeEngine"; the request body is not recorded.
     */
    @Override
    public void createComputeEngine(ComputeEngineCreateRequest request) {
        Span span = startSpan(context, ApiType.API, "createComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createComputeEngine(request);
        }
    }

    /**
     * The check result is returned but not attached to the span.
     */
    @Override
    public ComputeEngineCheckResponse checkComputeEngine(String computeEngineName) {
        Span span = startSpan(context, ApiType.API, "checkComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkComputeEngine(computeEngineName);
        }
    }

    /**
     * Span "api.getComputeEngine"; the engine name is not traced.
     */
    @Override
    public ComputeEngineInfo getComputeEngine(String computeEngineName) {
        Span span = startSpan(context, ApiType.API, "getComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getComputeEngine(computeEngineName);
        }
    }

    /**
     * Paged: a page size of 50 is recorded as "50".
     */
    @Override
    public ComputeEngineListResponse listComputeEngines(ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listComputeEngines", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listComputeEngines(page);
        }
    }

    /**
     * The engine name and update request are forwarded without being traced.
     */
    @Override
    public void updateComputeEngine(String computeEngineName, ComputeEngineUpdateRequest request) {
        Span span = startSpan(context, ApiType.API, "updateComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateComputeEngine(computeEngineName, request);
        }
    }

    /**
     * Span "api.deleteComputeEngine"; delegate exceptions reach the caller unchanged.
     */
    @Override
    public void deleteComputeEngine(String computeEngineName) {
        Span span = startSpan(context, ApiType.API, "deleteComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteComputeEngine(computeEngineName);
        }
    }

    /**
     * Span "api.createObjectGroup"; the group definition is not recorded.
     */
    @Override
    public void createObjectGroup(ObjectGroupCreateRequest request) {
        Span span = startSpan(context, ApiType.API, "createObjectGroup");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createObjectGroup(request);
        }
    }

    /**
     * The group name is forwarded but not recorded on "api.updateObjectGroup".
     */
    @Override
    public void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request) {
        Span span = startSpan(context, ApiType.API, "updateObjectGroup");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateObjectGroup(objectGroupName, request);
        }
    }

    /**
     * Span "api.deleteObjectGroup"; nothing is caught here.
     */
    @Override
    public void deleteObjectGroup(String objectGroupName) {
        Span span = startSpan(context, ApiType.API, "deleteObjectGroup");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteObjectGroup(objectGroupName);
        }
    }

    /**
     * Span "api.getObjectGroup"; the result is returned unchanged.
     */
    @Override
    public ObjectGroupInfo getObjectGroup(String objectGroupName) {
        Span span = startSpan(context, ApiType.API, "getObjectGroup");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getObjectGroup(objectGroupName);
        }
    }

    /**
     * Paged: only the page limit is added beyond actor and subject.
     */
    @Override
    public ObjectGroupListResponse listObjectGroups(ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listObjectGroups", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listObjectGroups(page);
        }
    }

    /**
     * Paged with an optional item id and object type; only the page limit is traced.
     */
    @Override
    public ObjectGroupObjectListResponse listObjectGroupObjects(
            String objectGroupName, Optional<UUID> itemId, Optional<String> objectType, ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listObjectGroupObjects", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listObjectGroupObjects(objectGroupName, itemId, objectType, page);
        }
    }

    /**
     * The item being added is not recorded on "api.addObjectGroupItem".
     */
    @Override
    public void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request) {
        Span span = startSpan(context, ApiType.API, "addObjectGroupItem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.addObjectGroupItem(objectGroupName, request);
        }
    }

    /**
     * Neither the group name nor the item id reaches the span.
     */
    @Override
    public void deleteObjectGroupItem(String objectGroupName, UUID itemId) {
        Span span = startSpan(context, ApiType.API, "deleteObjectGroupItem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteObjectGroupItem(objectGroupName, itemId);
        }
    }

    /**
     * Paged: the group name is forwarded, and the page size becomes the limit attribute.
     */
    @Override
    public ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listObjectGroupItems", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listObjectGroupItems(objectGroupName, page);
        }
    }

    /**
     * No arguments, so the span "api.listLocales" holds only the caller identity.
     */
    @Override
    public LocaleListResponse listLocales() {
        Span span = startSpan(context, ApiType.API, "listLocales");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listLocales();
        }
    }

    /**
     * The locale is not recorded, so label lookups for different locales produce identical spans.
     */
    @Override
    public LabelListResponse listLabels(Locale locale) {
        Span span = startSpan(context, ApiType.API, "listLabels");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listLabels(locale);
        }
    }

    /**
     * Span "api.createSecurityProvider"; the provider settings in the request are not traced.
     */
    @Override
    public void createSecurityProvider(SecurityProviderCreateRequest request) {
        Span span = startSpan(context, ApiType.API, "createSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createSecurityProvider(request);
        }
    }

    /**
     * Unlike the other update methods this one returns an UpdateResponse, which is passed back
     * from the delegate unchanged.
     */
    @Override
    public UpdateResponse updateSecurityProvider(String securityProviderName,
                                                 SecurityProviderUpdateRequest request) {
        Span span = startSpan(context, ApiType.API, "updateSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.updateSecurityProvider(securityProviderName, request);
        }
    }

    /**
     * Span "api.deleteSecurityProvider"; the provider name is not recorded.
     */
    @Override
    public void deleteSecurityProvider(String securityProviderName) {
        Span span = startSpan(context, ApiType.API, "deleteSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteSecurityProvider(securityProviderName);
        }
    }

    /**
     * The check result is returned but not recorded on the span.
     */
    @Override
    public SecurityProviderCheckResponse checkSecurityProvider(String securityProviderName) {
        Span span = startSpan(context, ApiType.API, "checkSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkSecurityProvider(securityProviderName);
        }
    }

    /**
     * Span "api.getSecurityProvider"; the info is returned as the delegate gives it.
     */
    @Override
    public SecurityProviderInfo getSecurityProvider(String securityProviderName) {
        Span span = startSpan(context, ApiType.API, "getSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getSecurityProvider(securityProviderName);
        }
    }

    /**
     * Paged: the limit attribute follows the same rule as every other list call.
     */
    @Override
    public SecurityProviderListResponse listSecurityProviders(ResultPage page) {
        Span span = startSpan(context, ApiType.API, "listSecurityProviders", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listSecurityProviders(page);
        }
    }

    /**
     * The plugin category is forwarded but not recorded, so all categories share the span
     * "api.listPluginsMetadata".
     */
    @Override
    public PluginMetadataListResponse listPluginsMetadata(PluginCategory pluginCategory) {
        Span span = startSpan(context, ApiType.API, "listPluginsMetadata");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listPluginsMetadata(pluginCategory);
        }
    }

    /**
     * Joins the caption and method name with a dot, so ApiType.ICEBERG_API and "dropView" give
     * "iceberg-api.dropView". No parent is set on the builder, so OpenTelemetry takes the parent
     * from the current context.
     */
    private Span startSpan(AuthenticationContext context, ApiType apiType, String methodName) {
        Span span = tracer
                .spanBuilder(apiType.getCaption() + "." + methodName)
                .startSpan();
        // Attributes are written only for recording spans, so actor and subject names are never
        // fetched for unsampled ones. When recording, context.actor() and context.subject() must
        // both be non-null.
        if (span.isRecording()) {
            span.setAttribute(TracingAttributes.ACTOR, context.actor().name());
            span.setAttribute(TracingAttributes.SUBJECT, context.subject().name());
        }
        return span;
    }

    /**
     * Adds the page size on top of the base attributes, as a string rather than a number. Both an
     * absent size and a size of 0 are written as "0", and a size of 100 becomes "100".
     */
    private Span startSpan(AuthenticationContext context, ApiType apiType, String methodName, ResultPage page) {
        Span span = startSpan(context, apiType, methodName);
        // page is dereferenced only inside this guard, so it must be non-null whenever the span is
        // recording.
        if (span.isRecording()) {
            span.setAttribute(TracingAttributes.RESULT_PAGE_LIMIT, Integer.toString(page.pageSize().orElse(0)));
        }
        return span;
    }
}
