/*
 * Persists compute engine records in the metastore_compute_engine table through JdbcAccessor,
 * which runs each statement on a handle and returns the lambda's result. Each write reports true
 * only when exactly one row changed, so callers can tell a missing or conflicting row from a real
 * change. Reads join metastore_principal to attach the owner's name, and every row goes through
 * toComputeEngineDetails. Paged listing uses a PageProcessorFactory built once in the constructor,
 * while engineAllDetails reads every row in one query.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.computeengine.ComputeEngineDetails;
import ru.valvario.catalog.plugin.ExtensionPropertyClassifier;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.exception.CatalogComputeEngineAlreadyExistsException;
import ru.valvario.catalog.spi.model.ComputeEngineListResponse;
import ru.valvario.catalog.spi.model.ComputeEngineOperationMetadata;
import ru.valvario.catalog.store.ComputeEngineStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

@StoreTracingInterceptor.Traceable
public class JdbcComputeEngineStore
        implements ComputeEngineStore
{
    @Language("SQL")
    private static final String SQL_DELETE_BY_ID =
            """
                    DELETE FROM metastore_compute_engine
                    WHERE engine_id = :engine_id
                    """;

    /**
     * The left outer join keeps engines whose owner_id is null or has no principal row, and
     * owner_name is then null. There is no WHERE or ORDER BY, so the same text serves the paged
     * list, where ListQueryBuilder gets it with an engine_id sort, and the unpaged
     * engineAllDetails, whose row order is left to the database.
     */
    @Language("SQL")
    private static final String SQL_LIST =
            """
                    SELECT
                        e.engine_id,
                        e.engine_name,
                        e.engine_type,
                        e.description,
                        e.properties,
                        e.owner_id,
                        p.principal_name owner_name
                    FROM metastore_compute_engine e
                        LEFT OUTER JOIN metastore_principal p ON e.owner_id = p.principal_id
                    """;

    /**
     * The only filter is the name, and engineDetails reads the result with Jdbi's findOne, which
     * throws if more than one row comes back.
     */
    @Language("SQL")
    private static final String SQL_GET_BY_NAME =
            """
                    SELECT
                        e.engine_id,
                        e.engine_name,
                        e.engine_type,
                        e.description,
                        e.properties,
                        e.owner_id,
                        p.principal_name owner_name
                    FROM metastore_compute_engine e
                        LEFT OUTER JOIN metastore_principal p ON e.owner_id = p.principal_id
                    WHERE engine_name = :engine_name
                    """;

    /**
     * ON CONFLICT DO NOTHING turns a clash with an existing key into zero affected rows instead of
     * an error, and createEngineIfNotExists reports that as false.
     */
    @Language("SQL")
    private static final String SQL_CREATE =
            """
                    INSERT INTO metastore_compute_engine (
                        engine_id,
                        engine_name,
                        engine_type,
                        description,
                        properties,
                        owner_id)
                    VALUES (
                        :engine_id,
                        :engine_name,
                        :engine_type,
                        :description,
                        :properties,
                        :owner_id)
                    ON CONFLICT DO NOTHING""";

    /**
     * Changes only name, description and properties. engine_type and owner_id keep the values they
     * were created with, and owner changes go through SQL_UPDATE_OWNER.
     */
    @Language("SQL")
    private static final String SQL_UPDATE_BY_ID =
        """
                UPDATE metastore_compute_engine
                SET
                    engine_name = :engine_name,
                    description = :description,
                    properties = :properties
                WHERE engine_id = :engine_id
                """;

    @Language("SQL")
    private static final String SQL_UPDATE_OWNER =
        """
                UPDATE metastore_compute_engine
                SET owner_id = :owner_id
                WHERE engine_id = :engine_id
                """;

    private final JdbcAccessor accessor;
    /**
     * Built once per store with the engine_id UUID sort and the configured maximum page size, then
     * reused by every listEngines call.
     */
    private final PageProcessorFactory<ComputeEngineDetails> listPageProcessorFactory;

    @Inject
    public JdbcComputeEngineStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;
        this.listPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_LIST,
                        PageSort.sort(
                                PageSort.uuidSort("engine_id", ComputeEngineDetails::id))),
                config.getStoreMaxPageSize());
    }

    @Override
    public boolean createEngineIfNotExists(
            UUID id,
            String name,
            String description,
            CatalogComputeEngineType type,
            Map<String, String> properties,
            UUID ownerId)
    {
        // Properties are packed into one string column by JdbcUtils.propertiesToString, and the
        // type is stored as its integer identifier; toComputeEngineDetails reverses both. An
        // update count of 1 means the row was inserted, and 0 means the conflict clause skipped
        // it.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_CREATE)
                        .bind("engine_id", id)
                        .bind("engine_name", name)
                        .bind("engine_type", type.getIdentifier())
                        .bind("description", description)
                        .bind("properties", JdbcUtils.propertiesToString(properties))
                        .bind("owner_id", ownerId)
                        .execute() == 1);
    }

    @Override
    public Optional<ComputeEngineDetails> engineDetails(String name)
    {
        // findOne gives an empty Optional when no engine has this name.
        return accessor.execute(handle ->
                handle.createQuery(SQL_GET_BY_NAME)
                        .bind("engine_name", name)
                        .map((rs, ctx) -> toComputeEngineDetails(rs))
                        .findOne());
    }

    @Override
    public ComputeEngineListResponse listEngines(
            ResultPage page,
            ExtensionPropertyClassifier<CatalogComputeEngineType> enginePropertyClassifier,
            Predicate<ComputeEngineDetails> predicate,
            Function<ComputeEngineDetails, List<ComputeEngineOperationMetadata>> engineOperations)
    {
        // toComputeEngineDetails maps the rows and predicate goes to the page processor with them.
        // Each item on the page becomes its API form through the classifier and the operations
        // computed for that item, and the page tokens pass through unchanged.
        return listPageProcessorFactory.list(
                accessor,
                page,
                this::toComputeEngineDetails,
                predicate,
                (items, nextPageToken, prevPageToken) ->
                        new ComputeEngineListResponse(items.stream()
                                .map(details -> details.info(enginePropertyClassifier, engineOperations.apply(details)))
                                .toList(), nextPageToken, prevPageToken));
    }

    @Override
    public List<ComputeEngineDetails> engineAllDetails()
    {
        // Reads the whole table in one query with no page limit, so the result grows with the
        // number of engines.
        return accessor.execute(handle ->
                handle.createQuery(SQL_LIST)
                        .map((rs, ctx) -> toComputeEngineDetails(rs))
                        .list());
    }

    @Override
    public boolean deleteEngineIfExists(UUID id)
    {
        // Returns false when no row has this id, so a second delete of the same engine returns
        // false.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_DELETE_BY_ID)
                        .bind("engine_id", id)
                        .execute() == 1);
    }

    @Override
    public boolean updateEngineIfExists(
            UUID id, String name, String description, Map<String, String> properties)
    {
        try {
            // Returns false when the id matches no row. All three columns are overwritten, so
            // callers must pass the current values of any fields they mean to keep.
            return accessor.execute(handle ->
                    handle.createUpdate(SQL_UPDATE_BY_ID)
                            .bind("engine_id", id)
                            .bind("engine_name", name)
                            .bind("description", description)
                            .bind("properties", JdbcUtils.propertiesToString(properties))
                            .execute() == 1);
        } catch (Exception e) {
            // Any constraint violation from the update becomes
            // CatalogComputeEngineAlreadyExistsException carrying the requested name, and any
            // other failure is rethrown unchanged.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogComputeEngineAlreadyExistsException(name);
            }
            throw e;
        }
    }

    @Override
    public boolean updateOwner(UUID id, UUID ownerId)
    {
        // Touches only owner_id and returns false when no row has this id.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_UPDATE_OWNER)
                        .bind("engine_id", id)
                        .bind("owner_id", ownerId)
                        .execute() == 1);
    }

    private ComputeEngineDetails toComputeEngineDetails(ResultSet rs) throws SQLException
    {
        // owner_id may be null, hence getOptionalUuid, and owner_name is null when the join found
        // no principal, which gives Optional.empty(). The properties are parsed back from the
        // single column that propertiesToString wrote.
        return new ComputeEngineDetails(
                accessor.getUuid(rs, "engine_id"),
                rs.getString("engine_name"),
                rs.getString("description"),
                CatalogComputeEngineType.resolve(rs.getInt("engine_type")),
                JdbcUtils.stringToProperties(rs.getString("properties")),
                accessor.getOptionalUuid(rs, "owner_id"),
                Optional.ofNullable(rs.getString("owner_name")));
    }
}
