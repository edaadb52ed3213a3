/*
 * Wraps a JmxEmbeddedInternalCatalogClient so that each catalog and Iceberg REST call it forwards
 * is recorded as an OpenTelemetry span. Each overridden method opens a span through startSpan,
 * named from an ApiType caption and an operation name. It then makes that span current with
 * TracingScopedSpan inside try-with-resources and passes its arguments unchanged to the delegate,
 * returning the delegate's result or letting its exception propagate. The authentication context
 * is read once from the delegate at construction and supplies the actor and subject attributes of
 * every span this instance starts. runAs and runAsBearerToken return a fresh wrapper around the
 * delegate's switched client, so tracing continues under the new identity.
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
import ru.valvario.catalog.tracing.TracingAttributes;
import ru.valvario.catalog.tracing.TracingScopedSpan;

/**
 * Tracing decorator that implements both the management client and the internal Iceberg client
 * over one delegate. Apart from actor and subject, the only call arguments recorded on spans are
 * the page size of paged calls and the purge flag of restIcebergDropTable; names, requests,
 * filters and search strings are not recorded. Adding a method means repeating the same three
 * steps: start the span, open the scope, forward to the delegate.
 */
public class TracingEmbeddedInternalCatalogClient
        implements InternalCatalogClient, InternalIcebergCatalogClient
{
    /**
     * Chooses the prefix of each span name. ICEBERG_API is used only by the restIceberg methods,
     * and API by everything else, including getIcebergNamespace and the other Iceberg-flavoured
     * management calls. A trace backend can therefore split REST protocol traffic from management
     * traffic by name prefix alone.
     */
    private enum ApiType
    {
        /**
         * Spans of management calls are named like "api.createPrincipal".
         */
        API("api"),
        /**
         * Spans of REST calls are named like "iceberg-api.loadTable", using the short operation
         * name rather than the Java method name.
         */
        ICEBERG_API("iceberg-api");

        /**
         * Text placed before the dot in the span name; changing it renames every span of that kind
         * in existing dashboards and queries.
         */
        private final String caption;

        ApiType(String caption)
        {
            this.caption = caption;
        }

        /**
         * Read only by startSpan when building the span name.
         */
        private String getCaption()
        {
            return caption;
        }
    }

    /**
     * Kept as the concrete type because the constructor reads context() from it and runAs and
     * runAsBearerToken pass its return values straight back into the constructor.
     */
    private final JmxEmbeddedInternalCatalogClient delegate;
    /**
     * Captured once in the constructor and never reassigned, so a wrapper never changes identity;
     * switching subject goes through runAs, which builds a new wrapper with its own snapshot.
     */
    private final AuthenticationContext context;
    /**
     * Shared unchanged with every wrapper created by runAs and runAsBearerToken, so spans of
     * switched identities go to the same tracer.
     */
    private final Tracer tracer;

    /**
     * Both arguments are required; the wrapper holds no other state and opens no span here.
     */
    public TracingEmbeddedInternalCatalogClient(JmxEmbeddedInternalCatalogClient delegate, Tracer tracer)
    {
        // Checked before context() is called so that a null delegate fails with the message
        // "delegate" instead of a bare NullPointerException on the next line.
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        // This snapshot feeds startSpan for the whole life of this instance.
        this.context = delegate.context();
        this.tracer = Objects.requireNonNull(tracer, "tracer");
    }

    /**
     * Traces the identity switch itself, then wraps the delegate's switched client in a new
     * tracing wrapper; this instance keeps its old context.
     */
    @Override
    public InternalCatalogClient runAs(String subject)
    {
        // The span carries the actor and subject held before the switch, not the requested
        // subject, which is not recorded.
        Span span = startSpan(context, ApiType.API, "runAs");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // The new wrapper reads its context from the switched delegate, so spans it starts
            // later carry the new subject. If the delegate throws, no wrapper is built and the
            // exception leaves through the try.
            return new TracingEmbeddedInternalCatalogClient(delegate.runAs(subject), tracer);
        }
    }

    /**
     * Same pattern as runAs, with the identity derived by the delegate from a bearer token.
     */
    @Override
    public InternalCatalogClient runAsBearerToken(String bearerToken)
    {
        // The token value is never placed on the span; only the current actor and subject are.
        Span span = startSpan(context, ApiType.API, "runAsBearerToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // A rejected token surfaces as the delegate's exception after the scope is closed, and
            // no wrapper is returned.
            return new TracingEmbeddedInternalCatalogClient(delegate.runAsBearerToken(bearerToken), tracer);
        }
    }

    /**
     * Traced as "api.info" with no extra attributes; the ServerInfo comes back from the delegate
     * as is.
     */
    @Override
    public ServerInfo info()
    {
        Span span = startSpan(context, ApiType.API, "info");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.info();
        }
    }

    /**
     * Creation of a principal; nothing is returned, so the span carries only its name and the
     * caller identity.
     */
    @Override
    public void createPrincipal(PrincipalCreateRequest principalCreateRequest)
    {
        Span span = startSpan(context, ApiType.API, "createPrincipal");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createPrincipal(principalCreateRequest);
        }
    }

    /**
     * The principal name and update request are forwarded untouched and are not recorded on the
     * span.
     */
    @Override
    public void updatePrincipal(String principalName, PrincipalUpdateRequest principalUpdateRequest)
    {
        Span span = startSpan(context, ApiType.API, "updatePrincipal");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updatePrincipal(principalName, principalUpdateRequest);
        }
    }

    /**
     * Deletion is forwarded as is; any failure of the delegate propagates out of the
     * try-with-resources.
     */
    @Override
    public void deletePrincipal(String principalName)
    {
        Span span = startSpan(context, ApiType.API, "deletePrincipal");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deletePrincipal(principalName);
        }
    }

    /**
     * Lookup by name, traced as "api.getPrincipal".
     */
    @Override
    public PrincipalInfo getPrincipal(String principalName)
    {
        Span span = startSpan(context, ApiType.API, "getPrincipal");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getPrincipal(principalName);
        }
    }

    /**
     * Paged listing; the four-argument startSpan also records the requested page size.
     */
    @Override
    public PrincipalListResponse listPrincipals(Optional<String> principalType, Optional<Boolean> active, ResultPage page)
    {
        // For a page whose size is 25 the limit attribute is "25"; the type and active filters are
        // not recorded.
        Span span = startSpan(context, ApiType.API, "listPrincipals", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listPrincipals(principalType, active, page);
        }
    }

    /**
     * Token for the caller itself; shares its span name with the overload below.
     */
    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken()
    {
        Span span = startSpan(context, ApiType.API, "createTemporaryAccessToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.createTemporaryAccessToken();
        }
    }

    /**
     * Both overloads produce spans named "api.createTemporaryAccessToken", so traces do not show
     * whether a principal name was passed.
     */
    @Override
    public AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String principalName)
    {
        Span span = startSpan(context, ApiType.API, "createTemporaryAccessToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.createTemporaryAccessToken(principalName);
        }
    }

    /**
     * Creates a persistent token; the request and the response are not copied onto the span.
     */
    @Override
    public AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest accessTokenCreateRequest)
    {
        Span span = startSpan(context, ApiType.API, "createAccessToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.createAccessToken(accessTokenCreateRequest);
        }
    }

    /**
     * The token id is forwarded but not recorded.
     */
    @Override
    public void deleteAccessToken(String accessTokenId)
    {
        Span span = startSpan(context, ApiType.API, "deleteAccessToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteAccessToken(accessTokenId);
        }
    }

    /**
     * Paged token listing, optionally restricted to one principal; only the page limit is added to
     * the span.
     */
    @Override
    public AccessTokenListResponse listAccessTokens(Optional<String> principalName, ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listAccessTokens", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listAccessTokens(principalName, page);
        }
    }

    /**
     * Role grant traced as "api.grantRole"; the UpdateResponse is returned from the delegate
     * unchanged.
     */
    @Override
    public UpdateResponse grantRole(GrantRoleRequest grantRoleRequest)
    {
        Span span = startSpan(context, ApiType.API, "grantRole");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.grantRole(grantRoleRequest);
        }
    }

    /**
     * Role revocation mirrors grantRole, with its own span name.
     */
    @Override
    public UpdateResponse revokeRole(RevokeRoleRequest revokeRoleRequest)
    {
        Span span = startSpan(context, ApiType.API, "revokeRole");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.revokeRole(revokeRoleRequest);
        }
    }

    /**
     * Members of the named role, fetched from the delegate within the span's scope.
     */
    @Override
    public RoleMembersResponse roleMembers(String role)
    {
        Span span = startSpan(context, ApiType.API, "roleMembers");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.roleMembers(role);
        }
    }

    /**
     * Privilege grant traced as "api.grantPrivilege".
     */
    @Override
    public UpdateResponse grantPrivilege(GrantPrivilegeRequest grantPrivilegeRequest)
    {
        Span span = startSpan(context, ApiType.API, "grantPrivilege");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.grantPrivilege(grantPrivilegeRequest);
        }
    }

    /**
     * Privilege revocation traced as "api.revokePrivilege".
     */
    @Override
    public UpdateResponse revokePrivilege(RevokePrivilegeRequest revokePrivilegeRequest)
    {
        Span span = startSpan(context, ApiType.API, "revokePrivilege");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.revokePrivilege(revokePrivilegeRequest);
        }
    }

    /**
     * Grants held by one principal; the name is not recorded.
     */
    @Override
    public PrivilegeGrantsResponse principalPrivilegeGrants(String principalName)
    {
        Span span = startSpan(context, ApiType.API, "principalPrivilegeGrants");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.principalPrivilegeGrants(principalName);
        }
    }

    /**
     * Grants on a securable object described by the request.
     */
    @Override
    public PrivilegeGrantsResponse securablePrivilegeGrants(SecurablePrivilegeGrantsRequest securablePrivilegeGrantsRequest)
    {
        Span span = startSpan(context, ApiType.API, "securablePrivilegeGrants");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.securablePrivilegeGrants(securablePrivilegeGrantsRequest);
        }
    }

    /**
     * Ownership transfer, returned as the delegate's UpdateResponse.
     */
    @Override
    public UpdateResponse grantOwnership(GrantOwnershipRequest grantOwnershipRequest)
    {
        Span span = startSpan(context, ApiType.API, "grantOwnership");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.grantOwnership(grantOwnershipRequest);
        }
    }

    /**
     * Argument-free lookup; the span records only identity.
     */
    @Override
    public SecurableTypesResponse securableTypes()
    {
        Span span = startSpan(context, ApiType.API, "securableTypes");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.securableTypes();
        }
    }

    /**
     * Argument-free lookup of privilege types, traced as "api.privilegeTypes".
     */
    @Override
    public PrivilegeTypesResponse privilegeTypes()
    {
        Span span = startSpan(context, ApiType.API, "privilegeTypes");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.privilegeTypes();
        }
    }

    /**
     * Argument-free lookup of privileged actions.
     */
    @Override
    public PrivilegedActionsResponse privilegedActions()
    {
        Span span = startSpan(context, ApiType.API, "privilegedActions");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.privilegedActions();
        }
    }

    /**
     * The access decision is made by the delegate; the span does not record its outcome.
     */
    @Override
    public CheckAccessResponse checkAccess(CheckAccessRequest checkAccessRequest)
    {
        Span span = startSpan(context, ApiType.API, "checkAccess");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkAccess(checkAccessRequest);
        }
    }

    /**
     * Registers a file system; span "api.createFileSystem".
     */
    @Override
    public void createFileSystem(FileSystemCreateRequest createRequest)
    {
        Span span = startSpan(context, ApiType.API, "createFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createFileSystem(createRequest);
        }
    }

    /**
     * Updates a named file system; neither name nor request reaches the span.
     */
    @Override
    public void updateFileSystem(String fileSystemName, FileSystemUpdateRequest updateRequest)
    {
        Span span = startSpan(context, ApiType.API, "updateFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateFileSystem(fileSystemName, updateRequest);
        }
    }

    /**
     * Deletes a named file system through the delegate.
     */
    @Override
    public void deleteFileSystem(String fileSystemName)
    {
        Span span = startSpan(context, ApiType.API, "deleteFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteFileSystem(fileSystemName);
        }
    }

    /**
     * Fetches one file system's description.
     */
    @Override
    public FileSystemInfo getFileSystem(String fileSystemName)
    {
        Span span = startSpan(context, ApiType.API, "getFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getFileSystem(fileSystemName);
        }
    }

    /**
     * Paged listing; an absent page size shows up as limit "0".
     */
    @Override
    public FileSystemListResponse listFileSystems(ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listFileSystems", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listFileSystems(page);
        }
    }

    /**
     * Health check of a file system, with the result returned unchanged.
     */
    @Override
    public FileSystemCheckResponse checkFileSystem(String fileSystemName)
    {
        Span span = startSpan(context, ApiType.API, "checkFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkFileSystem(fileSystemName);
        }
    }

    /**
     * Registers an Iceberg catalog; this is a management call, so the span prefix is "api", not
     * "iceberg-api".
     */
    @Override
    public void createIcebergCatalog(IcebergCatalogCreateRequest createRequest)
    {
        Span span = startSpan(context, ApiType.API, "createIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createIcebergCatalog(createRequest);
        }
    }

    /**
     * Updates a named Iceberg catalog through the delegate.
     */
    @Override
    public void updateIcebergCatalog(String catalogName, IcebergCatalogUpdateRequest updateRequest)
    {
        Span span = startSpan(context, ApiType.API, "updateIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateIcebergCatalog(catalogName, updateRequest);
        }
    }

    /**
     * Deletes a named Iceberg catalog.
     */
    @Override
    public void deleteIcebergCatalog(String catalogName)
    {
        Span span = startSpan(context, ApiType.API, "deleteIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteIcebergCatalog(catalogName);
        }
    }

    /**
     * Fetches one catalog's description.
     */
    @Override
    public IcebergCatalogInfo getIcebergCatalog(String catalogName)
    {
        Span span = startSpan(context, ApiType.API, "getIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getIcebergCatalog(catalogName);
        }
    }

    /**
     * Paged catalog listing with the page limit attribute.
     */
    @Override
    public IcebergCatalogListResponse listIcebergCatalogs(ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listIcebergCatalogs", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listIcebergCatalogs(page);
        }
    }

    /**
     * Catalog health check traced as "api.checkIcebergCatalog".
     */
    @Override
    public IcebergCatalogCheckResponse checkIcebergCatalog(String catalogName)
    {
        Span span = startSpan(context, ApiType.API, "checkIcebergCatalog");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkIcebergCatalog(catalogName);
        }
    }

    /**
     * Management view of a namespace; the namespace is a plain String here, unlike the Namespace
     * type of the REST methods.
     */
    @Override
    public IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespace)
    {
        Span span = startSpan(context, ApiType.API, "getIcebergNamespace");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getIcebergNamespace(catalogName, namespace);
        }
    }

    /**
     * Paged namespace listing, optionally across all catalogs when catalogName is empty.
     */
    @Override
    public IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> catalogName, ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listIcebergNamespaces", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listIcebergNamespaces(catalogName, page);
        }
    }

    /**
     * Management view of one table or view; traced under "api".
     */
    @Override
    public IcebergObjectInfo getIcebergObject(String catalogName, String namespace, String objectName)
    {
        Span span = startSpan(context, ApiType.API, "getIcebergObject");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getIcebergObject(catalogName, namespace, objectName);
        }
    }

    /**
     * Maintenance summary for one object, forwarded with the same three name parts.
     */
    @Override
    public IcebergObjectMaintenanceSummary getIcebergObjectMaintenanceSummary(String catalogName, String namespace, String objectName)
    {
        Span span = startSpan(context, ApiType.API, "getIcebergObjectMaintenanceSummary");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getIcebergObjectMaintenanceSummary(catalogName, namespace, objectName);
        }
    }

    /**
     * Paged listing with three optional filters; only the page size is recorded.
     */
    @Override
    public IcebergObjectListResponse listIcebergObjects(Optional<String> catalogName, Optional<String> namespace, Optional<String> objectType, ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listIcebergObjects", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listIcebergObjects(catalogName, namespace, objectType, page);
        }
    }

    /**
     * Search by text; the search string is not placed on the span.
     */
    @Override
    public IcebergObjectListResponse searchIcebergObjects(String search, Optional<String> objectType, ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "searchIcebergObjects", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.searchIcebergObjects(search, objectType, page);
        }
    }

    /**
     * Materialized views for rewrite, resolved by the delegate for the given master catalog.
     */
    @Override
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(String masterCatalogName, IcebergMaterializedViewForRewriteListRequest request)
    {
        Span span = startSpan(context, ApiType.API, "listMaterializedViewsForRewrite");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listMaterializedViewsForRewrite(masterCatalogName, request);
        }
    }

    /**
     * CTE table for reuse, looked up by the delegate for the given master catalog.
     */
    @Override
    public IcebergCteTableForReuseResponse getCteTableForReuse(String masterCatalogName, IcebergCteTableForReuseRequest request)
    {
        Span span = startSpan(context, ApiType.API, "getCteTableForReuse");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getCteTableForReuse(masterCatalogName, request);
        }
    }

    /**
     * First of the REST methods: the span is "iceberg-api.getConfig", dropping the restIceberg
     * prefix of the Java name.
     */
    @Override
    public ConfigResponse restIcebergGetConfig(String catalogName)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "getConfig");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergGetConfig(catalogName);
        }
    }

    /**
     * REST namespace creation traced as "iceberg-api.createNamespace".
     */
    @Override
    public CreateNamespaceResponse restIcebergCreateNamespace(String catalogName, CreateNamespaceRequest request)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "createNamespace");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergCreateNamespace(catalogName, request);
        }
    }

    /**
     * REST namespace property update; set and removed keys are not recorded.
     */
    @Override
    public UpdateNamespacePropertiesResponse restIcebergUpdateNamespaceProperties(String catalogName, Namespace namespace, UpdateNamespacePropertiesRequest request)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "updateNamespaceProperties");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergUpdateNamespaceProperties(catalogName, namespace, request);
        }
    }

    /**
     * REST namespace drop; nothing is returned.
     */
    @Override
    public void restIcebergDropNamespace(String catalogName, Namespace namespace)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "dropNamespace");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergDropNamespace(catalogName, namespace);
        }
    }

    /**
     * Void existence check; the shown code turns no result into a value, so an absent namespace
     * reaches the caller only through whatever the delegate throws.
     */
    @Override
    public void restIcebergNamespaceExists(String catalogName, Namespace namespace)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "namespaceExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergNamespaceExists(catalogName, namespace);
        }
    }

    /**
     * REST namespace metadata load.
     */
    @Override
    public GetNamespaceResponse restIcebergLoadNamespaceMetadata(String catalogName, Namespace namespace)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "loadNamespaceMetadata");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergLoadNamespaceMetadata(catalogName, namespace);
        }
    }

    /**
     * Paged REST namespace listing below an optional parent; the page limit is recorded.
     */
    @Override
    public ListNamespacesResponse restIcebergListNamespaces(String catalogName, Optional<Namespace> parentNamespace, ResultPage page)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "listNamespaces", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergListNamespaces(catalogName, parentNamespace, page);
        }
    }

    /**
     * REST table creation; dataAccess and icebergOptions go to the delegate but not onto the span.
     */
    @Override
    public LoadTableResponse restIcebergCreateTable(String catalogName, Namespace namespace, CreateTableRequest request, String dataAccess, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "createTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergCreateTable(catalogName, namespace, request, dataAccess, icebergOptions);
        }
    }

    /**
     * REST table registration from existing metadata.
     */
    @Override
    public LoadTableResponse restIcebergRegisterTable(String catalogName, Namespace namespace, RegisterTableRequest request, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "registerTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergRegisterTable(catalogName, namespace, request, icebergOptions);
        }
    }

    /**
     * REST table commit; the update request is forwarded as is.
     */
    @Override
    public LoadTableResponse restIcebergUpdateTable(String catalogName, Namespace namespace, String tableName, UpdateTableRequest request, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "updateTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergUpdateTable(catalogName, namespace, tableName, request, icebergOptions);
        }
    }

    /**
     * REST table rename; source and target come from the request and are not recorded.
     */
    @Override
    public void restIcebergRenameTable(String catalogName, RenameTableRequest request)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "renameTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergRenameTable(catalogName, request);
        }
    }

    /**
     * REST table drop, the only method that adds an attribute of its own besides the page limit.
     */
    @Override
    public void restIcebergDropTable(String catalogName, Namespace namespace, String tableName, boolean purgeRequested, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "dropTable");
        // Checked so the flag is only converted when the span will be kept.
        if (span.isRecording()) {
            // Set before the scope opens, so the attribute is present however the delegate call
            // ends; the value is the string "true" or "false".
            span.setAttribute(TracingAttributes.ICEBERG_TABLE_PURGE_REQUESTED, Boolean.toString(purgeRequested));
        }
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergDropTable(catalogName, namespace, tableName, purgeRequested, icebergOptions);
        }
    }

    /**
     * REST table load; the snapshots and dataAccess strings are forwarded untouched.
     */
    @Override
    public LoadTableResponse restIcebergLoadTable(String catalogName, Namespace namespace, String tableName, String snapshots, String dataAccess, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "loadTable");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergLoadTable(catalogName, namespace, tableName, snapshots, dataAccess, icebergOptions);
        }
    }

    /**
     * Void existence check for a table, behaving like restIcebergNamespaceExists.
     */
    @Override
    public void restIcebergTableExists(String catalogName, Namespace namespace, String tableName)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "tableExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergTableExists(catalogName, namespace, tableName);
        }
    }

    /**
     * Paged REST table listing in one namespace.
     */
    @Override
    public ListTablesResponse restIcebergListTables(String catalogName, Namespace namespace, ResultPage page)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "listTables", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergListTables(catalogName, namespace, page);
        }
    }

    /**
     * REST view creation traced as "iceberg-api.createView".
     */
    @Override
    public LoadViewResponse restIcebergCreateView(String catalogName, Namespace namespace, CreateViewRequest request, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "createView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergCreateView(catalogName, namespace, request, icebergOptions);
        }
    }

    /**
     * Replaces a view using an UpdateTableRequest, forwarded unchanged.
     */
    @Override
    public LoadViewResponse restIcebergReplaceView(String catalogName, Namespace namespace, String viewName, UpdateTableRequest request, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "replaceView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergReplaceView(catalogName, namespace, viewName, request, icebergOptions);
        }
    }

    /**
     * REST view rename, taking a RenameTableRequest like the table rename.
     */
    @Override
    public void restIcebergRenameView(String catalogName, RenameTableRequest request)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "renameView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergRenameView(catalogName, request);
        }
    }

    /**
     * REST view drop; unlike dropTable it has no purge flag and adds no attribute.
     */
    @Override
    public void restIcebergDropView(String catalogName, Namespace namespace, String viewName, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "dropView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergDropView(catalogName, namespace, viewName, icebergOptions);
        }
    }

    /**
     * REST view load.
     */
    @Override
    public LoadViewResponse restIcebergLoadView(String catalogName, Namespace namespace, String viewName, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "loadView");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergLoadView(catalogName, namespace, viewName, icebergOptions);
        }
    }

    /**
     * Void existence check for a view.
     */
    @Override
    public void restIcebergViewExists(String catalogName, Namespace namespace, String viewName)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "viewExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.restIcebergViewExists(catalogName, namespace, viewName);
        }
    }

    /**
     * Paged REST view listing; the result type is ListTablesResponse, as the delegate returns it.
     */
    @Override
    public ListTablesResponse restIcebergListViews(String catalogName, Namespace namespace, ResultPage page)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "listViews", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergListViews(catalogName, namespace, page);
        }
    }

    /**
     * Loads an object whose kind is resolved by the delegate, traced as "iceberg-api.loadObject".
     */
    @Override
    public LoadObjectResponse restIcebergLoadObject(String catalogName, Namespace namespace, String objectName,
            String snapshots, String dataAccess, IcebergOptions icebergOptions)
    {
        Span span = startSpan(context, ApiType.ICEBERG_API, "loadObject");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.restIcebergLoadObject(catalogName, namespace, objectName, snapshots, dataAccess, icebergOptions);
        }
    }

    /**
     * Back to management calls: starts a maintenance operation and returns the delegate's start
     * response.
     */
    @Override
    public MaintenanceOperationStartResponse startMaintenanceOperation(MaintenanceOperationStartRequest startRequest)
    {
        Span span = startSpan(context, ApiType.API, "startMaintenanceOperation");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.startMaintenanceOperation(startRequest);
        }
    }

    /**
     * Operation lookup by UUID; the id is not recorded.
     */
    @Override
    public MaintenanceOperationInfo getMaintenanceOperation(UUID operationId)
    {
        Span span = startSpan(context, ApiType.API, "getMaintenanceOperation");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getMaintenanceOperation(operationId);
        }
    }

    /**
     * Paged operation listing; the optional filter map is forwarded but not recorded.
     */
    @Override
    public MaintenanceOperationListResponse listMaintenanceOperations(ResultPage page, Optional<Map<String, Object>> filter)
    {
        Span span = startSpan(context, ApiType.API, "listMaintenanceOperations", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listMaintenanceOperations(page, filter);
        }
    }

    /**
     * Cancellation forwarded by id; nothing is returned.
     */
    @Override
    public void cancelMaintenanceOperation(UUID operationId)
    {
        Span span = startSpan(context, ApiType.API, "cancelMaintenanceOperation");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.cancelMaintenanceOperation(operationId);
        }
    }

    /**
     * Creates a maintenance job.
     */
    @Override
    public void createMaintenanceJob(MaintenanceJobCreateRequest createRequest)
    {
        Span span = startSpan(context, ApiType.API, "createMaintenanceJob");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createMaintenanceJob(createRequest);
        }
    }

    /**
     * Updates a named maintenance job.
     */
    @Override
    public void updateMaintenanceJob(String jobName, MaintenanceJobUpdateRequest updateRequest)
    {
        Span span = startSpan(context, ApiType.API, "updateMaintenanceJob");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateMaintenanceJob(jobName, updateRequest);
        }
    }

    /**
     * Deletes a named maintenance job.
     */
    @Override
    public void deleteMaintenanceJob(String jobName)
    {
        Span span = startSpan(context, ApiType.API, "deleteMaintenanceJob");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteMaintenanceJob(jobName);
        }
    }

    /**
     * Fetches one maintenance job.
     */
    @Override
    public MaintenanceJobInfo getMaintenanceJob(String jobName)
    {
        Span span = startSpan(context, ApiType.API, "getMaintenanceJob");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getMaintenanceJob(jobName);
        }
    }

    /**
     * Paged job listing with an optional filter map; only the page size is recorded.
     */
    @Override
    public MaintenanceJobListResponse listMaintenanceJobs(ResultPage page, Optional<Map<String, Object>> filter)
    {
        Span span = startSpan(context, ApiType.API, "listMaintenanceJobs", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listMaintenanceJobs(page, filter);
        }
    }

    /**
     * Creates a maintenance policy.
     */
    @Override
    public void createMaintenancePolicy(MaintenancePolicyCreateRequest createRequest)
    {
        Span span = startSpan(context, ApiType.API, "createMaintenancePolicy");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createMaintenancePolicy(createRequest);
        }
    }

    /**
     * Updates a named policy.
     */
    @Override
    public void updateMaintenancePolicy(String policyName, MaintenancePolicyUpdateRequest updateRequest)
    {
        Span span = startSpan(context, ApiType.API, "updateMaintenancePolicy");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateMaintenancePolicy(policyName, updateRequest);
        }
    }

    /**
     * Deletes a named policy.
     */
    @Override
    public void deleteMaintenancePolicy(String policyName)
    {
        Span span = startSpan(context, ApiType.API, "deleteMaintenancePolicy");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteMaintenancePolicy(policyName);
        }
    }

    /**
     * Fetches one policy.
     */
    @Override
    public MaintenancePolicyInfo getMaintenancePolicy(String policyName)
    {
        Span span = startSpan(context, ApiType.API, "getMaintenancePolicy");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getMaintenancePolicy(policyName);
        }
    }

    /**
     * Paged policy listing.
     */
    @Override
    public MaintenancePolicyListResponse listMaintenancePolicies(ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listMaintenancePolicies", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listMaintenancePolicies(page);
        }
    }

    /**
     * Validation of a trigger condition, done by the delegate; the outcome is only in the returned
     * response.
     */
    @Override
    public MaintenanceTriggerConditionValidationResponse validateMaintenanceTriggerCondition(MaintenanceTriggerConditionValidationRequest request)
    {
        Span span = startSpan(context, ApiType.API, "validateMaintenanceTriggerCondition");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.validateMaintenanceTriggerCondition(request);
        }
    }

    /**
     * Test evaluation of a trigger, returned unchanged.
     */
    @Override
    public MaintenanceTriggerTestResponse testMaintenanceTriggerEvaluation(MaintenanceTriggerTestRequest request)
    {
        Span span = startSpan(context, ApiType.API, "testMaintenanceTriggerEvaluation");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.testMaintenanceTriggerEvaluation(request);
        }
    }

    /**
     * Adds a rule to a named policy.
     */
    @Override
    public void addMaintenancePolicyRule(String policyName, MaintenancePolicyRuleAddRequest addRequest)
    {
        Span span = startSpan(context, ApiType.API, "addMaintenancePolicyRule");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.addMaintenancePolicyRule(policyName, addRequest);
        }
    }

    /**
     * Updates one rule identified by policy name and rule UUID.
     */
    @Override
    public void updateMaintenancePolicyRule(String policyName, UUID ruleId, MaintenancePolicyRuleUpdateRequest updateRequest)
    {
        Span span = startSpan(context, ApiType.API, "updateMaintenancePolicyRule");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateMaintenancePolicyRule(policyName, ruleId, updateRequest);
        }
    }

    /**
     * Deletes one rule of a policy.
     */
    @Override
    public void deleteMaintenancePolicyRule(String policyName, UUID ruleId)
    {
        Span span = startSpan(context, ApiType.API, "deleteMaintenancePolicyRule");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteMaintenancePolicyRule(policyName, ruleId);
        }
    }

    /**
     * Fetches one rule of a policy.
     */
    @Override
    public MaintenancePolicyRuleInfo getMaintenancePolicyRule(String policyName, UUID ruleId)
    {
        Span span = startSpan(context, ApiType.API, "getMaintenancePolicyRule");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getMaintenancePolicyRule(policyName, ruleId);
        }
    }

    /**
     * Paged rule listing of a policy.
     */
    @Override
    public MaintenancePolicyRuleListResponse listMaintenancePolicyRules(String policyName, ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listMaintenancePolicyRules", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listMaintenancePolicyRules(policyName, page);
        }
    }

    /**
     * Paged evaluation log of a policy, optionally narrowed to one rule.
     */
    @Override
    public MaintenancePolicyEvaluationLogResponse listPolicyEvaluationLog(String policyName, Optional<UUID> ruleId, ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listPolicyEvaluationLog", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listPolicyEvaluationLog(policyName, ruleId, page);
        }
    }

    /**
     * Paged evaluation log for one Iceberg object; the span still uses the "api" prefix.
     */
    @Override
    public MaintenancePolicyEvaluationLogResponse listIcebergObjectEvaluationLog(
            String catalogName,
            String namespace,
            String objectName,
            Optional<UUID> ruleId,
            ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listIcebergObjectEvaluationLog", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listIcebergObjectEvaluationLog(catalogName, namespace, objectName, ruleId, page);
        }
    }

    /**
     * Paged operations for one Iceberg object, optionally filtered by rule.
     */
    @Override
    public MaintenanceOperationListResponse listIcebergObjectOperations(
            String catalogName,
            String namespace,
            String objectName,
            Optional<UUID> ruleId,
            ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listIcebergObjectOperations", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listIcebergObjectOperations(catalogName, namespace, objectName, ruleId, page);
        }
    }

    /**
     * Single evaluation log entry by UUID.
     */
    @Override
    public MaintenancePolicyEvaluationLogItem getMaintenancePolicyEvaluationLogItem(UUID id)
    {
        Span span = startSpan(context, ApiType.API, "getMaintenancePolicyEvaluationLogItem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getMaintenancePolicyEvaluationLogItem(id);
        }
    }

    /**
     * Registers a compute engine.
     */
    @Override
    public void createComputeEngine(ComputeEngineCreateRequest request)
    {
        Span span = startSpan(context, ApiType.API, "createComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createComputeEngine(request);
        }
    }

    /**
     * Compute engine health check.
     */
    @Override
    public ComputeEngineCheckResponse checkComputeEngine(String computeEngineName)
    {
        Span span = startSpan(context, ApiType.API, "checkComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkComputeEngine(computeEngineName);
        }
    }

    /**
     * Fetches one compute engine.
     */
    @Override
    public ComputeEngineInfo getComputeEngine(String computeEngineName)
    {
        Span span = startSpan(context, ApiType.API, "getComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getComputeEngine(computeEngineName);
        }
    }

    /**
     * Paged compute engine listing.
     */
    @Override
    public ComputeEngineListResponse listComputeEngines(ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listComputeEngines", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listComputeEngines(page);
        }
    }

    /**
     * Updates a named compute engine.
     */
    @Override
    public void updateComputeEngine(String computeEngineName, ComputeEngineUpdateRequest request)
    {
        Span span = startSpan(context, ApiType.API, "updateComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateComputeEngine(computeEngineName, request);
        }
    }

    /**
     * Deletes a named compute engine.
     */
    @Override
    public void deleteComputeEngine(String computeEngineName)
    {
        Span span = startSpan(context, ApiType.API, "deleteComputeEngine");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteComputeEngine(computeEngineName);
        }
    }

    /**
     * Creates an object group.
     */
    @Override
    public void createObjectGroup(ObjectGroupCreateRequest request)
    {
        Span span = startSpan(context, ApiType.API, "createObjectGroup");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createObjectGroup(request);
        }
    }

    /**
     * Updates a named object group.
     */
    @Override
    public void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request)
    {
        Span span = startSpan(context, ApiType.API, "updateObjectGroup");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.updateObjectGroup(objectGroupName, request);
        }
    }

    /**
     * Deletes a named object group.
     */
    @Override
    public void deleteObjectGroup(String objectGroupName)
    {
        Span span = startSpan(context, ApiType.API, "deleteObjectGroup");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteObjectGroup(objectGroupName);
        }
    }

    /**
     * Fetches one object group.
     */
    @Override
    public ObjectGroupInfo getObjectGroup(String objectGroupName)
    {
        Span span = startSpan(context, ApiType.API, "getObjectGroup");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getObjectGroup(objectGroupName);
        }
    }

    /**
     * Paged object group listing.
     */
    @Override
    public ObjectGroupListResponse listObjectGroups(ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listObjectGroups", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listObjectGroups(page);
        }
    }

    /**
     * Paged objects of a group, optionally narrowed to one item and one object type.
     */
    @Override
    public ObjectGroupObjectListResponse listObjectGroupObjects(String objectGroupName, Optional<UUID> objectGroupItemId, Optional<String> objectTypeFilter, ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listObjectGroupObjects", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listObjectGroupObjects(objectGroupName, objectGroupItemId, objectTypeFilter, page);
        }
    }

    /**
     * Paged name search within a group; the search text is not recorded.
     */
    @Override
    public ObjectGroupObjectListResponse searchObjectGroupObjects(String objectGroupName, String objectNameSearch, Optional<String> objectTypeFilter, ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "searchObjectGroupObjects", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.searchObjectGroupObjects(objectGroupName, objectNameSearch, objectTypeFilter, page);
        }
    }

    /**
     * Adds an item to a named group.
     */
    @Override
    public void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request)
    {
        Span span = startSpan(context, ApiType.API, "addObjectGroupItem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.addObjectGroupItem(objectGroupName, request);
        }
    }

    /**
     * Removes one item by UUID from a group.
     */
    @Override
    public void deleteObjectGroupItem(String objectGroupName, UUID objectGroupItemId)
    {
        Span span = startSpan(context, ApiType.API, "deleteObjectGroupItem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteObjectGroupItem(objectGroupName, objectGroupItemId);
        }
    }

    /**
     * Paged items of a group.
     */
    @Override
    public ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listObjectGroupItems", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listObjectGroupItems(objectGroupName, page);
        }
    }

    /**
     * Argument-free listing of locales.
     */
    @Override
    public LocaleListResponse listLocales()
    {
        Span span = startSpan(context, ApiType.API, "listLocales");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listLocales();
        }
    }

    /**
     * Labels for one locale; the locale is forwarded but not recorded.
     */
    @Override
    public LabelListResponse listLabels(Locale locale)
    {
        Span span = startSpan(context, ApiType.API, "listLabels");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listLabels(locale);
        }
    }

    /**
     * Creates a security provider.
     */
    @Override
    public void createSecurityProvider(SecurityProviderCreateRequest securityProviderCreateRequest)
    {
        Span span = startSpan(context, ApiType.API, "createSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createSecurityProvider(securityProviderCreateRequest);
        }
    }

    /**
     * Updates a named security provider and returns the delegate's UpdateResponse.
     */
    @Override
    public UpdateResponse updateSecurityProvider(String providerName, SecurityProviderUpdateRequest securityProviderUpdateRequest)
    {
        Span span = startSpan(context, ApiType.API, "updateSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.updateSecurityProvider(providerName, securityProviderUpdateRequest);
        }
    }

    /**
     * Deletes a named security provider.
     */
    @Override
    public void deleteSecurityProvider(String providerName)
    {
        Span span = startSpan(context, ApiType.API, "deleteSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteSecurityProvider(providerName);
        }
    }

    /**
     * Security provider health check.
     */
    @Override
    public SecurityProviderCheckResponse checkSecurityProvider(String providerName)
    {
        Span span = startSpan(context, ApiType.API, "checkSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.checkSecurityProvider(providerName);
        }
    }

    /**
     * Fetches one security provider.
     */
    @Override
    public SecurityProviderInfo getSecurityProvider(String providerName)
    {
        Span span = startSpan(context, ApiType.API, "getSecurityProvider");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getSecurityProvider(providerName);
        }
    }

    /**
     * Paged security provider listing.
     */
    @Override
    public SecurityProviderListResponse listSecurityProviders(ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listSecurityProviders", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listSecurityProviders(page);
        }
    }

    /**
     * Plugin metadata for one category; the category is not recorded.
     */
    @Override
    public PluginMetadataListResponse listPluginsMetadata(PluginCategory category)
    {
        Span span = startSpan(context, ApiType.API, "listPluginsMetadata");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listPluginsMetadata(category);
        }
    }

    /**
     * Creates an event listener.
     */
    @Override
    public void createEventListener(EventListenerCreateRequest eventListenerCreateRequest)
    {
        Span span = startSpan(context, ApiType.API, "createEventListener");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.createEventListener(eventListenerCreateRequest);
        }
    }

    /**
     * Updates a named event listener, returning the delegate's UpdateResponse.
     */
    @Override
    public UpdateResponse updateEventListener(String listenerName, EventListenerUpdateRequest eventListenerUpdateRequest)
    {
        Span span = startSpan(context, ApiType.API, "updateEventListener");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.updateEventListener(listenerName, eventListenerUpdateRequest);
        }
    }

    /**
     * Deletes a named event listener.
     */
    @Override
    public void deleteEventListener(String listenerName)
    {
        Span span = startSpan(context, ApiType.API, "deleteEventListener");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            delegate.deleteEventListener(listenerName);
        }
    }

    /**
     * Fetches one event listener.
     */
    @Override
    public EventListenerInfo getEventListener(String listenerName)
    {
        Span span = startSpan(context, ApiType.API, "getEventListener");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getEventListener(listenerName);
        }
    }

    /**
     * Paged event listener listing, the last of the paged calls recording a page limit.
     */
    @Override
    public EventListenerListResponse listEventListeners(ResultPage page)
    {
        Span span = startSpan(context, ApiType.API, "listEventListeners", page);
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listEventListeners(page);
        }
    }

    /**
     * Common entry for every traced call: builds the name, starts the span and stamps the
     * identity. The context argument is the wrapper's own field at each call site.
     */
    private Span startSpan(AuthenticationContext context, ApiType apiType, String methodName)
    {
        // With no explicit parent, OpenTelemetry takes the span current on this thread as parent,
        // so a call made while another span is current nests under it. Example: ICEBERG_API with
        // "dropTable" gives "iceberg-api.dropTable".
        Span span = tracer.spanBuilder(apiType.getCaption() + "." + methodName).startSpan();
        // Attributes are only computed for spans that will be kept, so unsampled calls skip
        // reading the actor and subject names.
        if (span.isRecording()) {
            // Actor and subject are both recorded, so a call made after runAs shows who acted and
            // on whose behalf.
            span.setAttribute(TracingAttributes.ACTOR, context.actor().name());
            span.setAttribute(TracingAttributes.SUBJECT, context.subject().name());
        }
        return span;
    }

    /**
     * Variant for paged calls that adds the requested page size after the identity attributes.
     */
    private Span startSpan(AuthenticationContext context, ApiType apiType, String methodName, ResultPage page)
    {
        // Reuses the three-argument form so the name and identity attributes are set the same way
        // for paged calls.
        Span span = startSpan(context, apiType, methodName);
        // page is dereferenced only inside this guard, so its page size is read only when the span
        // records.
        if (span.isRecording()) {
            // Stored as a string; a page size of 50 gives "50", and an absent page size gives "0",
            // so "0" means no limit was requested rather than a limit of zero.
            span.setAttribute(TracingAttributes.RESULT_PAGE_LIMIT, Integer.toString(page.pageSize().orElse(0)));
        }
        return span;
    }
}
