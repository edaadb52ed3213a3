/*
 * Keeps principals, the role grants between them and their access tokens in SQL tables, running
 * every statement through a JdbcAccessor that hands each lambda a JDBI handle. Detail lookups
 * expand role grants recursively in SQL into one comma-separated id string, which parseRoleIds
 * turns into a set. Creating a principal with roles and granting roles each run in one
 * transaction, so any failure rolls back everything that call did. Before each grant is inserted,
 * checkRoleLoop walks the existing grants to refuse one that would close a cycle. Paged listings
 * go through the two page processor factories built in the constructor, and database constraint
 * violations come back as catalog exceptions naming the principal.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Verify;
import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.PreparedBatch;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.principal.AccessTokenInfoEx;
import ru.valvario.catalog.core.principal.PrincipalDetails;
import ru.valvario.catalog.core.principal.PrincipalInfoEx;
import ru.valvario.catalog.core.principal.PrincipalType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogPrincipalAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogPrincipalDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogPrincipalInUseException;
import ru.valvario.catalog.spi.exception.CatalogRecursiveRoleGrantException;
import ru.valvario.catalog.spi.model.AccessTokenInfo;
import ru.valvario.catalog.spi.model.AccessTokenListResponse;
import ru.valvario.catalog.spi.model.PrincipalInfo;
import ru.valvario.catalog.spi.model.RoleMemberInfo;
import ru.valvario.catalog.store.NestedStoreException;
import ru.valvario.catalog.store.PrincipalStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

/**
 * All three fields are final and set in the constructor, so the methods pass data to one another
 * only through arguments, transactions and the database.
 */
@StoreTracingInterceptor.Traceable
public class JdbcPrincipalStore
        implements PrincipalStore
{
    /**
     * With ON CONFLICT DO NOTHING, a clash on any unique constraint inserts nothing and reports
     * zero rows instead of throwing; createPrincipalIfNotExists uses that count to tell a new
     * principal from an existing one.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_CREATE = """
            INSERT INTO metastore_principal (
                principal_id,
                principal_name,
                principal_type,
                hashed_password,
                active,
                identified_with,
                properties,
                owner_id)
            VALUES (
                :principal_id,
                :principal_name,
                :principal_type,
                :hashed_password,
                :active,
                :identified_with,
                :properties,
                :owner_id)
            ON CONFLICT DO NOTHING
            """;

    /**
     * The %s is filled by String.format with fixed "column = :param" pieces joined by comma and
     * newline, so only column names enter the text and every value is bound as a named parameter.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_UPDATE_TEMPLATE = """
            UPDATE metastore_principal
            SET
                %s
            WHERE principal_id = :principal_id
            """;

    /**
     * Reports one affected row when the id exists and zero otherwise, which is how
     * updatePrincipalOwnerIfExists decides its result.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_UPDATE_OWNER = """
            UPDATE metastore_principal
            SET owner_id = :owner_id
            WHERE principal_id = :principal_id
            """;

    private static final @Language("SQL") String SQL_PRINCIPAL_DELETE = """
            DELETE FROM metastore_principal
            WHERE principal_id = :principal_id
            """;

    /**
     * Counts rows whose principal_type is 0; the query always yields exactly one row, even on an
     * empty table.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_USER_COUNT = """
            SELECT
                COUNT(*)
            FROM metastore_principal
            WHERE principal_type = 0
            """;

    /**
     * The {for-update} marker is not valid SQL as it stands; lockPrincipal passes this text
     * through accessor.forUpdate before running it.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_FOR_UPDATE = """
            SELECT
                principal_id
            FROM metastore_principal
            WHERE principal_id = :principal_id
            {for-update}
            """;

    /**
     * role_names lists only roles granted directly, not through other roles, and is null when
     * there are none. The outer joins keep a principal whose owner or security provider is
     * missing, with null names for them.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_INFO = """
            SELECT
                u.principal_id,
                u.principal_name,
                u.owner_id principal_owner_id,
                ou.principal_name principal_owner_name,
                u.principal_type,
                u.active,
                (SELECT string_agg(r.principal_name, ',') FROM metastore_role_grant rg INNER JOIN metastore_principal r ON rg.role_id = r.principal_id WHERE rg.principal_id = u.principal_id) role_names,
                u.properties,
                u.identified_with,
                sp.provider_name identified_with_name
            FROM metastore_principal u
                LEFT OUTER JOIN metastore_principal ou ON u.owner_id = ou.principal_id
                LEFT OUTER JOIN metastore_security_provider sp ON u.identified_with = sp.provider_id
            WHERE u.principal_name = :principal_name
            """;

    /**
     * This has no WHERE clause; the list query builder appends the filter conditions and the
     * paging order on u.principal_id.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_LIST = """
            SELECT
                u.principal_id,
                u.principal_name,
                u.owner_id principal_owner_id,
                ou.principal_name principal_owner_name,
                u.principal_type,
                (SELECT string_agg(r.principal_name, ',') FROM metastore_role_grant rg INNER JOIN metastore_principal r ON rg.role_id = r.principal_id WHERE rg.principal_id = u.principal_id) role_names,
                u.active,
                u.properties,
                u.identified_with,
                sp.provider_name identified_with_name
            FROM metastore_principal u
                LEFT OUTER JOIN metastore_principal ou ON u.owner_id = ou.principal_id
                LEFT OUTER JOIN metastore_security_provider sp ON u.identified_with = sp.provider_id
            """;

    private static final @Language("SQL") String SQL_PRINCIPAL_ID = """
            SELECT
                u.principal_id
            FROM metastore_principal u
            WHERE u.principal_name = :principal_name
            """;

    /**
     * The seed row is the principal's own id, so role_ids holds that id followed by every role
     * reached through grants at any depth. UNION ALL keeps repeats when a role is reachable along
     * several paths, and this recursion ends only because grantRoleInTransaction refuses grants
     * that would form a cycle.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_DETAILS_WITHOUT_PASSWORD_BY_NAME = """
            WITH RECURSIVE user_roles(role_id) AS (
                SELECT principal_id
                FROM metastore_principal
                WHERE principal_name = :principal_name
                UNION ALL
                SELECT rg.role_id
                FROM metastore_role_grant rg
                    INNER JOIN user_roles r ON rg.principal_id = r.role_id
            )
            SELECT
                u.principal_id,
                u.principal_name,
                u.owner_id principal_owner_id,
                u.principal_type,
                u.active,
                (SELECT string_agg(CAST(role_id AS VARCHAR), ',') FROM user_roles) role_ids,
                u.properties,
                u.identified_with
            FROM metastore_principal u
            WHERE u.principal_name = :principal_name
            """;

    /**
     * Same expansion as the lookup by name, keyed by principal_id instead.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_DETAILS_WITHOUT_PASSWORD_BY_ID = """
            WITH RECURSIVE user_roles(role_id) AS (
                SELECT principal_id
                FROM metastore_principal
                WHERE principal_id = :principal_id
                UNION ALL
                SELECT rg.role_id
                FROM metastore_role_grant rg
                    INNER JOIN user_roles r ON rg.principal_id = r.role_id
            )
            SELECT
                u.principal_id,
                u.principal_name,
                u.owner_id principal_owner_id,
                u.principal_type,
                u.active,
                (SELECT string_agg(CAST(role_id AS VARCHAR), ',') FROM user_roles) role_ids,
                u.properties,
                u.identified_with
            FROM metastore_principal u
            WHERE u.principal_id = :principal_id
            """;

    /**
     * Same as the by-name details query with hashed_password added; only getPrincipalDetailsByName
     * with readPassword set uses it.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_DETAILS_WITH_PASSWORD = """
            WITH RECURSIVE user_roles(role_id) AS (
                SELECT principal_id
                FROM metastore_principal
                WHERE principal_name = :principal_name
                UNION ALL
                SELECT rg.role_id
                FROM metastore_role_grant rg
                    INNER JOIN user_roles r ON rg.principal_id = r.role_id
            )
            SELECT
                u.principal_id,
                u.principal_name,
                u.owner_id principal_owner_id,
                u.principal_type,
                u.active,
                u.hashed_password,
                (SELECT string_agg(CAST(role_id AS VARCHAR), ',') FROM user_roles) role_ids,
                u.properties,
                u.identified_with
            FROM metastore_principal u
            WHERE u.principal_name = :principal_name
            """;

    /**
     * The recursion is seeded from the principal that owns the token, and the inner join returns
     * no row when the token id is unknown.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_DETAILS_BY_ACCESS_TOKEN_ID = """
            WITH RECURSIVE user_roles(role_id) AS (
                SELECT principal_id
                FROM metastore_access_token
                WHERE access_token_id = :access_token_id
                UNION ALL
                SELECT rg.role_id
                FROM metastore_role_grant rg
                    INNER JOIN user_roles r ON rg.principal_id = r.role_id
            )
            SELECT
                u.principal_id,
                u.principal_name,
                u.owner_id principal_owner_id,
                u.principal_type,
                u.active,
                t.hashed_access_token,
                (SELECT string_agg(CAST(role_id AS VARCHAR), ',') FROM user_roles) role_ids,
                u.properties,
                u.identified_with
            FROM metastore_access_token t
                INNER JOIN metastore_principal u ON t.principal_id = u.principal_id
            WHERE t.access_token_id = :access_token_id
            """;

    /**
     * The placeholder is replaced by one "?" per id before the query is built, and the ids are
     * bound by position. Each row is one direct grant edge from a principal in the set to a role.
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_ROLES = """
            SELECT
                principal_id,
                role_id
            FROM metastore_role_grant
            WHERE principal_id IN ({referenced_role_ids})
            """;

    /**
     * Unlike principal creation there is no ON CONFLICT clause, so a constraint clash throws;
     * createAccessToken turns that into a catalog exception.
     */
    private static final @Language("SQL") String SQL_ACCESS_TOKEN_CREATE = """
            INSERT INTO metastore_access_token (
                access_token_id,
                hashed_access_token,
                principal_id,
                description)
            VALUES (
                :access_token_id,
                :hashed_access_token,
                :principal_id,
                :description)
            """;

    /**
     * The parameter is on the left of the comparison, which matches the same rows as the usual
     * order.
     */
    private static final @Language("SQL") String SQL_ACCESS_TOKEN_DELETE = """
            DELETE FROM metastore_access_token
            WHERE :access_token_id = access_token_id
            """;

    /**
     * Paged by the access token factory, which sorts on at.access_token_id; the inner join leaves
     * out tokens without a matching principal.
     */
    private static final @Language("SQL") String SQL_ACCESS_TOKEN_LIST = """
            SELECT
                at.access_token_id,
                u.principal_id,
                u.owner_id principal_owner_id,
                u.principal_name,
                at.description
            FROM metastore_access_token at
                INNER JOIN metastore_principal u ON at.principal_id = u.principal_id
            """;

    private static final @Language("SQL") String SQL_ACCESS_TOKEN_ID_LIST = """
            SELECT
                access_token_id
            FROM metastore_access_token
            WHERE principal_id = :principal_id
            """;

    /**
     * Rows with principal_type 1 are the ones listRoles reports as roles.
     */
    private static final @Language("SQL") String SQL_ROLE_LIST = """
            SELECT
                principal_id,
                principal_name
            FROM metastore_principal
            WHERE principal_type = 1
            """;

    /**
     * Starts from the named roles and follows grants upward, so role_id holds each named role and
     * every role granted to it, directly or through other roles. Names of users are not matched.
     */
    private static final @Language("SQL") String SQL_ROLES_RECURSIVE = """
            WITH RECURSIVE resolved_roles(role_id) AS (
                SELECT principal_id
                FROM metastore_principal
                WHERE principal_type = 1 AND principal_name IN (<role_names>)
                UNION ALL
                SELECT rg.role_id
                FROM metastore_role_grant rg
                    INNER JOIN resolved_roles r ON rg.principal_id = r.role_id
            )
            SELECT role_id
            FROM resolved_roles
            """;

    /**
     * Filled the same way as SQL_PRINCIPAL_ROLES; an id with no matching row simply returns
     * nothing, which buildRoleChain shows as "<dropped>".
     */
    private static final @Language("SQL") String SQL_PRINCIPAL_NAMES = """
            SELECT
                principal_id,
                principal_name
            FROM metastore_principal
            WHERE principal_id IN ({referenced_role_ids})
            """;

    /**
     * Granting a role the principal already holds inserts nothing and reports zero rows, so
     * grantRoles returns false for a pure repeat.
     */
    private static final @Language("SQL") String SQL_ROLE_GRANT = """
            INSERT INTO metastore_role_grant (
                principal_id,
                role_id)
            VALUES (
                :principal_id,
                :role_id)
            ON CONFLICT DO NOTHING
            """;

    private static final @Language("SQL") String SQL_ROLE_REVOKE = """
            DELETE FROM metastore_role_grant
            WHERE principal_id = :principal_id AND role_id = :role_id
            """;

    /**
     * The public role has no grant rows; its members are taken to be every principal except the
     * role itself, sorted by name.
     */
    private static final @Language("SQL") String SQL_PUBLIC_ROLE_MEMBERS = """
            SELECT
                p.principal_name
            FROM metastore_principal p
            WHERE p.principal_id != :role_id
            ORDER BY p.principal_name
            """;

    /**
     * Only direct members are returned, not principals that reach the role through other roles.
     */
    private static final @Language("SQL") String SQL_ROLE_MEMBERS = """
            SELECT
                p.principal_name
            FROM metastore_role_grant g
                INNER JOIN metastore_principal p ON g.principal_id = p.principal_id
            WHERE g.role_id = :role_id
            ORDER BY p.principal_name
            """;

    /**
     * Runs statements and converts database values and errors; every query in this class goes
     * through it.
     */
    private final JdbcAccessor accessor;
    /**
     * Pages principals sorted on u.principal_id.
     */
    private final PageProcessorFactory<PrincipalInfoEx> principalListPageProcessorFactory;
    /**
     * Pages access tokens sorted on at.access_token_id.
     */
    private final PageProcessorFactory<AccessTokenInfoEx> accessTokenListPageProcessorFactory;

    /**
     * Both page processor factories share the store's maximum page size from config and are built
     * once here.
     */
    @Inject
    public JdbcPrincipalStore(
            JdbcAccessor accessor,
            CatalogStoreConfig config)
    {
        this.accessor = accessor;
        var maxPageSize = config.getStoreMaxPageSize();

        this.principalListPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_PRINCIPAL_LIST,
                        PageSort.sort(PageSort.uuidSort("u.principal_id", PrincipalInfoEx::id))),
                maxPageSize);

        this.accessTokenListPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_ACCESS_TOKEN_LIST,
                        PageSort.sort(PageSort.varcharSort("at.access_token_id", info -> info.info().getAccessTokenId()))),
                maxPageSize);
    }

    /**
     * The insert and every role grant share one transaction, so a grant that would form a cycle
     * throws and undoes the insert too. If the insert conflicts with an existing row, no grants
     * are tried and the result is empty.
     */
    @Override
    public Optional<UUID> createPrincipalIfNotExists(
            String principalName,
            PrincipalType principalType,
            String hashedPassword,
            Map<UUID, String> roles,
            boolean active,
            UUID identifiedWith,
            Map<String, String> properties,
            UUID ownerId)
    {
        // The id is chosen before the transaction so the same value is bound in the insert, passed
        // to each grant and returned.
        UUID principalId = UUID.randomUUID();

        return accessor.execute(handle -> handle.inTransaction(txHandle -> {
            // One affected row means the insert happened; zero means ON CONFLICT skipped it.
            boolean created = txHandle.createUpdate(SQL_PRINCIPAL_CREATE)
                    .bind("principal_id", principalId)
                    .bind("principal_name", principalName)
                    .bind("principal_type", principalType.getValue())
                    .bind("hashed_password", hashedPassword)
                    .bind("active", (short) (active ? 1 : 0))
                    .bind("identified_with", identifiedWith)
                    .bind("properties", JdbcUtils.propertiesToString(properties))
                    .bind("owner_id", ownerId)
                    .execute() == 1;

            if (created) {
                for (var role : roles.entrySet()) {
                    grantRoleInTransaction(
                            txHandle,
                            principalName,
                            principalId,
                            role.getKey(),
                            role.getValue());
                }
            }

            // The explicit type argument lets both branches of the conditional agree on
            // Optional<UUID>.
            return created ? Optional.of(principalId) : Optional.<UUID>empty();
        }));
    }

    /**
     * Every call rewrites name, active flag, provider and properties; the stored password hash
     * changes only when newHashedPassword is present, so an empty Optional keeps it. It returns
     * false when no row has principalId.
     */
    @Override
    public boolean updatePrincipalIfExists(
            UUID principalId,
            String newPrincipalName,
            boolean newActive,
            UUID newIdentifiedWith,
            Map<String, String> newProperties,
            Optional<String> newHashedPassword)
    {
        StringJoiner sqlJoiner = new StringJoiner(",\n");

        sqlJoiner.add("principal_name = :principal_name");
        sqlJoiner.add("active = :active");
        sqlJoiner.add("identified_with = :identified_with");
        sqlJoiner.add("properties = :properties");

        // The assignment and its binding are added under the same condition, so the SQL never
        // names a parameter that goes unbound.
        if (newHashedPassword.isPresent()) {
            sqlJoiner.add("hashed_password = :hashed_password");
        }

        // With a new password the SET clause has five assignments, the last being hashed_password;
        // without one it has four.
        String sql = String.format(SQL_PRINCIPAL_UPDATE_TEMPLATE, sqlJoiner);

        try {
            return accessor.execute(handle -> {
                var update = handle.createUpdate(sql);

                update.bind("principal_id", principalId);
                update.bind("principal_name", newPrincipalName);
                // active is stored as a short, 1 for true and 0 for false, the same encoding
                // listPrincipals filters on.
                update.bind("active", (short) (newActive ? 1 : 0));
                update.bind("identified_with", newIdentifiedWith);
                update.bind("properties", JdbcUtils.propertiesToString(newProperties));

                if (newHashedPassword.isPresent()) {
                    update.bind("hashed_password", newHashedPassword.get());
                }

                return update.execute() == 1;
            });
        }
        catch (Exception e) {
            // Any constraint violation here is reported as CatalogPrincipalAlreadyExistsException
            // for the new name; other errors are rethrown unchanged.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogPrincipalAlreadyExistsException(newPrincipalName);
            }

            throw e;
        }
    }

    @Override
    public boolean updatePrincipalOwnerIfExists(
            UUID principalId,
            UUID newOwnerId)
    {
        return accessor.execute(handle ->
                handle.createUpdate(SQL_PRINCIPAL_UPDATE_OWNER)
                        .bind("principal_id", principalId)
                        .bind("owner_id", newOwnerId)
                        .execute() == 1);
    }

    /**
     * principalName is used only in the exception message; the row is deleted by id, and a result
     * of false means no row had that id.
     */
    @Override
    public boolean deletePrincipalIfExists(
            UUID principalId,
            String principalName)
    {
        try {
            return accessor.execute(handle ->
                    handle.createUpdate(SQL_PRINCIPAL_DELETE)
                            .bind("principal_id", principalId)
                            .execute() == 1);
        }
        catch (Throwable e) {
            // A constraint violation on delete is reported as CatalogPrincipalInUseException;
            // anything else is rethrown as is.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogPrincipalInUseException(principalName);
            }

            throw e;
        }
    }

    @Override
    public Optional<UUID> getPrincipalIdByName(String principalName)
    {
        // findOne gives an empty Optional when no principal has this name.
        return accessor.execute(handle ->
                handle.createQuery(SQL_PRINCIPAL_ID)
                        .bind("principal_name", principalName)
                        .map((rs, ctx) -> accessor.getUuid(rs, "principal_id"))
                        .findOne());
    }

    @Override
    public Optional<PrincipalDetails> getPrincipalDetailsByName(String principalName, boolean readPassword)
    {
        // Only this branch selects hashed_password; the other query leaves the password out of the
        // result entirely.
        if (readPassword) {
            return accessor.execute(handle -> handle.createQuery(SQL_PRINCIPAL_DETAILS_WITH_PASSWORD)
                    .bind("principal_name", principalName)
                    .map((rs, ctx) -> toDetails(rs, true))
                    .findOne());
        }

        return accessor.execute(handle -> handle.createQuery(SQL_PRINCIPAL_DETAILS_WITHOUT_PASSWORD_BY_NAME)
                .bind("principal_name", principalName)
                .map((rs, ctx) -> toDetails(rs, false))
                .findOne());
    }

    @Override
    public Optional<PrincipalDetails> getPrincipalDetailsById(UUID principalId)
    {
        return accessor.execute(handle -> handle.createQuery(SQL_PRINCIPAL_DETAILS_WITHOUT_PASSWORD_BY_ID)
                .bind("principal_id", principalId)
                .map((rs, ctx) -> toDetails(rs, false))
                .findOne());
    }

    @Override
    public Optional<PrincipalDetails> getPrincipalDetailsByAccessTokenId(String accessTokenId)
    {
        // The token's hash fills the password slot of PrincipalDetails, and role_ids includes the
        // token owner's own id followed by its roles.
        return accessor.execute(handle -> handle.createQuery(SQL_PRINCIPAL_DETAILS_BY_ACCESS_TOKEN_ID)
                .bind("access_token_id", accessTokenId)
                .map((rs, ctx) -> new PrincipalDetails(
                        accessor.getUuid(rs, "principal_id"),
                        rs.getString("principal_name"),
                        accessor.getOptionalUuid(rs, "principal_owner_id"),
                        principalTypeFromShort(rs.getShort("principal_type")),
                        rs.getShort("active") == 1,
                        Optional.of(rs.getString("hashed_access_token")),
                        parseRoleIds(rs.getString("role_ids")),
                        JdbcUtils.stringToProperties(rs.getString("properties")),
                        accessor.getOptionalUuid(rs, "identified_with")))
                .findOne());
    }

    private static PrincipalType principalTypeFromShort(short value)
    {
        // The stored principal_type short is mapped by PrincipalType.resolveFromShort.
        return PrincipalType.resolveFromShort(value);
    }

    private static PrincipalType principalTypeFromString(String principalType)
    {
        // A name that PrincipalType does not recognise throws IllegalArgumentException rather than
        // returning empty.
        return PrincipalType.resolveFromString(principalType).orElseThrow(
                () -> new IllegalArgumentException("Unsupported principal type: " + principalType));
    }

    /**
     * Turns the comma-separated role_ids column into a set, so ids reached along several grant
     * paths appear once; for example "a,b,a", written with full UUIDs, gives two entries. A null
     * column gives an empty set, and a token that is not a UUID makes UUID.fromString throw
     * IllegalArgumentException.
     */
    private static Set<UUID> parseRoleIds(String value)
    {
        if (value == null) {
            return Set.of();
        }

        List<String> tokens = Splitter.on(',').splitToList(value);
        Set<UUID> result = HashSet.newHashSet(tokens.size());
        for (String token : tokens) {
            result.add(UUID.fromString(token));
        }

        return result;
    }

    @Override
    public Optional<PrincipalInfoEx> getPrincipal(String principalName)
    {
        // Returns empty when no principal has the name; the principal type is reported by caption,
        // not number.
        return accessor.execute(handle -> {
            return handle.createQuery(SQL_PRINCIPAL_INFO)
                    .bind("principal_name", principalName)
                    .map((rs, ctx) -> toPrincipalInfo(rs))
                    .findOne();
        });
    }

    /**
     * Each filter becomes an equality condition for the list query builder; with no filters an
     * empty immutable list is passed. An unsupported principalType string throws before any query
     * runs.
     */
    @Override
    public PageData<PrincipalInfoEx> listPrincipals(
            Optional<String> principalType,
            Optional<Boolean> active,
            ResultPage page,
            Predicate<PrincipalInfoEx> predicate)
    {
        List<QueryCondition> conditions;

        if (principalType.isEmpty() && active.isEmpty()) {
            conditions = List.of();
        }
        else {
            conditions = new ArrayList<>(2);
            if (principalType.isPresent()) {
                // The type string is turned into the stored numeric value, so a caller filters by
                // name while the database compares numbers.
                conditions.add(QueryCondition.eq(
                        "u.principal_type",
                        principalTypeFromString(principalType.get()).getValue(),
                        "principal_type"));
            }

            if (active.isPresent()) {
                conditions.add(QueryCondition.eq(
                        "u.active",
                        active.get() ? (short) 1 : (short) 0,
                        "active"));
            }
        }

        // Paging, the sort on u.principal_id and applying predicate are left to the factory; this
        // method supplies only the WHERE conditions, the row mapper and PageData::new to build the
        // result.
        return principalListPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                this::toPrincipalInfo,
                predicate,
                PageData::new);
    }

    /**
     * Maps one row of SQL_PRINCIPAL_INFO or SQL_PRINCIPAL_LIST; both queries expose the same
     * column names, so one mapper serves getPrincipal and listPrincipals.
     */
    private PrincipalInfoEx toPrincipalInfo(ResultSet rs)
            throws SQLException
    {
        var id = accessor.getUuid(rs, "principal_id");
        var name = rs.getString("principal_name");
        var ownerId = accessor.getOptionalUuid(rs, "principal_owner_id");
        var info = new PrincipalInfo(
                name,
                principalTypeFromShort(rs.getShort("principal_type")).getCaption(),
                rs.getString("principal_owner_name"),
                rs.getShort("active") == 1,
                rs.getString("identified_with_name"),
                parseRoleNames(rs.getString("role_names"), "builtin.public".equalsIgnoreCase(name)),
                JdbcUtils.stringToProperties(rs.getString("properties")));

        return new PrincipalInfoEx(id, ownerId, info);
    }

    /**
     * Maps a row of SQL_ACCESS_TOKEN_LIST; the principal and owner ids travel beside the info so
     * the predicate can check them.
     */
    private AccessTokenInfoEx toAccessTokenInfo(ResultSet rs)
            throws SQLException
    {
        var id = accessor.getUuid(rs, "principal_id");
        var ownerId = accessor.getOptionalUuid(rs, "principal_owner_id");
        var info = new AccessTokenInfo(
                rs.getString("access_token_id"),
                rs.getString("principal_name"),
                rs.getString("description"));

        return new AccessTokenInfoEx(id, ownerId, info);
    }

    /**
     * Example: "admin,dev" for a non-public principal gives {admin, dev, builtin.public}; null
     * gives {builtin.public}, or an empty set when isPublic. The set also folds repeated names.
     */
    private static Set<String> parseRoleNames(String value, boolean isPublic)
    {
        if (value == null) {
            return isPublic ? Set.of() : Set.of("builtin.public");
        }

        String[] tokens = value.split(",");
        Set<String> res = new HashSet<>(Arrays.asList(tokens));

        if (!isPublic) {
            res.add("builtin.public");
        }

        return res;
    }

    @Override
    public long countUserPrincipals()
    {
        // one() expects exactly one row, which COUNT(*) always returns.
        return accessor.execute(
                handle -> handle.createQuery(SQL_PRINCIPAL_USER_COUNT)
                        .map((rs, ctx) -> rs.getLong(1))
                        .one());
    }

    /**
     * Only the hash of the token is stored; accessTokenId is the key the other token methods use.
     */
    @Override
    public void createAccessToken(
            UUID principalId,
            String principalName,
            String accessTokenId,
            String hashAccessToken,
            String description)
    {
        try {
            accessor.useHandle(handle -> {
                handle.createUpdate(SQL_ACCESS_TOKEN_CREATE)
                        .bind("access_token_id", accessTokenId)
                        .bind("hashed_access_token", hashAccessToken)
                        .bind("principal_id", principalId)
                        .bind("description", description)
                        .execute();
            });
        }
        catch (Exception e) {
            // Any constraint violation on insert is reported as
            // CatalogPrincipalDoesNotExistException for principalName; other errors are rethrown.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogPrincipalDoesNotExistException(principalName);
            }

            throw e;
        }
    }

    @Override
    public boolean deleteAccessTokenIfExists(String accessTokenId)
    {
        // Returns true only when a row with that token id was removed.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_ACCESS_TOKEN_DELETE)
                        .bind("access_token_id", accessTokenId)
                        .execute() == 1);
    }

    @Override
    public AccessTokenListResponse listAccessTokens(
            ResultPage page,
            Optional<UUID> principalId,
            Predicate<AccessTokenInfoEx> predicate)
    {
        // With no principal filter every token is listed, subject to the predicate.
        List<QueryCondition> conditions = principalId.isPresent()
                ? List.of(QueryCondition.eq("at.principal_id", principalId, "principal_id"))
                : List.of();

        return accessTokenListPageProcessorFactory.list(
                accessor,
                page,
                (pageProcessor, handle) -> pageProcessor.createQuery(handle, conditions),
                this::toAccessTokenInfo,
                predicate,
                (items, nextPageToken, prevPageToken) -> new AccessTokenListResponse(
                        items.stream().map(AccessTokenInfoEx::info).toList(),
                        nextPageToken,
                        prevPageToken));
    }

    @Override
    public List<String> listAccessTokenIds(UUID principalId)
    {
        // Unpaged and unsorted; returns an empty list when the principal has no tokens.
        return accessor.execute(
                handle ->
                        handle.createQuery(SQL_ACCESS_TOKEN_ID_LIST)
                                .bind("principal_id", principalId)
                                .map((rs, ctx) -> rs.getString("access_token_id"))
                                .list());
    }

    @Override
    public Map<String, UUID> listRoles()
    {
        List<RoleIdAndName> roles = accessor.execute(handle ->
                handle.createQuery(SQL_ROLE_LIST)
                        .map((rs, ctx) -> new RoleIdAndName(
                                accessor.getUuid(rs, "principal_id"),
                                rs.getString("principal_name")))
                        .list());

        // Keys are role names; if two rows share a name, the later row in query order wins.
        Map<String, UUID> res = HashMap.newHashMap(roles.size());
        for (RoleIdAndName role : roles) {
            res.put(role.name(), role.id());
        }

        return res;
    }

    @Override
    public Set<UUID> resolveRolesRecursively(Collection<String> roleNames)
    {
        // A role reached along several grant paths comes back more than once; the set folds the
        // repeats.
        return accessor.execute(handle ->
                handle.createQuery(SQL_ROLES_RECURSIVE)
                        .bindList("role_names", List.copyOf(roleNames))
                        .map((rs, ctx) -> accessor.getUuid(rs, "role_id"))
                        .collect(Collectors.toSet()));
    }

    /**
     * Returns true when at least one grant inserted a new row; a principal that does not exist
     * throws, and a grant that would form a cycle throws and rolls back every grant made in this
     * call.
     */
    @Override
    public boolean grantRoles(UUID principalId, String principalName, Map<UUID, String> roles)
    {
        return accessor.execute(handle ->
                handle.inTransaction(txHandle -> {
                    // The row lock is taken before any loop check, so concurrent grantRoles calls
                    // on the same principal wait for each other instead of checking against grants
                    // that are about to change.
                    lockPrincipal(txHandle, principalName, principalId);

                    boolean updated = false;
                    for (var entry : roles.entrySet()) {
                        // Every entry is tried even after one succeeds, since the call is not
                        // short-circuited by the flag.
                        if (grantRoleInTransaction(txHandle, principalName, principalId, entry.getKey(), entry.getValue())) {
                            updated = true;
                        }
                    }

                    return updated;
                }));
    }

    /**
     * Checks for a cycle, then inserts one grant of roleId to principalId; it returns true only
     * when a new row was inserted.
     */
    private boolean grantRoleInTransaction(
            Handle txHandle,
            String principalName,
            UUID principalId,
            UUID roleId,
            String roleName)
    {
        // The loop check and the insert must share one transaction, so the grants seen by the
        // check are the same ones the insert adds to.
        Verify.verify(txHandle.isInTransaction());

        Optional<List<String>> loop = checkRoleLoop(txHandle, principalName, principalId, roleId);

        if (loop.isPresent()) {
            // The catalog exception is wrapped in NestedStoreException, which the caller must
            // unwrap to see the recursive grant error.
            throw new NestedStoreException(
                    new CatalogRecursiveRoleGrantException(
                            principalName,
                            roleName,
                            loop.get()));
        }

        return txHandle.createUpdate(SQL_ROLE_GRANT)
                .bind("principal_id", principalId)
                .bind("role_id", roleId)
                .execute() == 1;
    }

    /**
     * Walks breadth-first from roleId through the roles it has been granted, one query per level.
     * If principalId is reached, granting roleId would close a cycle, and the named chain is
     * returned; otherwise it returns empty. allRoleIds stops any role from being queried twice, so
     * the walk ends even if grants already form a loop elsewhere.
     */
    private Optional<List<String>> checkRoleLoop(
            Handle txHandle,
            String principalName,
            UUID principalId,
            UUID roleId)
    {
        Verify.verify(txHandle.isInTransaction());

        if (principalId.equals(roleId)) {
            // Granting a principal to itself is reported as the two-item chain [name, name]
            // without any query.
            return Optional.of(List.of(principalName, principalName));
        }

        List<RoleLink> links = new ArrayList<>();
        Set<UUID> allRoleIds = new HashSet<>();
        allRoleIds.add(roleId);

        Set<UUID> roleIdsToCheck = Set.of(roleId);
        Set<UUID> newRoleIdsToCheck;
        while (!roleIdsToCheck.isEmpty()) {
            // One "?" per id, for example "?, ?, ?" for three roles; all placeholders look the
            // same, so binding in set order fills them correctly.
            String sql = SQL_PRINCIPAL_ROLES.replace(
                    "{referenced_role_ids}",
                    roleIdsToCheck.stream().map(r -> "?").collect(Collectors.joining(", ")));

            var query = txHandle.createQuery(sql);
            int i = 0;
            for (var id : roleIdsToCheck) {
                query.bind(i++, id);
            }

            List<RoleLink> newLinks = query
                    .map((rs, ctx) -> new RoleLink(accessor.getUuid(rs, "principal_id"), accessor.getUuid(rs, "role_id")))
                    .list();
            newRoleIdsToCheck = new HashSet<>();
            for (RoleLink link : newLinks) {
                // Each edge is kept before the match test, so the list already holds the final
                // edge into principalId when buildRoleChain runs.
                links.add(link);

                // Example: granting role A to P where A holds B and B holds P; level one finds A
                // to B, level two finds B to P and stops here.
                if (principalId.equals(link.toId())) {
                    return Optional.of(buildRoleChain(txHandle, principalId, roleId, links));
                }

                // add returns false for a role already seen, so it is not queued again.
                if (allRoleIds.add(link.toId())) {
                    newRoleIdsToCheck.add(link.toId());
                }
            }

            roleIdsToCheck = newRoleIdsToCheck;
        }

        return Optional.empty();
    }

    /**
     * Builds a grant graph from the recorded edges, finds a path from roleId to principalId, and
     * looks up all names on it in one query. Example: path [A, B, P] becomes [a, b, p, a].
     */
    private List<String> buildRoleChain(
            Handle txHandle,
            UUID principalId,
            UUID roleId,
            List<RoleLink> links)
    {
        Map<UUID, Set<UUID>> roleGraph = new HashMap<>();
        for (RoleLink entry : links) {
            roleGraph.computeIfAbsent(entry.fromId(), k -> new HashSet<>()).add(entry.toId());
        }

        List<UUID> roleChain = buildRoleIdChain(roleGraph, roleId, principalId);

        String sql = SQL_PRINCIPAL_NAMES.replace(
                "{referenced_role_ids}",
                roleChain.stream().map(id -> "?").collect(Collectors.joining(", ")));

        var query = txHandle.createQuery(sql);
        for (int i = 0; i < roleChain.size(); i++) {
            query.bind(i, roleChain.get(i));
        }

        List<RoleWithName> roleNames = query
                .map((rs, ctx) -> new RoleWithName(accessor.getUuid(rs, "principal_id"), rs.getString("principal_name")))
                .list();

        Map<UUID, String> roleIdToName = HashMap.newHashMap(roleNames.size());
        for (RoleWithName entry : roleNames) {
            roleIdToName.put(entry.id(), entry.name());
        }

        // One extra slot is reserved for the repeated first name added at the end.
        List<String> res = new ArrayList<>(roleChain.size() + 1);

        for (UUID currentRoleId : roleChain) {
            var currentRoleName = roleIdToName.get(currentRoleId);
            // An id whose row is gone returns no name, and "<dropped>" stands in for it in the
            // chain.
            if (currentRoleName == null) {
                currentRoleName = "<dropped>";
            }
            res.add(currentRoleName);
        }

        // Repeating the first name shows the chain closing back on where it began.
        res.add(res.get(0));

        return res;
    }

    /*
     Build ID chain from "startRoleId" to "endRoleId" using role dependency graph.
     Chain is stable (start from "startRoleId") to reflect the path to cycle.
     Algorithm: Simple DFS search with no optimisations.
     */
    private List<UUID> buildRoleIdChain(
            Map<UUID, Set<UUID>> graph,
            UUID startRoleId,
            UUID endRoleId)
    {
        List<UUID> res = new ArrayList<>();
        buildRoleIdChain(graph, startRoleId, endRoleId, new ArrayList<>(), res);

        // checkRoleLoop calls this only after recording an edge into principalId, and each
        // recorded edge starts at a role reached from roleId, so a path exists; an empty result
        // would fail this check.
        Verify.verify(!res.isEmpty());
        return res;
    }

    /**
     * Depth-first search in which rolesSoFar holds the current path and res receives the first
     * full path found.
     */
    private void buildRoleIdChain(
            Map<UUID, Set<UUID>> graph,
            UUID roleId,
            UUID endRoleId,
            List<UUID> rolesSoFar,
            List<UUID> res)
    {
        // Once a chain is found, every pending call returns at once, so only the first path is
        // kept.
        if (!res.isEmpty()) {
            // we only need one chain
            return;
        }

        rolesSoFar.add(roleId);
        try {
            if (roleId.equals(endRoleId)) {
                // found
                res.addAll(rolesSoFar);
                return;
            }

            for (UUID childRoleId : graph.getOrDefault(roleId, Set.of())) {
                buildRoleIdChain(graph, childRoleId, endRoleId, rolesSoFar, res);
            }
        }
        finally {
            // The finally block pops this role whether the call found the end or not, so
            // rolesSoFar always matches the recursion depth after a return.
            rolesSoFar.removeLast();
        }
    }

    /**
     * Must run in a transaction so the row lock from the for-update query lasts until commit; a
     * missing row throws CatalogPrincipalDoesNotExistException.
     */
    private void lockPrincipal(Handle txHandle, String principalName, UUID principalId)
    {
        Verify.verify(txHandle.isInTransaction());

        boolean present = txHandle.createQuery(accessor.forUpdate(SQL_PRINCIPAL_FOR_UPDATE))
                .bind("principal_id", principalId)
                .map((rs, ctx) -> accessor.getUuid(rs, "principal_id"))
                .findOne()
                .isPresent();

        if (!present) {
            throw new CatalogPrincipalDoesNotExistException(principalName);
        }
    }

    @Override
    public boolean revokeRoles(UUID principalId, Set<UUID> roleIds)
    {
        // Each role id becomes one set of bindings in a single batch, and the result is true when
        // any statement deleted a row; ids the principal never held delete nothing.
        return accessor.execute(handle -> {
            PreparedBatch batch = handle.prepareBatch(SQL_ROLE_REVOKE);

            for (UUID roleId : roleIds) {
                batch.bind("principal_id", principalId)
                        .bind("role_id", roleId)
                        .add();
            }

            int[] results = batch.execute();
            return Arrays.stream(results).anyMatch(value -> value > 0);
        });
    }

    @Override
    public List<RoleMemberInfo> roleMembers(UUID roleId, boolean isPublic)
    {
        // The public role has no grant rows, so a different query lists everyone except the role
        // itself.
        String sql = isPublic ? SQL_PUBLIC_ROLE_MEMBERS : SQL_ROLE_MEMBERS;

        return accessor.execute(handle -> handle.createQuery(sql)
                .bind("role_id", roleId)
                .map((rs, ctx) -> new RoleMemberInfo(rs.getString("principal_name")))
                .list());
    }

    /**
     * Maps rows of the three details queries; when withPassword is false, hashed_password is not
     * read, because only the with-password query selects that column.
     */
    private PrincipalDetails toDetails(ResultSet rs, boolean withPassword)
            throws SQLException
    {
        return new PrincipalDetails(
                accessor.getUuid(rs, "principal_id"),
                rs.getString("principal_name"),
                accessor.getOptionalUuid(rs, "principal_owner_id"),
                principalTypeFromShort(rs.getShort("principal_type")),
                rs.getShort("active") == 1,
                withPassword ? Optional.ofNullable(rs.getString("hashed_password")) : Optional.empty(),
                parseRoleIds(rs.getString("role_ids")),
                JdbcUtils.stringToProperties(rs.getString("properties")),
                accessor.getOptionalUuid(rs, "identified_with"));
    }

    /**
     * One grant edge: fromId holds the grant and toId is the role it receives.
     */
    private record RoleLink(UUID fromId, UUID toId) {}
}
