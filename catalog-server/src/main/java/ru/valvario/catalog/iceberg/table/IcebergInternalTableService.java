/*
 * Mediates between callers and the object store for Iceberg tables, views and CTE tables, and
 * keeps a per-object details cache in step with store writes. Most reads go straight to the store.
 * Details lookups go through the cache under a per-key lock and fill it on a miss. Writes (create,
 * update, rename, delete, owner change) go to the store first. They invalidate the cached details
 * only when the store reports that the write took effect. createOrUpdate chooses create or update
 * from whether an old metadata location is given. asCatalog hands this service, the cache and the
 * clock to an IcebergCatalog, which calls back into it.
 */
package ru.valvario.catalog.iceberg.table;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.iceberg.rest.responses.ListTablesResponse;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.AuthorizerObjectType;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.io.CatalogIcebergFileIOFactory;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceContext;
import ru.valvario.catalog.iceberg.rest.IcebergOptions;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectAlreadyExistsException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectCommitFailedException;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;
import ru.valvario.catalog.store.IcebergObjectStore;

import static com.google.common.base.Verify.verify;
import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_OBJECT;

public class IcebergInternalTableService
{
    private final IcebergObjectStore store;
    /**
     * Shared details cache. When it is disabled, every details call reads the store and
     * invalidation does nothing.
     */
    private final IcebergTableMetadataCache tableMetadataCache;
    private final CurrentTimeSupplier currentTimeSupplier;
    private final PrivilegeInternalService privilegeInternalService;

    @Inject
    public IcebergInternalTableService(IcebergTableMetadataCache tableMetadataCache, IcebergObjectStore store,
            CurrentTimeSupplier currentTimeSupplier, PrivilegeInternalService privilegeInternalService)
    {
        // The parameters are in a different order from the fields. Each one is null-checked, so a
        // missing binding fails when the object is built rather than on first use.
        this.tableMetadataCache = requireNonNull(tableMetadataCache, "tableMetadataCache");
        this.store = requireNonNull(store, "store");
        this.currentTimeSupplier = requireNonNull(currentTimeSupplier, "currentTimeSupplier");
        this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
    }

    public Optional<IcebergObjectInfoEx> infoByName(UUID catalogId, UUID namespaceId, String objectName)
    {
        // Goes to the store directly, with neither the details cache nor any name normalization.
        return store.infoByName(catalogId, namespaceId, objectName);
    }

    /**
     * Returns one page of user-visible objects across the catalog, namespace, and object type filters.
     */
    public IcebergObjectListResponse list(Optional<String> catalogName, Optional<String> namespaceName,
            Optional<String> objectType, ResultPage page, Predicate<IcebergObjectInfoEx> predicate)
    {
        // An absent caption leaves the type unfiltered. An unknown caption becomes a bad-request
        // error rather than an empty filter.
        Optional<ValvaRioIcebergObjectType> parsedObjectType = objectType
                .map(caption -> ValvaRioIcebergObjectType.parse(caption)
                        .orElseThrow(() -> new CatalogBadRequestException("Invalid object ype value: " + caption)));
        return store.list(catalogName, namespaceName, parsedObjectType, page, predicate);
    }

    /**
     * Searches one page of user-visible objects matching the parsed dotted search segments, with the permission
     * predicate precomputed by the caller.
     */
    public IcebergObjectListResponse search(Optional<String> catalogSegment, Optional<String> namespaceSegment,
            Optional<String> objectNameSegment, Optional<ValvaRioIcebergObjectType> objectType, ResultPage page,
            Predicate<IcebergObjectInfoEx> predicate)
    {
        // Paging, the segment filters and the permission predicate are all applied by the store.
        // This method adds no checks of its own.
        return store.search(catalogSegment, namespaceSegment, objectNameSegment, objectType, page, predicate);
    }

    /**
     * Lists materialized views for rewrite that reference the given tables, filtered by the caller's predicate.
     */
    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(UUID catalogId,
            Set<String> tableNames, Predicate<IcebergMaterializedViewForRewriteInfoEx> predicate)
    {
        return store.listMaterializedViewsForRewrite(catalogId, tableNames, predicate);
    }

    /**
     * Returns a reusable CTE table for the given canonical plan that has at least {@code minRemainingTtl} left
     * before expiry, or empty if none exists.
     */
    public Optional<IcebergCteTableForReuseResponseEx> cteTableForReuse(UUID catalogId, String canonicalPlan,
            long minRemainingTtl)
    {
        // Turns the relative TTL into an absolute cutoff. For example, with now = 1,000,000 ms and
        // minRemainingTtl = 60,000, the store receives 1,060,000 as the earliest acceptable
        // expiry.
        long minExpiresAt = currentTimeSupplier.currentTimeMillis() + minRemainingTtl;
        return store.cteTableForReuse(catalogId, canonicalPlan, minExpiresAt);
    }

    /**
     * Lists CTE tables expired as of {@code currentTime}.
     */
    public List<IcebergExpiredCteTable> expiredCteTables(UUID catalogId, long currentTime)
    {
        // Unlike cteTableForReuse, the reference time comes from the caller, not from the clock.
        return store.expiredCteTables(catalogId, currentTime);
    }

    /**
     * Creates a catalog view over this service bound to the given namespace context and authorizer.
     */
    public IcebergCatalog asCatalog(Authorizer authorizer, IcebergNamespaceContext namespaceContext,
            Optional<IcebergObjectExtendedDetails> objectDetails, CatalogIcebergFileIOFactory ioFactory,
            IcebergOptions icebergOptions)
    {
        // The catalog gets the same cache and clock instances, so its table operations share
        // cached details with this service.
        return new IcebergCatalog(this, authorizer, currentTimeSupplier, tableMetadataCache, namespaceContext,
                objectDetails, ioFactory, icebergOptions);
    }

    /**
     * Creates a new Iceberg object when there is no previous metadata location, or updates an existing one.
     */
    public void createOrUpdate(IcebergNamespaceContext namespaceContext, Optional<UUID> objectId, String objectName,
            AuthorizerObjectType objectType, String metadataLocation, Optional<String> oldMetadataLocation,
            long updatedAt, long bytesAdded, Optional<IcebergMaterializedViewDetails> materializedViewDetails,
            Optional<IcebergCteDetails> cteDetails)
    {
        // A missing old metadata location means create. The verify calls require a create to carry
        // no object id and an update to carry one, and throw a VerifyException otherwise.
        if (oldMetadataLocation.isEmpty()) {
            verify(objectId.isEmpty());
            // The principal of the current request becomes the owner of the new object.
            create(namespaceContext, objectName, objectType, namespaceContext.catalogContext().currentPrincipal().id(),
                    metadataLocation, updatedAt, materializedViewDetails, cteDetails);
        } else {
            verify(objectId.isPresent());
            update(namespaceContext, objectId.get(), objectName, objectType, metadataLocation,
                    oldMetadataLocation.get(), updatedAt, bytesAdded, materializedViewDetails, cteDetails);
        }
    }

    private void create(IcebergNamespaceContext namespaceContext, String name, AuthorizerObjectType objectType,
            UUID ownerId, String metadataLocation, long currentTime,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails, Optional<IcebergCteDetails> cteDetails)
    {
        // No cache invalidation is needed here. details() caches only objects it found, so a name
        // that did not exist has no entry.
        boolean created = store.createIfNotExist(namespaceContext.namespaceId(), name, objectType.physicalType(),
                ownerId, metadataLocation, currentTime, materializedViewDetails, cteDetails);
        // The store returns false when the name is already taken. IcebergTableOperations maps the
        // resulting exception to Iceberg's AlreadyExistsException.
        if (!created) {
            throw new IcebergObjectAlreadyExistsException(namespaceContext.namespaceName(), name);
        }
    }

    private void update(IcebergNamespaceContext namespaceContext, UUID objectId, String objectName,
            AuthorizerObjectType objectType, String metadataLocation, String oldMetadataLocation, long updatedAt,
            long bytesAdded, Optional<IcebergMaterializedViewDetails> materializedViewDetails,
            Optional<IcebergCteDetails> cteDetails)
    {
        // The old metadata location goes to the store together with the new one. A false result
        // means no row was updated for this id and old location.
        boolean updated = store.updateIfExists(namespaceContext.namespaceId(), objectId, objectName,
                objectType.physicalType(), metadataLocation, oldMetadataLocation, updatedAt, bytesAdded,
                materializedViewDetails, cteDetails);
        // The cache is invalidated only after the store accepted the write. On failure the
        // commit-failed exception is thrown, and IcebergTableOperations maps it to Iceberg's
        // CommitFailedException.
        if (updated) {
            invalidateCache(namespaceContext, objectName, objectType.physicalType());
        } else {
            throw new IcebergObjectCommitFailedException(namespaceContext.namespaceName(), objectName);
        }
    }

    /**
     * Moves an Iceberg object to a new name, and optional new namespace.
     */
    public boolean rename(String catalogName, IcebergNamespaceContext sourceNamespaceContext, String sourceName,
            UUID sourceId, IcebergNamespaceContext destinationNamespaceContext, String destinationName,
            IcebergTableType type)
    {
        // The destination namespace is passed both by name and by id.
        boolean renamed = store.renameIfExists(catalogName, sourceNamespaceContext.namespaceId(), sourceName, sourceId,
                destinationNamespaceContext.namespaceName(), destinationNamespaceContext.namespaceId(),
                destinationName, type);
        if (renamed) {
            // Only the source key is invalidated. A missing object is never cached, so the
            // destination key is filled on its next lookup.
            invalidateCache(sourceNamespaceContext, sourceName, type);
        }
        return renamed;
    }

    /**
     * Deletes an Iceberg object.
     */
    public boolean delete(IcebergNamespaceContext namespaceContext, UUID objectId, String objectName,
            IcebergTableType type)
    {
        // The normalized name is used only to build the cache key. The store deletes by id alone.
        objectName = VALIDATION_OBJECT.normalizeObjectName(objectName);
        boolean deleted = store.deleteIfExists(objectId);

        // Neither the cache invalidation nor clearPrivileges runs when the store found nothing to
        // delete.
        if (deleted) {
            invalidateCache(namespaceContext, objectName, type);
            privilegeInternalService.clearPrivileges();
        }
        return deleted;
    }

    /**
     * Returns a cursor-paged page of objects in a given namespace and object type through the Iceberg REST protocol.
     */
    public ListTablesResponse listForRest(IcebergNamespaceContext namespaceContext, IcebergTableType type,
            ResultPage page, Predicate<IcebergObjectRestListResult.Entry> predicate)
    {
        // The store applies the predicate and the paging. The response carries only the
        // identifiers built by the namespace context and the store's token, passed on unchanged.
        IcebergObjectRestListResult result = store.restList(namespaceContext.namespaceId(), type, page, predicate);

        ListTablesResponse.Builder builder = ListTablesResponse.builder();
        for (IcebergObjectRestListResult.Entry object : result.objects()) {
            builder.add(namespaceContext.icebergTable(object.objectName()));
        }
        builder.nextPageToken(result.token());
        return builder.build();
    }

    /**
     * Updates the owner if the object exists.
     */
    public boolean updateOwnerIfExists(IcebergNamespaceContext namespaceContext, String name, UUID id, UUID newOwnerId,
            IcebergTableType physicalObjectType)
    {
        // The owner is changed by id alone. The name and physical type are needed only to build
        // the cache key of the entry to drop.
        boolean updated = store.updateOwnerIfExists(id, newOwnerId);
        if (updated && tableMetadataCache.enabled()) {
            tableMetadataCache.invalidate(createDetailsCacheKey(namespaceContext, name, physicalObjectType));
        }
        return updated;
    }

    /**
     * Returns details of the object with the given name, trying each table type in turn.
     */
    public Optional<IcebergObjectDetails> details(IcebergNamespaceContext namespaceContext, String name)
    {
        // Probes each type in enum declaration order and returns the first hit. A name that does
        // not exist costs one lookup per type.
        for (IcebergTableType type : IcebergTableType.values()) {
            Optional<IcebergObjectDetails> res = details(namespaceContext, name, type);
            if (res.isPresent()) {
                return res;
            }
        }
        return Optional.empty();
    }

    /**
     * Details of the object of the given type, with the type it is authorized as, for building its
     * securable.
     */
    public Optional<IcebergObjectExtendedDetails> extendedDetails(IcebergNamespaceContext namespaceContext, String name,
            IcebergTableType type, AuthorizerObjectType objectType)
    {
        // A null owner id becomes empty. objectType is taken from the caller, not read from the
        // store.
        return details(namespaceContext, name, type).map(details -> new IcebergObjectExtendedDetails(details.objectId(),
                Optional.ofNullable(details.ownerId()), name, objectType, details.metadataLocation()));
    }

    /**
     * Returns details of the object of the given type, going through the metadata cache when it is enabled.
     */
    public Optional<IcebergObjectDetails> details(IcebergNamespaceContext namespaceContext, String name,
            IcebergTableType type)
    {
        if (tableMetadataCache.enabled()) {
            String cacheKey = createDetailsCacheKey(namespaceContext, name, type);
            try {
                // The check, load and put all run inside withKeyLock for this key. A caller that
                // waited on the lock can therefore find the value put by the caller before it,
                // instead of reading the store again.
                return tableMetadataCache.withKeyLock(cacheKey, () -> {
                    Optional<IcebergObjectDetails> res = Optional.ofNullable(tableMetadataCache.getDetails(cacheKey));

                    if (res.isEmpty()) {
                        res = store.details(namespaceContext.namespaceId(), name, type);
                        // Only found details are cached. A miss is not remembered, which is why
                        // create needs no invalidation.
                        if (res.isPresent()) {
                            tableMetadataCache.putDetails(cacheKey, res.get());
                        }
                    }
                    return res;
                });
            } catch (IOException e) {
                // The IOException surfaced by withKeyLock is rethrown as an internal server error,
                // with the cause kept.
                throw new CatalogInternalServerErrorException("Unexpected exception: " + e.getMessage(), e);
            }
        } else {
            return store.details(namespaceContext.namespaceId(), name, type);
        }
    }

    private void invalidateCache(IcebergNamespaceContext namespaceContext, String name, IcebergTableType type)
    {
        if (tableMetadataCache.enabled()) {
            String cacheKey = createDetailsCacheKey(namespaceContext, name, type);
            // A no-op when the cache is disabled, matching details(), which then never populates
            // it.
            tableMetadataCache.invalidate(cacheKey);
        }
    }

    private static String createDetailsCacheKey(IcebergNamespaceContext namespaceContext, String name,
            IcebergTableType type)
    {
        // The key combines catalog id, namespace id, name and type. The same name under two types
        // therefore gives two separate entries, and callers must pass the type they cached under.
        return IcebergTableMetadataCache.createDetailsKey(namespaceContext.catalogContext().catalogId(),
                namespaceContext.namespaceId(), name, type);
    }
}
