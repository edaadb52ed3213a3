/*
 * Stores object groups in SQL tables through Jdbi: a group row belongs to one catalog, and each of
 * its items points at a namespace, at a table, or at neither, which covers the whole catalog.
 * Every operation runs inside accessor.execute with a Handle. Unique or foreign-key constraint
 * violations are turned into catalog exceptions wrapped in NestedStoreException. Listing is handed
 * to PageProcessorFactory instances, each keyed on a UUID sort column and capped by the configured
 * page size. createIfNotExists and addItem share createItem, so a group's first item is written
 * the same way as any later one.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;
import org.jdbi.v3.core.Handle;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.objectgroup.ObjectGroupDetails;
import ru.valvario.catalog.core.objectgroup.ObjectGroupObjectDetails;
import ru.valvario.catalog.core.objectgroup.ObjectGroupObjectDetailsListResult;
import ru.valvario.catalog.core.objectgroup.ObjectGroupTarget;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.table.IcebergTableType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogObjectGroupAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogObjectGroupInUseException;
import ru.valvario.catalog.spi.exception.CatalogObjectGroupItemAlreadyExistsException;
import ru.valvario.catalog.spi.model.ObjectGroupItemInfo;
import ru.valvario.catalog.spi.model.ObjectGroupItemListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupListResponse;
import ru.valvario.catalog.store.NestedStoreException;
import ru.valvario.catalog.store.ObjectGroupStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

@StoreTracingInterceptor.Traceable
public class JdbcObjectGroupStore
        implements ObjectGroupStore
{
    /**
     * ON CONFLICT DO NOTHING makes a conflicting insert affect zero rows instead of throwing.
     * createIfNotExists reads that zero as "already exists" and returns false.
     */
    @Language("SQL") private static final String SQL_OBJECT_GROUP_CREATE =
            "INSERT INTO metastore_object_group (\n" +
            "    group_id,\n" +
            "    group_name,\n" +
            "    catalog_id,\n" +
            "    owner_id,\n" +
            "    description)\n" +
            "VALUES (\n" +
            "    :group_id,\n" +
            "    :group_name,\n" +
            "    :catalog_id,\n" +
            "    :owner_id,\n" +
            "    :description)\n" +
            "ON CONFLICT DO NOTHING\n";

    /**
     * If the new name breaks a constraint, updateIfExists reports it as a group with that name
     * already existing.
     */
    @Language("SQL") private static final String SQL_OBJECT_GROUP_UPDATE =
            "UPDATE metastore_object_group\n" +
            "SET\n" +
            "    group_name = :group_name,\n" +
            "    description = :description\n" +
            "WHERE group_id = :group_id\n";

    @Language("SQL") private static final String SQL_OBJECT_GROUP_UPDATE_OWNER =
            "UPDATE metastore_object_group\n" +
            "SET owner_id = :owner_id\n" +
            "WHERE group_id = :group_id\n";

    /**
     * updateIfExists and deleteIfExists each report a constraint violation on this delete as the
     * group being in use.
     */
    @Language("SQL") private static final String SQL_OBJECT_GROUP_DELETE =
            "DELETE FROM metastore_object_group\n" +
            "WHERE group_id = :group_id\n";

    /**
     * The inner join to the catalog drops a group whose catalog row is missing. The left join
     * keeps a group whose owner has no principal row, leaving group_owner_name null. The aliases
     * are the column names that toDetails reads.
     */
    @Language("SQL") private static final String SQL_OBJECT_GROUP_DETAILS_BY_NAME =
            "SELECT\n" +
            "    g.group_id group_id,\n" +
            "    g.group_name group_name,\n" +
            "    g.owner_id group_owner_id,\n" +
            "    p.principal_name group_owner_name,\n" +
            "    g.description group_description,\n" +
            "    c.catalog_id catalog_id,\n" +
            "    c.catalog_name catalog_name,\n" +
            "    c.owner_id catalog_owner_id\n" +
            "FROM metastore_object_group g\n" +
            "    INNER JOIN metastore_catalog c ON g.catalog_id = c.catalog_id\n" +
            "    LEFT OUTER JOIN metastore_principal p ON g.owner_id = p.principal_id\n" +
            "WHERE\n" +
            "    g.group_name = :group_name\n";

    @Language("SQL") private static final String SQL_OBJECT_GROUP_DETAILS_BY_ID =
            "SELECT\n" +
            "    g.group_id group_id,\n" +
            "    g.group_name group_name,\n" +
            "    g.owner_id group_owner_id,\n" +
            "    p.principal_name group_owner_name,\n" +
            "    g.description group_description,\n" +
            "    c.catalog_id catalog_id,\n" +
            "    c.catalog_name catalog_name,\n" +
            "    c.owner_id catalog_owner_id\n" +
            "FROM metastore_object_group g\n" +
            "    INNER JOIN metastore_catalog c ON g.catalog_id = c.catalog_id\n" +
            "    LEFT OUTER JOIN metastore_principal p ON g.owner_id = p.principal_id\n" +
            "WHERE\n" +
            "    g.group_id = :group_id\n";

    /**
     * The query has no WHERE or ORDER BY of its own. It is handed to ListQueryBuilder together
     * with a sort on g.group_id, which adds the paging clauses.
     */
    @Language("SQL") private static final String SQL_OBJECT_GROUP_LIST =
            "SELECT\n" +
            "    g.group_id group_id,\n" +
            "    g.group_name group_name,\n" +
            "    g.owner_id group_owner_id,\n" +
            "    p.principal_name group_owner_name,\n" +
            "    g.description group_description,\n" +
            "    c.catalog_id catalog_id,\n" +
            "    c.catalog_name catalog_name,\n" +
            "    c.owner_id catalog_owner_id\n" +
            "FROM metastore_object_group g\n" +
            "     INNER JOIN metastore_catalog c ON g.catalog_id = c.catalog_id\n" +
            "     LEFT OUTER JOIN metastore_principal p ON g.owner_id = p.principal_id\n";

    /**
     * Each UNION branch expands one kind of item into tables. A table item yields that table, a
     * namespace item yields every table in the namespace, and an item with neither yields every
     * table in every namespace of the group's catalog. prepareListObjectsSql replaces all three
     * {condition} markers with the same text, so that text may only use the aliases gi, t and n,
     * which every branch defines. DISTINCT collapses a table reached twice, for example through a
     * table item plus its namespace's item, into one row. The outer alias lets the paging sort use
     * the bare object_id column.
     */
    @Language("SQL") private static final String SQL_OBJECT_GROUP_OBJECT_LIST =
            "SELECT DISTINCT\n" +
            "    object_id,\n" +
            "    object_name,\n" +
            "    object_owner_id,\n" +
            "    object_type,\n" +
            "    object_mv,\n" +
            "    namespace_id,\n" +
            "    namespace_name,\n" +
            "    namespace_owner_id\n" +
            "FROM (\n" +
            "    SELECT\n" +
            "        t.table_id object_id,\n" +
            "        t.table_name object_name,\n" +
            "        t.owner_id object_owner_id,\n" +
            "        t.table_type object_type,\n" +
            "        t.mv object_mv,\n" +
            "        n.namespace_id namespace_id,\n" +
            "        n.namespace_name namespace_name,\n" +
            "        n.owner_id namespace_owner_id\n" +
            "    FROM metastore_object_group_item gi\n" +
            "        INNER JOIN metastore_iceberg_table t ON gi.object_id = t.table_id\n" +
            "        INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id\n" +
            "    WHERE gi.object_id IS NOT NULL AND {condition}\n" +
            "    UNION ALL\n" +
            "    SELECT\n" +
            "        t.table_id object_id,\n" +
            "        t.table_name object_name,\n" +
            "        t.owner_id object_owner_id,\n" +
            "        t.table_type object_type,\n" +
            "        t.mv object_mv,\n" +
            "        n.namespace_id namespace_id,\n" +
            "        n.namespace_name namespace_name,\n" +
            "        n.owner_id namespace_owner_id\n" +
            "    FROM metastore_object_group_item gi\n" +
            "        INNER JOIN metastore_iceberg_namespace n ON gi.namespace_id = n.namespace_id\n" +
            "        INNER JOIN metastore_iceberg_table t ON n.namespace_id = t.namespace_id\n" +
            "    WHERE gi.namespace_id IS NOT NULL AND {condition}\n" +
            "    UNION ALL\n" +
            "    SELECT\n" +
            "        t.table_id object_id,\n" +
            "        t.table_name object_name,\n" +
            "        t.owner_id object_owner_id,\n" +
            "        t.table_type object_type,\n" +
            "        t.mv object_mv,\n" +
            "        n.namespace_id namespace_id,\n" +
            "        n.namespace_name namespace_name,\n" +
            "        n.owner_id namespace_owner_id\n" +
            "    FROM metastore_object_group_item gi\n" +
            "        INNER JOIN metastore_object_group g ON gi.group_id = g.group_id\n" +
            "        INNER JOIN metastore_iceberg_namespace n ON g.catalog_id = n.catalog_id\n" +
            "        INNER JOIN metastore_iceberg_table t ON n.namespace_id = t.namespace_id\n" +
            "    WHERE gi.namespace_id IS NULL AND gi.object_id IS NULL AND {condition}\n" +
            ") subquery\n";

    /**
     * There is no ON CONFLICT here, so a duplicate item surfaces as an exception. addItem maps
     * that exception to an item-already-exists error.
     */
    @Language("SQL") private static final String SQL_OBJECT_GROUP_ITEM_CREATE =
            "INSERT INTO metastore_object_group_item (\n" +
            "    group_item_id,\n" +
            "    group_id,\n" +
            "    namespace_id,\n" +
            "    object_id)\n" +
            "VALUES (\n" +
            "    :group_item_id,\n" +
            "    :group_id,\n" +
            "    :namespace_id,\n" +
            "    :object_id)\n";

    @Language("SQL") private static final String SQL_OBJECT_GROUP_ITEM_DELETE =
            "DELETE FROM metastore_object_group_item\n" +
            "WHERE group_item_id = :group_item_id\n";

    /**
     * n1 resolves a namespace item, while t2 and n2 resolve a table item and its namespace.
     * COALESCE picks whichever namespace name is present. A catalog-wide item leaves both names
     * null, and toItemInfo shows them as "*". listItems supplies the group filter.
     */
    @Language("SQL") private static final String SQL_OBJECT_GROUP_ITEM_LIST =
            "SELECT\n" +
            "    gi.group_item_id group_item_id,\n" +
            "    COALESCE(n1.namespace_name, n2.namespace_name) namespace_name,\n" +
            "    t2.table_name object_name\n" +
            "FROM metastore_object_group_item gi\n" +
            "     LEFT OUTER JOIN metastore_iceberg_namespace n1 ON gi.namespace_id = n1.namespace_id\n" +
            "     LEFT OUTER JOIN metastore_iceberg_table t2 ON gi.object_id = t2.table_id\n" +
            "     LEFT OUTER JOIN metastore_iceberg_namespace n2 ON t2.namespace_id = n2.namespace_id\n";

    private final JdbcAccessor accessor;
    /**
     * Kept because listObjects builds a fresh page processor on every call.
     */
    private final int maxPageSize;
    /**
     * Built once, because the group list SQL does not change between calls.
     */
    private final PageProcessorFactory<ObjectGroupDetails> listPageProcessorFactory;
    private final PageProcessorFactory<ObjectGroupItemInfo> listItemsPageProcessorFactory;

    @Inject
    public JdbcObjectGroupStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;
        this.maxPageSize = config.getStoreMaxPageSize();
        // The sort key is given both as a SQL column and as a getter on the mapped row, so the
        // same key is available from SQL and from a mapped row.
        this.listPageProcessorFactory = new PageProcessorFactory<>(ListQueryBuilder.createQueryBuilder(SQL_OBJECT_GROUP_LIST,
                PageSort.sort(PageSort.uuidSort("g.group_id", ObjectGroupDetails::objectGroupId))), maxPageSize);
        this.listItemsPageProcessorFactory = new PageProcessorFactory<>(ListQueryBuilder.createQueryBuilder(SQL_OBJECT_GROUP_ITEM_LIST,
                PageSort.sort(PageSort.uuidSort("gi.group_item_id", ObjectGroupItemInfo::getItemId))), maxPageSize);
    }

    /**
     * The group id is generated before the transaction starts so that createItem can reference it.
     * Inserting the item in the same transaction means a failing item insert also rolls back the
     * new group.
     */
    @Override
    public boolean createIfNotExists(String objectGroupName, UUID catalogId, UUID ownerId, String description, Optional<ObjectGroupTarget> target)
    {
        UUID groupId = UUID.randomUUID();
        return accessor.execute(handle -> handle.inTransaction(txHandle -> {
            int updateCount = txHandle.createUpdate(SQL_OBJECT_GROUP_CREATE)
                    .bind("group_id", groupId)
                    .bind("group_name", objectGroupName)
                    .bind("catalog_id", catalogId)
                    .bind("owner_id", ownerId)
                    .bind("description", description)
                    .execute();
            // A conflicting group leaves nothing to attach the target to, so the method returns
            // without writing an item.
            if (updateCount == 0) {
                return false;
            }
            if (target.isPresent()) {
                createItem(txHandle, groupId, target.get());
            }
            return true;
        }));
    }

    /**
     * Returns true only when exactly one row changed. Zero rows means no group has that id.
     */
    @Override
    public boolean updateIfExists(UUID objectGroupId, String objectGroupName, String description)
    {
        return accessor.execute(handle -> {
            try {
                return handle.createUpdate(SQL_OBJECT_GROUP_UPDATE)
                        .bind("group_id", objectGroupId)
                        .bind("group_name", objectGroupName)
                        .bind("description", description)
                        .execute() == 1;
            }
            catch (Exception e) {
                // Only constraint violations get the domain exception. Any other failure is
                // rethrown unchanged.
                if (accessor.isConstraintViolationException(e)) {
                    throw new NestedStoreException(new CatalogObjectGroupAlreadyExistsException(objectGroupName));
                }
                throw e;
            }
        });
    }

    @Override
    public boolean updateOwnerIfExists(UUID objectGroupId, UUID ownerId)
    {
        // No exception mapping here. The result is true only when exactly one row was updated.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_OBJECT_GROUP_UPDATE_OWNER)
                        .bind("group_id", objectGroupId)
                        .bind("owner_id", ownerId)
                        .execute() == 1);
    }

    /**
     * The name is used only in the in-use exception message; the delete matches on the id alone.
     */
    @Override
    public boolean deleteIfExists(UUID objectGroupId, String objectGroupName)
    {
        return accessor.execute(handle -> {
            try {
                return handle.createUpdate(SQL_OBJECT_GROUP_DELETE)
                        .bind("group_id", objectGroupId)
                        .execute() == 1;
            }
            catch (Exception e) {
                if (accessor.isConstraintViolationException(e)) {
                    throw new NestedStoreException(new CatalogObjectGroupInUseException(objectGroupName));
                }
                throw e;
            }
        });
    }

    /**
     * Jdbi's findOne returns empty when no row matches and throws when more than one row matches.
     */
    @Override
    public Optional<ObjectGroupDetails> details(String objectGroupName)
    {
        return accessor.execute(handle ->
                handle.createQuery(SQL_OBJECT_GROUP_DETAILS_BY_NAME)
                        .bind("group_name", objectGroupName)
                        .map((rs, ctx) -> toDetails(rs))
                        .findOne());
    }

    @Override
    public Optional<ObjectGroupDetails> details(UUID objectGroupId)
    {
        return accessor.execute(handle ->
                handle.createQuery(SQL_OBJECT_GROUP_DETAILS_BY_ID)
                        .bind("group_id", objectGroupId)
                        .map((rs, ctx) -> toDetails(rs))
                        .findOne());
    }

    /**
     * The page processor maps each row with toDetails and applies the predicate to the mapped
     * details. The converter then reduces each kept row to its info form for the response.
     */
    @Override
    public ObjectGroupListResponse list(ResultPage page, Predicate<ObjectGroupDetails> predicate)
    {
        return listPageProcessorFactory.list(accessor, page, this::toDetails, predicate,
                (items, nextPageToken, prevPageToken) ->
                        new ObjectGroupListResponse(items.stream().map(ObjectGroupDetails::toInfo).toList(), nextPageToken, prevPageToken));
    }

    /**
     * Both owner ids go through getOptionalUuid. The owner name is wrapped with ofNullable because
     * the principal join is an outer join.
     */
    private ObjectGroupDetails toDetails(ResultSet rs)
            throws SQLException
    {
        return new ObjectGroupDetails(
                accessor.getUuid(rs, "group_id"),
                rs.getString("group_name"),
                accessor.getUuid(rs, "catalog_id"),
                rs.getString("catalog_name"),
                accessor.getOptionalUuid(rs, "catalog_owner_id"),
                accessor.getOptionalUuid(rs, "group_owner_id"),
                Optional.ofNullable(rs.getString("group_owner_name")),
                rs.getString("group_description"));
    }

    /**
     * The SQL depends on the filters, so the page processor cannot be cached and is rebuilt here
     * with the same page size cap.
     */
    @Override
    public ObjectGroupObjectDetailsListResult listObjects(
            UUID objectGroupId,
            Optional<ValvaRioIcebergObjectType> objectType,
            Optional<UUID> itemId,
            ResultPage page,
            Predicate<ObjectGroupObjectDetails> predicate)
    {
        String sql = prepareListObjectsSql(objectGroupId, objectType, itemId);
        PageProcessorFactory<ObjectGroupObjectDetails> listObjectsPageProcessorFactory = new PageProcessorFactory<>(ListQueryBuilder.createQueryBuilder(sql,
                PageSort.sort(PageSort.uuidSort("object_id", ObjectGroupObjectDetails::objectId))), maxPageSize);
        return listObjectsPageProcessorFactory.list(accessor, page, this::toObjectDetails, predicate, ObjectGroupObjectDetailsListResult::new);
    }

    /**
     * Builds one AND-joined condition that starts with the group id. For example, a TABLE type
     * with no item gives the group-id test, then t.table_type equal to the TABLE identifier, then
     * t.mv = 0. String.replace puts this condition into all three UNION branches.
     */
    private static String prepareListObjectsSql(UUID objectGroupId, Optional<ValvaRioIcebergObjectType> objectType, Optional<UUID> itemId)
    {
        StringJoiner joiner = new StringJoiner(" AND ");
        joiner.add("gi.group_id = '" + objectGroupId + "'");

        if (objectType.isPresent()) {
            switch (objectType.get()) {
                // Plain tables and materialized views share the TABLE type and differ only by the
                // mv flag. A VIEW filter does not test mv at all.
                case TABLE -> {
                    joiner.add("t.table_type = " + IcebergTableType.TABLE.identifier());
                    joiner.add("t.mv = 0");
                }
                case VIEW -> joiner.add("t.table_type = " + IcebergTableType.VIEW.identifier());
                case VALVARIO_MATERIALIZED_VIEW -> {
                    joiner.add("t.table_type = " + IcebergTableType.TABLE.identifier());
                    joiner.add("t.mv = 1");
                }
                // Any other object type adds no type condition, so every object of the group is
                // listed.
                default -> {
                }
            }
        }
        // Narrows the result to the objects reached through that one item.
        if (itemId.isPresent()) {
            joiner.add("gi.group_item_id = '" + itemId.get() + "'");
        }

        String condition = joiner.toString();
        return SQL_OBJECT_GROUP_OBJECT_LIST.replace("{condition}", condition);
    }

    /**
     * Mirrors the filters in prepareListObjectsSql. TABLE with a nonzero mv becomes a materialized
     * view, TABLE with mv 0 becomes a table, and any other table type becomes a view.
     */
    private ObjectGroupObjectDetails toObjectDetails(ResultSet rs)
            throws SQLException
    {
        IcebergTableType type = IcebergTableType.resolve(rs.getInt("object_type"));
        boolean mv = rs.getShort("object_mv") != 0;
        ValvaRioIcebergObjectType objectType = type == IcebergTableType.TABLE
                ? (mv ? ValvaRioIcebergObjectType.VALVARIO_MATERIALIZED_VIEW : ValvaRioIcebergObjectType.TABLE)
                : ValvaRioIcebergObjectType.VIEW;
        return new ObjectGroupObjectDetails(
                accessor.getUuid(rs, "namespace_id"),
                rs.getString("namespace_name"),
                accessor.getOptionalUuid(rs, "namespace_owner_id"),
                accessor.getUuid(rs, "object_id"),
                rs.getString("object_name"),
                accessor.getOptionalUuid(rs, "object_owner_id"),
                objectType);
    }

    /**
     * Runs without an explicit transaction. A constraint violation on the item insert is reported
     * as the item already existing.
     */
    @Override
    public void addItem(UUID objectGroupId, ObjectGroupTarget target)
    {
        accessor.execute(handle -> {
            try {
                createItem(handle, objectGroupId, target);
            }
            catch (Exception e) {
                if (accessor.isConstraintViolationException(e)) {
                    throw new NestedStoreException(new CatalogObjectGroupItemAlreadyExistsException());
                }
                throw e;
            }
        });
    }

    /**
     * Returns true only when exactly one item row was removed.
     */
    @Override
    public boolean deleteItemIfExists(UUID itemId)
    {
        return accessor.execute(handle ->
                handle.createUpdate(SQL_OBJECT_GROUP_ITEM_DELETE)
                        .bind("group_item_id", itemId)
                        .execute() == 1);
    }

    /**
     * The group-id condition is passed to the page processor's query, and the predicate accepts
     * every item. The cast fixes which ResultConverter the constructor reference is taken as.
     */
    @Override
    public ObjectGroupItemListResponse listItems(UUID objectGroupId, ResultPage page)
    {
        QueryCondition condition = QueryCondition.eq("gi.group_id", objectGroupId);
        return listItemsPageProcessorFactory.list(accessor, page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, condition),
                this::toItemInfo, item -> true,
                (PageProcessorFactory.ResultConverter<ObjectGroupItemInfo, ObjectGroupItemListResponse>) ObjectGroupItemListResponse::new);
    }

    /**
     * A null name becomes "*". A catalog-wide item shows "*" and "*", and a namespace item shows
     * its name and "*".
     */
    private ObjectGroupItemInfo toItemInfo(ResultSet rs)
            throws SQLException
    {
        String namespaceName = rs.getString("namespace_name");
        if (namespaceName == null) {
            namespaceName = "*";
        }
        String objectName = rs.getString("object_name");
        if (objectName == null) {
            objectName = "*";
        }
        return new ObjectGroupItemInfo(
                accessor.getUuid(rs, "group_item_id"),
                namespaceName,
                objectName);
    }

    /**
     * Used inside createIfNotExists's transaction and directly by addItem. Because the item id
     * reuses the group id, a second catalog-wide item in the same group would carry the same item
     * id.
     */
    private void createItem(Handle handle, UUID objectGroupId, ObjectGroupTarget target)
    {
        // a target with neither namespace nor object covers the whole catalog;
        // its item id reuses the group id
        UUID groupItemId;
        if (target.objectId().isEmpty() && target.namespaceId().isEmpty()) {
            groupItemId = objectGroupId;
        }
        else {
            groupItemId = UUID.randomUUID();
        }
        // bindByType with UUID.class gives an absent namespace or object id a UUID type even when
        // the value bound is null.
        handle.createUpdate(SQL_OBJECT_GROUP_ITEM_CREATE)
                .bind("group_item_id", groupItemId)
                .bind("group_id", objectGroupId)
                .bindByType("namespace_id", target.namespaceId().orElse(null), UUID.class)
                .bindByType("object_id", target.objectId().orElse(null), UUID.class)
                .execute();
    }
}
