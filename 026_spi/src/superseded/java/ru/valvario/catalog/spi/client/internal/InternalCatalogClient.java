/*
 * Declares the client contract for catalog administration: principals, access tokens, role grants,
 * file systems, Iceberg catalogs, namespaces and objects, and materialized views listed for
 * rewrite. Calls that change state take a target name and/or a request model and return nothing,
 * while reads return model types. Every list call takes a ResultPage, and some also take Optional
 * filters. runAs returns a client of this same type for a given name, so its calls can be chained
 * from the result.
 */
package ru.valvario.catalog.spi.client.internal;

import java.util.Optional;

import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.AccessTokenCreateRequest;
import ru.valvario.catalog.spi.model.AccessTokenCreateResponse;
import ru.valvario.catalog.spi.model.AccessTokenCreateTemporaryResponse;
import ru.valvario.catalog.spi.model.AccessTokenListResponse;
import ru.valvario.catalog.spi.model.FileSystemCheckRequest;
import ru.valvario.catalog.spi.model.FileSystemCheckResponse;
import ru.valvario.catalog.spi.model.FileSystemCreateRequest;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.model.FileSystemListResponse;
import ru.valvario.catalog.spi.model.FileSystemUpdateRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogCreateRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogUpdateRequest;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListRequest;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergNamespaceInfo;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;
import ru.valvario.catalog.spi.model.PrincipalCreateRequest;
import ru.valvario.catalog.spi.model.PrincipalInfo;
import ru.valvario.catalog.spi.model.PrincipalListResponse;
import ru.valvario.catalog.spi.model.PrincipalUpdateRequest;
import ru.valvario.catalog.spi.model.RoleGrantRequest;
import ru.valvario.catalog.spi.model.RoleRevokeRequest;
import ru.valvario.catalog.spi.model.ServerInfo;

public interface InternalCatalogClient {
    /**
     * Returns an InternalCatalogClient tied to the given name, and further calls are made on that
     * returned client. The signature does not show whether the result is this instance or a new
     * one.
     */
    InternalCatalogClient runAs(String name);

    ServerInfo info();

    void createPrincipal(PrincipalCreateRequest request);

    void updatePrincipal(String principalName, PrincipalUpdateRequest request);

    void deletePrincipal(String principalName);

    PrincipalInfo getPrincipal(String principalName);

    /**
     * The filter is an Optional, so a caller with no name filter passes Optional.empty() rather
     * than null. Paging is always passed as a separate ResultPage.
     */
    PrincipalListResponse listPrincipals(Optional<String> principalNameFilter, ResultPage resultPage);

    /**
     * Takes only a name and returns its own response type, separate from the request-driven
     * createAccessToken below.
     */
    AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String name);

    AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request);

    void deleteAccessToken(String name);

    AccessTokenListResponse listAccessTokens(Optional<String> nameFilter, ResultPage resultPage);

    /**
     * Both role calls address the principal by name and carry the role details in the request
     * object.
     */
    void grantRole(String principalName, RoleGrantRequest request);

    void revokeRole(String principalName, RoleRevokeRequest request);

    void createFileSystem(FileSystemCreateRequest request);

    void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request);

    void deleteFileSystem(String fileSystemName);

    FileSystemInfo getFileSystem(String fileSystemName);

    /**
     * Unlike the principal and token listings, file systems are listed with paging only and take
     * no name filter.
     */
    FileSystemListResponse listFileSystems(ResultPage resultPage);

    /**
     * This is the only file-system call that sends a request and gets a response back without
     * naming an existing file system.
     */
    FileSystemCheckResponse checkFileSystem(FileSystemCheckRequest request);

    void createIcebergCatalog(IcebergCatalogCreateRequest request);

    void updateIcebergCatalog(String name, IcebergCatalogUpdateRequest request);

    void deleteIcebergCatalog(String name);

    IcebergCatalogInfo getIcebergCatalog(String name);

    IcebergCatalogListResponse listIcebergCatalogs(ResultPage resultPage);

    /**
     * A namespace is addressed by its catalog name plus its own name, while the listing below
     * filters on the namespace alone.
     */
    IcebergNamespaceInfo getIcebergNamespace(String catalogName, String name);

    IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> namespaceFilter, ResultPage resultPage);

    /**
     * An object needs a three-part address: catalog, then namespace, then object name.
     */
    IcebergObjectInfo getIcebergObject(String catalogName, String namespaceName, String objectName);

    /**
     * The three filters are independent Optionals, so any combination of them may be empty.
     */
    IcebergObjectListResponse listIcebergObjects(
            Optional<String> catalogFilter,
            Optional<String> namespaceFilter,
            Optional<String> objectFilter,
            ResultPage resultPage);

    /**
     * Takes a plain string session object together with a request model and returns a
     * rewrite-candidate list response.
     */
    IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(
            String sessionObject,
            IcebergMaterializedViewForRewriteListRequest request);
}
