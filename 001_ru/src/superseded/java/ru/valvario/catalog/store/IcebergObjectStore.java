/*
 * Declares the storage contract for objects in Iceberg catalogs, each distinguished by an
 * IcebergTableType. It covers create, update, rename, delete and owner change, single-object
 * lookups, paged listing, and lookups that serve materialized-view rewrite and CTE reuse or
 * expiry. Mutations address an object by its id or by catalog id plus namespace name, and they
 * report their outcome as a boolean. Listing methods take a ResultPage and a Predicate, so callers
 * can narrow results further within a page.
 */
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

public interface IcebergObjectStore {
    /**
     * ownerId is supplied only on create: updateIfExists has no owner parameter, so ownership
     * changes go through updateOwnerIfExists; materialized-view and CTE details are optional
     * extras.
     */
    boolean createIfNotExist(
            UUID catalogId,
            String namespaceName,
            IcebergTableType type,
            UUID ownerId,
            String description,
            Optional<IcebergMaterializedViewDetails> materializedView,
            Optional<IcebergCteDetails> cte);

    /**
     * Addresses the object by id yet also receives catalogId, namespaceName and type, alongside
     * the new name, description and optional materialized-view or CTE details.
     */
    boolean updateIfExists(
            UUID id,
            UUID catalogId,
            String namespaceName,
            IcebergTableType type,
            String name,
            String description,
            Optional<IcebergMaterializedViewDetails> materializedView,
            Optional<IcebergCteDetails> cte);

    /**
     * Rename receives the catalog as both name and id, the namespace as an id, and source and
     * target schema names; ownerId travels with the move.
     */
    boolean renameIfExists(
            String catalogName,
            UUID catalogId,
            String sourceSchemaName,
            UUID namespaceId,
            String targetSchemaName,
            UUID ownerId,
            String name,
            IcebergTableType type);

    boolean deleteIfExists(UUID id);

    Optional<IcebergObjectDetails> details(UUID catalogId, String namespaceName, IcebergTableType type);

    /**
     * restList is bound to one catalog id and one type, while list below takes optional catalog,
     * namespace and type names instead of ids.
     */
    IcebergObjectRestListResult restList(UUID catalogId, IcebergTableType type, ResultPage page, Predicate<IcebergObjectRestListResult.Entry> filter);

    IcebergObjectListResponse list(Optional<String> catalog, Optional<String> namespace, Optional<ValvaRioIcebergObjectType> type, ResultPage page, Predicate<IcebergObjectInfoEx> filter);

    /**
     * Two lookup routes lead to the same IcebergObjectInfoEx: catalog id, namespace id and object
     * name together, or the object id alone.
     */
    Optional<IcebergObjectInfoEx> infoByName(UUID catalogId, UUID namespaceId, String objectName);

    Optional<IcebergObjectInfoEx> infoById(UUID tableId);

    /**
     * freshnesses is a set of strings chosen by the caller, and each candidate view is also passed
     * through filter.
     */
    IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(UUID engineId, Set<String> freshnesses, Predicate<IcebergMaterializedViewForRewriteInfoEx> filter);

    /**
     * The CTE reuse lookup is keyed by catalog id, fingerprint and languageExtensionHash together,
     * and the absence of a reusable table comes back as an empty Optional.
     */
    Optional<IcebergCteTableForReuseResponseEx> cteTableForReuse(UUID catalogId, String fingerprint, long languageExtensionHash);

    /**
     * retentionCeiling is a long bound handed to the store; the expired tables come back as a
     * plain list, not a page.
     */
    List<IcebergExpiredCteTable> expiredCteTables(UUID catalogId, long retentionCeiling);

    boolean updateOwnerIfExists(UUID id, UUID ownerId);
}
