/*
 * Persists security providers in metastore_security_provider through the injected JdbcAccessor.
 * Each write runs one named-parameter statement inside accessor.execute and reports success as
 * exactly one affected row. Reads join metastore_principal to attach the owner's name, and every
 * row goes through toDetails, so the name lookup and the paged listing return the same shape.
 * Properties are stored as a JSON string via JdbcUtils. Listing is handed to a
 * PageProcessorFactory that the constructor builds once from the shared SELECT.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.security.provider.SecurityProviderDetails;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderInUseException;
import ru.valvario.catalog.store.SecurityProviderStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

@StoreTracingInterceptor.Traceable
public class JdbcSecurityProviderStore implements SecurityProviderStore {
    /**
     * Base SELECT shared by the name lookup and paging. The outer join keeps providers whose
     * owner_id matches no principal, and owner_name is null for them. ListQueryBuilder appends
     * WHERE, ORDER BY and LIMIT to this text, so it must end without those clauses.
     */
    private static final String SQL_LIST =
            """
            SELECT
                sp.provider_id,
                sp.provider_name,
                sp.provider_type,
                sp.description,
                sp.properties,
                sp.owner_id,
                p.principal_name owner_name
            FROM metastore_security_provider sp
                LEFT OUTER JOIN metastore_principal p ON sp.owner_id = p.principal_id
            """;

    private static final String SQL_GET_BY_NAME =
            SQL_LIST +
            """
            WHERE provider_name = :provider_name
            """;

    /**
     * On a conflict the insert affects zero rows instead of failing, and createIfNotExists turns
     * that into false.
     */
    private static final String SQL_CREATE =
            """
            INSERT INTO metastore_security_provider (
                provider_id,
                provider_name,
                provider_type,
                description,
                properties,
                owner_id)
            VALUES (
                :provider_id,
                :provider_name,
                :provider_type,
                :description,
                :properties,
                :owner_id)
            ON CONFLICT DO NOTHING""";

    private static final String SQL_DELETE_BY_ID =
            """
            DELETE FROM metastore_security_provider
            WHERE provider_id = :provider_id
            """;

    /**
     * provider_type and owner_id are not changed here; the owner has its own statement below.
     */
    private static final String SQL_UPDATE_BY_ID =
            """
            UPDATE metastore_security_provider
            SET
                provider_name = :provider_name,
                description = :description,
                properties = :properties
            WHERE provider_id = :provider_id
            """;

    private static final String SQL_UPDATE_OWNER =
            """
            UPDATE metastore_security_provider
            SET owner_id = :owner_id
            WHERE provider_id = :provider_id
            """;

    private final JdbcAccessor accessor;
    private final PageProcessorFactory<SecurityProviderDetails> listPageProcessorFactory;

    @Inject
    public JdbcSecurityProviderStore(JdbcAccessor accessor, CatalogStoreConfig config) {
        this.accessor = accessor;
        // Pages are ordered by provider_id alone, so each cursor token holds a single UUID. The
        // requested page size is capped at the configured store maximum.
        listPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_LIST,
                        PageSort.sort(
                                PageSort.uuidSort("provider_id", SecurityProviderDetails::id))),
                config.getStoreMaxPageSize());
    }

    @Override
    public boolean createIfNotExists(
            UUID id,
            String name,
            String description,
            String type,
            Map<String, String> properties,
            UUID ownerId) {
        // A null or empty properties map is stored as NULL. An existing row that conflicts yields
        // 0 rows and so false rather than an exception.
        return accessor.execute((handle) -> handle.createUpdate(SQL_CREATE)
                .bind("provider_id", id)
                .bind("provider_name", name)
                .bind("provider_type", type)
                .bind("description", description)
                .bind("properties", JdbcUtils.propertiesToString(properties))
                .bind("owner_id", ownerId)
                .execute() == 1);
    }

    @Override
    public Optional<SecurityProviderDetails> details(String name) {
        // Jdbi's findOne gives an empty Optional when no row has this name.
        return accessor.execute((handle) -> handle.createQuery(SQL_GET_BY_NAME)
                .bind("provider_name", name)
                .map((rs, ctx) -> toDetails(rs))
                .findOne());
    }

    @Override
    public PageData<SecurityProviderDetails> list(
            ResultPage page, Predicate<SecurityProviderDetails> predicate) {
        // The predicate is applied in the application after each database page is fetched, so the
        // factory may run several queries to fill one page.
        return listPageProcessorFactory.list(
                accessor,
                page,
                this::toDetails,
                predicate,
                PageData::new);
    }

    @Override
    public boolean deleteIfExists(UUID id, String name) {
        try {
            // Returns false when no provider has this id; the name is used only for the error
            // message.
            return accessor.execute((handle) -> handle.createUpdate(SQL_DELETE_BY_ID)
                    .bind("provider_id", id)
                    .execute() == 1);
        }
        catch (Exception e) {
            // A constraint violation on delete is reported as the named provider being in use. Any
            // other failure is rethrown unchanged.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogSecurityProviderInUseException(name);
            }
            throw e;
        }
    }

    @Override
    public boolean updateIfExists(UUID id, String name, String description, Map<String, String> properties) {
        try {
            return accessor.execute((handle) -> handle.createUpdate(SQL_UPDATE_BY_ID)
                    .bind("provider_id", id)
                    .bind("provider_name", name)
                    .bind("description", description)
                    .bind("properties", JdbcUtils.propertiesToString(properties))
                    .execute() == 1);
        }
        catch (Exception e) {
            // Here a constraint violation is reported as the new name already belonging to another
            // provider.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogSecurityProviderAlreadyExistsException(name);
            }
            throw e;
        }
    }

    @Override
    public boolean updateOwner(UUID id, UUID ownerId) {
        // No constraint handling here, so a violation propagates as whatever the accessor throws.
        return accessor.execute((handle) -> handle.createUpdate(SQL_UPDATE_OWNER)
                .bind("provider_id", id)
                .bind("owner_id", ownerId)
                .execute() == 1);
    }

    /**
     * Maps one row of SQL_LIST. A NULL properties column becomes an empty map, so a provider
     * created with no properties reads back with an empty map.
     */
    private SecurityProviderDetails toDetails(ResultSet rs) throws SQLException {
        return new SecurityProviderDetails(
                accessor.getUuid(rs, "provider_id"),
                rs.getString("provider_name"),
                rs.getString("description"),
                rs.getString("provider_type"),
                JdbcUtils.stringToProperties(rs.getString("properties")),
                accessor.getOptionalUuid(rs, "owner_id"),
                rs.getString("owner_name"));
    }
}
