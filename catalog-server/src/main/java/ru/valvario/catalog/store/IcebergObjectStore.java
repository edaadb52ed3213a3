package ru.valvario.catalog.store;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.table.IcebergCteDetails;
import ru.valvario.catalog.iceberg.table.IcebergCteTableForReuseResponseEx;
import ru.valvario.catalog.iceberg.table.IcebergExpiredCteTable;
import ru.valvario.catalog.iceberg.table.IcebergMaterializedViewDetails;
import ru.valvario.catalog.iceberg.table.IcebergMaterializedViewForRewriteInfoEx;
import ru.valvario.catalog.iceberg.table.IcebergObjectDetails;
import ru.valvario.catalog.iceberg.table.IcebergObjectInfoEx;
import ru.valvario.catalog.iceberg.table.IcebergObjectRestListResult;
import ru.valvario.catalog.iceberg.table.IcebergTableType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;

/**
 * Tables and related objects share one store and are told apart by IcebergTableType. Lookups such
 * as details need the type as well as the name.
 */
public interface IcebergObjectStore
{
    boolean createIfNotExist(
            UUID namespaceId,
            String tableName,
            IcebergTableType tableType,
            UUID ownerId,
            String metadataLocation,
            long currentTime,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails,
            Optional<IcebergCteDetails> cteDetails);

    /**
     * Callers pass the previous metadata location alongside the new location, the current time and
     * the bytes added. The previous location must describe the state read before the change.
     */
    boolean updateIfExists(
            UUID namespaceId, UUID tableId, String tableName, IcebergTableType tableType,
            String metadataLocation, String previousMetadataLocation, long currentTime,
            long bytesAdded, Optional<IcebergMaterializedViewDetails> materializedViewDetails, Optional<IcebergCteDetails> cteDetails);

    /**
     * The source is identified by namespace id, table name and table id, and the catalog only by
     * its name. The destination needs its namespace name and id as well.
     */
    boolean renameIfExists(
            String catalogName, UUID sourceNamespaceId, String sourceTableName,
            UUID sourceTableId, String destinationNamespaceName, UUID destinationNamespaceId, String destinationTableName,
            IcebergTableType objectType);

    boolean deleteIfExists(UUID objectId);

    Optional<IcebergObjectDetails> details(UUID namespaceId, String name, IcebergTableType tableType);

    IcebergObjectRestListResult restList(
            UUID namespaceId, IcebergTableType tableType, ResultPage page,
            Predicate<IcebergObjectRestListResult.Entry> filter);

    IcebergObjectListResponse list(
            Optional<String> catalogName,
            Optional<String> namespaceName,
            Optional<ValvaRioIcebergObjectType> objectType,
            ResultPage page,
            Predicate<IcebergObjectInfoEx> securityPredicate);

    /**
     * Same shape as list plus an object-name prefix filter. The security predicate is applied to
     * each returned entry.
     */
    IcebergObjectListResponse search(
            Optional<String> catalogSegment,
            Optional<String> namespaceSegment,
            Optional<String> objectNameSegment,
            Optional<ValvaRioIcebergObjectType> objectType,
            ResultPage page,
            Predicate<IcebergObjectInfoEx> securityPredicate);

    Optional<IcebergObjectInfoEx> infoByName(UUID catalogId, UUID namespaceId, String objectName);

    Optional<IcebergObjectInfoEx> infoById(UUID objectId);

    IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(UUID catalogId, Set<String> sourceTableQualifiedNames, Predicate<IcebergMaterializedViewForRewriteInfoEx> filter);

    /**
     * The minimum expiry time is passed in rather than computed by the store, so CTE reuse and
     * expiry decisions follow the caller's clock.
     */
    Optional<IcebergCteTableForReuseResponseEx> cteTableForReuse(UUID catalogId, String canonicalPlan, long minExpiresAt);

    List<IcebergExpiredCteTable> expiredCteTables(UUID catalogId, long currentTimeMillis);

    boolean updateOwnerIfExists(UUID objectId, UUID ownerId);
}
