/*
 * Stores event listener definitions in the metastore_event_listener table and maps rows back to
 * EventListenerDetails, running every statement through the injected JdbcAccessor. Each write is
 * keyed by listener id and returns true only when exactly one row changed, so callers can tell a
 * missing or blocked record apart from a successful change. Lookup by name and paged listing use
 * the same row mapper, toDetails, and both queries join the principal table to attach the owner's
 * name. Properties are stored as one string built by JdbcUtils and parsed back when read.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.eventlistener.EventListenerDetails;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogEventListenerAlreadyExistsException;
import ru.valvario.catalog.store.EventListenerStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

@StoreTracingInterceptor.Traceable
public class JdbcEventListenerStore implements EventListenerStore
{
    /**
     * The LEFT OUTER JOIN keeps listeners whose owner_id is null or matches no principal, in which
     * case owner_name comes back null. There is no ORDER BY or filter here; the sort on
     * listener_id is given to the page processor built in the constructor.
     */
    @Language("SQL")
    private static final String SQL_LIST = """
            SELECT
                el.listener_id,
                el.listener_name,
                el.listener_type,
                el.description,
                el.properties,
                el.owner_id,
                p.principal_name owner_name
            FROM metastore_event_listener el
                LEFT OUTER JOIN metastore_principal p ON el.owner_id = p.principal_id
            """;
    @Language("SQL")
    private static final String SQL_GET_BY_NAME = """
            SELECT
                el.listener_id,
                el.listener_name,
                el.listener_type,
                el.description,
                el.properties,
                el.owner_id,
                p.principal_name owner_name
            FROM metastore_event_listener el
                LEFT OUTER JOIN metastore_principal p ON el.owner_id = p.principal_id
            WHERE el.listener_name = :listener_name
            """;
    /**
     * ON CONFLICT DO NOTHING turns a clash on any unique constraint into an insert of zero rows
     * instead of an error, so createIfNotExists returns false rather than throwing.
     */
    @Language("SQL")
    private static final String SQL_CREATE = """
            INSERT INTO metastore_event_listener (
                listener_id,
                listener_name,
                listener_type,
                description,
                properties,
                owner_id)
            VALUES (
                :listener_id,
                :listener_name,
                :listener_type,
                :description,
                :properties,
                :owner_id)
            ON CONFLICT DO NOTHING""";

    /**
     * Type and owner are left unchanged here; the owner changes only through
     * SQL_EVENT_LISTENER_UPDATE_OWNER.
     */
    @Language("SQL")
    private static final String SQL_UPDATE_BY_ID = """
            UPDATE metastore_event_listener
            SET
                listener_name = :listener_name,
                description = :description,
                properties = :properties
            WHERE listener_id = :listener_id
            """;

    @Language("SQL")
    private static final String SQL_DELETE_BY_ID = """
            DELETE FROM metastore_event_listener
            WHERE listener_id = :listener_id
            """;

    @Language("SQL")
    private static final String SQL_EVENT_LISTENER_UPDATE_OWNER = """
            UPDATE metastore_event_listener
            SET owner_id = :owner_id
            WHERE listener_id = :listener_id
            """;

    private final JdbcAccessor accessor;
    /**
     * Built once in the constructor with the list query, its sort and the page size cap from
     * config.
     */
    private final PageProcessorFactory<EventListenerDetails> listPageProcessorFactory;

    @Inject
    public JdbcEventListenerStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;
        // PageSort.sort sets the forward direction to descending, so pages run from the highest
        // listener_id down, using the id read from each EventListenerDetails as the sort key.
        listPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(SQL_LIST, PageSort.sort(PageSort.uuidSort("listener_id", EventListenerDetails::id))),
                config.getStoreMaxPageSize());
    }

    @Override
    public boolean createIfNotExists(UUID id, String name, String type, String description, Map<String, String> properties, UUID ownerId)
    {
        // execute returns the number of rows inserted, which is 0 when a conflict blocked the
        // insert.
        return accessor.execute(handle -> handle.createUpdate(SQL_CREATE)
                .bind("listener_id", id)
                .bind("listener_name", name)
                .bind("listener_type", type)
                .bind("description", description)
                .bind("properties", JdbcUtils.propertiesToString(properties))
                .bind("owner_id", ownerId)
                .execute() == 1);
    }

    @Override
    public boolean updateIfExists(UUID id, String name, String description, Map<String, String> properties)
    {
        try {
            // Returns false when no row has this listener_id, because the update then reports 0
            // rows.
            return accessor.execute(handle -> handle.createUpdate(SQL_UPDATE_BY_ID)
                    .bind("listener_id", id)
                    .bind("listener_name", name)
                    .bind("description", description)
                    .bind("properties", JdbcUtils.propertiesToString(properties))
                    .execute() == 1);
        }
        catch (Exception e) {
            // A constraint violation raised by the update is reported as an already-exists error
            // for the requested name; every other failure is rethrown unchanged.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogEventListenerAlreadyExistsException(name);
            }
            else {
                throw e;
            }
        }
    }

    @Override
    public boolean deleteIfExists(UUID id, String name)
    {
        // Matches on id alone and returns false when no such row exists.
        return accessor.execute(handle -> handle.createUpdate(SQL_DELETE_BY_ID)
                .bind("listener_id", id)
                .execute() == 1);
    }

    @Override
    public boolean updateOwner(UUID id, UUID ownerId)
    {
        return accessor.execute(handle -> handle.createUpdate(SQL_EVENT_LISTENER_UPDATE_OWNER)
                .bind("listener_id", id)
                .bind("owner_id", ownerId)
                .execute() == 1);
    }

    @Override
    public Optional<EventListenerDetails> details(String name)
    {
        // findOne gives an empty Optional when no listener has this name, and Jdbi throws if more
        // than one row matches.
        return accessor.execute(handle -> handle.createQuery(SQL_GET_BY_NAME)
                .bind("listener_name", name)
                .map((rs, ctx) -> toDetails(rs))
                .findOne());
    }

    @Override
    public PageData<EventListenerDetails> list(ResultPage page, Predicate<EventListenerDetails> predicate)
    {
        // Hands the shared row mapper, the caller's predicate and PageData's constructor to the
        // factory, which runs the list query through the same accessor.
        return listPageProcessorFactory.list(accessor, page, this::toDetails, predicate, PageData::new);
    }

    private EventListenerDetails toDetails(ResultSet rs)
            throws SQLException
    {
        // Arguments follow the order of the EventListenerDetails constructor; a null owner_name
        // becomes an empty Optional.
        return new EventListenerDetails(
                accessor.getUuid(rs, "listener_id"),
                rs.getString("listener_name"),
                rs.getString("listener_type"),
                rs.getString("description"),
                JdbcUtils.stringToProperties(rs.getString("properties")),
                accessor.getOptionalUuid(rs, "owner_id"),
                Optional.ofNullable(rs.getString("owner_name")));
    }
}
