/*
 * Stores Iceberg catalog records in the metastore_catalog table through named-parameter SQL run by
 * a shared JdbcAccessor. Writes (create, update, owner change, delete) compare the affected row
 * count with 1 to report whether a row was touched. Constraint violations become catalog-specific
 * exceptions; other failures pass through unchanged. Reads map rows either to
 * IcebergCatalogDetails, which carry raw ids, or to IcebergCatalogInfoEx, which pairs public info
 * that uses resolved file system and owner names with the catalog and owner ids. Paged listing
 * goes through a PageProcessorFactory built once in the constructor.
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
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogDetails;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogInfoEx;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogFileSystemDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogAlreadyExistsException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogInUseException;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;
import ru.valvario.catalog.store.IcebergCatalogStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

@StoreTracingInterceptor.Traceable
public class JdbcIcebergCatalogStore implements IcebergCatalogStore {

  /**
   * With ON CONFLICT DO NOTHING, a conflicting insert changes zero rows instead of failing, and
   * createIfNotExists turns that zero into an empty Optional.
   */
  @Language("SQL")
  private static final String SQL_ICEBERG_CATALOG_CREATE = """
      INSERT INTO metastore_catalog (
          catalog_id,
          catalog_name,
          owner_id,
          description,
          file_system_id,
          file_system_location,
          properties)
      VALUES (
          :catalog_id,
          :catalog_name,
          :owner_id,
          :description,
          :file_system_id,
          :file_system_location,
          :properties)
      ON CONFLICT DO NOTHING""";

  @Language("SQL")
  private static final String SQL_ICEBERG_CATALOG_UPDATE = """
      UPDATE metastore_catalog
      SET
          catalog_name = :catalog_name,
          description = :description,
          file_system_location = :file_system_location,
          properties = :properties
      WHERE catalog_id = :catalog_id
      """;

  @Language("SQL")
  private static final String SQL_ICEBERG_CATALOG_UPDATE_OWNER = """
      UPDATE metastore_catalog
      SET owner_id = :owner_id
      WHERE catalog_id = :catalog_id
      """;

  @Language("SQL")
  private static final String SQL_ICEBERG_CATALOG_DELETE = """
      DELETE FROM metastore_catalog
      WHERE catalog_id = :catalog_id
      """;

  @Language("SQL")
  private static final String SQL_ICEBERG_CATALOG_DETAILS_ALL = """
      SELECT
          c.catalog_id,
          c.catalog_name,
          c.owner_id,
          c.description,
          c.file_system_id,
          c.file_system_location,
          c.properties
      FROM metastore_catalog c
      """;

  /**
   * The INNER JOIN drops a catalog whose file_system_id has no metastore_file_system row. The LEFT
   * OUTER JOIN keeps catalogs with no owner or an unknown owner, and owner_name is then null.
   */
  @Language("SQL")
  private static final String SQL_ICEBERG_CATALOG_INFO = """
      SELECT
          c.catalog_id,
          c.catalog_name,
          c.owner_id,
          p.principal_name owner_name,
          c.description,
          fs.file_system_name,
          c.file_system_location,
          c.properties
      FROM metastore_catalog c
          INNER JOIN metastore_file_system fs ON c.file_system_id = fs.file_system_id
          LEFT OUTER JOIN metastore_principal p ON c.owner_id = p.principal_id
      WHERE c.catalog_name = :catalog_name
      """;

  /**
   * Has no WHERE or ORDER BY of its own; the constructor pairs it with a sort on c.catalog_id for
   * paging.
   */
  @Language("SQL")
  private static final String SQL_ICEBERG_CATALOG_INFO_LIST = """
      SELECT
          c.catalog_id,
          c.catalog_name,
          c.owner_id,
          p.principal_name owner_name,
          c.description,
          fs.file_system_name,
          c.file_system_location,
          c.properties
      FROM metastore_catalog c
          INNER JOIN metastore_file_system fs ON c.file_system_id = fs.file_system_id
          LEFT OUTER JOIN metastore_principal p ON c.owner_id = p.principal_id
      """;

  private final JdbcAccessor accessor;
  /**
   * Built once from the list query and the configured maximum page size, then reused by every
   * listInfo call.
   */
  private final PageProcessorFactory<IcebergCatalogInfoEx> icebergCatalogListPageProcessorFactory;

  @Inject
  public JdbcIcebergCatalogStore(JdbcAccessor accessor, CatalogStoreConfig config) {
    this.accessor = accessor;
    var maxPageSize = config.getStoreMaxPageSize();
    // Pages are keyed by the UUID column c.catalog_id, and the same key is read from each mapped
    // item through catalogId.
    var listPageBuilder = ListQueryBuilder.createQueryBuilder(SQL_ICEBERG_CATALOG_INFO_LIST,
        PageSort.sort(PageSort.uuidSort("c.catalog_id", IcebergCatalogInfoEx::catalogId)));
    this.icebergCatalogListPageProcessorFactory = new PageProcessorFactory<>(listPageBuilder, maxPageSize);
  }

  @Override
  public Optional<UUID> createIfNotExists(
      String catalogName,
      String description,
      UUID ownerId,
      UUID fileSystemId,
      String fileSystemName,
      Optional<String> fileSystemLocation,
      Map<String, String> properties) {

    try {
      // The id is generated before the insert. If the row conflicts, the id is discarded and never
      // returned.
      var catalogId = UUID.randomUUID();
      // An update count of 1 means the row was inserted and the new id is returned; 0 means a
      // conflicting row already existed.
      return accessor.execute(handle ->
          handle.createUpdate(SQL_ICEBERG_CATALOG_CREATE)
              .bind("catalog_id", catalogId)
              .bind("catalog_name", catalogName)
              .bind("owner_id", ownerId)
              .bind("description", description)
              .bind("file_system_id", fileSystemId)
              .bind("file_system_location", fileSystemLocation.orElse(null))
              .bind("properties", JdbcUtils.propertiesToString(properties))
              .execute() == 1 ? Optional.of(catalogId) : Optional.empty());
    } catch (Exception ex) {
      // Any constraint violation reported here is treated as a missing file system, which fits a
      // reference from file_system_id. fileSystemName is used only for the exception message.
      if (accessor.isConstraintViolationException(ex)) {
        throw new CatalogFileSystemDoesNotExistException(fileSystemName);
      }
      // A precise rethrow: the try body throws only unchecked exceptions, so this compiles without
      // a throws clause.
      throw ex;
    }
  }

  @Override
  public boolean updateIfExists(
      UUID catalogId,
      String catalogName,
      String description,
      Optional<String> fileSystemLocation,
      Map<String, String> properties) {

    try {
      // Returns false when no row has catalogId. All four columns are overwritten, not merged.
      return accessor.execute(handle ->
          handle.createUpdate(SQL_ICEBERG_CATALOG_UPDATE)
              .bind("catalog_id", catalogId)
              .bind("catalog_name", catalogName)
              .bind("description", description)
              .bind("file_system_location", fileSystemLocation.orElse(null))
              .bind("properties", JdbcUtils.propertiesToString(properties))
              .execute() == 1);
    } catch (Exception ex) {
      // A constraint violation during rename is reported as another catalog already holding
      // catalogName.
      if (accessor.isConstraintViolationException(ex)) {
        throw new IcebergCatalogAlreadyExistsException(catalogName);
      }
      throw ex;
    }
  }

  @Override
  public boolean updateOwnerIfExists(
      UUID catalogId,
      UUID ownerId) {
    // Unlike the other writes, constraint violations here are not translated and reach the caller
    // as thrown.
    return accessor.execute(handle ->
        handle.createUpdate(SQL_ICEBERG_CATALOG_UPDATE_OWNER)
            .bind("catalog_id", catalogId)
            .bind("owner_id", ownerId)
            .execute() == 1);
  }

  @Override
  public boolean deleteIfExists(UUID catalogId, String catalogName) {
    try {
      // Returns false if the catalog was already gone. catalogName is only used for the in-use
      // error below.
      return accessor.execute(handle ->
          handle.createUpdate(SQL_ICEBERG_CATALOG_DELETE)
              .bind("catalog_id", catalogId)
              .execute() == 1);
    } catch (Exception ex) {
      // A constraint violation on delete is read as other rows still referencing this catalog.
      if (accessor.isConstraintViolationException(ex)) {
        throw new IcebergCatalogInUseException(catalogName);
      }
      throw ex;
    }
  }

  @Override
  public List<IcebergCatalogDetails> listDetails() {
    // Returns every row in one list, with no paging or joins, so owner and file system appear only
    // as ids.
    return accessor.execute(handle ->
        handle.createQuery(SQL_ICEBERG_CATALOG_DETAILS_ALL)
            .map((rs, ctx) -> toDetails(rs)).list());
  }

  @Override
  public Optional<IcebergCatalogInfoEx> getInfo(String catalogName) {
    // Matches on catalog_name rather than the id; an empty Optional means no row matched, or the
    // catalog's file system row is missing because of the inner join.
    return accessor.execute(handle ->
        handle.createQuery(SQL_ICEBERG_CATALOG_INFO)
            .bind("catalog_name", catalogName)
            .map((rs, ctx) -> toInfo(rs))
            .findOne());
  }

  @Override
  public IcebergCatalogListResponse listInfo(ResultPage page, Predicate<IcebergCatalogInfoEx> predicate) {
    // Rows are mapped with toInfo and filtered by predicate. The response builder then drops the
    // ids and keeps only the public IcebergCatalogInfo of each item.
    return icebergCatalogListPageProcessorFactory.list(
        accessor,
        page,
        this::toInfo,
        predicate,
        (items, nextPageToken, prevPageToken) -> new IcebergCatalogListResponse(
            items.stream().map(IcebergCatalogInfoEx::info).toList(), nextPageToken, prevPageToken)
    );
  }

  /**
   * owner_id is read as optional and a null file_system_location becomes Optional.empty().
   * catalog_id and file_system_id are read as required UUIDs.
   */
  private IcebergCatalogDetails toDetails(ResultSet rs) throws SQLException {
    return new IcebergCatalogDetails(
        accessor.getUuid(rs, "catalog_id"),
        rs.getString("catalog_name"),
        accessor.getOptionalUuid(rs, "owner_id"),
        rs.getString("description"),
        accessor.getUuid(rs, "file_system_id"),
        Optional.ofNullable(rs.getString("file_system_location")),
        JdbcUtils.stringToProperties(rs.getString("properties")));
  }

  private IcebergCatalogInfoEx toInfo(ResultSet rs) throws SQLException {
    // Unlike toDetails, the location stays a nullable string, and owner_name may be null from the
    // outer join.
    var info = new IcebergCatalogInfo(
        rs.getString("catalog_name"),
        rs.getString("description"),
        rs.getString("owner_name"),
        rs.getString("file_system_name"),
        rs.getString("file_system_location"),
        JdbcUtils.stringToProperties(rs.getString("properties")));
    var catalogId = accessor.getUuid(rs, "catalog_id");
    var ownerId = accessor.getOptionalUuid(rs, "owner_id");
    // Keeps the ids beside the public info, so paging can read catalogId and callers can check
    // ownerId.
    return new IcebergCatalogInfoEx(info, catalogId, ownerId);
  }
}
