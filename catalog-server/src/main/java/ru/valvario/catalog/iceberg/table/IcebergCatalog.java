/*
 * Adapts Iceberg's BaseMetastoreViewCatalog to this catalog for one namespace, optionally bound to
 * a specific target object. For each identifier it creates table or view operations that carry the
 * normalized object name and a FileIO for the current principal; commits then go back through
 * IcebergInternalTableService. Drops first remove the catalog record through the service, and only
 * then delete files on a best-effort basis. Listing and renaming through this class are rejected.
 */
package ru.valvario.catalog.iceberg.table;

import com.google.common.base.Verify;

import io.airlift.log.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.util.PropertyUtil;
import org.apache.iceberg.view.BaseMetastoreViewCatalog;
import org.apache.iceberg.view.ViewMetadata;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.iceberg.io.CatalogIcebergFileIO;
import ru.valvario.catalog.iceberg.io.CatalogIcebergFileIOFactory;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceContext;
import ru.valvario.catalog.iceberg.rest.IcebergOptions;

public class IcebergCatalog
        extends BaseMetastoreViewCatalog
{
    private static final Logger logger = Logger.get(IcebergCatalog.class);

    private final IcebergInternalTableService tableService;
    private final Authorizer authorizer;
    private final CurrentTimeSupplier currentTimeSupplier;
    private final IcebergTableMetadataCache tableMetadataCache;

    private final IcebergNamespaceContext namespaceContext;
    /**
     * Object the catalog was opened for. The drop methods require it to be present and use its id
     * for the store delete.
     */
    private final Optional<IcebergObjectExtendedDetails> targetObjectDetails;
    private final CatalogIcebergFileIOFactory ioFactory;
    private final IcebergOptions icebergOptions;

    public IcebergCatalog(IcebergInternalTableService tableService,
            Authorizer authorizer,
            CurrentTimeSupplier currentTimeSupplier,
            IcebergTableMetadataCache tableMetadataCache,
            IcebergNamespaceContext namespaceContext,
            Optional<IcebergObjectExtendedDetails> targetObjectDetails,
            CatalogIcebergFileIOFactory ioFactory,
            IcebergOptions icebergOptions)
    {
        this.tableService = tableService;
        this.authorizer = authorizer;
        this.currentTimeSupplier = currentTimeSupplier;
        this.tableMetadataCache = tableMetadataCache;

        this.namespaceContext = namespaceContext;
        this.targetObjectDetails = targetObjectDetails;
        this.ioFactory = ioFactory;
        this.icebergOptions = icebergOptions;
    }

    @Override
    protected IcebergTableOperations newTableOps(TableIdentifier tableIdentifier)
    {
        // The name is normalized so that store lookups and cache keys match those created by the
        // service.
        return new IcebergTableOperations(
                authorizer,
                tableService,
                tableMetadataCache,
                currentTimeSupplier,
                namespaceContext.catalogContext().hasMaintenancePrincipal(),
                namespaceContext,
                targetObjectDetails,
                CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(tableIdentifier.name()),
                createFileIO());
    }

    @Override
    protected IcebergViewOperations newViewOps(TableIdentifier viewIdentifier)
    {
        return new IcebergViewOperations(
                authorizer,
                tableService,
                tableMetadataCache,
                currentTimeSupplier,
                namespaceContext,
                targetObjectDetails,
                CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(viewIdentifier.name()),
                createFileIO());
    }

    /**
     * Creates a new FileIO on each call, scoped to the principal of the current catalog context.
     */
    private CatalogIcebergFileIO createFileIO()
    {
        AuthenticatedPrincipal principal = namespaceContext.catalogContext().currentPrincipal();
        return ioFactory.createFileIO(principal, icebergOptions);
    }

    @Override
    protected String defaultWarehouseLocation(TableIdentifier tableIdentifier)
    {
        // Only the first namespace level is used. When the provider has no default location, null
        // is returned.
        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(tableIdentifier.namespace().level(0));
        String normalizedTableName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(tableIdentifier.name());

        return namespaceContext.catalogContext().defaultLocationProvider().defaultRestObjectLocation(
                normalizedNamespaceName,
                normalizedTableName).orElse(null);
    }

    /**
     * Listing does not go through this catalog and always throws UnsupportedOperationException.
     */
    @Override
    public List<TableIdentifier> listTables(Namespace namespace)
    {
        throw new UnsupportedOperationException("listTables should not be called");
    }

    @Override
    public List<TableIdentifier> listViews(Namespace namespace)
    {
        throw new UnsupportedOperationException("listViews should not be called");
    }

    @Override
    public boolean dropTable(TableIdentifier tableIdentifier, boolean purge)
    {
        // Throws VerifyException when the catalog was built without a target object.
        Verify.verify(targetObjectDetails.isPresent());

        IcebergTableOperations ops = newTableOps(tableIdentifier);
        TableMetadata lastMetadata = null;
        // Metadata is captured before the record is removed, so purge still knows which files to
        // delete. If it cannot be loaded, the drop continues without purging any data.
        if (purge) {
            try {
                lastMetadata = ops.current();
            }
            catch (NotFoundException e) {
                logger.warn(e, String.format("Failed to load table \"%s\" metadata, continuing drop without purge", tableIdentifier));
            }
        }

        boolean deleted = tableService.delete(
                namespaceContext,
                targetObjectDetails.get().objectId(),
                tableIdentifier.name(),
                IcebergTableType.TABLE);
        // If the record was not deleted, no files are touched.
        if (!deleted) {
            return false;
        }

        // File removal happens only after the record is gone. Any failure here is logged, and the
        // drop still reports success.
        if (purge && lastMetadata != null) {
            try {
                CatalogUtil.dropTableData(ops.io(), lastMetadata);
                dropObjectLocation(ops.io(), lastMetadata.properties(), lastMetadata.location());
            }
            catch (Exception e) {
                logger.warn(e, String.format("Failed to delete table \"%s\" data: %s", tableIdentifier, e.getMessage()));
            }
        }
        return true;
    }

    @Override
    public boolean dropView(TableIdentifier viewIdentifier)
    {
        Verify.verify(targetObjectDetails.isPresent());

        IcebergViewOperations ops = newViewOps(viewIdentifier);
        ViewMetadata lastMetadata = null;
        // Unlike tables, view metadata is always loaded, so its files are removed whenever the
        // delete succeeds and gc.enabled allows it.
        try {
            lastMetadata = ops.current();
        }
        catch (NotFoundException e) {
            logger.warn(e, String.format("Failed to load view \"%s\" metadata, continuing drop without purge", viewIdentifier));
        }

        boolean deleted = tableService.delete(
                namespaceContext,
                targetObjectDetails.get().objectId(),
                viewIdentifier.name(),
                IcebergTableType.VIEW);
        if (!deleted) {
            return false;
        }

        if (lastMetadata != null) {
            try {
                dropViewMetadata(ops.io(), lastMetadata);
                dropObjectLocation(ops.io(), lastMetadata.properties(), lastMetadata.location());
            }
            catch (Exception e) {
                logger.warn(e, "Failed to delete view \"%s\" metadata: %s", viewIdentifier, e.getMessage());
            }
        }
        return true;
    }

    /**
     * Deletes only the view's current metadata file. gc.enabled defaults to true when the property
     * is absent.
     */
    private static void dropViewMetadata(FileIO io, ViewMetadata metadata)
    {
        boolean gcEnabled = PropertyUtil.propertyAsBoolean(metadata.properties(), "gc.enabled", true);
        if (gcEnabled) {
            deleteFile(io, metadata.metadataFileLocation(), "metadata");
        }
    }

    /**
     * Logs a RuntimeException from the FileIO instead of propagating it.
     */
    private static void deleteFile(FileIO io, String file, String type)
    {
        try {
            io.deleteFile(file);
        }
        catch (RuntimeException e) {
            logger.warn(e, "Failed to delete %s file %s", type, file);
        }
    }

    /**
     * Removes the whole object directory unless gc.enabled is false. Failures are logged and do
     * not abort the drop.
     */
    private static void dropObjectLocation(CatalogIcebergFileIO io, Map<String, String> objectProperties, String objectLocation)
    {
        boolean gcEnabled = PropertyUtil.propertyAsBoolean(objectProperties, "gc.enabled", true);
        if (gcEnabled) {
            try {
                io.deleteDirectory(objectLocation);
            }
            catch (RuntimeException e) {
                logger.warn(e, "Failed to delete object directory %s", objectLocation);
            }
        }
    }

    @Override
    public void renameTable(TableIdentifier from, TableIdentifier to)
    {
        throw new UnsupportedOperationException("renameTable should not be called");
    }

    @Override
    public void renameView(TableIdentifier from, TableIdentifier to)
    {
        throw new UnsupportedOperationException("renameView should not be called");
    }

    /**
     * The IOException declared by the base class is rethrown as UncheckedIOException, so callers
     * need no checked handling.
     */
    @Override
    public void close()
    {
        try {
            super.close();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
