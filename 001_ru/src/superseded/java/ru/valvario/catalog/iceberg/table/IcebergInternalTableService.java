/*
 * Service that sits between the catalog's Iceberg objects and the object store, and keeps the
 * table metadata cache consistent with the store. Reads of object details go through the cache
 * when it is enabled, and fall back to the store on a miss. Every write that succeeds (update,
 * rename, delete, owner change) invalidates the cached details entry. That entry is keyed by
 * catalog id, namespace id, object name and table type. createOrUpdate picks create or update
 * based on whether a previous metadata location is supplied. asCatalog hands this service to a new
 * IcebergCatalog, whose table and view operations call back into it.
 */
package ru.valvario.catalog.iceberg.table;

import com.google.common.base.Verify;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.iceberg.rest.responses.ListTablesResponse;

import ru.valvario.catalog.CatalogObjectNameValidation;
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

public class IcebergInternalTableService
{
    /**
     * Persistent source of truth for objects; every read or write below ends up here.
     */
    private final IcebergObjectStore store;
    /**
     * Details cache whose entries must be invalidated after each successful store write, or
     * readers keep seeing the old metadata location or owner.
     */
    private final IcebergTableMetadataCache tableMetadataCache;

    private final CurrentTimeSupplier currentTimeSupplier;
    private final PrivilegeInternalService privilegeInternalService;

    /**
     * Fails fast with NullPointerException if any dependency is missing.
     */
    @Inject
    public IcebergInternalTableService(
            IcebergTableMetadataCache tableMetadataCache,
            IcebergObjectStore store,
            CurrentTimeSupplier currentTimeSupplier,
            PrivilegeInternalService privilegeInternalService)
    {
        this.tableMetadataCache = Objects.requireNonNull(tableMetadataCache, "tableMetadataCache");
        this.store = Objects.requireNonNull(store, "store");
        this.currentTimeSupplier = Objects.requireNonNull(currentTimeSupplier, "currentTimeSupplier");
        this.privilegeInternalService = Objects.requireNonNull(privilegeInternalService, "privilegeInternalService");
    }

    /**
     * Straight store lookup by ids and name; this bypasses the details cache.
     */
    public Optional<IcebergObjectInfoEx> infoByName(UUID catalogId, UUID namespaceId, String objectName)
    {
        return store.infoByName(catalogId, namespaceId, objectName);
    }

    public IcebergObjectListResponse list(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<String> objectType,
            ResultPage page,
            Predicate<IcebergObjectInfoEx> predicate)
    {
        // An absent type is passed on as Optional.empty, meaning no type filter. A caption that
        // ValvaRioIcebergObjectType.parse rejects fails the request with
        // CatalogBadRequestException before the store is queried.
        Optional<ValvaRioIcebergObjectType> parsedObjectType = objectType.map(caption -> ValvaRioIcebergObjectType.parse(caption)
                .orElseThrow(() -> new CatalogBadRequestException("Invalid object ype value: " + caption)));

        return store.list(
                catalogName,
                namespaceName,
                parsedObjectType,
                page,
                predicate);
    }

    public IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(
            UUID catalogId,
            Set<String> tableNames,
            Predicate<IcebergMaterializedViewForRewriteInfoEx> predicate)
    {
        return store.listMaterializedViewsForRewrite(
                catalogId,
                tableNames,
                predicate);
    }

    public Optional<IcebergCteTableForReuseResponseEx> cteTableForReuse(
            UUID catalogId,
            String canonicalPlan,
            long minRemainingTtl)
    {
        // Turns a relative remaining time-to-live into an absolute deadline for the store. For
        // example, now = 1_000_000 ms and minRemainingTtl = 60_000 ms give minExpiresAt =
        // 1_060_000.
        long minExpiresAt = currentTimeSupplier.currentTimeMillis() + minRemainingTtl;
        return store.cteTableForReuse(
                catalogId,
                canonicalPlan,
                minExpiresAt);
    }

    public List<IcebergExpiredCteTable> expiredCteTables(UUID catalogId, long currentTime)
    {
        return store.expiredCteTables(catalogId, currentTime);
    }

    /**
     * Builds a catalog bound to one namespace and, optionally, one target object; it shares this
     * service, the cache and the time supplier.
     */
    public IcebergCatalog asCatalog(
            Authorizer authorizer,
            IcebergNamespaceContext namespaceContext,
            Optional<IcebergObjectExtendedDetails> objectDetails,
            CatalogIcebergFileIOFactory ioFactory,
            IcebergOptions icebergOptions)
    {
        return new IcebergCatalog(
                this,
                authorizer,
                currentTimeSupplier,
                tableMetadataCache,
                namespaceContext,
                objectDetails,
                ioFactory,
                icebergOptions);
    }

    /**
     * A missing oldMetadataLocation means a first commit, so objectId must be absent. A present
     * one means an update of an existing object, so objectId must be present. A mismatch throws
     * VerifyException from Guava's Verify.
     */
    public void createOrUpdate(
            IcebergNamespaceContext namespaceContext,
            Optional<UUID> objectId,
            String objectName,
            AuthorizerObjectType objectType,
            String metadataLocation,
            Optional<String> oldMetadataLocation,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails,
            Optional<IcebergCteDetails> cteDetails)
    {
        if (oldMetadataLocation.isEmpty()) {
            Verify.verify(objectId.isEmpty());
            // New objects are owned by the principal of the current catalog context.
            create(
                    namespaceContext,
                    objectName,
                    objectType,
                    namespaceContext.catalogContext().currentPrincipal().id(),
                    metadataLocation,
                    materializedViewDetails,
                    cteDetails);
        }
        else {
            Verify.verify(objectId.isPresent());
            update(
                    namespaceContext,
                    objectId.get(),
                    objectName,
                    objectType,
                    metadataLocation,
                    oldMetadataLocation.get(),
                    materializedViewDetails,
                    cteDetails);
        }
    }

    /**
     * No cache invalidation is needed here because details() caches only objects that were found.
     */
    private void create(
            IcebergNamespaceContext namespaceContext,
            String name,
            AuthorizerObjectType objectType,
            UUID ownerId,
            String metadataLocation,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails,
            Optional<IcebergCteDetails> cteDetails)
    {
        boolean created = store.createIfNotExist(
                namespaceContext.namespaceId(),
                name,
                objectType.physicalType(),
                ownerId,
                metadataLocation,
                materializedViewDetails,
                cteDetails);

        // A false result from createIfNotExist means the name is already taken in the namespace,
        // and it is reported as an already-exists error.
        if (!created) {
            throw new IcebergObjectAlreadyExistsException(namespaceContext.namespaceName(), name);
        }
    }

    private void update(
            IcebergNamespaceContext namespaceContext,
            UUID objectId,
            String objectName,
            AuthorizerObjectType objectType,
            String metadataLocation,
            String oldMetadataLocation,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails,
            Optional<IcebergCteDetails> cteDetails)
    {
        // The expected old metadata location goes to the store together with the new one. A false
        // result means the object is gone or was committed meanwhile, and it is reported as a
        // commit failure.
        boolean updated = store.updateIfExists(
                namespaceContext.namespaceId(),
                objectId,
                objectName,
                objectType.physicalType(),
                metadataLocation,
                oldMetadataLocation,
                materializedViewDetails,
                cteDetails);

        if (updated) {
            invalidateCache(
                    namespaceContext,
                    objectName,
                    objectType.physicalType());
        }
        else {
            throw new IcebergObjectCommitFailedException(namespaceContext.namespaceName(), objectName);
        }
    }

    /**
     * Returns the store's result instead of throwing, so the caller decides how to report a
     * missing source.
     */
    public boolean rename(
            String catalogName,
            IcebergNamespaceContext sourceNamespaceContext,
            String sourceName,
            UUID sourceId,
            IcebergNamespaceContext destinationNamespaceContext,
            String destinationName,
            IcebergTableType type)
    {
        boolean renamed = store.renameIfExists(
                catalogName,
                sourceNamespaceContext.namespaceId(), sourceName,
                sourceId,
                destinationNamespaceContext.namespaceName(), destinationNamespaceContext.namespaceId(), destinationName,
                type);

        // Only the entry under the source namespace and name is invalidated, because the object no
        // longer resolves there.
        if (renamed) {
            invalidateCache(sourceNamespaceContext, sourceName, type);
        }

        return renamed;
    }

    /**
     * The store deletes by id alone; the name is only used to build the cache key.
     */
    public boolean delete(IcebergNamespaceContext namespaceContext, UUID objectId, String objectName, IcebergTableType type)
    {
        // Normalized so the key matches the one details() would have built from a normalized name.
        String normalizedName = CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(objectName);

        boolean deleted = store.deleteIfExists(objectId);
        if (deleted) {
            invalidateCache(namespaceContext, normalizedName, type);
            // Called only after a delete that succeeded.
            privilegeInternalService.clearPrivileges();
        }

        return deleted;
    }

    /**
     * Lists one namespace for the Iceberg REST API. Each store entry name becomes a table
     * identifier in that namespace, and the store's continuation token is passed through as the
     * next page token.
     */
    public ListTablesResponse listForRest(
            IcebergNamespaceContext namespaceContext,
            IcebergTableType type,
            ResultPage page,
            Predicate<IcebergObjectRestListResult.Entry> predicate)
    {
        IcebergObjectRestListResult result = store.restList(
                namespaceContext.namespaceId(),
                type,
                page,
                predicate);

        ListTablesResponse.Builder builder = ListTablesResponse.builder();
        for (IcebergObjectRestListResult.Entry object : result.objects()) {
            builder.add(namespaceContext.icebergTable(object.objectName()));
        }
        builder.nextPageToken(result.token());
        return builder.build();
    }

    public boolean updateOwnerIfExists(
            IcebergNamespaceContext namespaceContext,
            String name,
            UUID id,
            UUID newOwnerId,
            IcebergTableType physicalObjectType)
    {
        boolean updated = store.updateOwnerIfExists(
                id,
                newOwnerId);

        // Same invalidation as invalidateCache, using the name exactly as the caller passed it.
        if (updated && tableMetadataCache.enabled()) {
            tableMetadataCache.invalidate(
                    createDetailsCacheKey(namespaceContext, name, physicalObjectType));
        }

        return updated;
    }

    /**
     * Probes each IcebergTableType in declaration order and returns the first match. Each probe
     * can hit the cache or the store on its own, and the result is empty only if every type
     * misses.
     */
    public Optional<IcebergObjectDetails> details(IcebergNamespaceContext namespaceContext, String name)
    {
        for (IcebergTableType type : IcebergTableType.values()) {
            Optional<IcebergObjectDetails> res = details(namespaceContext, name, type);
            if (res.isPresent()) {
                return res;
            }
        }
        return Optional.empty();
    }

    public Optional<IcebergObjectDetails> details(IcebergNamespaceContext namespaceContext, String name, IcebergTableType type)
    {
        // When caching is disabled, every call reads the store directly.
        if (tableMetadataCache.enabled()) {
            String cacheKey = createDetailsCacheKey(namespaceContext, name, type);

            try {
                // The lookup, the store load on a miss, and the put all run inside the lock for
                // this key.
                return tableMetadataCache.withKeyLock(cacheKey, () -> {
                    Optional<IcebergObjectDetails> res = Optional.ofNullable(tableMetadataCache.getDetails(cacheKey));
                    if (res.isEmpty()) {
                        res = store.details(namespaceContext.namespaceId(), name, type);
                        // Only found objects are cached, so a later create under the same key is
                        // visible at once without any invalidation.
                        if (res.isPresent()) {
                            tableMetadataCache.putDetails(cacheKey, res.get());
                        }
                    }

                    return res;
                });
            }
            catch (IOException e) {
                // An IOException from the locked section is surfaced as an internal server error
                // carrying the original cause.
                throw new CatalogInternalServerErrorException("Unexpected exception: " + e.getMessage(), e);
            }
        }

        return store.details(namespaceContext.namespaceId(), name, type);
    }

    private void invalidateCache(IcebergNamespaceContext namespaceContext, String name, IcebergTableType type)
    {
        if (tableMetadataCache.enabled()) {
            String cacheKey = createDetailsCacheKey(namespaceContext, name, type);
            tableMetadataCache.invalidate(cacheKey);
        }
    }

    /**
     * Includes catalogId as well as namespaceId and type, so identical names in different
     * catalogs, or a table and a view with the same name, never share an entry.
     */
    private static String createDetailsCacheKey(IcebergNamespaceContext namespaceContext, String name, IcebergTableType type)
    {
        return IcebergTableMetadataCache.createDetailsKey(
                namespaceContext.catalogContext().catalogId(),
                namespaceContext.namespaceId(),
                name,
                type);
    }
}
