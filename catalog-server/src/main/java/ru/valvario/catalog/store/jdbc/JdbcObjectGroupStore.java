/*
 * Stores object groups and their items in relational tables through Jdbi handles from a
 * JdbcAccessor, and turns constraint violations into catalog exceptions. A group belongs to one
 * catalog. Each of its items points at a table, at a namespace, or, when both ids are null, at the
 * whole catalog. Single-row writes report whether exactly one row changed. List methods pass SQL
 * and a sort key to PageProcessorFactory, which runs the paged query and maps each row through
 * toDetails, toObjectDetails, toItemInfo or toInternalItemInfo. Object listing expands items into
 * concrete tables by unioning three join paths, one per item kind.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;
import org.jdbi.v3.core.Handle;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.objectgroup.ObjectGroupDetails;
import ru.valvario.catalog.core.objectgroup.ObjectGroupInternalItemInfo;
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

import static java.util.UUID.randomUUID;
import static ru.valvario.catalog.store.jdbc.ListQueryBuilder.createQueryBuilder;
import static ru.valvario.catalog.store.jdbc.PageSort.sort;
import static ru.valvario.catalog.store.jdbc.PageSort.sortAsc;
import static ru.valvario.catalog.store.jdbc.PageSort.uuidSort;
import static ru.valvario.catalog.store.jdbc.PageSort.varcharSort;
import static ru.valvario.catalog.store.jdbc.QueryCondition.eq;
import static ru.valvario.catalog.store.jdbc.QueryCondition.like;

/**
 * Every public method here runs its SQL through the shared accessor. createIfNotExists is the only
 * method that wraps its statements in an explicit transaction.
 */
@StoreTracingInterceptor.Traceable
public class JdbcObjectGroupStore
        implements ObjectGroupStore
{
    /**
     * ON CONFLICT DO NOTHING makes a conflicting insert affect zero rows instead of raising an
     * error. createIfNotExists reads that zero as "group already exists".
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_CREATE = """
            INSERT INTO metastore_object_group (
                group_id,
                group_name,
                catalog_id,
                owner_id,
                description)
            VALUES (
                :group_id,
                :group_name,
                :catalog_id,
                :owner_id,
                :description)
            ON CONFLICT DO NOTHING
            """;

    /**
     * Changing group_name can break a constraint. updateIfExists reports that as the name already
     * being taken.
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_UPDATE = """
            UPDATE metastore_object_group
            SET
                group_name = :group_name,
                description = :description
            WHERE group_id = :group_id
            """;

    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_UPDATE_OWNER = """
            UPDATE metastore_object_group
            SET owner_id = :owner_id
            WHERE group_id = :group_id
            """;

    /**
     * If the delete breaks a constraint, deleteIfExists reports the group as in use instead of
     * failing with the raw database error.
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_DELETE = """
            DELETE FROM metastore_object_group
            WHERE group_id = :group_id
            """;

    /**
     * The INNER JOIN to the catalog drops any group whose catalog row is absent. The LEFT join to
     * principals keeps groups whose owner has no principal row, and then group_owner_name is null.
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_DETAILS_BY_NAME = """
            SELECT
                g.group_id group_id,
                g.group_name group_name,
                g.owner_id group_owner_id,
                p.principal_name group_owner_name,
                g.description group_description,
                c.catalog_id catalog_id,
                c.catalog_name catalog_name,
                c.owner_id catalog_owner_id
            FROM metastore_object_group g
                INNER JOIN metastore_catalog c ON g.catalog_id = c.catalog_id
                LEFT OUTER JOIN metastore_principal p ON g.owner_id = p.principal_id
            WHERE
                g.group_name = :group_name
            """;

    /**
     * Same projection as the by-name query, so toDetails can map the rows of both.
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_DETAILS_BY_ID = """
            SELECT
                g.group_id group_id,
                g.group_name group_name,
                g.owner_id group_owner_id,
                p.principal_name group_owner_name,
                g.description group_description,
                c.catalog_id catalog_id,
                c.catalog_name catalog_name,
                c.owner_id catalog_owner_id
            FROM metastore_object_group g
                INNER JOIN metastore_catalog c ON g.catalog_id = c.catalog_id
                LEFT OUTER JOIN metastore_principal p ON g.owner_id = p.principal_id
            WHERE
                g.group_id = :group_id
            """;

    /**
     * There is no WHERE clause here. The query builder created in the constructor adds any
     * conditions, ordering and paging.
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_LIST = """
            SELECT
                g.group_id group_id,
                g.group_name group_name,
                g.owner_id group_owner_id,
                p.principal_name group_owner_name,
                g.description group_description,
                c.catalog_id catalog_id,
                c.catalog_name catalog_name,
                c.owner_id catalog_owner_id
            FROM metastore_object_group g
                 INNER JOIN metastore_catalog c ON g.catalog_id = c.catalog_id
                 LEFT OUTER JOIN metastore_principal p ON g.owner_id = p.principal_id
            """;

    /**
     * Each UNION branch resolves one item kind into tables. The first takes items naming a table.
     * The second takes items naming a namespace and returns every table in it. The third takes
     * items with neither id and returns every table in every namespace of the group's catalog. The
     * {condition} text is substituted into each branch, so it may only use the aliases gi and t,
     * which all branches share. DISTINCT removes a table reached through several items, for
     * example through both its own item and its namespace's item.
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_OBJECT_LIST = """
            SELECT DISTINCT
                object_id,
                object_name,
                object_owner_id,
                object_type,
                object_mv,
                namespace_id,
                namespace_name,
                namespace_owner_id
            FROM (
                SELECT
                    t.table_id object_id,
                    t.table_name object_name,
                    t.owner_id object_owner_id,
                    t.table_type object_type,
                    t.mv object_mv,
                    n.namespace_id namespace_id,
                    n.namespace_name namespace_name,
                    n.owner_id namespace_owner_id
                FROM metastore_object_group_item gi
                    INNER JOIN metastore_iceberg_table t ON gi.object_id = t.table_id
                    INNER JOIN metastore_iceberg_namespace n ON t.namespace_id = n.namespace_id
                WHERE gi.object_id IS NOT NULL AND {condition}
                UNION ALL
                SELECT
                    t.table_id object_id,
                    t.table_name object_name,
                    t.owner_id object_owner_id,
                    t.table_type object_type,
                    t.mv object_mv,
                    n.namespace_id namespace_id,
                    n.namespace_name namespace_name,
                    n.owner_id namespace_owner_id
                FROM metastore_object_group_item gi
                    INNER JOIN metastore_iceberg_namespace n ON gi.namespace_id = n.namespace_id
                    INNER JOIN metastore_iceberg_table t ON n.namespace_id = t.namespace_id
                WHERE gi.namespace_id IS NOT NULL AND {condition}
                UNION ALL
                SELECT
                    t.table_id object_id,
                    t.table_name object_name,
                    t.owner_id object_owner_id,
                    t.table_type object_type,
                    t.mv object_mv,
                    n.namespace_id namespace_id,
                    n.namespace_name namespace_name,
                    n.owner_id namespace_owner_id
                FROM metastore_object_group_item gi
                    INNER JOIN metastore_object_group g ON gi.group_id = g.group_id
                    INNER JOIN metastore_iceberg_namespace n ON g.catalog_id = n.catalog_id
                    INNER JOIN metastore_iceberg_table t ON n.namespace_id = t.namespace_id
                WHERE gi.namespace_id IS NULL AND gi.object_id IS NULL AND {condition}
            ) subquery
            """;

    /**
     * Nothing here handles conflicts, so a constraint clash surfaces as an exception. addItem maps
     * it to "item already exists".
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_ITEM_CREATE = """
            INSERT INTO metastore_object_group_item (
                group_item_id,
                group_id,
                namespace_id,
                object_id)
            VALUES (
                :group_item_id,
                :group_id,
                :namespace_id,
                :object_id)
            """;

    /**
     * Matching on group_id as well means an item id that belongs to another group deletes nothing
     * and returns false.
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_ITEM_DELETE = """
            DELETE FROM metastore_object_group_item
            WHERE group_item_id = :group_item_id AND group_id = :group_id
            """;

    /**
     * A namespace item gets its name through n1. A table item gets its namespace through t2 and
     * n2, which is why COALESCE is used. A namespace item leaves object_name null, and a
     * catalog-wide item leaves both names null. toItemInfo shows those nulls as "*".
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_ITEM_LIST = """
            SELECT
                gi.group_item_id group_item_id,
                COALESCE(n1.namespace_name, n2.namespace_name) namespace_name,
                t2.table_name object_name
            FROM metastore_object_group_item gi
                 LEFT OUTER JOIN metastore_iceberg_namespace n1 ON gi.namespace_id = n1.namespace_id
                 LEFT OUTER JOIN metastore_iceberg_table t2 ON gi.object_id = t2.table_id
                 LEFT OUTER JOIN metastore_iceberg_namespace n2 ON t2.namespace_id = n2.namespace_id
            """;

    /**
     * Returns the raw item ids, without resolving them to names, for internal callers.
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUP_INTERNAL_ITEM_LIST = """
            SELECT
                gi.group_item_id group_item_id,
                gi.namespace_id namespace_id,
                gi.object_id object_id
            FROM metastore_object_group_item gi
            """;

    /**
     * A group contains an object when, within the same catalog, one of its items names the table,
     * names the table's namespace without naming a table, or names neither. DISTINCT collapses a
     * group that matches through more than one of its items.
     */
    @Language("SQL")
    private static final String SQL_OBJECT_GROUPS_CONTAINING_OBJECT = """
            SELECT DISTINCT
                g.group_id group_id,
                g.group_name group_name,
                g.owner_id group_owner_id,
                p.principal_name group_owner_name,
                g.description group_description,
                c.catalog_id catalog_id,
                c.catalog_name catalog_name,
                c.owner_id catalog_owner_id
            FROM metastore_object_group g
                INNER JOIN metastore_catalog c ON g.catalog_id = c.catalog_id
                INNER JOIN metastore_object_group_item gi ON gi.group_id = g.group_id
                LEFT OUTER JOIN metastore_principal p ON g.owner_id = p.principal_id
            WHERE
                g.catalog_id = :catalog_id
                AND (
                    gi.object_id = :object_id
                    OR (gi.namespace_id = :namespace_id AND gi.object_id IS NULL)
                    OR (gi.namespace_id IS NULL AND gi.object_id IS NULL)
                )
            """;

    /**
     * Gives each read its database handle, and also reads UUID columns and classifies exceptions.
     */
    private final JdbcAccessor accessor;
    /**
     * Read once from config and reused by both the fixed factories and those that listObjects and
     * searchObjects build on each call.
     */
    private final int maxPageSize;
    /**
     * Built once because the base SQL for group listing never changes, unlike the object-list SQL.
     */
    private final PageProcessorFactory<ObjectGroupDetails> listPageProcessorFactory;
    private final PageProcessorFactory<ObjectGroupItemInfo> listItemsPageProcessorFactory;
    private final PageProcessorFactory<ObjectGroupInternalItemInfo> listInternalItemsPageProcessorFactory;

    /**
     * Each factory orders by a UUID id column, which gives paging a stable total order. It is
     * paired with a getter that reads the same key from a mapped item.
     */
    @Inject
    public JdbcObjectGroupStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;
        this.maxPageSize = config.getStoreMaxPageSize();

        this.listPageProcessorFactory = new PageProcessorFactory<>(
                createQueryBuilder(SQL_OBJECT_GROUP_LIST, sort(uuidSort("g.group_id", ObjectGroupDetails::objectGroupId))),
                maxPageSize);
        this.listItemsPageProcessorFactory = new PageProcessorFactory<>(
                createQueryBuilder(SQL_OBJECT_GROUP_ITEM_LIST, sort(uuidSort("gi.group_item_id", ObjectGroupItemInfo::getItemId))),
                maxPageSize);
        this.listInternalItemsPageProcessorFactory = new PageProcessorFactory<>(
                createQueryBuilder(SQL_OBJECT_GROUP_INTERNAL_ITEM_LIST, sort(uuidSort("gi.group_item_id", ObjectGroupInternalItemInfo::groupItemId))),
                maxPageSize);
    }

    /**
     * Returns false, and adds no item, when the insert hits a conflict. Otherwise it inserts the
     * group and, if a target is given, its first item in the same transaction, so a failing item
     * insert also rolls back the group.
     */
    @Override
    public boolean createIfNotExists(String objectGroupName, UUID catalogId, UUID ownerId, String description, Optional<ObjectGroupTarget> target)
    {
        // The id is generated before the transaction so the optional item insert can refer to the
        // new group.
        UUID groupId = randomUUID();

        return accessor.execute(handle -> handle.inTransaction(txHandle -> {
            int updateCount = txHandle.createUpdate(SQL_OBJECT_GROUP_CREATE)
                    .bind("group_id", groupId)
                    .bind("group_name", objectGroupName)
                    .bind("catalog_id", catalogId)
                    .bind("owner_id", ownerId)
                    .bind("description", description)
                    .execute();

            // Zero rows only happens when ON CONFLICT DO NOTHING skipped the insert.
            if (updateCount == 0) {
                return false;
            }

            if (target.isPresent()) {
                // createItem throws no catalog exception of its own here, so an item failure
                // propagates and aborts the transaction.
                createItem(txHandle, groupId, target.get());
            }
            return true;
        }));
    }

    /**
     * Returns false when no group has the id. A constraint violation on rename becomes
     * CatalogObjectGroupAlreadyExistsException, wrapped in NestedStoreException.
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
                // The new name is put in the exception because that is the value that clashed.
                if (accessor.isConstraintViolationException(e)) {
                    throw new NestedStoreException(new CatalogObjectGroupAlreadyExistsException(objectGroupName));
                }
                // Errors that are not constraint violations are rethrown unchanged.
                throw e;
            }
        });
    }

    /**
     * Returns true only when exactly one row was updated. The caller's exceptions are not mapped
     * here.
     */
    @Override
    public boolean updateOwnerIfExists(UUID objectGroupId, UUID ownerId)
    {
        return accessor.execute(handle ->
                handle.createUpdate(SQL_OBJECT_GROUP_UPDATE_OWNER)
                        .bind("group_id", objectGroupId)
                        .bind("owner_id", ownerId)
                        .execute() == 1);
    }

    /**
     * The group name is used only for the in-use exception message; the row is matched by id
     * alone.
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
     * findOne gives an empty Optional when no group has this name.
     */
    @Override
    public Optional<ObjectGroupDetails> details(String objectGroupName)
    {
        return accessor.execute(handle -> handle.createQuery(SQL_OBJECT_GROUP_DETAILS_BY_NAME)
                .bind("group_name", objectGroupName)
                .map((rs, ctx) -> toDetails(rs))
                .findOne());
    }

    @Override
    public Optional<ObjectGroupDetails> details(UUID objectGroupId)
    {
        return accessor.execute(handle -> handle.createQuery(SQL_OBJECT_GROUP_DETAILS_BY_ID)
                .bind("group_id", objectGroupId)
                .map((rs, ctx) -> toDetails(rs))
                .findOne());
    }

    /**
     * The predicate filters mapped rows. The final callback turns the surviving details into
     * list-response info objects together with the page tokens.
     */
    @Override
    public ObjectGroupListResponse list(ResultPage page, Predicate<ObjectGroupDetails> predicate)
    {
        return listPageProcessorFactory.list(
                accessor,
                page,
                this::toDetails,
                predicate,
                (items, nextPageToken, prevPageToken) -> new ObjectGroupListResponse(items
                        .stream()
                        .map(ObjectGroupDetails::toInfo)
                        .toList(), nextPageToken, prevPageToken));
    }

    /**
     * Shared row mapper for the three group queries and for listGroupsContainingObject, all of
     * which select the same column aliases. A null owner name from the LEFT join becomes
     * Optional.empty().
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
     * The factory is built on every call because the group id, type filter and item id are written
     * into the SQL text, so no cached query builder fits. Results are ordered by object_id.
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

        PageProcessorFactory<ObjectGroupObjectDetails> listObjectsPageProcessorFactory = new PageProcessorFactory<>(
                createQueryBuilder(sql, sort(uuidSort("object_id", ObjectGroupObjectDetails::objectId))),
                maxPageSize);

        return listObjectsPageProcessorFactory.list(accessor, page, this::toObjectDetails, predicate, ObjectGroupObjectDetailsListResult::new);
    }

    /**
     * Builds one AND-joined condition and puts it into every branch of the union. For example,
     * objectType TABLE and no item id give "gi.group_id = '<uuid>' AND t.table_type = <TABLE
     * identifier> AND t.mv = 0". The values are UUID strings and enum identifiers, not user text.
     */
    private static String prepareListObjectsSql(
            UUID objectGroupId,
            Optional<ValvaRioIcebergObjectType> objectType,
            Optional<UUID> itemId)
    {
        var joiner = new StringJoiner(" AND ");
        // The group filter is always present, so the condition is never empty.
        joiner.add("gi.group_id = '" + objectGroupId + "'");

        if (objectType.isPresent()) {
            switch (objectType.get()) {
                // Plain tables and materialized views share the TABLE type and differ only by the
                // mv flag, so TABLE must also require mv = 0.
                case TABLE -> {
                    joiner.add("t.table_type = " + IcebergTableType.TABLE.identifier());
                    joiner.add("t.mv = 0");
                }
                case VIEW -> {
                    // Views are recognised by type alone; mv is not checked.
                    joiner.add("t.table_type = " + IcebergTableType.VIEW.identifier());
                }
                case VALVARIO_MATERIALIZED_VIEW -> {
                    joiner.add("t.table_type = " + IcebergTableType.TABLE.identifier());
                    joiner.add("t.mv = 1");
                }
            }
        }

        // Limits the results to the tables reached through that single item.
        if (itemId.isPresent()) {
            joiner.add("gi.group_item_id = '" + itemId.get() + "'");
        }

        String condition = joiner.toString();

        // String.replace changes every occurrence, so all three branches get the same condition.
        return SQL_OBJECT_GROUP_OBJECT_LIST.replace("{condition}", condition);
    }

    /**
     * Builds the same group and type filtered SQL as listObjects, but sorts ascending by namespace
     * name and then object name, and adds optional LIKE filters on those columns as bound
     * parameters.
     */
    @Override
    public ObjectGroupObjectDetailsListResult searchObjects(
            UUID objectGroupId,
            Optional<String> namespaceSegment,
            Optional<String> objectNameSegment,
            Optional<ValvaRioIcebergObjectType> objectType,
            ResultPage page,
            Predicate<ObjectGroupObjectDetails> predicate)
    {
        String sql = prepareListObjectsSql(objectGroupId, objectType, Optional.empty());
        // The sort columns are the subquery's unaliased output names, because the builder wraps
        // the outer query.
        PageProcessorFactory<ObjectGroupObjectDetails> searchObjectsPageProcessorFactory = new PageProcessorFactory<>(
                createQueryBuilder(sql, sortAsc(
                        varcharSort("namespace_name", ObjectGroupObjectDetails::namespaceName),
                        varcharSort("object_name", ObjectGroupObjectDetails::objectName))),
                maxPageSize);

        // With neither segment present the list stays empty, and the search returns every object
        // in the group that passes the type filter.
        List<QueryCondition> conditions = new ArrayList<>();
        if (namespaceSegment.isPresent()) {
            conditions.add(like("namespace_name", namespaceSegment.get(), "namespace_name_pattern"));
        }
        if (objectNameSegment.isPresent()) {
            conditions.add(like("object_name", objectNameSegment.get(), "object_name_pattern"));
        }

        // This overload supplies its own query creation so the LIKE conditions reach the page
        // processor.
        return searchObjectsPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                this::toObjectDetails,
                predicate,
                ObjectGroupObjectDetailsListResult::new);
    }

    /**
     * Reverses the type split used in prepareListObjectsSql. TABLE with a nonzero mv gives a
     * materialized view, TABLE with mv 0 gives a table, and any other resolved type gives a view.
     */
    private ObjectGroupObjectDetails toObjectDetails(ResultSet rs)
            throws SQLException
    {
        IcebergTableType type = IcebergTableType.resolve(rs.getInt("object_type"));
        // Any nonzero value counts as true, so the check does not depend on the value being
        // exactly 1.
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
     * Runs a single insert without an explicit transaction. A constraint violation, such as an
     * item that already exists, becomes CatalogObjectGroupItemAlreadyExistsException.
     */
    @Override
    public void addItem(UUID objectGroupId, ObjectGroupTarget target)
    {
        accessor.useHandle(handle -> {
            try {
                createItem(handle, objectGroupId, target);
            }
            catch (Exception e) {
                if (accessor.isConstraintViolationException(e)) {
                    throw new NestedStoreException(new CatalogObjectGroupItemAlreadyExistsException());
                }
                // Errors that are not constraint violations propagate unchanged.
                throw e;
            }
        });
    }

    /**
     * Returns false when the item id is absent or belongs to another group.
     */
    @Override
    public boolean deleteItemIfExists(UUID objectGroupId, UUID itemId)
    {
        return accessor.execute(handle ->
                handle.createUpdate(SQL_OBJECT_GROUP_ITEM_DELETE)
                        .bind("group_item_id", itemId)
                        .bind("group_id", objectGroupId)
                        .execute() == 1);
    }

    /**
     * The group filter is bound through eq, not written into the SQL text. The predicate accepts
     * every item.
     */
    @Override
    public ObjectGroupItemListResponse listItems(UUID objectGroupId, ResultPage page)
    {
        QueryCondition condition = eq("gi.group_id", objectGroupId);

        return listItemsPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, condition),
                this::toItemInfo,
                item -> true,
                (items, nextPageToken, prevPageToken) -> new ObjectGroupItemListResponse(items, nextPageToken, prevPageToken));
    }

    /**
     * Same paging and group filter as listItems, but yields raw namespace and object ids wrapped
     * in PageData.
     */
    @Override
    public PageData<ObjectGroupInternalItemInfo> listInternalItems(UUID objectGroupId, ResultPage page)
    {
        QueryCondition condition = eq("gi.group_id", objectGroupId);

        return listInternalItemsPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, condition),
                this::toInternalItemInfo,
                item -> true,
                PageData::new);
    }

    /**
     * Returns every group in the catalog whose items cover the given table, whether by table, by
     * its namespace, or catalog-wide. It is not paged and is empty when nothing matches.
     */
    @Override
    public List<ObjectGroupDetails> listGroupsContainingObject(UUID catalogId, UUID namespaceId, UUID objectId)
    {
        return accessor.execute(handle -> handle.createQuery(SQL_OBJECT_GROUPS_CONTAINING_OBJECT)
                .bind("catalog_id", catalogId)
                .bind("namespace_id", namespaceId)
                .bind("object_id", objectId)
                .map((rs, ctx) -> toDetails(rs))
                .list());
    }

    /**
     * Null names mean the item does not narrow that level, so "*" is shown. For example, a
     * namespace item gives (its namespace, "*") and a catalog-wide item gives ("*", "*").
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
     * Turns absent optional ids back into nulls, so a catalog-wide item has both ids null.
     */
    private ObjectGroupInternalItemInfo toInternalItemInfo(ResultSet rs)
            throws SQLException
    {
        return new ObjectGroupInternalItemInfo(
                accessor.getUuid(rs, "group_item_id"),
                accessor.getOptionalUuid(rs, "namespace_id").orElse(null),
                accessor.getOptionalUuid(rs, "object_id").orElse(null));
    }

    /**
     * Exceptions are not caught here; each caller decides how to map them. A catalog-wide target
     * reuses the group id as the item id, so a second catalog-wide item for the same group repeats
     * that id.
     */
    private void createItem(Handle handle, UUID objectGroupId, ObjectGroupTarget target)
    {
        UUID groupItemId;
        if (target.objectId().isEmpty() && target.namespaceId().isEmpty()) {
            // object group item is binding object group to all namespaces and objects inside one catalog
            // but one group can bind to one catalog only so objectGroupId == itemId
            groupItemId = objectGroupId;
        }
        else {
            // Items that name a namespace or table get a fresh random id.
            groupItemId = UUID.randomUUID();
        }
        // bindByType with UUID.class keeps a typed binding even when the value is null, which
        // happens for every catalog-wide item and for the object id of namespace items.
        handle.createUpdate(SQL_OBJECT_GROUP_ITEM_CREATE)
                .bind("group_item_id", groupItemId)
                .bind("group_id", objectGroupId)
                .bindByType("namespace_id", target.namespaceId().orElse(null), UUID.class)
                .bindByType("object_id", target.objectId().orElse(null), UUID.class)
                .execute();
    }
}
