/*
 * Stores security provider definitions in metastore_security_provider and maps rows back to
 * SecurityProviderDetails through the injected JdbcAccessor. Besides its owner, each provider may
 * reference a second principal in sync_users_as_principal_id, so both read queries join the
 * principal table twice to fetch both names. Writes are keyed by provider id and return true only
 * when exactly one row changed. Database constraint violations are translated into catalog
 * exceptions: on delete they mean the provider is in use, and on update they mean the name already
 * exists.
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
import ru.valvario.catalog.core.security.provider.SecurityProviderDetails;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogSecurityProviderInUseException;
import ru.valvario.catalog.store.SecurityProviderStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

@StoreTracingInterceptor.Traceable
public class JdbcSecurityProviderStore implements SecurityProviderStore
{
    /**
     * Removing a provider can break a constraint in the database; deleteIfExists reports that as
     * the provider being in use.
     */
    @Language("SQL")
    private static final String SQL_DELETE_BY_ID = """
            DELETE FROM metastore_security_provider
            WHERE provider_id = :provider_id
            """;

    /**
     * Two aliases of metastore_principal are needed because the owner and the sync principal can
     * be different rows. Each outer join leaves its name column null when the id is null or
     * matches no principal.
     */
    @Language("SQL")
    private static final String SQL_LIST = """
            SELECT
                sp.provider_id,
                sp.provider_name,
                sp.provider_type,
                sp.description,
                sp.properties,
                sp.owner_id,
                p.principal_name owner_name,
                sp.sync_users_as_principal_id,
                sync_p.principal_name sync_users_as_name
            FROM metastore_security_provider sp
                LEFT OUTER JOIN metastore_principal p ON sp.owner_id = p.principal_id
                LEFT OUTER JOIN metastore_principal sync_p ON sp.sync_users_as_principal_id = sync_p.principal_id
            """;
    /**
     * The projection is the same as SQL_LIST, so toDetails can map rows from either query.
     */
    @Language("SQL")
    private static final String SQL_GET_BY_NAME = """
            SELECT
                sp.provider_id,
                sp.provider_name,
                sp.provider_type,
                sp.description,
                sp.properties,
                sp.owner_id,
                p.principal_name owner_name,
                sp.sync_users_as_principal_id,
                sync_p.principal_name sync_users_as_name
            FROM metastore_security_provider sp
                LEFT OUTER JOIN metastore_principal p ON sp.owner_id = p.principal_id
                LEFT OUTER JOIN metastore_principal sync_p ON sp.sync_users_as_principal_id = sync_p.principal_id
            WHERE provider_name = :provider_name
            """;
    /**
     * ON CONFLICT DO NOTHING makes an insert that would clash with a unique constraint write zero
     * rows, so createIfNotExists returns false instead of throwing.
     */
    @Language("SQL")
    private static final String SQL_CREATE = """
            INSERT INTO metastore_security_provider (
                provider_id,
                provider_name,
                provider_type,
                description,
                properties,
                owner_id,
                sync_users_as_principal_id)
            VALUES (
                :provider_id,
                :provider_name,
                :provider_type,
                :description,
                :properties,
                :owner_id,
                :sync_users_as_principal_id)
            ON CONFLICT DO NOTHING""";
    /**
     * Type and owner stay unchanged, but the sync principal is always overwritten, so binding a
     * null value writes NULL to that column.
     */
    @Language("SQL")
    private static final String SQL_UPDATE_BY_ID = """
            UPDATE metastore_security_provider
            SET
                provider_name = :provider_name,
                description = :description,
                properties = :properties,
                sync_users_as_principal_id = :sync_users_as_principal_id
            WHERE provider_id = :provider_id
            """;
    /**
     * The owner is changed only here, apart from the initial insert.
     */
    @Language("SQL")
    private static final String SQL_UPDATE_OWNER = """
            UPDATE metastore_security_provider
            SET owner_id = :owner_id
            WHERE provider_id = :provider_id
            """;

    private final JdbcAccessor accessor;
    private final PageProcessorFactory<SecurityProviderDetails> listPageProcessorFactory;

    @Inject
    public JdbcSecurityProviderStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;
        // PageSort.sort makes the forward direction descending, so pages run from the highest
        // provider_id down, using SecurityProviderDetails::id as the sort key.
        listPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(SQL_LIST, PageSort.sort(PageSort.uuidSort("provider_id", SecurityProviderDetails::id))),
                config.getStoreMaxPageSize());
    }

    /**
     * In this signature description comes before type, unlike the event listener store. Because
     * the values are bound by parameter name, only callers depend on this order.
     */
    @Override
    public boolean createIfNotExists(UUID id, String name, String description, String type, Map<String, String> properties, UUID ownerId, UUID syncUsersAsPrincipalId)
    {
        // True only when the insert wrote one row; false when a conflict blocked it.
        return accessor.execute(handle -> handle.createUpdate(SQL_CREATE)
                .bind("provider_id", id)
                .bind("provider_name", name)
                .bind("provider_type", type)
                .bind("description", description)
                .bind("properties", JdbcUtils.propertiesToString(properties))
                .bind("owner_id", ownerId)
                .bind("sync_users_as_principal_id", syncUsersAsPrincipalId)
                .execute() == 1);
    }

    @Override
    public Optional<SecurityProviderDetails> details(String name)
    {
        // findOne gives an empty Optional when no provider has this name, and Jdbi throws if
        // several rows match.
        return accessor.execute(handle -> handle.createQuery(SQL_GET_BY_NAME)
                .bind("provider_name", name)
                .map((rs, ctx) -> toDetails(rs))
                .findOne());
    }

    @Override
    public PageData<SecurityProviderDetails> list(ResultPage page, Predicate<SecurityProviderDetails> predicate)
    {
        // Uses the same row mapper as details, together with the caller's predicate and PageData's
        // constructor.
        return listPageProcessorFactory.list(accessor, page, this::toDetails, predicate, PageData::new);
    }

    @Override
    public boolean deleteIfExists(UUID id, String name)
    {
        try {
            // Returns false when no row has this provider_id.
            return accessor.execute(handle -> handle.createUpdate(SQL_DELETE_BY_ID)
                    .bind("provider_id", id)
                    .execute() == 1);
        }
        catch (Exception e) {
            // name is used only to build this in-use error for a constraint violation; every other
            // failure is rethrown unchanged.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogSecurityProviderInUseException(name);
            }
            else {
                throw e;
            }
        }
    }

    @Override
    public boolean updateIfExists(UUID id, String name, String description, Map<String, String> properties, UUID syncUsersAsPrincipalId)
    {
        try {
            // Returns false when no row has this provider_id.
            return accessor.execute(handle -> handle.createUpdate(SQL_UPDATE_BY_ID)
                    .bind("provider_id", id)
                    .bind("provider_name", name)
                    .bind("description", description)
                    .bind("properties", JdbcUtils.propertiesToString(properties))
                    .bind("sync_users_as_principal_id", syncUsersAsPrincipalId)
                    .execute() == 1);
        }
        catch (Exception e) {
            // A constraint violation during the update is reported as an already-exists error for
            // the requested name.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogSecurityProviderAlreadyExistsException(name);
            }
            else {
                throw e;
            }
        }
    }

    @Override
    public boolean updateOwner(UUID id, UUID ownerId)
    {
        // True only when the id matched exactly one row.
        return accessor.execute(handle -> handle.createUpdate(SQL_UPDATE_OWNER)
                .bind("provider_id", id)
                .bind("owner_id", ownerId)
                .execute() == 1);
    }

    private SecurityProviderDetails toDetails(ResultSet rs)
            throws SQLException
    {
        // The constructor takes description before type, matching the order of the reads here.
        // Both are Strings, so swapping them would not be caught at compile time. The owner and
        // sync names stay plain nullable strings rather than Optionals.
        return new SecurityProviderDetails(
                accessor.getUuid(rs, "provider_id"),
                rs.getString("provider_name"),
                rs.getString("description"),
                rs.getString("provider_type"),
                JdbcUtils.stringToProperties(rs.getString("properties")),
                accessor.getOptionalUuid(rs, "owner_id"),
                rs.getString("owner_name"),
                accessor.getOptionalUuid(rs, "sync_users_as_principal_id"),
                rs.getString("sync_users_as_name"));
    }
}
