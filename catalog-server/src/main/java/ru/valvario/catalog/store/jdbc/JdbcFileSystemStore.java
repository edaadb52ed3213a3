/*
 * Persists file system records in the metastore_file_system table through JdbcAccessor, with one
 * statement per call. Create, update, owner change and delete return true only when exactly one
 * row changed. Constraint violations on update and delete become catalog exceptions. Reads join
 * metastore_principal for the owner and map each row through toFileSystemDetails. Paging goes
 * through a PageProcessorFactory built in the constructor, and fileSystemAllDetails loads every
 * row without a limit.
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

import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.core.filesystem.FileSystemDetails;
import ru.valvario.catalog.plugin.ExtensionPropertyClassifier;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogFileSystemAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogFileSystemInUseException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.model.FileSystemListResponse;
import ru.valvario.catalog.store.FileSystemStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

@StoreTracingInterceptor.Traceable
public class JdbcFileSystemStore
        implements FileSystemStore
{
    /**
     * ON CONFLICT DO NOTHING makes a key clash affect zero rows instead of raising an error, so
     * createFileSystemIfNotExists returns false rather than throwing.
     */
    @Language("SQL")
    private static final String SQL_FILE_SYSTEM_CREATE =
            """
                    INSERT INTO metastore_file_system (
                        file_system_id,
                        file_system_name,
                        file_system_type,
                        owner_id,
                        description,
                        properties)
                    VALUES (
                        :file_system_id,
                        :file_system_name,
                        :file_system_type,
                        :owner_id,
                        :description,
                        :properties)
                    ON CONFLICT DO NOTHING""";

    /**
     * Rewrites name, description and properties only. The stored type and owner are left as they
     * are.
     */
    @Language("SQL")
    private static final String SQL_FILE_SYSTEM_UPDATE =
        """
                UPDATE metastore_file_system
                SET
                    file_system_name = :file_system_name,
                    description = :description,
                    properties = :properties
                WHERE file_system_id = :file_system_id
                """;

    @Language("SQL")
    private static final String SQL_FILE_SYSTEM_UPDATE_OWNER =
        """
                UPDATE metastore_file_system
                SET owner_id = :owner_id
                WHERE file_system_id = :file_system_id
                """;

    /**
     * Deletes by id only. The name passed to deleteFileSystemIfExists is used only to build the
     * in-use exception.
     */
    @Language("SQL")
    private static final String SQL_FILE_SYSTEM_DELETE =
        """
                DELETE FROM metastore_file_system
                WHERE file_system_id = :file_system_id
                """;

    /**
     * owner_id here comes from the joined principal row, not from the file system row, so it is
     * null whenever the stored owner has no matching principal as well as when the owner is unset.
     */
    @Language("SQL")
    private static final String SQL_FILE_SYSTEM_DETAILS =
            """
                    SELECT
                        fs.file_system_id,
                        fs.file_system_name,
                        fs.file_system_type,
                        fs.description,
                        fs.properties,
                        p.principal_id owner_id,
                        p.principal_name owner_name
                    FROM metastore_file_system fs
                        LEFT OUTER JOIN metastore_principal p ON fs.owner_id = p.principal_id
                    WHERE fs.file_system_name = :file_system_name
                    """;

    /**
     * Same columns and join as the name lookup without the WHERE clause, and no ORDER BY, so
     * fileSystemAllDetails returns rows in whatever order the database produces.
     */
    @Language("SQL")
    private static final String SQL_FILE_SYSTEM_DETAILS_ALL =
            """
                    SELECT
                        fs.file_system_id,
                        fs.file_system_name,
                        fs.file_system_type,
                        fs.description,
                        fs.properties,
                        p.principal_id owner_id,
                        p.principal_name owner_name
                    FROM metastore_file_system fs
                        LEFT OUTER JOIN metastore_principal p ON fs.owner_id = p.principal_id
                    """;

    /**
     * Left without WHERE or ORDER BY because ListQueryBuilder receives it together with the
     * file_system_id sort and builds the paged query from it.
     */
    @Language("SQL")
    private static final String SQL_FILE_SYSTEM_LIST =
            """
                    SELECT
                        fs.file_system_id,
                        fs.file_system_name,
                        fs.file_system_type,
                        fs.description,
                        fs.properties,
                        p.principal_id owner_id,
                        p.principal_name owner_name
                    FROM metastore_file_system fs
                        LEFT OUTER JOIN metastore_principal p ON fs.owner_id = p.principal_id
                    """;

    private final JdbcAccessor accessor;
    /**
     * Built once with the file_system_id UUID sort and the configured maximum page size, then
     * shared by all listFileSystems calls.
     */
    private final PageProcessorFactory<FileSystemDetails> fileSystemListPageProcessorFactory;

    @Inject
    public JdbcFileSystemStore(JdbcAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;
        int maxPageSize = config.getStoreMaxPageSize();
        this.fileSystemListPageProcessorFactory = new PageProcessorFactory<>(
                ListQueryBuilder.createQueryBuilder(
                        SQL_FILE_SYSTEM_LIST,
                        PageSort.sort(
                                PageSort.uuidSort("file_system_id", FileSystemDetails::id))),
                maxPageSize);
    }

    @Override
    public boolean createFileSystemIfNotExists(
            UUID id,
            UUID ownerId,
            String name,
            String description,
            CatalogFileSystemType fileSystemType,
            Map<String, String> properties)
    {
        // The type is stored by its enum name, which toFileSystemDetails resolves back through
        // CatalogUtils.resolveFileSystemType, and properties are packed into one string column. An
        // update count of 1 means inserted, and 0 means the conflict clause skipped the row.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_FILE_SYSTEM_CREATE)
                        .bind("file_system_id", id)
                        .bind("file_system_name", name)
                        .bind("file_system_type", fileSystemType.name())
                        .bind("owner_id", ownerId)
                        .bind("description", description)
                        .bind("properties", JdbcUtils.propertiesToString(properties))
                        .execute() == 1);
    }

    @Override
    public boolean updateFileSystemIfExists(
            UUID id,
            String name,
            String description,
            Map<String, String> properties)
    {
        try {
            // Returns false when the id matches no row. Every listed column is overwritten, so
            // callers must supply current values for anything they mean to keep.
            return accessor.execute(handle ->
                    handle.createUpdate(SQL_FILE_SYSTEM_UPDATE)
                            .bind("file_system_id", id)
                            .bind("file_system_name", name)
                            .bind("description", description)
                            .bind("properties", JdbcUtils.propertiesToString(properties))
                            .execute() == 1);
        } catch (Exception e) {
            // Any constraint violation from the update is reported as
            // CatalogFileSystemAlreadyExistsException for the requested name, and any other
            // exception is rethrown unchanged.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogFileSystemAlreadyExistsException(name);
            }
            throw e;
        }
    }

    @Override
    public boolean updateOwner(UUID id, UUID ownerId)
    {
        // Changes only owner_id and returns false when no row has this id.
        return accessor.execute(handle ->
                handle.createUpdate(SQL_FILE_SYSTEM_UPDATE_OWNER)
                        .bind("file_system_id", id)
                        .bind("owner_id", ownerId)
                        .execute() == 1);
    }

    @Override
    public boolean deleteFileSystemIfExists(UUID id, String name)
    {
        try {
            // Returns false when no row has this id, so a repeated delete of the same file system
            // returns false.
            return accessor.execute(handle ->
                    handle.createUpdate(SQL_FILE_SYSTEM_DELETE)
                            .bind("file_system_id", id)
                            .execute() == 1);
        } catch (Exception e) {
            // A constraint violation on delete is reported as CatalogFileSystemInUseException with
            // the caller's name, and other failures propagate unchanged.
            if (accessor.isConstraintViolationException(e)) {
                throw new CatalogFileSystemInUseException(name);
            }
            throw e;
        }
    }

    @Override
    public Optional<FileSystemDetails> fileSystemDetails(String name)
    {
        // findOne gives empty when no file system has this name and throws if more than one row
        // matches.
        return accessor.execute(handle ->
                handle.createQuery(SQL_FILE_SYSTEM_DETAILS)
                        .bind("file_system_name", name)
                        .map((rs, ctx) -> toFileSystemDetails(rs))
                        .findOne());
    }

    @Override
    public List<FileSystemDetails> fileSystemAllDetails()
    {
        // Reads the whole table in one query, so memory use grows with the number of file systems.
        return accessor.execute(handle ->
                handle.createQuery(SQL_FILE_SYSTEM_DETAILS_ALL)
                        .map((rs, ctx) -> toFileSystemDetails(rs))
                        .list());
    }

    @Override
    public FileSystemListResponse listFileSystems(
            ResultPage page,
            ExtensionPropertyClassifier<CatalogFileSystemType> propertyClassifier,
            Predicate<FileSystemDetails> predicate)
    {
        // Rows are mapped by toFileSystemDetails and passed to the page processor together with
        // predicate. Each item on the resulting page is converted through toInfo with the
        // classifier, and both page tokens are passed on as received.
        return fileSystemListPageProcessorFactory.list(
                accessor,
                page,
                this::toFileSystemDetails,
                predicate,
                (items, nextPageToken, prevPageToken) ->
                    new FileSystemListResponse(items.stream()
                            .map(info -> info.toInfo(propertyClassifier))
                            .toList(), nextPageToken, prevPageToken));
    }

    private FileSystemDetails toFileSystemDetails(ResultSet rs) throws SQLException
    {
        // owner_id is optional because the joined principal may be absent, and owner_name turns
        // into Optional.empty() in the same case. The properties are parsed back from the single
        // string column.
        return new FileSystemDetails(
                accessor.getUuid(rs, "file_system_id"),
                rs.getString("file_system_name"),
                accessor.getOptionalUuid(rs, "owner_id"),
                Optional.ofNullable(rs.getString("owner_name")),
                rs.getString("description"),
                CatalogUtils.resolveFileSystemType(rs.getString("file_system_type")),
                JdbcUtils.stringToProperties(rs.getString("properties")));
    }
}
