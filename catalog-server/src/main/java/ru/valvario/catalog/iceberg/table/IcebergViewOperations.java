package ru.valvario.catalog.iceberg.table;

import java.util.Optional;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.CommitFailedException;
import org.apache.iceberg.exceptions.NoSuchViewException;
import org.apache.iceberg.view.BaseViewOperations;
import org.apache.iceberg.view.ViewMetadata;
import org.apache.iceberg.view.ViewMetadataParser;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.AuthorizerObjectType;
import ru.valvario.catalog.core.security.authorization.securable.NamespaceInternalSecurable;
import ru.valvario.catalog.iceberg.io.CatalogIcebergFileIO;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceContext;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectAlreadyExistsException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectCommitFailedException;

import static com.google.common.base.Verify.verify;

/**
 * Iceberg ViewOperations backed by the catalog store, the view counterpart of
 * IcebergTableOperations. A commit first writes a metadata file, then records its location through
 * IcebergInternalTableService, which checks the previous location for replacements.
 */
public class IcebergViewOperations
        extends BaseViewOperations
{
    private final Authorizer authorizer;
    private final IcebergInternalTableService tableService;
    private final IcebergTableMetadataCache tableMetadataCache;
    private final CurrentTimeSupplier currentTimeSupplier;
    private final IcebergNamespaceContext namespaceContext;
    private Optional<IcebergObjectExtendedDetails> targetObjectDetails;
    private final String viewName;
    private final CatalogIcebergFileIO io;

    /**
     * Set only after a successful doCommit, so refresh then follows this instance's own latest
     * commit instead of the details captured at construction.
     */
    private String committedMetadataLocation;

    public IcebergViewOperations(Authorizer authorizer, IcebergInternalTableService tableService,
            IcebergTableMetadataCache tableMetadataCache,
            CurrentTimeSupplier currentTimeSupplier,
            IcebergNamespaceContext namespaceContext,
            Optional<IcebergObjectExtendedDetails> targetObjectDetails, String viewName, CatalogIcebergFileIO io)
    {
        this.authorizer = authorizer;
        this.tableService = tableService;
        this.tableMetadataCache = tableMetadataCache;
        this.currentTimeSupplier = currentTimeSupplier;
        this.namespaceContext = namespaceContext;
        this.targetObjectDetails = targetObjectDetails;
        this.viewName = viewName;
        this.io = io;
    }

    @Override
    protected void doRefresh()
    {
        Optional<String> newMetadataLocation = committedMetadataLocation != null ? Optional.of(committedMetadataLocation)
                : targetObjectDetails.map(IcebergObjectExtendedDetails::metadataLocation);

        // With no location known, a previously loaded view means it has disappeared. Otherwise
        // this is a view being created, and refresh is turned off.
        if (newMetadataLocation.isEmpty()) {
            if (currentMetadataLocation() != null) {
                throw new NoSuchViewException("View does not exist: %s", TableIdentifier.of(
                        namespaceContext.namespaceName(), viewName));
            }
            else {
                disableRefresh();
            }
        }
        else {
            refreshFromMetadataLocation(
                    newMetadataLocation.get(),
                    IcebergTableMetadataUtils::shouldRetryMetadataRead,
                    20,
                    this::readMetadata);
        }
    }

    private ViewMetadata readMetadata(String metadataLocation)
    {
        return IcebergTableMetadataUtils.readMetadata(tableMetadataCache, namespaceContext, viewName,
                IcebergTableType.VIEW, io(), metadataLocation, ViewMetadataParser::fromJson);
    }

    @Override
    protected void doCommit(ViewMetadata base, ViewMetadata metadata)
    {
        try {
            // A replacement after this instance's own create needs the new view's id, which only
            // the store knows.
            if (base != null && targetObjectDetails.isEmpty()) {
                targetObjectDetails = tableService.extendedDetails(namespaceContext, viewName, IcebergTableType.VIEW, AuthorizerObjectType.VIEW);
            }

            // A null base means the view is being created, so there is no old location and
            // create-time authorization applies.
            String newLocation = writeNewMetadataIfRequired(metadata);
            Optional<String> oldLocation = Optional.ofNullable(base == null ? null : base.metadataFileLocation());
            // Authorization runs before the store write. A denied commit leaves the store row
            // unchanged.
            authorize(base == null);

            tableService.createOrUpdate(namespaceContext, targetObjectDetails.map(IcebergObjectExtendedDetails::objectId),
                    viewName, AuthorizerObjectType.VIEW, newLocation, oldLocation, currentTimeSupplier.currentTimeMillis(),
                    0, Optional.empty(), Optional.empty());

            committedMetadataLocation = newLocation;
        }
        catch (IcebergObjectAlreadyExistsException e) {
            throw new AlreadyExistsException(e.getMessage());
        }
        catch (IcebergObjectCommitFailedException e) {
            throw new CommitFailedException(e.getMessage());
        }
    }

    private void authorize(boolean create)
    {
        AuthenticatedPrincipal principal = namespaceContext.catalogContext().currentPrincipal();
        NamespaceInternalSecurable namespaceSecurable = namespaceContext.toSecurable();

        if (create) {
            authorizer.authorizeObjectCreate(principal, namespaceSecurable, AuthorizerObjectType.VIEW);
        }
        else {
            // A replacement needs the existing view's details to build its securable.
            verify(targetObjectDetails.isPresent());
            authorizer.authorizeObjectAlter(principal, targetObjectDetails.get().toSecurable(namespaceSecurable));
        }
    }

    @Override
    protected String viewName()
    {
        return namespaceContext.catalogContext().catalogName() + "." + namespaceContext.namespaceName() +
                "." + viewName;
    }

    @Override
    public CatalogIcebergFileIO io()
    {
        return io;
    }
}
