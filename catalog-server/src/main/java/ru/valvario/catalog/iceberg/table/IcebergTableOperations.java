/*
 * Iceberg table operations for tables and materialized views stored through the catalog's object
 * store. A refresh reads the metadata file at the location committed by this instance, or before
 * any commit at the location from the target object details. A commit writes a new metadata file
 * and checks authorization. It then derives the materialized view, CTE and byte-count details and
 * passes them to IcebergInternalTableService.createOrUpdate. targetObjectDetails,
 * committedMetadata and committedMetadataLocation are mutable state set during a commit and read
 * by later refreshes and commits. Store conflict exceptions become Iceberg's
 * AlreadyExistsException and CommitFailedException.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.iceberg.BaseMetastoreTableOperations;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableMetadataParser;
import org.apache.iceberg.TableUpdateType;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.CommitFailedException;
import org.apache.iceberg.exceptions.NoSuchTableException;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.AuthorizerObjectType;
import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.ObjectInternalSecurable;
import ru.valvario.catalog.iceberg.io.CatalogIcebergFileIO;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceContext;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectAlreadyExistsException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectCommitFailedException;

import static com.google.common.base.Verify.verify;

public class IcebergTableOperations
        extends BaseMetastoreTableOperations
        implements CatalogTableOperations
{
    private final Authorizer authorizer;
    private final IcebergInternalTableService tableService;
    private final IcebergTableMetadataCache tableMetadataCache;
    private final CurrentTimeSupplier currentTimeSupplier;
    /**
     * Must be true before a reusable CTE table can be committed (see extractCteDetails).
     */
    private final boolean hasMaintenancePrincipal;
    private final IcebergNamespaceContext namespaceContext;
    /**
     * Not final. It is empty for a table that did not exist when this instance was built, and
     * filled in by doCommit after this instance's own create.
     */
    private Optional<IcebergObjectExtendedDetails> targetObjectDetails;
    private final String tableName;
    private final CatalogIcebergFileIO io;

    /**
     * This field and committedMetadataLocation are set only after the store accepted a commit.
     * Until then they stay null.
     */
    private TableMetadata committedMetadata;
    private String committedMetadataLocation;

    public IcebergTableOperations(Authorizer authorizer, IcebergInternalTableService tableService,
            IcebergTableMetadataCache tableMetadataCache,
            CurrentTimeSupplier currentTimeSupplier,
            boolean hasMaintenancePrincipal, IcebergNamespaceContext namespaceContext,
            Optional<IcebergObjectExtendedDetails> targetObjectDetails, String tableName, CatalogIcebergFileIO io)
    {
        this.authorizer = authorizer;
        this.tableService = tableService;
        this.tableMetadataCache = tableMetadataCache;
        this.currentTimeSupplier = currentTimeSupplier;
        this.hasMaintenancePrincipal = hasMaintenancePrincipal;
        this.namespaceContext = namespaceContext;
        this.targetObjectDetails = targetObjectDetails;
        this.tableName = tableName;
        this.io = io;
    }

    @Override
    protected void doRefresh()
    {
        // This instance's own committed location wins over the details captured at construction.
        // Without that, a refresh after a commit would reread the older file.
        Optional<String> newMetadataLocation = committedMetadataLocation != null ? Optional.of(committedMetadataLocation)
                :  targetObjectDetails.map(IcebergObjectExtendedDetails::metadataLocation);

        // With no location known: if the base class already had a current location, the table has
        // vanished, so NoSuchTableException is thrown. Otherwise the table is new and refresh is
        // disabled.
        if (newMetadataLocation.isEmpty()) {
            if (currentMetadataLocation() != null) {
                throw new NoSuchTableException("Table does not exist: %s", TableIdentifier.of(
                        namespaceContext.namespaceName(), tableName));
            } else {
                disableRefresh();
            }
        } else {
            // Uses the overload that takes a retry predicate, 20 retries and this class's cached
            // reader. The other overloads below throw, so any base-class path that reaches them
            // fails immediately.
            refreshFromMetadataLocation(
                    newMetadataLocation.get(),
                    IcebergTableMetadataUtils::shouldRetryMetadataRead,
                    20,
                    this::readMetadata);
        }
    }

    @Override
    protected void refreshFromMetadataLocation(String newLocation)
    {
        throw new UnsupportedOperationException("Should not be called");
    }

    @Override
    protected void refreshFromMetadataLocation(String newLocation, int numRetries)
    {
        throw new UnsupportedOperationException("Should not be called");
    }

    @Override
    protected void refreshFromMetadataLocation(String newLocation, Predicate<Exception> shouldRetry, int numRetries)
    {
        throw new UnsupportedOperationException("Should not be called");
    }

    private TableMetadata readMetadata(String metadataLocation)
    {
        // The metadata read goes through the shared cache helper and is always keyed with type
        // TABLE, including for materialized views.
        return IcebergTableMetadataUtils.readMetadata(tableMetadataCache, namespaceContext, tableName,
                IcebergTableType.TABLE, io(), metadataLocation, TableMetadataParser::fromJson);
    }

    /**
     * Last metadata successfully committed through {@link #doCommit}, or {@code null} if no commit has occurred yet in
     * this {@code TableOperations}.
     */
    @Override
    public TableMetadata lastCommittedMetadata()
    {
        return committedMetadata;
    }

    @Override
    protected void doCommit(TableMetadata base, TableMetadata metadata)
    {
        try {
            // An update after this instance's own create needs the new table's id, which only the
            // store knows.
            if (base != null && targetObjectDetails.isEmpty()) {
                // The authorized type comes from base's properties. If the lookup finds nothing,
                // the id stays absent, and createOrUpdate's verify fails because an old location
                // is present.
                targetObjectDetails = tableService.extendedDetails(namespaceContext, tableName, IcebergTableType.TABLE,
                        IcebergTableUtils.isMaterializedView(base.properties()) ? AuthorizerObjectType.MATERIALIZED_VIEW
                        : AuthorizerObjectType.TABLE);
            }

            // Writes the new metadata file before authorization and the store update. base == null
            // marks the first commit, which creates the table.
            String newLocation = writeNewMetadataIfRequired(base == null, metadata);
            // Empty only on create. That is exactly the signal createOrUpdate uses to choose
            // create over update.
            Optional<String> oldLocation = Optional.ofNullable(base == null ? null : base.metadataFileLocation());
            Optional<IcebergMaterializedViewDetails> materializedViewDetails = extractMaterializedViewDetails(metadata);
            Optional<IcebergCteDetails> cteDetails = extractCteDetails(metadata);
            // A create is checked against the namespace. An update is checked against the object,
            // per update type.
            authorize(metadata, materializedViewDetails.isPresent(), base == null);
            long bytesAdded = bytesAddedFromSnapshotSummary(base, metadata);

            // The object id comes from details captured at construction, or looked up after this
            // instance created the object. It must be absent for a create and present for an
            // update, and createOrUpdate verifies this.
            tableService.createOrUpdate(namespaceContext, targetObjectDetails.map(IcebergObjectExtendedDetails::objectId),
                    tableName, materializedViewDetails.isPresent() ? AuthorizerObjectType.MATERIALIZED_VIEW
                    : AuthorizerObjectType.TABLE, newLocation, oldLocation, currentTimeSupplier.currentTimeMillis(),
                    bytesAdded, materializedViewDetails, cteDetails);

            // Recorded only after the store accepted the commit. A failed commit therefore leaves
            // refresh pointing at the previous location.
            committedMetadata = metadata;
            committedMetadataLocation = newLocation;
        }
        catch (IcebergObjectAlreadyExistsException e) {
            // Translated into Iceberg's own exception types so that Iceberg callers handling a
            // conflict recognise them.
            throw new AlreadyExistsException(e.getMessage());
        }
        catch (IcebergObjectCommitFailedException e) {
            throw new CommitFailedException(e.getMessage());
        }
    }

    private void authorize(TableMetadata metadata, boolean mv, boolean create)
    {
        AuthenticatedPrincipal principal = namespaceContext.catalogContext().currentPrincipal();
        NamespaceInternalSecurable namespaceSecurable = namespaceContext.toSecurable();

        if (create) {
            authorizer.authorizeObjectCreate(principal, namespaceSecurable, mv ? AuthorizerObjectType.MATERIALIZED_VIEW
                    : AuthorizerObjectType.TABLE);
        } else {
            // The update path needs the object's details, either captured at construction or
            // looked up in doCommit after this instance's own create.
            verify(targetObjectDetails.isPresent());
            ObjectInternalSecurable objectSecurable = targetObjectDetails.get().toSecurable(namespaceSecurable);

            // Each update type derived from the new metadata is authorized separately, so one
            // commit can require several privileges.
            Set<TableUpdateType> updateTypes = TableUpdateType.determineUpdateType(metadata);
            for (TableUpdateType updateType : updateTypes) {
                updateType.authorize(authorizer, principal, objectSecurable);
            }
        }
    }

    private static Optional<IcebergMaterializedViewDetails> extractMaterializedViewDetails(TableMetadata metadata)
    {
        // A table that is not a materialized view gets empty details. A view with no current
        // snapshot, or no plan in its summary, still gets details, but with empty snapshot
        // details.
        if (!IcebergTableUtils.isMaterializedView(metadata.properties())) {
            return Optional.empty();
        }

        Optional<IcebergMaterializedViewSnapshotDetails> materializedViewSnapshotDetails = Optional.empty();
        Snapshot snapshot = metadata.currentSnapshot();
        if (snapshot != null) {
            String plan = snapshot.summary().get("valvario-mv-rewrite-plan");
            if (plan != null) {
                Set<String> referencedTables = new HashSet<>();
                String referencedTablesStr = snapshot.summary().get("valvario-mv-rewrite-referenced-tables");
                if (referencedTablesStr != null) {
                    // Splits on commas without trimming. For example "a.t1,a.t2" gives {a.t1,
                    // a.t2}, but "a.t1, a.t2" keeps a leading space on the second name. Duplicates
                    // collapse in the set.
                    referencedTables.addAll(Arrays.asList(referencedTablesStr.split(",")));
                }
                materializedViewSnapshotDetails = Optional.of(new IcebergMaterializedViewSnapshotDetails(
                        snapshot.snapshotId(),
                        plan,
                        referencedTables));
            }
        }

        return Optional.of(new IcebergMaterializedViewDetails(materializedViewSnapshotDetails));
    }

    private Optional<IcebergCteDetails> extractCteDetails(TableMetadata metadata)
    {
        Map<String, String> tableProperties = metadata.properties();

        Optional<Long> ttl = IcebergTableUtils.cteTableTtl(tableProperties);
        // A table without a CTE TTL property is not treated as a CTE table.
        if (ttl.isEmpty()) {
            return Optional.empty();
        }

        // Expiry is counted from the commit time and recomputed on every commit. For example, a
        // TTL of 3,600,000 committed at 1,000,000 ms gives 4,600,000, and a later commit moves it
        // forward.
        long expiresAt = currentTimeSupplier.currentTimeMillis() + ttl.get();
        // The property is compared ignoring case, so "TRUE" also counts. The check throws after
        // the new metadata file has been written but before the store update.
        if ("true".equalsIgnoreCase(tableProperties.get("valvario-cte-reusable"))
                && !hasMaintenancePrincipal) {
            throw new CatalogBadRequestException(String.format("Cannot save reusable CTE table because the maintenance " +
                    "principal is not set (please set the \"%s\" catalog property)",
                    "valvario-maintenance-principal"));
        }

        Optional<String> canonicalPlan = Optional.empty();
        Snapshot snapshot = metadata.currentSnapshot();
        if (snapshot != null) {
            // The canonical plan is read from the current snapshot's summary only. With no
            // snapshot, the CTE details have an empty plan.
            canonicalPlan = Optional.ofNullable(snapshot.summary().get("valvario-cte-canonical-plan"));
        }
        return Optional.of(new IcebergCteDetails(expiresAt, canonicalPlan));
    }

    @Override
    protected String tableName()
    {
        // Catalog, namespace and table names joined with dots, as the name the base class reports
        // for this table.
        return namespaceContext.catalogContext().catalogName() + "." + namespaceContext.namespaceName() +
                "." + tableName;
    }

    @Override
    public CatalogIcebergFileIO io()
    {
        return io;
    }

    private static long bytesAddedFromSnapshotSummary(TableMetadata previousMetadata, TableMetadata metadata)
    {
        // Returns 0 when there are no snapshots, when the newest snapshot lacks added-files-size
        // or carries source-snapshot-id, or when that snapshot already existed in the base
        // metadata.
        if (metadata.snapshots().isEmpty()) {
            return 0;
        }

        // Takes the last snapshot in the list, not the current snapshot.
        Snapshot lastSnapshot = metadata.snapshots().getLast();
        if (lastSnapshot == null) {
            return 0;
        }
        Map<String, String> summary = lastSnapshot.summary();
        String addedFilesSize = summary.get("added-files-size");
        if (addedFilesSize == null || summary.containsKey("source-snapshot-id")) {
            return 0;
        }
        // Catches commits that add no snapshot, such as a property change. The same last snapshot
        // is then found in base, so its bytes are not counted twice.
        if (previousMetadata != null &&
                previousMetadata.snapshots().stream().anyMatch(s -> s.snapshotId() == lastSnapshot.snapshotId())) {
            return 0;
        }
        try {
            // For example, a new snapshot with added-files-size "4096" that is absent from base
            // gives 4096. A malformed value gives 0.
            return Long.parseLong(addedFilesSize);
        }
        catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
