/*
 * Wraps another CatalogStore so that each store call except initialize runs under an OpenTelemetry
 * span named "store." plus an operation name, and returns the delegate's result unchanged. Every
 * traced method keeps the same order: startSpan builds and starts a span from the shared Tracer,
 * the span goes to TracingScopedSpan inside try-with-resources, and the delegate call runs in that
 * block so the resource's close runs whether the call returns or throws. No arguments or results
 * are written onto spans, and delegate exceptions reach the caller unaltered. The only state is
 * the two final references set in the constructor.
 */
package ru.valvario.catalog.tracing;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.filesystem.FileSystemDetails;
import ru.valvario.catalog.core.principal.PrincipalDetails;
import ru.valvario.catalog.core.principal.PrincipalIdAndType;
import ru.valvario.catalog.core.principal.PrincipalType;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogDetails;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceDetails;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceListResult;
import ru.valvario.catalog.iceberg.table.IcebergTableListResult;
import ru.valvario.catalog.iceberg.table.IcebergTableType;
import ru.valvario.catalog.iceberg.table.internal.IcebergMaterializedViewDetails;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.model.AccessTokenListResponse;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.model.FileSystemListResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;
import ru.valvario.catalog.spi.model.PrincipalInfo;
import ru.valvario.catalog.spi.model.PrincipalListResponse;
import ru.valvario.catalog.store.CatalogStore;

public class TracingCatalogStore
        implements CatalogStore
{
    /**
     * The store that does the real work; every method here, initialize included, ends in exactly
     * one call to it with the same arguments in the same order.
     */
    private final CatalogStore delegate;
    /**
     * Used only through startSpan; each traced call builds its own span held in a local variable,
     * so calls running at the same time never share a span object.
     */
    private final Tracer tracer;

    /**
     * Neither argument is checked here, so a null delegate or tracer surfaces only as a
     * NullPointerException on the first method that dereferences it, which may be initialize.
     */
    public TracingCatalogStore(CatalogStore delegate, Tracer tracer)
    {
        this.delegate = delegate;
        this.tracer = tracer;
    }

    /**
     * Deliberately outside the tracing pattern: the post-construct hook just forwards to the
     * delegate, so start-up work inside the delegate produces no store span from this class.
     */
    @PostConstruct
    @Override
    public void initialize()
    {
        delegate.initialize();
    }

    /**
     * The hashed password, role map, active flag and properties go straight to the delegate and
     * are never put on the span; the returned Optional, empty or present, is handed back as is.
     */
    @Override
    public Optional<UUID> createPrincipalIfNotExists(String principalName, PrincipalType principalType, String hashedPassword, Map<UUID, String> roles, boolean active, Map<String, String> properties)
    {
        // Started before the try statement because the resource needs an existing span to wrap; if
        // the delegate call below throws, the span was already started by then.
        Span span = startSpan("createPrincipalIfNotExists");
        // The resource variable is never read; declaring it is what makes try-with-resources call
        // its close when the return leaves the block, and also when the delegate throws.
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.createPrincipalIfNotExists(principalName, principalType, hashedPassword, roles, active, properties);
        }
    }

    /**
     * The Optional new password is forwarded without being unwrapped, so an empty Optional reaches
     * the delegate unchanged and the decision about keeping the old password stays there.
     */
    @Override
    public boolean updatePrincipalIfExists(UUID principalId, String newPrincipalName, boolean newActive, Map<String, String> newProperties, Optional<String> newHashedPassword)
    {
        Span span = startSpan("updatePrincipalIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.updatePrincipalIfExists(principalId, newPrincipalName, newActive, newProperties, newHashedPassword);
        }
    }

    /**
     * The boolean from the delegate passes through untouched; a false result is not recorded as an
     * error on the span, since this method sets nothing on it.
     */
    @Override
    public boolean deletePrincipalIfExists(UUID principalId, String principalName)
    {
        Span span = startSpan("deletePrincipalIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.deletePrincipalIfExists(principalId, principalName);
        }
    }

    @Override
    public Optional<UUID> getPrincipalIdByName(String principalName)
    {
        // Same pattern as above; only the lookup name differs, and the principal name itself does
        // not appear in the span name or attributes.
        Span span = startSpan("getPrincipalIdByName");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getPrincipalIdByName(principalName);
        }
    }

    /**
     * readPassword is forwarded untouched, so whether the returned details carry password data is
     * decided by the delegate; nothing from the result is copied onto the span.
     */
    @Override
    public Optional<PrincipalDetails> getPrincipalDetailsByName(String principalName, boolean readPassword)
    {
        Span span = startSpan("getPrincipalDetailsByName");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getPrincipalDetailsByName(principalName, readPassword);
        }
    }

    @Override
    public Optional<PrincipalDetails> getPrincipalDetailsByAccessTokenId(String accessTokenId)
    {
        // The access token id is passed to the delegate but not attached to the span, so traces of
        // this lookup cannot be told apart by token.
        Span span = startSpan("getPrincipalDetailsByAccessTokenId");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getPrincipalDetailsByAccessTokenId(accessTokenId);
        }
    }

    @Override
    public Optional<PrincipalInfo> getPrincipal(String principalName)
    {
        Span span = startSpan("getPrincipal");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getPrincipal(principalName);
        }
    }

    /**
     * The collection is forwarded by reference without copying or checking; an empty collection
     * still opens and closes one span around the delegate call.
     */
    @Override
    public Map<String, PrincipalIdAndType> getPrincipalIdAndType(Collection<String> principalNames)
    {
        Span span = startSpan("getPrincipalIdAndType");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getPrincipalIdAndType(principalNames);
        }
    }

    @Override
    public PrincipalListResponse listPrincipals(Optional<String> principalType, ResultPage page)
    {
        // The Optional principal type filter and the page are forwarded as received; paging is
        // handled entirely by the delegate, one span per page request.
        Span span = startSpan("listPrincipals");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listPrincipals(principalType, page);
        }
    }

    @Override
    public long countUserPrincipals()
    {
        Span span = startSpan("countUserPrincipals");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // The long is computed inside the try block, so close runs after the delegate has
            // counted but before the caller receives the value.
            return delegate.countUserPrincipals();
        }
    }

    @Override
    public void createAccessToken(UUID principalId, String principalName, String accessTokenId, String hashedAccessToken, String description)
    {
        Span span = startSpan("createAccessToken");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // A void delegate call: the block ends when it returns, and if it throws, close still
            // runs before the exception leaves this method.
            delegate.createAccessToken(principalId, principalName, accessTokenId, hashedAccessToken, description);
        }
    }

    @Override
    public boolean deleteAccessTokenIfExists(String accessTokenId)
    {
        Span span = startSpan("deleteAccessTokenIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Only the id is forwarded; the boolean result comes straight from the delegate.
            return delegate.deleteAccessTokenIfExists(accessTokenId);
        }
    }

    @Override
    public AccessTokenListResponse listAccessTokens(ResultPage page)
    {
        Span span = startSpan("listAccessTokens");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Lists tokens across principals for one page, while the next method narrows to one
            // principal id; each produces its own separately named span.
            return delegate.listAccessTokens(page);
        }
    }

    @Override
    public AccessTokenListResponse listPrincipalAccessTokens(UUID principalId, ResultPage page)
    {
        Span span = startSpan("listPrincipalAccessTokens");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listPrincipalAccessTokens(principalId, page);
        }
    }

    @Override
    public List<String> listPrincipalAccessTokenIds(UUID principalId)
    {
        Span span = startSpan("listPrincipalAccessTokenIds");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Returns the delegate's list object itself, not a copy, so any change the caller
            // makes acts on whatever list the delegate handed back.
            return delegate.listPrincipalAccessTokenIds(principalId);
        }
    }

    @Override
    public Map<String, UUID> listRoles()
    {
        Span span = startSpan("listRoles");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Takes no arguments, so the span carries nothing but its name, store.listRoles.
            return delegate.listRoles();
        }
    }

    @Override
    public boolean grantRoleIfNotGranted(UUID principalId, String principalName, UUID roleId, String roleName)
    {
        Span span = startSpan("grantRoleIfNotGranted");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Both ids and names are forwarded together; the UUID and String parameters alternate,
            // so a swap of principal and role values would still compile and must be avoided.
            return delegate.grantRoleIfNotGranted(principalId, principalName, roleId, roleName);
        }
    }

    @Override
    public boolean revokeRoleIfGranted(UUID principalId, UUID roleId)
    {
        Span span = startSpan("revokeRoleIfGranted");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Forwards the two UUIDs in principal, role order; both have the same type, so the
            // compiler cannot catch them being swapped.
            return delegate.revokeRoleIfGranted(principalId, roleId);
        }
    }

    @Override
    public boolean createFileSystemIfNotExists(UUID id, String name, String description, CatalogFileSystemType type, Map<String, String> properties)
    {
        Span span = startSpan("createFileSystemIfNotExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // The file system type and property map are passed on as received; the boolean outcome
            // of the create comes from the delegate.
            return delegate.createFileSystemIfNotExists(id, name, description, type, properties);
        }
    }

    @Override
    public boolean updateFileSystemIfExists(UUID id, String name, String description, Map<String, String> properties)
    {
        Span span = startSpan("updateFileSystemIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Same forwarding pattern; the delegate alone decides what happens when no file system
            // has this id.
            return delegate.updateFileSystemIfExists(id, name, description, properties);
        }
    }

    @Override
    public boolean deleteFileSystemIfExists(UUID id, String name)
    {
        // The span name here is store.fileSystemDeleteIfExists rather than the method name, so
        // searching traces for this operation needs that exact string.
        Span span = startSpan("fileSystemDeleteIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.deleteFileSystemIfExists(id, name);
        }
    }

    @Override
    public Optional<FileSystemDetails> fileSystemDetails(String name)
    {
        Span span = startSpan("fileSystemDetails");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Looks up by name and yields the span store.fileSystemDetails; getFileSystem below
            // also looks up by name but is traced under its own separate span name.
            return delegate.fileSystemDetails(name);
        }
    }

    @Override
    public List<FileSystemDetails> fileSystemAllDetails()
    {
        Span span = startSpan("fileSystemAllDetails");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // No arguments; the list from the delegate is returned without copying.
            return delegate.fileSystemAllDetails();
        }
    }

    @Override
    public Optional<FileSystemInfo> getFileSystem(String name)
    {
        Span span = startSpan("getFileSystem");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.getFileSystem(name);
        }
    }

    @Override
    public FileSystemListResponse listFileSystems(ResultPage page)
    {
        Span span = startSpan("listFileSystems");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // One span covers one page request; reading several pages yields several spans.
            return delegate.listFileSystems(page);
        }
    }

    @Override
    public Optional<UUID> createIcebergCatalogIfNotExists(
            String catalogName, String description, UUID fileSystemId, String fileSystemName, String fileSystemLocation,
            Map<String, String> properties)
    {
        Span span = startSpan("createIcebergCatalogIfNotExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Six arguments forwarded in declared order; the three file system values and the
            // catalog name are all Strings apart from the id, so their order must match the
            // interface exactly.
            return delegate.createIcebergCatalogIfNotExists(catalogName, description, fileSystemId, fileSystemName, fileSystemLocation, properties);
        }
    }

    @Override
    public boolean updateIcebergCatalogIfExists(UUID catalogId, String catalogName, String description, String fileSystemLocation, Map<String, String> properties)
    {
        Span span = startSpan("updateIcebergCatalogIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // The catalog id and name are both forwarded; the file system location may be updated
            // here but the file system id is not a parameter.
            return delegate.updateIcebergCatalogIfExists(catalogId, catalogName, description, fileSystemLocation, properties);
        }
    }

    @Override
    public boolean deleteIcebergCatalogIfExists(UUID catalogId, String catalogName)
    {
        Span span = startSpan("deleteIcebergCatalogIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Id and name are both passed so the delegate receives both identifiers; the span
            // records neither.
            return delegate.deleteIcebergCatalogIfExists(catalogId, catalogName);
        }
    }

    @Override
    public List<IcebergCatalogDetails> listIcebergCatalogDetails()
    {
        Span span = startSpan("listIcebergCatalogDetails");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // No arguments; result returned as the delegate's own list.
            return delegate.listIcebergCatalogDetails();
        }
    }

    @Override
    public IcebergCatalogListResponse listIcebergCatalogs(ResultPage page)
    {
        Span span = startSpan("listIcebergCatalogs");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Paged listing, one span per page like the other list methods.
            return delegate.listIcebergCatalogs(page);
        }
    }

    @Override
    public Optional<UUID> createIcebergNamespaceIfNotExists(String namespaceName, UUID catalogId, String catalogName, Map<String, String> properties)
    {
        // Traced as store.icebergNamespaceCreateIfNotExists, not under the method name, so trace
        // searches must use this string.
        Span span = startSpan("icebergNamespaceCreateIfNotExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.createIcebergNamespaceIfNotExists(namespaceName, catalogId, catalogName, properties);
        }
    }

    @Override
    public boolean updateIcebergNamespaceIfExists(UUID namespaceId, Map<String, String> properties)
    {
        // Traced as store.icebergNamespaceUpdateIfExists rather than the method name.
        Span span = startSpan("icebergNamespaceUpdateIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.updateIcebergNamespaceIfExists(namespaceId, properties);
        }
    }

    @Override
    public boolean deleteIcebergNamespaceIfExists(UUID namespaceId, String namespaceName, String catalogName)
    {
        // Traced as store.icebergNamespaceDeleteIfExists rather than the method name; all three
        // ids and names go to the delegate unchanged.
        Span span = startSpan("icebergNamespaceDeleteIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.deleteIcebergNamespaceIfExists(namespaceId, namespaceName, catalogName);
        }
    }

    @Override
    public List<IcebergNamespaceDetails> listIcebergNamespaceDetails()
    {
        Span span = startSpan("listIcebergNamespaceDetails");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.listIcebergNamespaceDetails();
        }
    }

    @Override
    public IcebergNamespaceListResponse listIcebergNamespacesForApi(Optional<String> catalog, ResultPage page)
    {
        Span span = startSpan("listIcebergNamespacesForApi");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // The Optional catalog filter is forwarded without being unwrapped, so an empty filter
            // reaches the delegate as empty.
            return delegate.listIcebergNamespacesForApi(catalog, page);
        }
    }

    @Override
    public IcebergNamespaceListResult listIcebergNamespaces(UUID catalogId, ResultPage page)
    {
        Span span = startSpan("listIcebergNamespaces");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Takes a catalog id where the API variant above takes an optional name; both open
            // separately named spans.
            return delegate.listIcebergNamespaces(catalogId, page);
        }
    }

    @Override
    public boolean createIcebergTableIfNotExist(
            UUID namespaceId, String tableName, IcebergTableType tableType, String metadataLocation,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails)
    {
        Span span = startSpan("createIcebergTableIfNotExist");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // The optional materialized view details are forwarded as received, empty or present,
            // alongside the table type.
            return delegate.createIcebergTableIfNotExist(namespaceId, tableName, tableType, metadataLocation, materializedViewDetails);
        }
    }

    @Override
    public boolean updateIcebergTableIfExists(
            UUID namespaceId, String tableName, IcebergTableType tableType, String metadataLocation, String previousMetadataLocation,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails)
    {
        // Traced as store.updateIcebergTableMetadataLocation although the method is
        // updateIcebergTableIfExists; the previous metadata location is passed so the delegate can
        // compare it, and a false result is returned as is.
        Span span = startSpan("updateIcebergTableMetadataLocation");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            return delegate.updateIcebergTableIfExists(namespaceId, tableName, tableType, metadataLocation, previousMetadataLocation, materializedViewDetails);
        }
    }

    @Override
    public boolean renameIcebergTableIfExists(
            String catalogName, UUID fromNamespaceId, String fromTableName, String toNamespaceName, UUID toNamespaceId, String toTableName, IcebergTableType tableType)
    {
        Span span = startSpan("renameIcebergTableIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Seven arguments mixing Strings and UUIDs for source and target; the compiler would
            // accept a swap of from and to values, so they are passed strictly in the interface's
            // declared order.
            return delegate.renameIcebergTableIfExists(catalogName, fromNamespaceId, fromTableName, toNamespaceName, toNamespaceId, toTableName, tableType);
        }
    }

    @Override
    public boolean deleteIcebergTableIfExists(UUID namespaceId, String tableName, IcebergTableType tableType)
    {
        Span span = startSpan("deleteIcebergTableIfExists");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Namespace id, table name and table type are forwarded together; the boolean comes
            // from the delegate.
            return delegate.deleteIcebergTableIfExists(namespaceId, tableName, tableType);
        }
    }

    @Override
    public Optional<String> getIcebergTableMetadataLocation(String catalogName, String namespaceName, UUID namespaceId, String tableName, IcebergTableType tableType)
    {
        Span span = startSpan("getIcebergTableMetadataLocation");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Both the namespace name and id are forwarded; an empty Optional result passes
            // through unchanged.
            return delegate.getIcebergTableMetadataLocation(catalogName, namespaceName, namespaceId, tableName, tableType);
        }
    }

    @Override
    public IcebergTableListResult listIcebergTables(UUID namespaceId, IcebergTableType tableType, ResultPage page)
    {
        Span span = startSpan("listIcebergTables");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // The table type is forwarded with the page; one span per page requested.
            return delegate.listIcebergTables(namespaceId, tableType, page);
        }
    }

    @Override
    public IcebergObjectListResponse listIcebergObjectsForApi(
            Optional<String> catalogName, Optional<String> namespaceName, Optional<String> objectType, ResultPage page)
    {
        Span span = startSpan("listIcebergObjectsForApi");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // All three Optional filters are forwarded without being unwrapped, so any combination
            // of empty filters reaches the delegate as given.
            return delegate.listIcebergObjectsForApi(catalogName, namespaceName, objectType, page);
        }
    }

    @Override
    public Optional<IcebergObjectInfo> getIcebergObjectForApi(String catalogName, String namespaceName, String objectName)
    {
        Span span = startSpan("getIcebergObjectForApi");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // Three names forwarded; the Optional result is returned whether empty or present.
            return delegate.getIcebergObjectForApi(catalogName, namespaceName, objectName);
        }
    }

    @Override
    public IcebergMaterializedViewForRewriteListResponse listIcebergMaterializedViewsForRewriteForApi(String catalogName, Set<String> tableNames)
    {
        Span span = startSpan("listIcebergMaterializedViewsForRewriteForApi");
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span)) {
            // The set of table names goes to the delegate by reference; an empty set still opens
            // one span.
            return delegate.listIcebergMaterializedViewsForRewriteForApi(catalogName, tableNames);
        }
    }

    /**
     * Builds every span name by joining the prefix store. to the given string, for example
     * startSpan("listRoles") gives store.listRoles. No parent, kind or attributes are set on the
     * builder, so OpenTelemetry takes the parent from the current context at call time and uses
     * its default span kind.
     */
    private Span startSpan(String methodName)
    {
        return tracer.spanBuilder("store." + methodName).startSpan();
    }
}
