/*
 * Carries out the table and view operations of an Iceberg REST catalog, plus object info, listing,
 * search, ownership changes, table maintenance and cleanup of expired CTE tables. The REST table
 * and view methods follow one path: normalize the names, reject writes when an as-of timestamp is
 * set, resolve the namespace through the namespace service (with a file IO factory when metadata
 * must be read), and take a read or write lock keyed by catalog id, namespace id and object name.
 * Under that lock they look up the stored object details, authorize against them, and pass a
 * short-lived IcebergCatalog to Iceberg's CatalogHandlers. Exceptions for a missing catalog or
 * namespace are turned into object-not-found or namespace-not-found errors, depending on the call.
 * tableSession is the one method that returns an open catalog, and the caller must close the
 * session it returns.
 */
package ru.valvario.catalog.iceberg.table;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.airlift.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.iceberg.Table;
import org.apache.iceberg.UpdateRequirement;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.rest.CatalogHandlers;
import org.apache.iceberg.rest.requests.CreateTableRequest;
import org.apache.iceberg.rest.requests.CreateViewRequest;
import org.apache.iceberg.rest.requests.RegisterTableRequest;
import org.apache.iceberg.rest.requests.RenameTableRequest;
import org.apache.iceberg.rest.requests.UpdateTableRequest;
import org.apache.iceberg.rest.responses.ListTablesResponse;
import org.apache.iceberg.rest.responses.LoadTableResponse;
import org.apache.iceberg.rest.responses.LoadViewResponse;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.AuthorizerObjectType;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerObjectPredicate;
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

/**
 * Holds no state of its own besides the injected collaborators, so one instance can serve
 * concurrent requests. Concurrency between requests on the same object is handled by the lock
 * service, not by this class.
 */
public class IcebergTableService
{
    /**
     * Used only by the expired-CTE cleanup, which logs each purge and logs failures as warnings
     * instead of throwing them.
     */
    private static final Logger log = Logger.get(IcebergTableService.class);

    /**
     * Resolves a catalog by name or by details and runs a callback with its context, optionally
     * with a file IO factory or an IO session.
     */
    private final IcebergCatalogService catalogService;
    /**
     * Resolves a namespace inside a catalog and runs a callback with the namespace context. Its
     * not-found exceptions are caught and translated by most methods here.
     */
    private final IcebergNamespaceService namespaceService;
    /**
     * Lower-level store access: object details, rename, listing, owner updates, CTE lookups, and
     * building the IcebergCatalog used by the Iceberg handlers.
     */
    private final IcebergInternalTableService tableService;
    /**
     * Supplies per-object read and write locks, keyed by the values that lockKey builds.
     */
    private final IcebergTableLockService tableLockService;
    /**
     * Makes every permission decision in this class; it is also handed to the catalog built in
     * asCatalog.
     */
    private final Authorizer authorizer;

    @Inject
    public IcebergTableService(
            IcebergCatalogService catalogService,
            IcebergNamespaceService namespaceService,
            IcebergInternalTableService tableService,
            IcebergTableLockService tableLockService,
            Authorizer authorizer)
    {
        // Null checks at construction make a wiring mistake fail at startup instead of on the
        // first request.
        this.catalogService = Objects.requireNonNull(catalogService, "catalogService");
        this.namespaceService = Objects.requireNonNull(namespaceService, "namespaceService");
        this.tableService = Objects.requireNonNull(tableService, "tableService");
        this.tableLockService = Objects.requireNonNull(tableLockService, "tableLockService");
        this.authorizer = Objects.requireNonNull(authorizer, "authorizer");
    }

    /**
     * Creates a table, or stages its creation, in a namespace. Names are normalized and the as-of
     * check runs before any lookup, so a bad name or a read-only request fails without touching
     * the store.
     */
    public LoadTableResponse restCreateTable(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            CreateTableRequest request,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        var tableName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(request.name());
        // Creation is a write, so it is refused when the options carry an as-of timestamp.
        failIfReadOnly(icebergOptions);

        try {
            // executeWithIo resolves the namespace for this principal and provides an IO factory,
            // because creating a table writes Iceberg metadata files.
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                IcebergTableKey lockKey = lockKey(namespaceContext, tableName);
                // A write lock on the new name serializes concurrent creations of the same table
                // in the same namespace. A second caller waits here and then meets the object
                // created by the first.
                return tableLockService.withWriteLock(lockKey, () -> {
                    // No object exists yet, so no details are passed. Try-with-resources closes
                    // the catalog when the handler returns or throws.
                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.empty(), ioFactory, icebergOptions)) {
                        // Only the staged branch calls the authorizer in this method. The direct
                        // branch relies on the catalog from asCatalog, which is given the
                        // authorizer.
                        if (request.stageCreate()) {
                            authorizeStageCreate(principal, namespaceContext, request);
                            // Staged creation returns the metadata that a later update commit with
                            // an AssertTableDoesNotExist requirement completes (see
                            // restUpdateTable).
                            return CatalogHandlers.stageTableCreate(catalog, namespaceContext.icebergNamespace(), request);
                        }
                        return CatalogHandlers.createTable(catalog, namespaceContext.icebergNamespace(), request);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            // A missing catalog is reported as a missing namespace. For example, creating in
            // catalog c, namespace n, when c is absent yields namespace-does-not-exist for n.
            throw namespaceNotExists(normalizedNamespaceName);
        }
    }

    /**
     * Checks object-creation permission in the namespace, choosing the object type from the
     * request properties: materialized-view properties give MATERIALIZED_VIEW, anything else gives
     * TABLE.
     */
    private void authorizeStageCreate(AuthenticatedPrincipal principal, IcebergNamespaceContext namespaceContext, CreateTableRequest request)
    {
        boolean mv = IcebergTableUtils.isMaterializedView(request.properties());
        AuthorizerObjectType authorizerObjectType = mv ? AuthorizerObjectType.MATERIALIZED_VIEW : AuthorizerObjectType.TABLE;
        authorizer.authorizeObjectCreate(principal, namespaceContext.toSecurable(), authorizerObjectType);
    }

    /**
     * Registers an existing metadata file as a table. It follows the same order as restCreateTable
     * (normalize, read-only check, namespace, write lock, catalog), but without a staged branch or
     * an explicit authorizer call.
     */
    public LoadTableResponse restRegisterTable(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            RegisterTableRequest request,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        var tableName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(request.name());
        failIfReadOnly(icebergOptions);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                // The lock is taken on the name being registered, so a concurrent create or
                // register of that name in the namespace waits.
                IcebergTableKey lockKey = lockKey(namespaceContext, tableName);
                return tableLockService.withWriteLock(lockKey, () -> {
                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.empty(), ioFactory, icebergOptions)) {
                        return CatalogHandlers.registerTable(catalog, namespaceContext.icebergNamespace(), request);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            throw namespaceNotExists(normalizedNamespaceName);
        }
    }

    /**
     * Creates a view under a write lock on its name. A view and a table with the same name share
     * one lock key, because the key holds no object type.
     */
    public LoadViewResponse restCreateView(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            CreateViewRequest request,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        var viewName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(request.name());
        failIfReadOnly(icebergOptions);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                return tableLockService.withWriteLock(lockKey(namespaceContext, viewName), () -> {
                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.empty(), ioFactory, icebergOptions)) {
                        return CatalogHandlers.createView(catalog, namespaceContext.icebergNamespace(), request);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            throw namespaceNotExists(normalizedNamespaceName);
        }
    }

    /**
     * Commits an update to a table. If the requirements assert that the table does not exist, the
     * commit finishes a staged create and no stored details are looked up.
     */
    public LoadTableResponse restUpdateTable(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String tableName,
            UpdateTableRequest request,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(tableName);
        failIfReadOnly(icebergOptions);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                var lockKey = lockKey(namespaceContext, normalizedTableName);
                return tableLockService.withWriteLock(lockKey, () -> {
                    Optional<IcebergObjectExtendedDetails> details;

                    // anyMatch is true when at least one requirement is AssertTableDoesNotExist.
                    // An empty requirement list counts as an ordinary update of an existing table.
                    boolean create = request.requirements().stream().anyMatch(UpdateRequirement.AssertTableDoesNotExist.class::isInstance);
                    if (create) {
                        details = Optional.empty();
                    }
                    else {
                        // For an ordinary update, details() throws the not-found error when the
                        // table is absent, before any catalog is built.
                        details = Optional.of(details(namespaceContext, normalizedTableName, IcebergTableType.TABLE));
                    }

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, details, ioFactory, icebergOptions)) {
                        return CatalogHandlers.updateTable(catalog, namespaceContext.icebergTable(normalizedTableName), request);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            // Both a missing catalog and a missing namespace are reported as this table not
            // existing, unlike create, which reports the namespace.
            throw new IcebergObjectDoesNotExistException(normalizedNamespaceName, normalizedTableName, Optional.of(ValvaRioIcebergObjectType.TABLE.caption()));
        }
    }

    /**
     * Commits an update to an existing view, which must already be stored as a view; otherwise
     * details() raises view-not-found.
     */
    public LoadViewResponse restUpdateView(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String viewName,
            UpdateTableRequest request,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedViewName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(viewName);
        failIfReadOnly(icebergOptions);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                // lockKey normalizes the name itself, so this key equals the one built from the
                // normalized name in other methods.
                var lockKey = lockKey(namespaceContext, viewName);
                return tableLockService.withWriteLock(lockKey, () -> {
                    var details = details(namespaceContext, normalizedViewName, IcebergTableType.VIEW);

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, icebergOptions)) {
                        return CatalogHandlers.updateView(catalog, namespaceContext.icebergTable(normalizedViewName), request);
                    }
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw new IcebergObjectDoesNotExistException(normalizedNamespaceName, normalizedViewName, Optional.of(ValvaRioIcebergObjectType.VIEW.caption()));
        }
    }

    /**
     * Renames a table, possibly into another namespace of the same catalog.
     */
    public void restRenameTable(
            AuthenticatedPrincipal principal,
            String catalogName,
            RenameTableRequest request)
    {
        restRenameObject(principal, catalogName, request, IcebergTableType.TABLE);
    }

    /**
     * Renames a view, with the same rules as a table rename.
     */
    public void restRenameView(
            AuthenticatedPrincipal principal,
            String catalogName,
            RenameTableRequest request)
    {
        restRenameObject(principal, catalogName, request, IcebergTableType.VIEW);
    }

    /**
     * Shared rename logic. It resolves the catalog, then the source namespace, then the
     * destination namespace, locks both names, authorizes, and asks the store to rename the row
     * identified by the source object id.
     */
    private void restRenameObject(
            AuthenticatedPrincipal principal,
            String catalogName,
            RenameTableRequest request,
            IcebergTableType type)
    {
        // Only the first level of each namespace identifier is read; deeper levels play no part in
        // the lookup.
        var sourceNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(request.source().namespace().level(0));
        var sourceObjectName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(request.source().name());
        var destinationNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(request.destination().namespace().level(0));
        var destinationObjectName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(request.destination().name());

        try {
            // catalogService.execute returns a value, so the nested callbacks return null when
            // there is nothing to report.
            catalogService.execute(principal, catalogName, catalogContext -> {
                // The flag is set inside the source namespace callback. A namespace-not-found
                // exception raised later can then be attributed to the destination instead of the
                // source.
                var sourceNamespaceFound = new AtomicBoolean();
                try {
                    namespaceService.execute(catalogContext, sourceNamespaceName, sourceNamespaceContext -> {
                        sourceNamespaceFound.set(true);
                        namespaceService.execute(catalogContext, destinationNamespaceName, destinationNamespaceContext -> {
                            var sourceKey = lockKey(sourceNamespaceContext, sourceObjectName);
                            var destinationKey = lockKey(destinationNamespaceContext, destinationObjectName);
                            // Both names are locked together, so nothing can create, drop or
                            // rename either name in the meantime. When source and destination keys
                            // are equal, both arguments carry the same key.
                            tableLockService.withWriteLock(sourceKey, destinationKey, () -> {
                                // Details are read under the lock, so the object id checked and
                                // passed to rename belongs to the object that is actually renamed.
                                var details = details(sourceNamespaceContext, sourceObjectName, type);
                                var objectSecurable = details.toSecurable(sourceNamespaceContext.toSecurable());

                                // Renaming counts as altering the source object.
                                authorizer.authorizeObjectAlter(principal, objectSecurable);

                                // Moving into a different namespace also needs create permission
                                // there, for the same object type. A rename inside one namespace
                                // needs only the alter permission.
                                if (!sourceNamespaceContext.namespaceId().equals(destinationNamespaceContext.namespaceId())) {
                                    authorizer.authorizeObjectCreate(principal, destinationNamespaceContext.toSecurable(), AuthorizerObjectType.fromSecurableType(objectSecurable.type()));
                                }

                                // The stored object id is passed along with the names. A false
                                // result is reported below as the source not existing.
                                boolean renamed = tableService.rename(catalogContext.catalogName(), sourceNamespaceContext, sourceObjectName, details.objectId(), destinationNamespaceContext, destinationObjectName, type);
                                if (!renamed) {
                                    throw tableOrViewNotExists(sourceNamespaceName, sourceObjectName, type);
                                }
                            });

                            return null;
                        });
                        return null;
                    });
                }
                catch (IcebergNamespaceDoesNotExistException namespaceException) {
                    // Example: renaming a.t to b.t. If namespace a is missing, the flag is still
                    // false and the caller gets table a.t not found. If a exists but b is missing,
                    // the flag is true and the namespace exception for b is rethrown.
                    throw sourceNamespaceFound.get() ? namespaceException : tableOrViewNotExists(sourceNamespaceName, sourceObjectName, type);
                }

                return null;
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            // A missing catalog is reported as the source object not existing.
            throw tableOrViewNotExists(sourceNamespaceName, sourceObjectName, type);
        }
    }

    /**
     * Drops a table and, when purge is set, has Iceberg remove its data and metadata files as
     * well.
     */
    public void restDropTable(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String tableName,
            boolean purge,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(tableName);
        failIfReadOnly(icebergOptions);

        try {
            namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                var lockKey = lockKey(namespaceContext, normalizedTableName);
                tableLockService.withWriteLock(lockKey, () -> {
                    // The table must exist as a table; asking for a view name here gives
                    // table-not-found.
                    var details = details(namespaceContext, normalizedTableName, IcebergTableType.TABLE);
                    // Drop permission is checked against the stored object, including its owner,
                    // before any catalog is opened.
                    authorizer.authorizeObjectDrop(principal, details.toSecurable(namespaceContext.toSecurable()));

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, icebergOptions)) {
                        // purgeTable also deletes files through the catalog IO; dropTable removes
                        // only the catalog entry.
                        if (purge) {
                            CatalogHandlers.purgeTable(catalog, namespaceContext.icebergTable(normalizedTableName));
                        }
                        else {
                            CatalogHandlers.dropTable(catalog, namespaceContext.icebergTable(normalizedTableName));
                        }
                    }
                });
                return null;
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw tableOrViewNotExists(normalizedNamespaceName, normalizedTableName, IcebergTableType.TABLE);
        }
    }

    /**
     * Drops a view after the same existence and drop-permission checks as restDropTable. Views
     * have no purge option.
     */
    public void restDropView(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String viewName,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedViewName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(viewName);
        failIfReadOnly(icebergOptions);

        try {
            namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                var lockKey = lockKey(namespaceContext, normalizedViewName);
                tableLockService.withWriteLock(lockKey, () -> {
                    var details = details(namespaceContext, normalizedViewName, IcebergTableType.VIEW);
                    authorizer.authorizeObjectDrop(principal, details.toSecurable(namespaceContext.toSecurable()));

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, icebergOptions)) {
                        CatalogHandlers.dropView(catalog, namespaceContext.icebergTable(normalizedViewName));
                    }
                });
                return null;
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw tableOrViewNotExists(normalizedNamespaceName, normalizedViewName, IcebergTableType.VIEW);
        }
    }

    /**
     * Loads table metadata under a read lock, so it can run alongside other loads but not during a
     * write to the same name.
     */
    public LoadTableResponse restLoadTable(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String tableName,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(tableName);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                var lockKey = lockKey(namespaceContext, normalizedTableName);

                return tableLockService.withReadLock(lockKey, () -> {
                    var details = details(namespaceContext, normalizedTableName, IcebergTableType.TABLE);
                    // Describe permission is enough to read the metadata.
                    authorizer.authorizeObjectDescribe(principal, details.toSecurable(namespaceContext.toSecurable()));
                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, icebergOptions)) {
                        // loadTableInternal applies the optional as-of timestamp to the response.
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
     * Loads view metadata, with the same lock, permission and as-of handling as restLoadTable.
     */
    public LoadViewResponse restLoadView(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String viewName,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedViewName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(viewName);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                var lockKey = lockKey(namespaceContext, normalizedViewName);

                return tableLockService.withReadLock(lockKey, () -> {
                    var details = details(namespaceContext, normalizedViewName, IcebergTableType.VIEW);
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
     * Loads whatever object has this name, looking for a table first and then a view. It fills the
     * table or view half of the response.
     */
    public LoadObjectResponse restLoadObject(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String objectName,
            IcebergOptions icebergOptions)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedObjectName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(objectName);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                var lockKey = lockKey(namespaceContext, normalizedObjectName);

                return tableLockService.withReadLock(lockKey, () -> {
                    TableIdentifier identifier = namespaceContext.icebergTable(normalizedObjectName);

                    // Because tables are checked first, a name stored both as a table and as a
                    // view resolves to the table.
                    Optional<IcebergObjectDetails> tableDetails = tableService.details(namespaceContext, normalizedObjectName, IcebergTableType.TABLE);
                    if (tableDetails.isPresent()) {
                        // Builds the same extended details as optionalDetails: a table with the
                        // materialized-view flag is authorized as MATERIALIZED_VIEW, otherwise as
                        // TABLE.
                        IcebergObjectExtendedDetails extendedTableDetails = new IcebergObjectExtendedDetails(
                                tableDetails.get().objectId(),
                                Optional.ofNullable(tableDetails.get().ownerId()),
                                normalizedObjectName,
                                tableDetails.get().mv() ? AuthorizerObjectType.MATERIALIZED_VIEW : AuthorizerObjectType.TABLE,
                                tableDetails.get().metadataLocation());
                        authorizer.authorizeObjectDescribe(principal, extendedTableDetails.toSecurable(namespaceContext.toSecurable()));
                        try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(extendedTableDetails), ioFactory, icebergOptions)) {
                            // Through loadTableInternal, an as-of timestamp with no matching state
                            // makes this call throw table-not-found instead of falling through to
                            // the view lookup.
                            LoadTableResponse response = loadTableInternal(catalog, namespaceContext.namespaceName(), identifier, icebergOptions);
                            return new LoadObjectResponse(identifier, Optional.of(response.tableMetadata()), Optional.of(response.metadataLocation()), Optional.empty(), Optional.empty());
                        }
                    }

                    Optional<IcebergObjectDetails> viewDetails = tableService.details(namespaceContext, normalizedObjectName, IcebergTableType.VIEW);
                    if (viewDetails.isPresent()) {
                        IcebergObjectExtendedDetails extendedViewDetails = new IcebergObjectExtendedDetails(
                                viewDetails.get().objectId(),
                                Optional.ofNullable(viewDetails.get().ownerId()),
                                normalizedObjectName,
                                AuthorizerObjectType.VIEW,
                                viewDetails.get().metadataLocation());
                        authorizer.authorizeObjectDescribe(principal, extendedViewDetails.toSecurable(namespaceContext.toSecurable()));
                        try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(extendedViewDetails), ioFactory, icebergOptions)) {
                            LoadViewResponse response = loadViewInternal(catalog, namespaceContext.namespaceName(), identifier, icebergOptions);
                            return new LoadObjectResponse(identifier, Optional.empty(), Optional.empty(), Optional.of(response.metadata()), Optional.of(response.metadataLocation()));
                        }
                    }

                    // No table or view with this name gives a response with only the identifier,
                    // not an exception.
                    return new LoadObjectResponse(identifier, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            // Unlike the table and view loads, a missing catalog or namespace here is reported as
            // the namespace not existing.
            throw namespaceNotExists(normalizedNamespaceName);
        }
    }

    /**
     * Loads the table through the Iceberg handler, then narrows the response to the requested
     * as-of time when one is set.
     */
    private LoadTableResponse loadTableInternal(IcebergCatalog catalog, String namespaceName, TableIdentifier identifier, IcebergOptions options)
    {
        LoadTableResponse response = CatalogHandlers.loadTable(catalog, identifier);
        if (options.asOfTimestamp().isPresent()) {
            // An empty result means the timestamp has no usable state for this table, and this is
            // reported as the table not existing at that time.
            Optional<LoadTableResponse> adjustedResponse = IcebergTableUtils.applyAsOfToTableResponse(response, options.asOfTimestamp().get());
            if (adjustedResponse.isEmpty()) {
                throw tableOrViewNotExists(namespaceName, identifier.name(), IcebergTableType.TABLE);
            }
            response = adjustedResponse.get();
        }
        return response;
    }

    /**
     * Works like loadTableInternal, but for views, using the view variant of the as-of adjustment.
     */
    private LoadViewResponse loadViewInternal(IcebergCatalog catalog, String namespaceName, TableIdentifier identifier, IcebergOptions options)
    {
        LoadViewResponse response = CatalogHandlers.loadView(catalog, identifier);
        if (options.asOfTimestamp().isPresent()) {
            Optional<LoadViewResponse> adjustedResponse = IcebergTableUtils.applyAsOfToViewResponse(response, options.asOfTimestamp().get());
            if (adjustedResponse.isEmpty()) {
                throw tableOrViewNotExists(namespaceName, identifier.name(), IcebergTableType.VIEW);
            }
            response = adjustedResponse.get();
        }
        return response;
    }

    /**
     * Returns normally when the table exists and throws table-not-found otherwise.
     */
    public void restTableExists(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String tableName)
    {
        restObjectExists(principal, catalogName, namespaceName, tableName, IcebergTableType.TABLE);
    }

    /**
     * Returns normally when the view exists and throws view-not-found otherwise.
     */
    public void restViewExists(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String viewName)
    {
        restObjectExists(principal, catalogName, namespaceName, viewName, IcebergTableType.VIEW);
    }

    /**
     * Existence check shared by tables and views. Only the object name is normalized in this
     * method; catalog and namespace names go to the namespace service as received.
     */
    private void restObjectExists(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String name,
            IcebergTableType type)
    {
        String normalizedName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(name);

        try {
            namespaceService.execute(principal, catalogName, namespaceName, namespaceContext -> {
                tableLockService.withReadLock(lockKey(namespaceContext, normalizedName), () -> {
                    // The returned details are discarded. Existence is signalled only by whether
                    // details() throws.
                    details(namespaceContext, normalizedName, type);
                });
                // The namespace service needs a return value, so null is returned.
                return null;
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw tableOrViewNotExists(namespaceName, normalizedName, type);
        }
    }

    /**
     * Lists tables in one namespace, one page at a time, keeping only the entries the principal
     * may see.
     */
    public ListTablesResponse restListTables(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            ResultPage page)
    {
        try {
            return namespaceService.execute(principal, catalogName, namespaceName, namespaceContext -> {
                // The list permission is resolved once into a predicate, and that predicate is
                // applied to each candidate entry.
                AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);
                Predicate<IcebergObjectRestListResult.Entry> predicate = entry -> authorizerPredicate.test(entry.toSecurable());

                return tableService.listForRest(namespaceContext, IcebergTableType.TABLE, page, predicate);
            });
        }
        catch (IcebergCatalogDoesNotExistException e) {
            // Only a missing catalog is translated here. A namespace-not-found exception from the
            // namespace service propagates as it is.
            throw namespaceNotExists(namespaceName);
        }
    }

    /**
     * Lists views in one namespace; the same authorization filtering as restListTables applies.
     */
    public ListTablesResponse restListViews(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            ResultPage page)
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
     * Runs a maintenance operation on a table that must match both the given name and the expected
     * object id. It opens the table through Iceberg only when the operation factory asks for it.
     */
    public Map<String, String> executeTableMaintenanceOperation(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String tableName,
            UUID tableId,
            CatalogComputeEngineOperationFactory operationFactory,
            CatalogComputeEngineOperationContext operationContext)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedTableName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(tableName);

        try {
            // When loadTable() is true, the operation receives the loaded Iceberg table and its
            // file system. Otherwise it receives only the names.
            if (operationFactory.loadTable()) {
                return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                    // The id check rejects a table that was dropped and recreated under the same
                    // name since the id was resolved.
                    var details = details(namespaceContext, tableName, IcebergTableType.TABLE, tableId);

                    try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, IcebergOptions.DEFAULT)) {
                        var icebergTable = catalog.loadTable(namespaceContext.icebergTable(normalizedTableName));
                        // The cast expects the table IO to be a CatalogIcebergFileIO; any other IO
                        // type fails here with a ClassCastException.
                        var table = new CatalogTable(normalizedCatalogName, normalizedNamespaceName, normalizedTableName, Optional.of(((CatalogIcebergFileIO) icebergTable.io()).fileSystem()), Optional.of(icebergTable));
                        return operationFactory.createTableOperation(table).execute(operationContext);
                    }
                });
            }

            return namespaceService.execute(principal, normalizedCatalogName, normalizedNamespaceName, namespaceContext -> {
                // Even without loading, the table must still exist under this name with the
                // expected id before the operation runs.
                details(namespaceContext, tableName, IcebergTableType.TABLE, tableId);

                var table = new CatalogTable(normalizedCatalogName, normalizedNamespaceName, normalizedTableName, Optional.empty(), Optional.empty());
                return operationFactory.createTableOperation(table).execute(operationContext);
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException | NoSuchTableException e) {
            // NoSuchTableException from catalog.loadTable is reported the same way as a missing
            // catalog or namespace.
            throw tableOrViewNotExists(namespaceName, tableName, IcebergTableType.TABLE);
        }
    }

    /**
     * Transfers ownership of a table, materialized view or view. It returns false when the new
     * owner already owns the object; otherwise it returns the store's update result.
     */
    public boolean grantOwnership(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            String objectName,
            AuthorizerObjectType objectType,
            AuthenticatedPrincipal newOwnerPrincipal)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedObjectName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(objectName);

        try {
            return namespaceService.executeWithIo(principal, normalizedCatalogName, normalizedNamespaceName, (namespaceContext, ioFactory) -> {
                var lockKey = lockKey(namespaceContext, normalizedObjectName);
                return tableLockService.withWriteLock(lockKey, () -> {
                    // physicalType maps the requested type onto the stored kind to look up, so a
                    // materialized view is found among tables.
                    var details = details(namespaceContext, objectName, objectType.physicalType());

                    // The requested type must match exactly. Asking for MATERIALIZED_VIEW on a
                    // plain table is rejected as a bad request, even though both are stored as
                    // tables.
                    if (details.objectType() != objectType) {
                        throw new CatalogBadRequestException(String.format("Requested %s owner change, but referenced object is %s", objectType, details.objectType()));
                    }

                    authorizer.authorizeGrantOwnership(principal, details.toSecurable(namespaceContext.toSecurable()));

                    // Comparing with orElse(null) treats an object without an owner as having a
                    // different owner, so the update goes ahead.
                    if (newOwnerPrincipal.id().equals(details.objectOwnerId().orElse(null))) {
                        return false; // No owner change
                    }

                    // The object id is passed along with the name, so the update applies only to
                    // the row checked above.
                    return tableService.updateOwnerIfExists(namespaceContext, normalizedObjectName, details.objectId(), newOwnerPrincipal.id(), objectType.physicalType());
                });
            });
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw tableOrViewNotExists(normalizedNamespaceName, normalizedObjectName, objectType.physicalType());
        }
    }

    /**
     * Purges every CTE table in the catalog whose expiry is due at currentTime, one namespace at a
     * time.
     */
    public void dropExpiredCteTables(
            AuthenticatedPrincipal principal,
            IcebergCatalogDetails catalogDetails,
            long currentTime)
    {
        catalogService.executeWithIo(principal, catalogDetails, (catalogContext, ioFactory) -> {
            // When nothing is due, the method returns before any namespace is resolved.
            List<IcebergExpiredCteTable> tables = tableService.expiredCteTables(catalogContext.catalogId(), currentTime);
            if (tables.isEmpty()) {
                return null;
            }

            // Tables are grouped by namespace so each namespace is resolved once. For example,
            // tables in namespaces a, a and b lead to two namespace resolutions, for a and b.
            var namespaceToTables = new HashMap<String, List<IcebergExpiredCteTable>>();
            for (IcebergExpiredCteTable table : tables) {
                namespaceToTables.computeIfAbsent(table.namespaceName(), ignored -> new ArrayList<>()).add(table);
            }

            for (var entry : namespaceToTables.entrySet()) {
                dropExpiredCteTables(principal, catalogContext, ioFactory, entry.getKey(), entry.getValue());
            }

            return null;
        });
    }

    /**
     * Purges the given expired tables in one namespace. Any failure, such as a missing namespace,
     * is logged and not rethrown, so other namespaces are still processed.
     */
    public void dropExpiredCteTables(
            AuthenticatedPrincipal principal,
            IcebergCatalogContext catalogContext,
            CatalogIcebergFileIOFactory ioFactory,
            String namespaceName,
            List<IcebergExpiredCteTable> tables)
    {
        try {
            namespaceService.executeWithIo(catalogContext, ioFactory, namespaceName, (namespaceContext, namespaceIoFactory) -> {
                for (IcebergExpiredCteTable table : tables) {
                    // Each table is handled in its own try block in dropExpiredCteTable, so one
                    // failed purge does not stop the rest of the list.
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
     * Purges one expired CTE table under a write lock, after checking drop permission for the
     * given principal. All exceptions are logged as warnings.
     */
    private void dropExpiredCteTable(
            AuthenticatedPrincipal principal,
            IcebergNamespaceContext namespaceContext,
            CatalogIcebergFileIOFactory ioFactory,
            IcebergExpiredCteTable table)
    {
        try {
            var lockKey = lockKey(namespaceContext, table.objectName());
            tableLockService.withWriteLock(lockKey, () -> {
                // details() throws when the table has vanished, for instance because it was
                // dropped since the expiry query; the catch below logs this.
                var details = details(namespaceContext, table.objectName(), IcebergTableType.TABLE);
                authorizer.authorizeObjectDrop(principal, details.toSecurable(namespaceContext.toSecurable()));

                try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, IcebergOptions.DEFAULT)) {
                    // Expired CTE tables are always purged, so their files are deleted with the
                    // catalog entry.
                    CatalogHandlers.purgeTable(catalog, namespaceContext.icebergTable(table.objectName()));
                    log.debug("Dropped expired CTE table \"%s.%s.%s\" via principal \"%s\"", namespaceContext.catalogContext().catalogName(), table.namespaceName(), table.objectName(), principal.name());
                }
            });
        }
        catch (Exception e) {
            log.warn(e, "Failed to drop expired CTE table \"%s.%s.%s\" via principal \"%s\"", namespaceContext.catalogContext().catalogName(), table.namespaceName(), table.objectName(), principal.name());
        }
    }

    /**
     * Returns public information about any named object, after describe authorization.
     */
    public IcebergObjectInfo info(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName)
    {
        return resolveObject(principal, catalogName, namespaceName, objectName, IcebergObjectInfoEx::info);
    }

    /**
     * Returns the full internal record for any named object, after the same checks as info.
     */
    public IcebergObjectInfoEx infoEx(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName)
    {
        return resolveObject(principal, catalogName, namespaceName, objectName, Function.identity());
    }

    /**
     * Resolves an object's id by name, with the same checks as info. Its result is what
     * executeTableMaintenanceOperation expects as tableId.
     */
    public UUID resolveIdForMaintenance(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName)
    {
        return resolveObject(principal, catalogName, namespaceName, objectName, IcebergObjectInfoEx::objectId);
    }

    /**
     * Looks up an object by name, whatever its type, checks describe permission, and converts the
     * record with the given function. Missing catalog, namespace or object all become the same
     * object-not-found error.
     */
    private <T> T resolveObject(AuthenticatedPrincipal principal, String catalogName, String namespaceName, String objectName, Function<IcebergObjectInfoEx, T> converter)
    {
        String normalizedCatalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        String normalizedObjectName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(objectName);

        try {
            return catalogService.execute(principal, normalizedCatalogName, catalogContext ->
                    namespaceService.execute(catalogContext, normalizedNamespaceName, namespaceContext -> {
                        Optional<IcebergObjectInfoEx> maybeInfo = tableService.infoByName(catalogContext.catalogId(), namespaceContext.namespaceId(), normalizedObjectName);
                        if (maybeInfo.isEmpty()) {
                            throw new IcebergObjectDoesNotExistException(normalizedNamespaceName, normalizedObjectName);
                        }

                        var securable = maybeInfo.get().toSecurable();
                        // Authorization runs only after the object is found. A missing object
                        // therefore gives not-found whether or not the principal could describe
                        // it.
                        authorizer.authorizeObjectDescribe(principal, securable);
                        return converter.apply(maybeInfo.get());
                    }));
        }
        catch (IcebergCatalogDoesNotExistException | IcebergNamespaceDoesNotExistException e) {
            throw new IcebergObjectDoesNotExistException(normalizedNamespaceName, normalizedObjectName);
        }
    }

    /**
     * Lists objects across the store, optionally filtered by catalog, namespace and type, and
     * keeps only the entries the principal may list. No catalog or namespace existence check is
     * made here.
     */
    public IcebergObjectListResponse list(
            AuthenticatedPrincipal principal,
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<String> objectType,
            ResultPage page)
    {
        // Only the names that are present are normalized; an empty filter stays empty.
        catalogName = catalogName.map(CatalogObjectNameValidation.VALIDATION_CATALOG::normalizeObjectName);
        namespaceName = namespaceName.map(CatalogObjectNameValidation.VALIDATION_NAMESPACE::normalizeObjectName);
        AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);
        Predicate<IcebergObjectInfoEx> predicate = entry -> authorizerPredicate.test(entry.toSecurable());
        return tableService.list(catalogName, namespaceName, objectType, page, predicate);
    }

    /**
     * Searches objects by a search string. When the string does not parse, or has no identifier
     * segment, the result is empty.
     */
    public IcebergObjectListResponse search(
            AuthenticatedPrincipal principal,
            String search,
            Optional<String> objectType,
            ResultPage page)
    {
        Optional<IcebergObjectSearchSpec> searchSpec = IcebergObjectSearchSpec.parse(search, objectType);
        AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);

        // Equivalent to searchSpec.isPresent() && ...; the store is queried only when the parsed
        // search names at least one identifier segment.
        if (!searchSpec.isEmpty() && searchSpec.get().hasIdentifierSegment()) {
            Predicate<IcebergObjectInfoEx> predicate = entry -> authorizerPredicate.test(entry.toSecurable());
            return tableService.search(searchSpec.get().catalogSegment(), searchSpec.get().namespaceSegment(), searchSpec.get().objectNameSegment(), searchSpec.get().objectType(), page, predicate);
        }

        // An empty item list with null page tokens, so the caller sees no further pages.
        return new IcebergObjectListResponse(List.of(), null, null);
    }

    /**
     * Lists materialized views in one catalog that can serve rewrites over the given table names,
     * filtered by the principal's list permission.
     */
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(AuthenticatedPrincipal principal, String catalogName, Set<String> tableNames)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        return catalogService.execute(principal, catalogName, catalogContext -> {
            AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);
            // Entries carry no catalog part, so the catalog's securable is passed in to build each
            // entry's securable.
            Predicate<IcebergMaterializedViewForRewriteInfoEx> predicate = entry -> authorizerPredicate.test(entry.toSecurable(catalogContext.toSecurable()));
            return tableService.listMaterializedViewsForRewrite(catalogContext.catalogId(), tableNames, predicate);
        });
    }

    /**
     * Finds a stored CTE table for the canonical plan that still has at least minRemainingTtl
     * left, and returns its namespace and name when the principal may list it.
     */
    public IcebergCteTableForReuseResponse cteTableForReuse(AuthenticatedPrincipal principal, String catalogName, String canonicalPlan, long minRemainingTtl)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(catalogName);
        return catalogService.execute(principal, catalogName, catalogContext -> {
            Optional<IcebergCteTableForReuseResponseEx> response = tableService.cteTableForReuse(catalogContext.catalogId(), canonicalPlan, minRemainingTtl);
            if (response.isPresent()) {
                AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectList(principal);
                // An unauthorized match returns the same (null, null) response as no match, so
                // callers cannot tell the two cases apart.
                boolean authorized = authorizerPredicate.test(response.get().toSecurable());
                if (authorized) {
                    return new IcebergCteTableForReuseResponse(response.get().namespaceName(), response.get().tableName());
                }
            }
            return new IcebergCteTableForReuseResponse(null, null);
        });
    }

    /**
     * Builds a catalog over one namespace, giving the store service the authorizer, optional
     * object details, IO factory and options. Callers close it with try-with-resources.
     */
    private IcebergCatalog asCatalog(
            IcebergNamespaceContext namespaceContext,
            Optional<IcebergObjectExtendedDetails> objectDetails,
            CatalogIcebergFileIOFactory ioFactory,
            IcebergOptions icebergOptions)
    {
        return tableService.asCatalog(authorizer, namespaceContext, objectDetails, ioFactory, icebergOptions);
    }

    /**
     * Opens a table and returns it together with its catalog and catalog IO session. The caller
     * owns the returned TableSession and must close it. A missing catalog, namespace or table
     * gives Optional.empty().
     */
    public Optional<TableSession> tableSession(
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            IcebergObjectExtendedDetails objectDetails)
    {
        // Starts as null so the catch below closes the IO session only if openIoSession succeeded.
        IcebergCatalogService.CatalogIoSession catalogIoSession = null;
        try {
            catalogIoSession = catalogService.openIoSession(principal, catalogName);
            // The lambda needs an effectively final reference, and the variable above is
            // reassigned.
            IcebergCatalogService.CatalogIoSession finalCatalogIoSession = catalogIoSession;

            return namespaceService.execute(principal, catalogName, namespaceName, context -> {
                // The catalog is not opened in try-with-resources, because on success it must stay
                // open inside the returned TableSession.
                IcebergCatalog catalog = tableService.asCatalog(authorizer, context, Optional.of(objectDetails), finalCatalogIoSession.ioFactory(), IcebergOptions.DEFAULT);
                try {
                    Table table = catalog.loadTable(context.icebergTable(objectDetails.objectName()));
                    return Optional.of(new TableSession(table, catalog, finalCatalogIoSession));
                }
                catch (Throwable e) {
                    // When loading fails, the catalog is closed here and the error rethrown. The
                    // outer catch then closes the IO session.
                    catalog.close();
                    throw e;
                }
            });
        }
        catch (Throwable e) {
            // The IO session is closed on every failure, including the not-found cases that return
            // empty.
            if (catalogIoSession != null) {
                catalogIoSession.close();
            }
            // Only the three not-found kinds become an empty result; any other failure is rethrown
            // after cleanup.
            if (e instanceof IcebergCatalogDoesNotExistException || e instanceof IcebergNamespaceDoesNotExistException || e instanceof NoSuchTableException) {
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * Loads a table outside any lock or authorization check, for tests. The catalog is closed
     * before returning, so only the Table object is handed back.
     */
    @VisibleForTesting
    public Table loadTableForTest(
            IcebergNamespaceContext namespaceContext,
            CatalogIcebergFileIOFactory ioFactory,
            TableIdentifier tableIdentifier,
            IcebergOptions options)
    {
        if (options.asOfTimestamp().isPresent()) {
            // As-of options are refused here, because the table is loaded directly and not through
            // loadTableInternal.
            throw new IllegalArgumentException("This method doesn't support \"as of\" semantics (please add the support if needed)");
        }
        IcebergObjectExtendedDetails details = details(namespaceContext, tableIdentifier.name(), IcebergTableType.TABLE);
        try (IcebergCatalog catalog = asCatalog(namespaceContext, Optional.of(details), ioFactory, options)) {
            return catalog.loadTable(tableIdentifier);
        }
    }

    /**
     * Returns the stored details for the object or throws the matching table- or view-not-found
     * error. Most locked operations call this first.
     */
    private IcebergObjectExtendedDetails details(IcebergNamespaceContext namespaceContext, String objectName, IcebergTableType type)
    {
        Optional<IcebergObjectExtendedDetails> details = optionalDetails(namespaceContext, objectName, type);
        if (details.isEmpty()) {
            throw tableOrViewNotExists(namespaceContext.namespaceName(), CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(objectName), type);
        }
        return details.get();
    }

    /**
     * Like details, but also requires the stored id to equal expectedId. A mismatch is reported as
     * the table not existing, whatever the type.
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
     * Looks up the object by its normalized name and converts the stored details into the extended
     * form used for authorization and catalog building.
     */
    private Optional<IcebergObjectExtendedDetails> optionalDetails(IcebergNamespaceContext namespaceContext, String objectName, IcebergTableType type)
    {
        String normalizedObjectName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(objectName);

        Optional<IcebergObjectDetails> maybeDetails = tableService.details(namespaceContext, normalizedObjectName, type);

        return maybeDetails.map(details -> {
            AuthorizerObjectType authorizerType;
            // Objects stored as tables are authorized as MATERIALIZED_VIEW when flagged as one,
            // otherwise as TABLE. Every other kind is authorized as VIEW.
            if (type == IcebergTableType.TABLE) {
                authorizerType = details.mv() ? AuthorizerObjectType.MATERIALIZED_VIEW : AuthorizerObjectType.TABLE;
            }
            else {
                authorizerType = AuthorizerObjectType.VIEW;
            }

            return new IcebergObjectExtendedDetails(
                    details.objectId(),
                    Optional.ofNullable(details.ownerId()),
                    objectName,
                    authorizerType,
                    details.metadataLocation());
        });
    }

    /**
     * Builds the namespace-not-found exception with the normalized namespace name.
     */
    private static IcebergNamespaceDoesNotExistException namespaceNotExists(String namespaceName)
    {
        return new IcebergNamespaceDoesNotExistException(CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName));
    }

    /**
     * Raises the not-found exception itself instead of returning it. The declared return type only
     * lets callers write throw in front of the call. TABLE and VIEW add a type caption to the
     * message; other types add none.
     */
    private static CatalogException tableOrViewNotExists(String namespaceName, String objectName, IcebergTableType tableType)
    {
        namespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        objectName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(objectName);
        Optional<String> objectType = tableType == IcebergTableType.TABLE ? Optional.of(ValvaRioIcebergObjectType.TABLE.caption()) : tableType == IcebergTableType.VIEW ? Optional.of(ValvaRioIcebergObjectType.VIEW.caption()) : Optional.empty();
        throw new IcebergObjectDoesNotExistException(namespaceName, objectName, objectType);
    }

    /**
     * The key combines the catalog id, the namespace id and the normalized name. Two spellings
     * that normalize to the same name share one lock, and the key stays the same under a namespace
     * rename.
     */
    private static IcebergTableKey lockKey(IcebergNamespaceContext namespaceContext, String name)
    {
        name = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(name);
        return new IcebergTableKey(namespaceContext.catalogContext().catalogId(), namespaceContext.namespaceId(), name);
    }

    /**
     * An as-of timestamp makes the request read-only, so every write entry point calls this before
     * doing any work.
     */
    private static void failIfReadOnly(IcebergOptions icebergOptions)
    {
        if (icebergOptions.asOfTimestamp().isPresent()) {
            throw new CatalogBadRequestException(String.format("Catalog is read-only when \"%s\" header is set", "X-ValvaRio-As-Of-Timestamp"));
        }
    }

    /**
     * Keeps a loaded table open with the catalog and IO session it depends on. Closing it releases
     * both.
     */
    public record TableSession(Table table, IcebergCatalog catalog, IcebergCatalogService.CatalogIoSession catalogIoSession)
            implements AutoCloseable
    {
        @Override
        public void close()
        {
            // The finally block closes the IO session even when closing the catalog throws. The
            // catalog is closed first because it uses that session's IO factory.
            try {
                catalog.close();
            }
            finally {
                catalogIoSession.close();
            }
        }
    }
}
