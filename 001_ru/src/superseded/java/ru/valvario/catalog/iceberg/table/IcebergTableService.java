/*
 * Serves Iceberg REST requests for tables and views, and also handles maintenance runs, ownership
 * changes, listings and cleanup of expired CTE tables, all on top of a metadata store. Most public
 * methods follow the same path. They normalize the catalog, namespace and object names, reject
 * writes when an as-of timestamp is set, and resolve the namespace through the namespace service,
 * which can also supply a file IO factory. They then take a per-object read or write lock, look up
 * the object's stored details, authorize the principal and run an Iceberg CatalogHandlers call
 * against a short-lived catalog that asCatalog builds and try-with-resources closes. Missing
 * catalogs or namespaces are turned into not-exists exceptions for either the namespace or the
 * object, depending on the method.
 */
package ru.valvario.catalog.iceberg.table;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.airlift.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.iceberg.Table;
import org.apache.iceberg.UpdateRequirement.AssertTableDoesNotExist;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.rest.requests.CreateTableRequest;
import org.apache.iceberg.rest.requests.CreateViewRequest;
import org.apache.iceberg.rest.requests.RegisterTableRequest;
import org.apache.iceberg.rest.requests.RenameTableRequest;
import org.apache.iceberg.rest.requests.UpdateTableRequest;
import org.apache.iceberg.rest.responses.ListTablesResponse;
import org.apache.iceberg.rest.responses.LoadTableResponse;
import org.apache.iceberg.rest.responses.LoadViewResponse;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.AuthorizerObjectType;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerObjectPredicate;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.LoadObjectResponse;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogContext;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogDetails;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;
import ru.valvario.catalog.iceberg.io.CatalogIcebergFileIO;
import ru.valvario.catalog.iceberg.io.CatalogIcebergFileIOFactory;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceContext;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceService;
import ru.valvario.catalog.iceberg.rest.IcebergOptions;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationContext;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectDoesNotExistException;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseResponse;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static org.apache.iceberg.rest.CatalogHandlers.createTable;
import static org.apache.iceberg.rest.CatalogHandlers.createView;
import static org.apache.iceberg.rest.CatalogHandlers.dropTable;
import static org.apache.iceberg.rest.CatalogHandlers.dropView;
import static org.apache.iceberg.rest.CatalogHandlers.loadTable;
import static org.apache.iceberg.rest.CatalogHandlers.loadView;
import static org.apache.iceberg.rest.CatalogHandlers.purgeTable;
import static org.apache.iceberg.rest.CatalogHandlers.registerTable;
import static org.apache.iceberg.rest.CatalogHandlers.stageTableCreate;
import static org.apache.iceberg.rest.CatalogHandlers.updateTable;
import static org.apache.iceberg.rest.CatalogHandlers.updateView;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_CATALOG;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_NAMESPACE;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_OBJECT;

public class IcebergTableService
{
    private static final Logger log = Logger.get(IcebergTableService.class);

    /**
     * Resolves a catalog name into a catalog context. It is used directly where namespaces are
     * resolved inside a catalog scope, as in rename, resolveObject, the catalog-wide listings and
     * CTE cleanup.
     */
    private final IcebergCatalogService catalogService;
    /**
     * Resolves a namespace into a context, optionally together with a file IO factory through
     * executeWithIo. Its callbacks run the rest of each operation and return its result.
     */
    private final IcebergNamespaceService namespaceService;
    /**
     * Store-level access to object rows: details lookups, renames, owner updates, listings, CTE
     * queries and construction of the per-call IcebergCatalog.
     */
    private final IcebergInternalTableService tableService;
    /**
     * Supplies the read and write locks that each operation wraps around its lookup and change.
     * Locks are keyed by the IcebergTableKey that lockKey builds.
     */
    private final IcebergTableLockService tableLockService;
    /**
     * Checked before changes, drops, describes and listings. asCatalog also hands it to every
     * catalog it builds.
     */
    private final Authorizer authorizer;

    @Inject
    public IcebergTableService(IcebergCatalogService catalogService, IcebergNamespaceService namespaceService, IcebergInternalTableService tableService,
                               IcebergTableLockService tableLockService, Authorizer authorizer)
    {
        // Every dependency is required, so a null one fails here, with its name as the message,
        // instead of inside a later request.
        this.catalogService = requireNonNull(catalogService, "catalogService");
        this.namespaceService = requireNonNull(namespaceService, "namespaceService");
        this.tableService = requireNonNull(tableService, "tableService");
        this.tableLockService = requireNonNull(tableLockService, "tableLockService");
        this.authorizer = requireNonNull(authorizer, "authorizer");
    }

    /**
     * Creates a table, or only stages its creation when request.stageCreate() is true. This runs
     * under the write lock for the new name, so two creates of the same normalized name in one
     * namespace take the same key. No object row exists yet, so the catalog is built with empty
     * details.
     */
    public LoadTableResponse restCreateTable(AuthenticatedPrincipal principal, String catalogName, String namespaceName,
                                             CreateTableRequest request, IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = VALIDATION_OBJECT.normalizeObjectName(request.name());
        // Runs before the namespace is resolved, so a create carrying an as-of timestamp fails as
        // a bad request even when the namespace is missing.
        failIfReadOnly(icebergOptions);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, normalizedTableName);
                return tableLockService.withWriteLock(lockKey, () -> {
                    try (IcebergCatalog catalog = asCatalog(namespaceContext, empty(), ioFactory, icebergOptions)) {
                        // Only the staged path calls the authorizer in this method. It decides
                        // between TABLE and MATERIALIZED_VIEW from the request properties before
                        // staging. The direct path goes straight to createTable on the catalog
                        // that asCatalog built with the authorizer.
                        if (request.stageCreate()) {
                            authorizeStageCreate(principal, namespaceContext, request);
                            return stageTableCreate(catalog, namespaceContext.icebergNamespace(), request);
                        }
                        else {
                            return createTable(catalog, namespaceContext.icebergNamespace(), request);
                        }
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            // A missing catalog is reported as a missing namespace. A missing namespace is not
            // caught here, so it leaves executeWithIo unchanged.
            throw namespaceNotExists(normalizedNamespaceName);
        }
    }

    /**
     * Picks MATERIALIZED_VIEW when IcebergTableUtils reads the request properties as a
     * materialized view, otherwise TABLE. It then checks the principal's create rights on the
     * namespace for that type.
     */
    private void authorizeStageCreate(AuthenticatedPrincipal principal, IcebergNamespaceContext namespaceContext, CreateTableRequest request)
    {
        boolean mv = IcebergTableUtils.isMaterializedView(request.properties());
        AuthorizerObjectType authorizerObjectType = mv ? AuthorizerObjectType.MATERIALIZED_VIEW : AuthorizerObjectType.TABLE;
        authorizer.authorizeObjectCreate(principal, namespaceContext.toSecurable(), authorizerObjectType);
    }

    /**
     * Registers an existing metadata file as a table under the write lock for its name. Like
     * create, it has no prior details and reports a missing catalog as a missing namespace.
     */
    public LoadTableResponse restRegisterTable(AuthenticatedPrincipal principal, String catalogName, String namespaceName,
                                               RegisterTableRequest request, IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = VALIDATION_OBJECT.normalizeObjectName(request.name());
        failIfReadOnly(icebergOptions);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, normalizedTableName);
                return tableLockService.withWriteLock(lockKey, () -> {
                    try (IcebergCatalog catalog = asCatalog(namespaceContext, empty(), ioFactory, icebergOptions)) {
                        return registerTable(catalog, namespaceContext.icebergNamespace(), request);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            throw namespaceNotExists(normalizedNamespaceName);
        }
    }

    /**
     * Creates a view the same way restCreateTable creates a non-staged table: write lock on the
     * new name, empty details and CatalogHandlers.createView.
     */
    public LoadViewResponse restCreateView(AuthenticatedPrincipal principal, String catalogName, String namespaceName,
                                           CreateViewRequest request, IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedViewName = VALIDATION_OBJECT.normalizeObjectName(request.name());
        failIfReadOnly(icebergOptions);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                return tableLockService.withWriteLock(lockKey(namespaceContext, normalizedViewName), () -> {
                    try (IcebergCatalog catalog = asCatalog(namespaceContext, empty(), ioFactory, icebergOptions)) {
                        return createView(catalog, namespaceContext.icebergNamespace(), request);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            throw namespaceNotExists(normalizedNamespaceName);
        }
    }

    /**
     * Applies a commit to a table. A commit that carries an AssertTableDoesNotExist requirement is
     * treated as a creation, so no existing row is looked up and the catalog gets empty details.
     * Any other commit needs the table to exist, and details throws not-exists otherwise.
     */
    public LoadTableResponse restUpdateTable(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String tableName,
                                             UpdateTableRequest request, IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = VALIDATION_OBJECT.normalizeObjectName(tableName);
        failIfReadOnly(icebergOptions);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, normalizedTableName);
                return tableLockService.withWriteLock(lockKey, () -> {
                    // Example: a commit whose requirements are [AssertTableDoesNotExist] gives
                    // create = true. A commit holding only an AssertCurrentSchemaId requirement
                    // gives false and takes the lookup path.
                    boolean create = request.requirements().stream()
                        .anyMatch(AssertTableDoesNotExist.class::isInstance);

                    Optional<IcebergObjectExtendedDetails> details;

                    if (create) {
                        details = empty();
                    }
                    else {
                        // The details are passed to the catalog, so updateTable works against the
                        // row found under this lock.
                        details = Optional.of(details(namespaceContext, normalizedTableName, IcebergTableType.TABLE));
                    }

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, details, ioFactory, icebergOptions)) {
                        return updateTable(catalog, namespaceContext.icebergTable(normalizedTableName), request);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            // Unlike the create methods, this one reports a missing catalog or namespace as a
            // missing table and adds the table caption to the error.
            throw new IcebergObjectDoesNotExistException(normalizedNamespaceName, normalizedTableName, Optional.of(ValvaRioIcebergObjectType.TABLE.caption()));
        }
    }

    /**
     * Same flow as restUpdateTable, but for views and without the create case, so the view must
     * already exist. lockKey normalizes the raw viewName itself, so the key matches the one other
     * methods build from the normalized name.
     */
    public LoadViewResponse restUpdateView(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String viewName,
                                           UpdateTableRequest request, IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedViewName = VALIDATION_OBJECT.normalizeObjectName(viewName);
        failIfReadOnly(icebergOptions);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, viewName);
                return tableLockService.withWriteLock(lockKey, () -> {
                    // Looked up as VIEW, so a table with this name is not found here and leads to
                    // a view-not-exists error.
                    IcebergObjectExtendedDetails details = details(namespaceContext, normalizedViewName, IcebergTableType.VIEW);

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, icebergOptions)) {
                        return updateView(catalog, namespaceContext.icebergTable(normalizedViewName), request);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw new IcebergObjectDoesNotExistException(normalizedNamespaceName, normalizedViewName, Optional.of(ValvaRioIcebergObjectType.VIEW.caption()));
        }
    }

    public void restRenameTable(AuthenticatedPrincipal principal, String catalogName, RenameTableRequest request)
    {
        // Passes TABLE so that the source lookup and any not-exists error refer to a table.
        restRenameObject(principal, catalogName, request, IcebergTableType.TABLE);
    }

    public void restRenameView(AuthenticatedPrincipal principal, String catalogName, RenameTableRequest request)
    {
        // Passes VIEW so that the source lookup and any not-exists error refer to a view.
        restRenameObject(principal, catalogName, request, IcebergTableType.VIEW);
    }

    /**
     * Renames or moves a table or view, possibly across namespaces of one catalog. Both namespaces
     * are resolved and both keys are write-locked in one call. The source must exist as the given
     * type. The principal needs alter rights on the source and, when the namespace changes, create
     * rights on the destination for the same object type.
     */
    private void restRenameObject(AuthenticatedPrincipal principal, String catalogName, RenameTableRequest request, IcebergTableType type)
    {
        // Only the first namespace level is read from the source and destination identifiers.
        String normalizedSourceNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(request.source().namespace().level(0));
        String normalizedSourceObjectName = VALIDATION_OBJECT.normalizeObjectName(request.source().name());
        String normalizedDestinationNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(request.destination().namespace().level(0));
        String normalizedDestinationObjectName = VALIDATION_OBJECT.normalizeObjectName(request.destination().name());

        try {
            catalogService.execute(principal, catalogName, catalogContext -> {
                // Set only once the source namespace resolves, so the catch below can tell which
                // of the two namespace lookups failed.
                AtomicBoolean sourceNamespaceFound = new AtomicBoolean(false);
                try {
                    namespaceService.execute(catalogContext, normalizedSourceNamespaceName, sourceNamespaceContext -> {
                        sourceNamespaceFound.set(true); // To process namespace not found exceptions correctly
                        namespaceService.execute(catalogContext, normalizedDestinationNamespaceName, destinationNamespaceContext -> {
                            IcebergTableKey sourceKey = lockKey(sourceNamespaceContext, normalizedSourceObjectName);
                            IcebergTableKey destinationKey = lockKey(destinationNamespaceContext, normalizedDestinationObjectName);
                            // Both the source key and the destination key are locked together for
                            // the existence check, the authorization and the rename.
                            tableLockService.withWriteLock(sourceKey, destinationKey, () -> {
                                IcebergObjectExtendedDetails details = details(sourceNamespaceContext, normalizedSourceObjectName, type);

                                // The securable built from the source row carries its type, so
                                // MATERIALIZED_VIEW, TABLE or VIEW is reused for the destination
                                // create check.
                                ObjectInternalSecurable objectSecurable = details.toSecurable(sourceNamespaceContext.toSecurable());
                                authorizer.authorizeObjectAlter(principal, objectSecurable);

                                // Namespaces are compared by ID. A rename inside one namespace
                                // needs only the alter check above.
                                if (!sourceNamespaceContext.namespaceId().equals(destinationNamespaceContext.namespaceId())) {
                                    authorizer.authorizeObjectCreate(principal, destinationNamespaceContext.toSecurable(), AuthorizerObjectType.fromSecurableType(objectSecurable.type()));
                                }

                                // Uses the object ID read under the lock. A false result means no
                                // row was changed, and it is reported as the source not existing.
                                boolean renamed = tableService.rename(catalogContext.catalogName(), sourceNamespaceContext, normalizedSourceObjectName,
                                    details.objectId(), destinationNamespaceContext, normalizedDestinationObjectName, type);

                                if (!renamed) {
                                    throw tableOrViewNotExists(normalizedSourceNamespaceName, normalizedSourceObjectName, type);
                                }
                            });
                            // The namespace and catalog callbacks must return a value, so this
                            // void operation returns null at each level.
                            return null;
                        });
                        return null;
                    });
                    return null;
                }
                catch (IcebergNamespaceDoesNotExistException e) {
                    // Example: renaming s.x to d.y when s is missing fails before the flag is set,
                    // so the client is told s.x does not exist. When s exists and d is missing,
                    // the flag is true and the namespace error is rethrown as is.
                    throw sourceNamespaceFound.get() ? e :
                        tableOrViewNotExists(normalizedSourceNamespaceName, normalizedSourceObjectName, type);
                }
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            // A missing catalog is reported as the source object not existing.
            throw tableOrViewNotExists(normalizedSourceNamespaceName, normalizedSourceObjectName, type);
        }
    }

    /**
     * Drops a table, deleting its data too when purge is true (purgeTable versus dropTable). The
     * existence check and the drop-rights check both run under the write lock, on the same row the
     * catalog then drops.
     */
    public void restDropTable(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String tableName, boolean purge,
                              IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = VALIDATION_OBJECT.normalizeObjectName(tableName);
        failIfReadOnly(icebergOptions);

        try {
            namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, normalizedTableName);
                tableLockService.withWriteLock(lockKey, () -> {
                    IcebergObjectExtendedDetails details = details(namespaceContext, normalizedTableName, IcebergTableType.TABLE);
                    authorizer.authorizeObjectDrop(principal, details.toSecurable(namespaceContext.toSecurable()));

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, icebergOptions)) {
                        // purgeTable also removes the table's files. dropTable removes only the
                        // catalog entry.
                        if (purge) {
                            purgeTable(catalog, namespaceContext.icebergTable(normalizedTableName));
                        }
                        else {
                            dropTable(catalog, namespaceContext.icebergTable(normalizedTableName));
                        }
                    }
                });

                return null; // All errors are expected to be thrown as exceptions
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw tableOrViewNotExists(normalizedNamespaceName, normalizedTableName, IcebergTableType.TABLE);
        }
    }

    /**
     * View counterpart of restDropTable. Views have no purge option, so only dropView is called.
     */
    public void restDropView(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String viewName, IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedViewName = VALIDATION_OBJECT.normalizeObjectName(viewName);
        failIfReadOnly(icebergOptions);

        try {
            namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, normalizedViewName);
                tableLockService.withWriteLock(lockKey, () -> {
                    IcebergObjectExtendedDetails details = details(namespaceContext, normalizedViewName, IcebergTableType.VIEW);
                    authorizer.authorizeObjectDrop(principal, details.toSecurable(namespaceContext.toSecurable()));

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, icebergOptions)) {
                        dropView(catalog, namespaceContext.icebergTable(normalizedViewName));
                    }
                });

                return null; // All errors are expected to be thrown as exceptions
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw tableOrViewNotExists(normalizedNamespaceName, normalizedViewName, IcebergTableType.VIEW);
        }
    }

    /**
     * Loads a table's metadata under the read lock after a describe check. Unlike the write
     * methods it accepts an as-of timestamp, which loadTableInternal applies to the loaded
     * response.
     */
    public LoadTableResponse restLoadTable(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String tableName,
                                           IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = VALIDATION_OBJECT.normalizeObjectName(tableName);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, normalizedTableName);
                return tableLockService.withReadLock(lockKey, () -> {
                    // Looked up as TABLE. A materialized view is stored as a table row, so it
                    // loads here with the MATERIALIZED_VIEW authorizer type.
                    IcebergObjectExtendedDetails details = details(namespaceContext, normalizedTableName, IcebergTableType.TABLE);
                    authorizer.authorizeObjectDescribe(principal, details.toSecurable(namespaceContext.toSecurable()));

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, icebergOptions)) {
                        return loadTableInternal(catalog, namespaceContext.namespaceName(), namespaceContext.icebergTable(normalizedTableName), icebergOptions);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw tableOrViewNotExists(normalizedNamespaceName, normalizedTableName, IcebergTableType.TABLE);
        }
    }

    /**
     * View counterpart of restLoadTable: read lock, describe check, then loadViewInternal with any
     * as-of timestamp applied.
     */
    public LoadViewResponse restLoadView(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String viewName,
                                         IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedViewName = VALIDATION_OBJECT.normalizeObjectName(viewName);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, normalizedViewName);
                return tableLockService.withReadLock(lockKey, () -> {
                    IcebergObjectExtendedDetails details = details(namespaceContext, normalizedViewName, IcebergTableType.VIEW);
                    authorizer.authorizeObjectDescribe(principal, details.toSecurable(namespaceContext.toSecurable()));

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, icebergOptions)) {
                        return loadViewInternal(catalog, namespaceContext.namespaceName(), namespaceContext.icebergTable(normalizedViewName), icebergOptions);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw tableOrViewNotExists(normalizedNamespaceName, normalizedViewName, IcebergTableType.VIEW);
        }
    }

    /**
     * Loads whatever object holds the name, trying tables first and then views. Example: if a
     * table row named x exists, it is returned and the view lookup is skipped. If neither a table
     * nor a view exists, the result holds only the identifier and four empty parts instead of an
     * error, so callers must check which parts are present.
     */
    public LoadObjectResponse restLoadObject(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName,
                                             IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedObjectName = VALIDATION_OBJECT.normalizeObjectName(objectName);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, normalizedObjectName);
                return tableLockService.withReadLock(lockKey, () -> {
                    TableIdentifier identifier = namespaceContext.icebergTable(normalizedObjectName);

                    // Uses tableService.details instead of details because a missing table must
                    // fall through to the view lookup rather than throw. The type mapping repeats
                    // the one in optionalDetails.
                    Optional<IcebergObjectDetails> tableDetails = tableService.details(namespaceContext, normalizedObjectName, IcebergTableType.TABLE);
                    if (tableDetails.isPresent()) {
                        IcebergObjectExtendedDetails extendedTableDetails = new IcebergObjectExtendedDetails(tableDetails.get().objectId(),
                            Optional.ofNullable(tableDetails.get().ownerId()),
                            normalizedObjectName, tableDetails.get().mv() ? AuthorizerObjectType.MATERIALIZED_VIEW : AuthorizerObjectType.TABLE,
                            tableDetails.get().metadataLocation());
                        authorizer.authorizeObjectDescribe(principal, extendedTableDetails.toSecurable(namespaceContext.toSecurable()));
                        try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(extendedTableDetails), ioFactory, icebergOptions)) {
                            LoadTableResponse response = loadTableInternal(catalog, namespaceContext.namespaceName(), identifier, icebergOptions);
                            // A table answer fills the table metadata and its location and leaves
                            // the two view parts empty.
                            return new LoadObjectResponse(identifier, of(response.tableMetadata()), of(response.metadataLocation()), empty(), empty());
                        }
                    }

                    Optional<IcebergObjectDetails> viewDetails = tableService.details(namespaceContext, normalizedObjectName, IcebergTableType.VIEW);
                    if (viewDetails.isPresent()) {
                        IcebergObjectExtendedDetails extendedViewDetails = new IcebergObjectExtendedDetails(viewDetails.get().objectId(),
                            Optional.ofNullable(viewDetails.get().ownerId()),
                            normalizedObjectName, AuthorizerObjectType.VIEW, viewDetails.get().metadataLocation());
                        authorizer.authorizeObjectDescribe(principal, extendedViewDetails.toSecurable(namespaceContext.toSecurable()));
                        try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(extendedViewDetails), ioFactory, icebergOptions)) {
                            LoadViewResponse response = loadViewInternal(catalog, namespaceContext.namespaceName(), identifier, icebergOptions);
                            // A view answer fills the last two parts and leaves the table parts
                            // empty.
                            return new LoadObjectResponse(identifier, empty(), empty(), of(response.metadata()), of(response.metadataLocation()));
                        }
                    }

                    return new LoadObjectResponse(identifier, empty(), empty(), empty(), empty());
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            // The object type is not known here, so a missing catalog or namespace is reported as
            // a missing namespace.
            throw namespaceNotExists(normalizedNamespaceName);
        }
    }

    /**
     * Loads the current table metadata. When an as-of timestamp is set, the response is replaced
     * by the one applyAsOfToTableResponse derives for that timestamp. An empty result from that
     * call is reported as the table not existing.
     */
    private LoadTableResponse loadTableInternal(IcebergCatalog catalog, String namespaceName, TableIdentifier identifier, IcebergOptions options)
    {
        LoadTableResponse response = loadTable(catalog, identifier);

        if (options.asOfTimestamp().isPresent()) {
            Optional<LoadTableResponse> adjustedResponse = IcebergTableUtils.applyAsOfToTableResponse(response, options.asOfTimestamp().get());
            if (adjustedResponse.isEmpty()) {
                throw tableOrViewNotExists(namespaceName, identifier.name(), IcebergTableType.TABLE);
            }

            response = adjustedResponse.get();
        }

        return response;
    }

    /**
     * View counterpart of loadTableInternal. It uses applyAsOfToViewResponse and reports an empty
     * result as the view not existing.
     */
    private LoadViewResponse loadViewInternal(IcebergCatalog catalog, String namespaceName, TableIdentifier identifier, IcebergOptions options)
    {
        LoadViewResponse response = loadView(catalog, identifier);

        if (options.asOfTimestamp().isPresent()) {
            Optional<LoadViewResponse> adjustedResponse = IcebergTableUtils.applyAsOfToViewResponse(response, options.asOfTimestamp().get());
            if (adjustedResponse.isEmpty()) {
                throw tableOrViewNotExists(namespaceName, identifier.name(), IcebergTableType.VIEW);
            }

            response = adjustedResponse.get();
        }

        return response;
    }

    public void restTableExists(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String tableName)
    {
        // Returns normally when the table exists. Otherwise the not-exists exception is the
        // answer.
        restObjectExists(principal, catalogName, namespaceName, tableName, IcebergTableType.TABLE);
    }

    public void restViewExists(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String viewName)
    {
        // Returns normally when the view exists. Otherwise the not-exists exception is the answer.
        restObjectExists(principal, catalogName, namespaceName, viewName, IcebergTableType.VIEW);
    }

    /**
     * Existence check only: details throws when the object is absent, and this method makes no
     * authorization call. Only the object name is normalized here. The catalog and namespace names
     * go to namespaceService.execute as given.
     */
    private void restObjectExists(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String name, IcebergTableType type)
    {
        String normalizedName = VALIDATION_OBJECT.normalizeObjectName(name);

        try {
            namespaceService.execute(principal, catalogName, namespaceName, namespaceContext -> {
                tableLockService.withReadLock(lockKey(namespaceContext, normalizedName), () -> {
                    details(namespaceContext, normalizedName, type);
                });

                return null;
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            // A missing catalog or namespace gives the same not-exists error, with the type's
            // caption, as a missing object.
            throw tableOrViewNotExists(namespaceName, normalizedName, type);
        }
    }

    /**
     * Lists one page of tables in a namespace, keeping only the entries the principal's list
     * predicate accepts. The authorizer predicate is fetched once per call and then tested against
     * each entry's securable inside listForRest.
     */
    public ListTablesResponse restListTables(AuthenticatedPrincipal principal, String catalogName, String namespaceName, ResultPage page)
    {
        try {
            return namespaceService.execute(principal, catalogName, namespaceName, namespaceContext -> {
                AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);
                Predicate<IcebergObjectRestListResult.Entry> predicate = entry -> authorizerPredicate.test(entry.toSecurable());
                return tableService.listForRest(namespaceContext, IcebergTableType.TABLE, page, predicate);
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            // Only a missing catalog is translated into a namespace error. A missing namespace
            // leaves execute unchanged.
            throw namespaceNotExists(namespaceName);
        }
    }

    /**
     * View counterpart of restListTables, listing VIEW rows with the same per-entry authorization
     * filter.
     */
    public ListTablesResponse restListViews(AuthenticatedPrincipal principal, String catalogName, String namespaceName, ResultPage page)
    {
        try {
            return namespaceService.execute(principal, catalogName, namespaceName, namespaceContext -> {
                AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);
                Predicate<IcebergObjectRestListResult.Entry> predicate = entry -> authorizerPredicate.test(entry.toSecurable());
                return tableService.listForRest(namespaceContext, IcebergTableType.VIEW, page, predicate);
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            throw namespaceNotExists(namespaceName);
        }
    }

    /**
     * Runs a compute-engine maintenance operation on a table named by both name and ID. The ID
     * check rejects a name that now belongs to a different table. When the factory asks for a
     * loaded table, the Iceberg table and its file system are supplied; otherwise the table is
     * described by names only. Neither branch takes a table lock, and the operation's result map
     * is returned as is.
     */
    public Map<String, String> executeTableMaintenanceOperation(AuthenticatedPrincipal principal, String catalogName, String namespaceName,
                                                                String tableName, UUID tableId, CatalogComputeEngineOperationFactory operationFactory,
                                                                CatalogComputeEngineOperationContext operationContext)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = VALIDATION_OBJECT.normalizeObjectName(tableName);

        try {
            if (operationFactory.loadTable()) {
                return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                    IcebergObjectExtendedDetails details = details(namespaceContext, tableName, IcebergTableType.TABLE, tableId);

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, IcebergOptions.DEFAULT)) {
                        // Loading can throw NoSuchTableException, which the outer catch also turns
                        // into a table-not-exists error.
                        Table icebergTable = catalog.loadTable(namespaceContext.icebergTable(normalizedTableName));
                        CatalogTable table = new CatalogTable(normalizedCatalogName, normalizedNamespaceName, normalizedTableName,
                            Optional.of(((CatalogIcebergFileIO) icebergTable.io()).fileSystem()), Optional.of(icebergTable));
                        return operationFactory.createTableOperation(table).execute(operationContext);
                    }
                });
            }
            else {
                return namespaceService.execute(principal, normalizedCatalogName, normalizedNamespaceName, namespaceContext -> {
                    // The result is not used. The call only verifies that the name still maps to
                    // tableId.
                    details(namespaceContext, tableName, IcebergTableType.TABLE, tableId);
                    CatalogTable table = new CatalogTable(normalizedCatalogName, normalizedNamespaceName, normalizedTableName, empty(), empty());
                    return operationFactory.createTableOperation(table).execute(operationContext);
                });
            }
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException | NoSuchTableException e) {
            throw tableOrViewNotExists(namespaceName, tableName, IcebergTableType.TABLE);
        }
    }

    /**
     * Transfers ownership of a table, view or materialized view. The stored object must match the
     * requested type exactly, so a request for a TABLE owner change on a row typed
     * MATERIALIZED_VIEW fails as a bad request. It returns false without writing when the new
     * owner already owns the object, and otherwise returns what updateOwnerIfExists reports.
     */
    public boolean grantOwnership(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName,
                                  AuthorizerObjectType objectType, AuthenticatedPrincipal newOwnerPrincipal)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedObjectName = VALIDATION_OBJECT.normalizeObjectName(objectName);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, normalizedObjectName);
                return tableLockService.withWriteLock(lockKey, () -> {
                    // The lookup uses the stored kind given by physicalType. The check below then
                    // compares the finer authorizer type, for example TABLE versus
                    // MATERIALIZED_VIEW.
                    IcebergObjectExtendedDetails details = details(namespaceContext, objectName, objectType.physicalType());
                    if (details.objectType() != objectType) {
                        throw new CatalogBadRequestException(format("Requested %s owner change, but referenced object is %s", objectType, details.objectType()));
                    }

                    authorizer.authorizeGrantOwnership(principal, details.toSecurable(namespaceContext.toSecurable()));

                    // Example: when the stored owner ID equals the new owner's ID, nothing is
                    // written and false is returned. An absent owner maps to null, which does not
                    // equal a non-null ID, so the update goes ahead.
                    if (newOwnerPrincipal.id().equals(details.objectOwnerId().orElse(null))) {
                        return false; // The ownership has not been changed
                    }

                    return tableService.updateOwnerIfExists(namespaceContext, normalizedObjectName, details.objectId(),
                        newOwnerPrincipal.id(), objectType.physicalType());
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw tableOrViewNotExists(normalizedNamespaceName, normalizedObjectName, objectType.physicalType());
        }
    }

    /**
     * Finds the CTE tables that expiredCteTables reports as expired at currentTime for this
     * catalog. It groups them by namespace and drops each group inside its own namespace scope.
     * Nothing further happens when the list is empty.
     */
    public void dropExpiredCteTables(AuthenticatedPrincipal principal, IcebergCatalogDetails catalogDetails, long currentTime)
    {
        catalogService.executeWithIo(principal, catalogDetails, (catalogContext, ioFactory) -> {
            List<IcebergExpiredCteTable> tables = tableService.expiredCteTables(catalogContext.catalogId(), currentTime);
            if (tables.isEmpty()) {
                return null;
            }

            // Example: expired tables a.t1, a.t2 and b.t3 give {a=[t1,t2], b=[t3]}, so the
            // namespace scope is entered twice instead of three times. HashMap iteration order
            // decides which namespace goes first.
            Map<String, List<IcebergExpiredCteTable>> namespaceToTables = new HashMap<>();
            for (IcebergExpiredCteTable table : tables) {
                namespaceToTables.computeIfAbsent(table.namespaceName(), ignored -> new ArrayList<>()).add(table);
            }

            for (Map.Entry<String, List<IcebergExpiredCteTable>> entry : namespaceToTables.entrySet()) {
                dropExpiredCteTables(principal, catalogContext, ioFactory, entry.getKey(), entry.getValue());
            }

            return null;
        });
    }

    /**
     * Drops the given expired CTE tables of one namespace. Any exception, including a namespace
     * that no longer resolves, is logged as a warning instead of thrown, so a failure in one
     * namespace does not stop the caller's loop over the others.
     */
    public void dropExpiredCteTables(AuthenticatedPrincipal principal, IcebergCatalogContext catalogContext, CatalogIcebergFileIOFactory ioFactory, String namespaceName, List<IcebergExpiredCteTable> tables)
    {
        try {
            namespaceService.executeWithIo(catalogContext, ioFactory, namespaceName, (namespaceContext, innerIoFactory) -> {
                for (IcebergExpiredCteTable table : tables) {
                    // Each table is dropped on its own, and dropExpiredCteTable catches its
                    // failures, so the remaining tables of the namespace are still tried.
                    dropExpiredCteTable(principal, namespaceContext, ioFactory, table);
                }

                return null;
            });
        }
        catch (Exception e) {
            log.warn(e, "Failed to drop expired CTE tables from namespace \"%s.%s\" via principal \"%s\"", catalogContext.catalogName(), namespaceName, principal.name());
        }
    }

    /**
     * Purges one expired CTE table, deleting its data as well as its row, under that table's write
     * lock. The row is looked up again under the lock, so a table that is already gone surfaces as
     * not-exists and is logged like any other failure.
     */
    private void dropExpiredCteTable(AuthenticatedPrincipal principal, IcebergNamespaceContext namespaceContext, CatalogIcebergFileIOFactory ioFactory, IcebergExpiredCteTable table)
    {
        try {
            IcebergTableKey lockKey = lockKey(namespaceContext, table.objectName());
            tableLockService.withWriteLock(lockKey, () -> {
                IcebergObjectExtendedDetails details = details(namespaceContext, table.objectName(), IcebergTableType.TABLE);

                // Just in case, the CTE table can be dropped only by users, who have privileges for it
                authorizer.authorizeObjectDrop(principal, details.toSecurable(namespaceContext.toSecurable()));

                try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, IcebergOptions.DEFAULT)) {
                    purgeTable(catalog, namespaceContext.icebergTable(table.objectName()));
                    log.debug("Dropped expired CTE table \"%s.%s.%s\" via principal \"%s\"", namespaceContext.catalogContext().catalogName(), table.namespaceName(), table.objectName(), principal.name());
                }
            });
        }
        catch (Exception e) {
            log.warn(e, "Failed to drop expired CTE table \"%s.%s.%s\" via principal \"%s\"", namespaceContext.catalogContext().catalogName(), table.namespaceName(), table.objectName(), principal.name());
        }
    }

    /**
     * Returns the object's public info after a describe check. resolveObject does the lookup.
     */
    public IcebergObjectInfo info(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName)
    {
        return resolveObject(principal, catalogName, namespaceName, objectName, IcebergObjectInfoEx::info);
    }

    public UUID resolveIdForMaintenance(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName)
    {
        // Returns only the object's ID. executeTableMaintenanceOperation takes such an ID to check
        // that a name still maps to the same object.
        return resolveObject(principal, catalogName, namespaceName, objectName, IcebergObjectInfoEx::objectId);
    }

    /**
     * Looks the object up by name, with no type and no lock, then checks describe rights and
     * converts the info it found. A missing object, catalog or namespace all lead to the same
     * not-exists exception, without a type caption.
     */
    private <T> T resolveObject(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName,
                                Function<IcebergObjectInfoEx, T> converter)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedObjectName = VALIDATION_OBJECT.normalizeObjectName(objectName);

        try {
            return catalogService.execute(principal, normalizedCatalogName, catalogContext -> {
                return namespaceService.execute(catalogContext, normalizedNamespaceName, namespaceContext -> {
                    // infoByName takes catalog and namespace IDs, so it searches by name across
                    // object kinds.
                    Optional<IcebergObjectInfoEx> maybeInfo = tableService.infoByName(catalogContext.catalogId(), namespaceContext.namespaceId(), normalizedObjectName);
                    if (maybeInfo.isEmpty()) {
                        throw new IcebergObjectDoesNotExistException(normalizedNamespaceName, normalizedObjectName);
                    }
                    ObjectInternalSecurable securable = maybeInfo.get().toSecurable();
                    authorizer.authorizeObjectDescribe(principal, securable);
                    return converter.apply(maybeInfo.get());
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw new IcebergObjectDoesNotExistException(normalizedNamespaceName, normalizedObjectName);
        }
    }

    /**
     * Lists objects across catalogs and namespaces. Each filter is optional and is normalized only
     * when present. Authorization is applied as a per-entry predicate, so objects the principal
     * may not list are left out instead of failing the call.
     */
    public IcebergObjectListResponse list(AuthenticatedPrincipal principal, Optional<String> catalogName, Optional<String> namespaceName,
                                          Optional<String> objectType, ResultPage page)
    {
        catalogName = catalogName.map(VALIDATION_CATALOG::normalizeObjectName);
        namespaceName = namespaceName.map(VALIDATION_NAMESPACE::normalizeObjectName);

        AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);
        Predicate<IcebergObjectInfoEx> predicate = entry -> authorizerPredicate.test(entry.toSecurable());

        return tableService.list(catalogName, namespaceName, objectType, page, predicate);
    }

    /**
     * Within one catalog, lists the materialized views that the store matches for the given table
     * names, keeping only those the principal may list. Each entry's securable is built against
     * the catalog's securable.
     */
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(AuthenticatedPrincipal principal,
                                                                                         String catalogName, Set<String> tableNames)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        return catalogService.execute(principal, normalizedCatalogName, catalogContext -> {
            AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);
            Predicate<IcebergMaterializedViewForRewriteInfoEx> predicate = entry -> authorizerPredicate.test(entry.toSecurable(catalogContext.toSecurable()));

            return tableService.listMaterializedViewsForRewrite(catalogContext.catalogId(), tableNames, predicate);
        });
    }

    /**
     * Asks the store for a CTE table in the catalog that matches canonicalPlan, passing
     * minRemainingTtl along. Finding no match and finding a match the principal may not list both
     * return a response with null namespace and table names, so callers cannot tell the two cases
     * apart.
     */
    public IcebergCteTableForReuseResponse cteTableForReuse(AuthenticatedPrincipal principal, String catalogName, String canonicalPlan, long minRemainingTtl)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        return catalogService.execute(principal, normalizedCatalogName, catalogContext -> {
            Optional<IcebergCteTableForReuseResponseEx> response = tableService.cteTableForReuse(catalogContext.catalogId(), canonicalPlan, minRemainingTtl);
            if (response.isPresent()) {
                AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);
                boolean authorized = authorizerPredicate.test(response.get().toSecurable());
                if (authorized) {
                    return new IcebergCteTableForReuseResponse(response.get().namespaceName(), response.get().tableName());
                }
            }

            return new IcebergCteTableForReuseResponse(null, null);
        });
    }

    /**
     * Builds a per-call catalog bound to the namespace, the optional object details, the IO
     * factory and the options, and hands it the authorizer. Each caller closes it with
     * try-with-resources.
     */
    private IcebergCatalog asCatalog(IcebergNamespaceContext namespaceContext, Optional<IcebergObjectExtendedDetails> objectDetails,
                                     CatalogIcebergFileIOFactory ioFactory, IcebergOptions icebergOptions)
    {
        return tableService.asCatalog(authorizer, namespaceContext, objectDetails, ioFactory, icebergOptions);
    }

    /**
     * Loads an Iceberg Table directly, with no lock and no authorize call. As-of options are
     * rejected because no as-of adjustment is applied on this path.
     */
    @VisibleForTesting
    public Table loadTableForTest(IcebergNamespaceContext namespaceContext, CatalogIcebergFileIOFactory ioFactory,
                                  TableIdentifier tableIdentifier, IcebergOptions options)
    {
        if (options.asOfTimestamp().isPresent()) {
            throw new IllegalArgumentException("This method doesn't support \"as of\" semantics (please add the support if needed)");
        }

        IcebergObjectExtendedDetails details = details(namespaceContext, tableIdentifier.name(), IcebergTableType.TABLE);

        try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, options)) {
            return catalog.loadTable(tableIdentifier);
        }
    }

    /**
     * Required lookup. It throws a not-exists error for the normalized name and the given type
     * when the object is absent.
     */
    private IcebergObjectExtendedDetails details(IcebergNamespaceContext namespaceContext, String objectName, IcebergTableType type)
    {
        Optional<IcebergObjectExtendedDetails> details = optionalDetails(namespaceContext, objectName, type);
        if (details.isEmpty()) {
            throw tableOrViewNotExists(namespaceContext.namespaceName(), VALIDATION_OBJECT.normalizeObjectName(objectName), type);
        }

        return details.get();
    }

    /**
     * Also requires the found object's ID to equal expectedId, and reports a mismatch as the table
     * not existing. This way a dropped and re-created object with the same name is not treated as
     * the original.
     */
    private IcebergObjectExtendedDetails details(IcebergNamespaceContext namespaceContext, String objectName, IcebergTableType type, UUID expectedId)
    {
        IcebergObjectExtendedDetails details = details(namespaceContext, objectName, type);
        if (!expectedId.equals(details.objectId())) {
            throw tableOrViewNotExists(namespaceContext.namespaceName(), objectName, IcebergTableType.TABLE);
        }

        return details;
    }

    /**
     * Normalizes the name for the store lookup and wraps the row with its authorizer type. A TABLE
     * row becomes MATERIALIZED_VIEW when its mv flag is set and TABLE otherwise, and a VIEW row
     * becomes VIEW. A null owner ID becomes an empty Optional, and the result keeps the name as it
     * was passed in.
     */
    private Optional<IcebergObjectExtendedDetails> optionalDetails(IcebergNamespaceContext namespaceContext, String objectName, IcebergTableType type)
    {
        String normalizedObjectName = VALIDATION_OBJECT.normalizeObjectName(objectName);
        Optional<IcebergObjectDetails> maybeDetails = tableService.details(namespaceContext, normalizedObjectName, type);
        return maybeDetails.map(details -> {
            AuthorizerObjectType authorizerType = type == IcebergTableType.TABLE
                ? (details.mv() ? AuthorizerObjectType.MATERIALIZED_VIEW : AuthorizerObjectType.TABLE)
                : AuthorizerObjectType.VIEW;
            return new IcebergObjectExtendedDetails(details.objectId(), Optional.ofNullable(details.ownerId()), objectName,
                authorizerType, details.metadataLocation());
        });
    }

    private static IcebergNamespaceDoesNotExistException namespaceNotExists(String namespaceName)
    {
        // Normalizes again, so callers may pass raw names.
        return new IcebergNamespaceDoesNotExistException(VALIDATION_NAMESPACE.normalizeObjectName(namespaceName));
    }

    /**
     * Throws the exception itself. The CatalogException return type only lets callers write throw
     * tableOrViewNotExists(...) so the compiler treats the branch as ended. TABLE and VIEW get
     * their captions, and any other type gets none.
     */
    private static CatalogException tableOrViewNotExists(String namespaceName, String objectName, IcebergTableType tableType)
    {
        String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedObjectName = VALIDATION_OBJECT.normalizeObjectName(objectName);

        Optional<String> objectType = (tableType == IcebergTableType.TABLE) ? Optional.of(ValvaRioIcebergObjectType.TABLE.caption())
            : (tableType == IcebergTableType.VIEW) ? Optional.of(ValvaRioIcebergObjectType.VIEW.caption()) : empty();
        throw new IcebergObjectDoesNotExistException(normalizedNamespaceName, normalizedObjectName, objectType);
    }

    private static IcebergTableKey lockKey(IcebergNamespaceContext namespaceContext, String name)
    {
        // Normalized here so that callers passing raw or normalized names get equal keys for the
        // same object.
        name = VALIDATION_OBJECT.normalizeObjectName(name);
        // Keys use catalog and namespace IDs rather than names, together with the normalized
        // object name.
        return new IcebergTableKey(namespaceContext.catalogContext().catalogId(), namespaceContext.namespaceId(), name);
    }

    /**
     * An as-of timestamp makes a request read-only. The create, register, update and drop methods
     * call this before resolving anything, so such a request fails as a bad request.
     */
    private static void failIfReadOnly(IcebergOptions icebergOptions)
    {
        if (icebergOptions.asOfTimestamp().isPresent()) {
            throw new CatalogBadRequestException(format("Catalog is read-only when \"%s\" header is set", "X-ValvaRio-As-Of-Timestamp"));
        }
    }
}
