/*
 * Stores Iceberg namespaces in the metastore_iceberg_namespace table, running each operation as
 * one SQL statement through the shared JdbcAccessor. Create, update and delete report success from
 * the affected-row count, and database constraint violations are rethrown as catalog-missing or
 * namespace-not-empty errors. The two paged listings are set up once in the constructor as page
 * processor factories ordered by namespace id. Row mappers turn result rows into records, and
 * properties travel as one string column through propertiesToString and stringToProperties.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceDetails;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceInfoEx;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceRestListResult;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceNotEmptyException;
import ru.valvario.catalog.spi.model.IcebergNamespaceInfo;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;
import ru.valvario.catalog.store.IcebergNamespaceStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

import static ru.valvario.catalog.store.jdbc.JdbcUtils.propertiesToString;
import static ru.valvario.catalog.store.jdbc.JdbcUtils.stringToProperties;
import static ru.valvario.catalog.store.jdbc.ListQueryBuilder.createQueryBuilder;
import static ru.valvario.catalog.store.jdbc.QueryCondition.eq;

@StoreTracingInterceptor.Traceable
public class JdbcIcebergNamespaceStore
        implements IcebergNamespaceStore
{
    /**
     * ON CONFLICT DO NOTHING makes an insert that clashes with an existing row's unique key insert
     * nothing and report zero rows instead of failing. Foreign key violations are not covered by
     * it and still raise an error.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_NAMESPACE_CREATE = """
            INSERT INTO metastore_iceberg_namespace (
                namespace_id,
                namespace_name,
                catalog_id,
                owner_id,
                properties)
            VALUES (
                :namespace_id,
                :namespace_name,
                :catalog_id,
                :owner_id,
                :properties)
            ON CONFLICT DO NOTHING
            """;

    @Language("SQL")
    private static final String SQL_ICEBERG_NAMESPACE_UPDATE_PROPERTIES = """
            UPDATE metastore_iceberg_namespace
            SET properties = :properties
            WHERE namespace_id = :namespace_id
            """;

    @Language("SQL")
    private static final String SQL_ICEBERG_NAMESPACE_UPDATE_OWNER = """
            UPDATE metastore_iceberg_namespace
            SET owner_id = :owner_id
            WHERE namespace_id = :namespace_id
            """;

    @Language("SQL")
    private static final String SQL_ICEBERG_NAMESPACE_DELETE = """
            DELETE FROM metastore_iceberg_namespace
            WHERE namespace_id = :namespace_id
            """;

    @Language("SQL")
    private static final String SQL_ICEBERG_NAMESPACE_DETAILS_ALL = """
            SELECT
                namespace_id,
                namespace_name,
                catalog_id,
                owner_id,
                properties
            FROM metastore_iceberg_namespace
            """;

    /**
     * Selects only ids and owner ids, the fields a REST listing entry needs. The inner join leaves
     * out any namespace whose catalog row is absent.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_NAMESPACE_LIST_REST = """
            SELECT
                n.namespace_id,
                n.namespace_name,
                n.owner_id namespace_owner_id,
                c.owner_id catalog_owner_id
            FROM metastore_iceberg_namespace n
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
            """;

    /**
     * The LEFT OUTER JOIN keeps namespaces whose owner is null or has no principal row, giving
     * them a null namespace_owner_name.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_NAMESPACE_LIST = """
            SELECT
                n.namespace_id,
                n.namespace_name,
                n.owner_id namespace_owner_id,
                p.principal_name namespace_owner_name,
                n.properties,
                n.catalog_id,
                c.catalog_name,
                c.owner_id catalog_owner_id
            FROM metastore_iceberg_namespace n
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT OUTER JOIN metastore_principal p ON n.owner_id = p.principal_id
            """;

    /**
     * Looks up one namespace by name within one catalog, and findOne in info expects at most one
     * matching row.
     */
    @Language("SQL")
    private static final String SQL_ICEBERG_NAMESPACE = """
            SELECT
                n.namespace_id,
                n.namespace_name,
                n.owner_id namespace_owner_id,
                p.principal_name namespace_owner_name,
                n.properties,
                c.catalog_name,
                n.catalog_id,
                c.owner_id catalog_owner_id
            FROM metastore_iceberg_namespace n
                INNER JOIN metastore_catalog c ON n.catalog_id = c.catalog_id
                LEFT OUTER JOIN metastore_principal p ON n.owner_id = p.principal_id
            WHERE n.namespace_name = :namespace_name
                AND n.catalog_id = :catalog_id
            """;

    /**
     * Shared by every method here, so each statement runs through the same accessor and its
     * constraint-violation check.
     */
    private final JdbcAccessor accessor;
    private final PageProcessorFactory<IcebergNamespaceRestListResult.Entry> icebergNamespaceRestListPageProcessorFactory;
    private final PageProcessorFactory<IcebergNamespaceInfoEx> icebergNamespaceListPageProcessorFactory;

    @Inject
    public JdbcIcebergNamespaceStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;
        // The configured maximum page size is handed to both factories, so both listings share one
        // cap.
        int maxPageSize = config.getStoreMaxPageSize();
        // Both list queries are ordered by n.namespace_id, and the paired accessor reads that same
        // id back from a mapped item.
        this.icebergNamespaceRestListPageProcessorFactory = new PageProcessorFactory<>(createQueryBuilder(SQL_ICEBERG_NAMESPACE_LIST_REST,
                PageSort.sort(PageSort.uuidSort("n.namespace_id", IcebergNamespaceRestListResult.Entry::id))), maxPageSize);
        this.icebergNamespaceListPageProcessorFactory = new PageProcessorFactory<>(createQueryBuilder(SQL_ICEBERG_NAMESPACE_LIST,
                PageSort.sort(PageSort.uuidSort("n.namespace_id", IcebergNamespaceInfoEx::namespaceId))), maxPageSize);
    }

    @Override
    public Optional<UUID> restCreateIfNotExists(String namespaceName, UUID catalogId, String catalogName, UUID ownerId, Map<String, String> properties)
    {
        try {
            // A fresh id is generated on every call, so a retry after a conflict never reuses the
            // id that was returned earlier.
            UUID namespaceId = UUID.randomUUID();
            // Exactly one inserted row yields the new id. Zero rows, meaning the insert hit a
            // conflict, yields empty, so the caller cannot tell which row already exists.
            return accessor.execute(handle -> handle.createUpdate(SQL_ICEBERG_NAMESPACE_CREATE)
                    .bind("namespace_id", namespaceId)
                    .bind("namespace_name", namespaceName)
                    .bind("catalog_id", catalogId)
                    .bind("owner_id", ownerId)
                    .bind("properties", propertiesToString(properties))
                    .execute() == 1 ? Optional.of(namespaceId) : Optional.empty());
        }
        catch (Exception e) {
            // Any constraint violation is reported as a missing catalog, on the assumption that
            // catalog_id names no catalog. catalogName is used only for the exception message.
            if (accessor.isConstraintViolationException(e)) {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }
            // Failures that are not constraint violations propagate unchanged.
            throw e;
        }
    }

    @Override
    public boolean restUpdateProperties(UUID namespaceId, Map<String, String> properties)
    {
        // Replaces the whole properties string rather than merging keys, and returns false when no
        // row has this id.
        return accessor.execute(handle -> handle.createUpdate(SQL_ICEBERG_NAMESPACE_UPDATE_PROPERTIES)
                .bind("namespace_id", namespaceId)
                .bind("properties", propertiesToString(properties))
                .execute() == 1);
    }

    @Override
    public boolean restDeleteIfExists(UUID namespaceId, String namespaceName, String catalogName)
    {
        try {
            // Returns false when no row has the id, so deleting an absent namespace is not an
            // error.
            return accessor.execute(handle -> handle.createUpdate(SQL_ICEBERG_NAMESPACE_DELETE)
                    .bind("namespace_id", namespaceId)
                    .execute() == 1);
        }
        catch (Exception e) {
            // A constraint violation on delete is taken to mean other rows still reference this
            // namespace, so it is reported as not empty. namespaceName feeds only the message.
            if (accessor.isConstraintViolationException(e)) {
                throw new IcebergNamespaceNotEmptyException(namespaceName);
            }
            throw e;
        }
    }

    @Override
    public IcebergNamespaceRestListResult restList(UUID catalogId, ResultPage page, Predicate<IcebergNamespaceRestListResult.Entry> predicate)
    {
        // Restricts the REST listing to one catalog id. The row mapper and the caller's predicate
        // are handed to the factory together with the page request.
        return icebergNamespaceRestListPageProcessorFactory.list(accessor, page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, eq("c.catalog_id", catalogId)),
                this::toRestListEntry,
                predicate,
                IcebergNamespaceRestListResult::new);
    }

    /**
     * The owner columns can be null, so both owner ids are read as optionals while the namespace
     * id is required.
     */
    private IcebergNamespaceRestListResult.Entry toRestListEntry(ResultSet rs)
            throws SQLException
    {
        return new IcebergNamespaceRestListResult.Entry(
                accessor.getUuid(rs, "namespace_id"),
                rs.getString("namespace_name"),
                accessor.getOptionalUuid(rs, "catalog_owner_id"),
                accessor.getOptionalUuid(rs, "namespace_owner_id"));
    }

    @Override
    public List<IcebergNamespaceDetails> listDetails()
    {
        // Reads every namespace in one unpaged query with no filter, so the result size grows with
        // the table.
        return accessor.execute(handle -> handle.createQuery(SQL_ICEBERG_NAMESPACE_DETAILS_ALL)
                .map((rs, ctx) -> toDetails(rs))
                .list());
    }

    private IcebergNamespaceDetails toDetails(ResultSet rs)
            throws SQLException
    {
        return new IcebergNamespaceDetails(
                accessor.getUuid(rs, "namespace_id"),
                rs.getString("namespace_name"),
                accessor.getUuid(rs, "catalog_id"),
                accessor.getOptionalUuid(rs, "owner_id"),
                stringToProperties(rs.getString("properties")));
    }

    @Override
    public IcebergNamespaceListResponse list(Optional<String> catalogName, ResultPage page, Predicate<IcebergNamespaceInfoEx> predicate)
    {
        // With no catalog name given the condition list is empty, and namespaces from all catalogs
        // are listed.
        List<QueryCondition> conditions = catalogName.isPresent() ?
                List.of(eq("c.catalog_name", catalogName.get(), "catalog_name")) :
                List.of();
        return icebergNamespaceListPageProcessorFactory.list(accessor, page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                this::toInfo,
                predicate,
                (items, token, prevToken) -> new IcebergNamespaceListResponse(
                        items.stream().map(IcebergNamespaceInfoEx::info).toList(),
                        token,
                        prevToken));
    }

    @Override
    public Optional<IcebergNamespaceInfoEx> info(UUID catalogId, String namespaceName)
    {
        // Binds the name and the catalog id, returning empty when no namespace of that name exists
        // in the catalog.
        return accessor.execute(handle -> handle.createQuery(SQL_ICEBERG_NAMESPACE)
                .bind("namespace_name", namespaceName)
                .bind("catalog_id", catalogId)
                .map((rs, ctx) -> toInfo(rs))
                .findOne());
    }

    private IcebergNamespaceInfoEx toInfo(ResultSet rs)
            throws SQLException
    {
        // The public info uses names, taking the owner name from the principal join, while the ids
        // below are kept beside it for internal callers.
        IcebergNamespaceInfo info = new IcebergNamespaceInfo(rs.getString("catalog_name"),
                rs.getString("namespace_name"),
                rs.getString("namespace_owner_name"),
                stringToProperties(rs.getString("properties")));
        UUID catalogId = accessor.getUuid(rs, "catalog_id");
        // The catalog owner can be null, and in that case it is returned as empty.
        Optional<UUID> catalogOwnerId = accessor.getOptionalUuid(rs, "catalog_owner_id");
        UUID namespaceId = accessor.getUuid(rs, "namespace_id");
        Optional<UUID> namespaceOwnerId = accessor.getOptionalUuid(rs, "namespace_owner_id");
        return new IcebergNamespaceInfoEx(catalogId, catalogOwnerId, namespaceId, namespaceOwnerId, info);
    }

    @Override
    public boolean updateOwnerIfExists(UUID namespaceId, UUID ownerId)
    {
        // Returns false when no row has the id, which lets callers tell an absent namespace apart
        // from a completed owner change.
        return accessor.execute(handle -> handle.createUpdate(SQL_ICEBERG_NAMESPACE_UPDATE_OWNER)
                .bind("namespace_id", namespaceId)
                .bind("owner_id", ownerId)
                .execute() == 1);
    }
}
