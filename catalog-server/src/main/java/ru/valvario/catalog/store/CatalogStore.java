/*
 * Declares the storage contract for the catalog server: principals, access tokens, roles, file
 * systems, Iceberg catalogs, namespaces, tables and cross-cutting Iceberg object queries. Writes
 * mostly address entities by UUID, while many reads take names. Creation of principals, catalogs
 * and namespaces yields an Optional<UUID>, and most other writes yield a boolean. Listings come in
 * two kinds: paged ones that take a ResultPage, and unpaged List or Map results.
 */
package ru.valvario.catalog.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.filesystem.FileSystemDetails;
import ru.valvario.catalog.core.principal.PrincipalDetails;
import ru.valvario.catalog.core.principal.PrincipalIdAndType;
import ru.valvario.catalog.core.principal.PrincipalType;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogDetails;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceDetails;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceListResult;
import ru.valvario.catalog.iceberg.table.IcebergTableListResult;
import ru.valvario.catalog.iceberg.table.IcebergTableType;
import ru.valvario.catalog.iceberg.table.internal.IcebergMaterializedViewDetails;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.model.AccessTokenListResponse;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.model.FileSystemListResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;
import ru.valvario.catalog.spi.model.PrincipalInfo;
import ru.valvario.catalog.spi.model.PrincipalListResponse;

/**
 * Members are grouped by entity kind, each group opened by a line comment, and paged API listings
 * return a response type specific to that kind.
 */
public interface CatalogStore
{
    /**
     * Takes no arguments, returns nothing and declares no checked exception, so any failure can
     * reach the caller only as an unchecked exception.
     */
    void initialize();

    // principals:

    Optional<UUID> createPrincipalIfNotExists(
            String name,
            PrincipalType type,
            String hashedPassword,
            Map<UUID, String> roleIds,
            boolean enabled,
            Map<String, String> userAttributes);

    /**
     * Name, enabled flag and attributes are required, but the password hash is an Optional, so a
     * caller can pass Optional.empty() instead of supplying a hash.
     */
    boolean updatePrincipalIfExists(
            UUID principalId,
            String newPrincipalName,
            boolean enabled,
            Map<String, String> userAttributes,
            Optional<String> passwordHash);

    /**
     * Takes both the id and the name, as deleteFileSystemIfExists and deleteIcebergCatalogIfExists
     * also do.
     */
    boolean deletePrincipalIfExists(UUID principalId, String name);

    Optional<UUID> getPrincipalIdByName(String name);

    /**
     * Of the principal lookups, only this one takes an includeSecrets flag, while
     * getPrincipalDetailsByAccessTokenId returns the same PrincipalDetails type without one.
     */
    Optional<PrincipalDetails> getPrincipalDetailsByName(String name, boolean includeSecrets);

    Optional<PrincipalDetails> getPrincipalDetailsByAccessTokenId(String accessTokenId);

    /**
     * Returns the spi.model PrincipalInfo, not the core PrincipalDetails returned by the two
     * lookups above.
     */
    Optional<PrincipalInfo> getPrincipal(String name);

    /**
     * Resolves many names in one call and returns a map keyed by name, instead of one Optional per
     * name.
     */
    Map<String, PrincipalIdAndType> getPrincipalIdAndType(Collection<String> principalNames);

    /**
     * pageDetails carries an optional page size and an optional page token. PageProcessorFactory
     * reads these two fields to build a bounded, keyset-paged query.
     */
    PrincipalListResponse listPrincipals(Optional<String> principalType, ResultPage pageDetails);

    /**
     * The count is a long rather than an int.
     */
    long countUserPrincipals();

    // access tokens:

    void createAccessToken(
            UUID principalId,
            String principalName,
            String accessTokenId,
            String hashedAccessToken,
            String description);

    /**
     * Identifies the token by its id alone, with no principal id.
     */
    boolean deleteAccessTokenIfExists(String accessTokenId);

    /**
     * Lists tokens of all principals. listPrincipalAccessTokens below narrows the list to one
     * principal id.
     */
    AccessTokenListResponse listAccessTokens(ResultPage pageDetails);

    AccessTokenListResponse listPrincipalAccessTokens(UUID principalId, ResultPage pageDetails);

    /**
     * Returns bare token ids, unpaged, for a single principal.
     */
    List<String> listPrincipalAccessTokenIds(UUID principalId);

    // roles:

    Map<String, UUID> listRoles();

    /**
     * Grant takes both ids and both names, while revokeRoleIfGranted below takes only the two ids.
     */
    boolean grantRoleIfNotGranted(UUID principalId, String principalName, UUID roleId, String roleName);

    boolean revokeRoleIfGranted(UUID principalId, UUID roleId);

    // file systems:

    boolean createFileSystemIfNotExists(
            UUID fileSystemId,
            String name,
            String description,
            CatalogFileSystemType type,
            Map<String, String> attributes);

    /**
     * Unlike createFileSystemIfNotExists, there is no CatalogFileSystemType parameter, so the type
     * cannot be passed on update.
     */
    boolean updateFileSystemIfExists(
            UUID fileSystemId,
            String name,
            String description,
            Map<String, String> attributes);

    boolean deleteFileSystemIfExists(UUID fileSystemId, String name);

    /**
     * Looks up by name and returns core details, while getFileSystem returns the spi.model
     * FileSystemInfo for the same name.
     */
    Optional<FileSystemDetails> fileSystemDetails(String name);

    /**
     * Unpaged, in contrast to listFileSystems, which takes a ResultPage.
     */
    List<FileSystemDetails> fileSystemAllDetails();

    Optional<FileSystemInfo> getFileSystem(String name);

    FileSystemListResponse listFileSystems(ResultPage pageDetails);

    // Iceberg catalogs:

    Optional<UUID> createIcebergCatalogIfNotExists(
            String name,
            String description,
            UUID fileSystemId,
            String fileSystemName,
            String fileSystemLocation,
            Map<String, String> attributes);

    /**
     * Only the file system location is passed, not the file system id or name given at creation.
     */
    boolean updateIcebergCatalogIfExists(
            UUID catalogId,
            String name,
            String description,
            String fileSystemLocation,
            Map<String, String> attributes);

    boolean deleteIcebergCatalogIfExists(UUID catalogId, String name);

    /**
     * Unpaged core details, next to the paged API listing below.
     */
    List<IcebergCatalogDetails> listIcebergCatalogDetails();

    IcebergCatalogListResponse listIcebergCatalogs(ResultPage pageDetails);

    // Iceberg namespaces:

    Optional<UUID> createIcebergNamespaceIfNotExists(
            String name,
            UUID catalogId,
            String catalogName,
            Map<String, String> attributes);

    /**
     * Attributes are the only field passed besides the id.
     */
    boolean updateIcebergNamespaceIfExists(
            UUID namespaceId,
            Map<String, String> attributes);

    /**
     * Takes the namespace name and catalog name alongside the namespace id.
     */
    boolean deleteIcebergNamespaceIfExists(UUID namespaceId, String namespaceName, String catalogName);

    /**
     * Unpaged, returning core details for every catalog, since no catalog filter is passed.
     */
    List<IcebergNamespaceDetails> listIcebergNamespaceDetails();

    /**
     * catalogName is optional here, while listIcebergNamespaces requires a catalog id. Both take
     * the same ResultPage paging input.
     */
    IcebergNamespaceListResponse listIcebergNamespacesForApi(Optional<String> catalogName, ResultPage pageDetails);

    /**
     * Returns the core IcebergNamespaceListResult rather than the spi.model response of the API
     * variant.
     */
    IcebergNamespaceListResult listIcebergNamespaces(UUID catalogId, ResultPage pageDetails);

    // Iceberg tables:

    boolean createIcebergTableIfNotExist(
            UUID namespaceId,
            String name,
            IcebergTableType type,
            String metadataLocation,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails);

    /**
     * Takes both the new and the previous metadata location alongside the namespace id.
     */
    boolean updateIcebergTableIfExists(
            UUID namespaceId,
            String name,
            IcebergTableType type,
            String metadataLocation,
            String previousMetadataLocation,
            Optional<IcebergMaterializedViewDetails> materializedViewDetails);

    /**
     * Source and target are given as separate namespace ids, so a table can be renamed into
     * another namespace of the same catalog.
     */
    boolean renameIcebergTableIfExists(
            String catalogName,
            UUID fromNamespaceId,
            String fromTableName,
            String toNamespaceName,
            UUID toNamespaceId,
            String toTableName,
            IcebergTableType type);

    /**
     * Every method in the table section takes an IcebergTableType alongside the table name.
     */
    boolean deleteIcebergTableIfExists(UUID namespaceId, String name, IcebergTableType type);

    /**
     * Takes the catalog and namespace names as well as the namespace id.
     */
    Optional<String> getIcebergTableMetadataLocation(
            String catalogName,
            String namespaceName,
            UUID namespaceId,
            String name,
            IcebergTableType type);

    /**
     * Paged and filtered by both namespace id and table type.
     */
    IcebergTableListResult listIcebergTables(UUID namespaceId, IcebergTableType type, ResultPage pageDetails);

    // Iceberg objects:

    IcebergObjectListResponse listIcebergObjectsForApi(
            Optional<String> catalogName,
            Optional<String> namespace,
            Optional<String> objectType,
            ResultPage pageDetails);

    /**
     * Looks up an object by catalog, namespace and object name only, with no type argument.
     */
    Optional<IcebergObjectInfo> getIcebergObjectForApi(String catalogName, String namespaceName, String name);

    /**
     * Takes a set of table names and no ResultPage, so the result is unpaged.
     */
    IcebergMaterializedViewForRewriteListResponse listIcebergMaterializedViewsForRewriteForApi(
            String catalogName,
            Set<String> tableNames);
}
