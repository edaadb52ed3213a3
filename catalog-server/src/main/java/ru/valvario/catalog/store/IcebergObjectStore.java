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
            UUID objectId,
            String name,
            IcebergTableType type,
            UUID namespaceId,
            String metadataLocation,
            long snapshotId,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails,
            Optional<IcebergCteDetails> cteDetails);

    /**
     * Callers pass the previous metadata location and a version alongside the new location and
     * snapshot. These must describe the state read before the change.
     */
    boolean updateIfExists(
            UUID catalogId, UUID namespaceId, String name, IcebergTableType tableType,
            String tableMetadataLocation, String oldTableMetadataLocation, long version,
            long snapshotId, Optional<IcebergMaterializedViewDetails> materializedViewDetails, Optional<IcebergCteDetails> cteDetails);

    /**
     * The source is identified only by namespace name, id and object name, with no source catalog
     * id. The target needs its catalog id as well.
     */
    boolean renameIfExists(
            String sourceNamespaceName, UUID sourceNamespaceId, String sourceName,
            UUID targetCatalogId, String targetNamespaceName, UUID targetNamespaceId, String targetName,
            IcebergTableType tableType);

    boolean deleteIfExists(UUID objectId);

    Optional<IcebergObjectDetails> details(UUID catalogId, String name, IcebergTableType tableType);

    IcebergObjectRestListResult restList(
            UUID catalogId, IcebergTableType tableType, ResultPage page,
            Predicate<IcebergObjectRestListResult.Entry> filter);

    IcebergObjectListResponse list(
            Optional<String> catalogNamePrefixFilter,
            Optional<String> namespacePrefixFilter,
            Optional<ValvaRioIcebergObjectType> namespaceTypeFilter,
            ResultPage page,
            Predicate<IcebergObjectInfoEx> securityPredicate);

    /**
     * Same shape as list plus an object-name prefix filter. The security predicate is applied to
     * each returned entry.
     */
    IcebergObjectListResponse search(
            Optional<String> catalogNamePrefixFilter,
            Optional<String> namespacePrefixFilter,
            Optional<String> objectNamePrefixFilter,
            Optional<ValvaRioIcebergObjectType> namespaceTypeFilter,
            ResultPage page,
            Predicate<IcebergObjectInfoEx> securityPredicate);

    Optional<IcebergObjectInfoEx> infoByName(UUID catalogId, UUID namespaceId, String objectName);

    Optional<IcebergObjectInfoEx> infoById(UUID objectId);

    IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(UUID catalogId, Set<String> sourceTableQualifiedNames, Predicate<IcebergMaterializedViewForRewriteInfoEx> filter);

    /**
     * The current time is passed in rather than read by the store, so CTE reuse and expiry
     * decisions follow the caller's clock.
     */
    Optional<IcebergCteTableForReuseResponseEx> cteTableForReuse(UUID catalogId, String cteName, long currentTimeMillis);

    List<IcebergExpiredCteTable> expiredCteTables(UUID catalogId, long currentTimeMillis);

    boolean updateOwnerIfExists(UUID objectId, UUID ownerId);
}
