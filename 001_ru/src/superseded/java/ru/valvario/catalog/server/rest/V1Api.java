/*
 * Serves the catalog's version-1 HTTP interface as a JAX-RS resource rooted at /v1 and hands every
 * request to one injected V1ApiImpl. Each handler gets the request's SecurityContext from the
 * runtime and turns it into an authentication context with CatalogUtils.getAuthenticationContext.
 * It then calls the V1ApiImpl method of the same name, passing that context first, then path
 * parameters in path order, then the JSON body or query parameters, and returns that Response
 * unchanged. Routing depends on both the path and the HTTP method: one path can carry GET to read,
 * POST to update and DELETE to remove. The only state is the final reference to the
 * implementation.
 */
package ru.valvario.catalog.server.rest;

import com.google.inject.Inject;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.UUID;

import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.model.AccessTokenCreateRequest;
import ru.valvario.catalog.spi.model.CheckAccessRequest;
import ru.valvario.catalog.spi.model.ComputeEngineCreateRequest;
import ru.valvario.catalog.spi.model.ComputeEngineUpdateRequest;
import ru.valvario.catalog.spi.model.FileSystemCreateRequest;
import ru.valvario.catalog.spi.model.FileSystemUpdateRequest;
import ru.valvario.catalog.spi.model.GrantOwnershipRequest;
import ru.valvario.catalog.spi.model.GrantPrivilegeRequest;
import ru.valvario.catalog.spi.model.GrantRoleRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogCreateRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogUpdateRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseRequest;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListRequest;
import ru.valvario.catalog.spi.model.MaintenanceJobCreateRequest;
import ru.valvario.catalog.spi.model.MaintenanceJobUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartRequest;
import ru.valvario.catalog.spi.model.ObjectGroupCreateRequest;
import ru.valvario.catalog.spi.model.ObjectGroupItemAddRequest;
import ru.valvario.catalog.spi.model.ObjectGroupUpdateRequest;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PrincipalCreateRequest;
import ru.valvario.catalog.spi.model.PrincipalUpdateRequest;
import ru.valvario.catalog.spi.model.RevokePrivilegeRequest;
import ru.valvario.catalog.spi.model.RevokeRoleRequest;
import ru.valvario.catalog.spi.model.SecurablePrivilegeGrantsRequest;
import ru.valvario.catalog.spi.model.SecurityProviderCreateRequest;
import ru.valvario.catalog.spi.model.SecurityProviderUpdateRequest;

import static ru.valvario.catalog.CatalogUtils.getAuthenticationContext;

/**
 * REST методы API v1
 * Каждый метод передаёт контекст аутентификации и параметры запроса в V1ApiImpl
 */
@ResourceType(ResourceType.Type.CATALOG)
@ResourceSecurity(ResourceSecurity.Type.AUTHENTICATED)
@Path("/v1")
public class V1Api {

    /* Ядро REST методов определено в классе V1ApiImpl */
    private final V1ApiImpl apiImpl;

    /**
     * Guice constructor injection supplies the single implementation object that every handler
     * below delegates to. It is the resource's only dependency, so wiring changes belong in the
     * binding for V1ApiImpl rather than here.
     */
    @Inject
    public V1Api(V1ApiImpl apiImpl) {
        // The reference is assigned once here and never reassigned, and it is the only state this
        // resource keeps between requests.
        this.apiImpl = apiImpl;
    }

    @POST
    @Path("/object-groups/{object-group}/items")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addObjectGroupItem(
            @PathParam("object-group")
            String objectGroup,
            ObjectGroupItemAddRequest objectGroupItemAddRequest,
            @Context
            SecurityContext securityContext
    ) {
        // The group name from the path is passed before the request body, matching the V1ApiImpl
        // parameter order. Neither value is checked at this layer.
        return apiImpl.addObjectGroupItem(
                getAuthenticationContext(securityContext),
                objectGroup,
                objectGroupItemAddRequest
        );
    }

    /**
     * DELETE on an operation id cancels a maintenance operation and shares its path with
     * getMaintenanceOperation. The runtime converts the segment to a UUID, so a malformed value
     * such as "abc" fails conversion and JAX-RS answers 404 without calling this method.
     */
    @DELETE
    @Path("/maintenance/operations/{operation-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancelMaintenanceOperation(
            @PathParam("operation-id")
            UUID operationId,
            @Context
            SecurityContext securityContext
    ) {
        // The id reaches V1ApiImpl already typed as a UUID, so parsing errors never get past the
        // runtime to the implementation.
        return apiImpl.cancelMaintenanceOperation(
                getAuthenticationContext(securityContext),
                operationId
        );
    }

    /**
     * The access check uses POST so the question can travel as a JSON CheckAccessRequest body
     * instead of query parameters. The response is whatever V1ApiImpl builds from it.
     */
    @POST
    @Path("/security/check-access")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkAccess(
            CheckAccessRequest checkAccessRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.checkAccess(
                getAuthenticationContext(securityContext),
                checkAccessRequest
        );
    }

    /**
     * Because "check" is a literal final segment, /compute-engines/x/check routes here while
     * /compute-engines/x routes to getComputeEngine. Only the engine name is forwarded.
     */
    @GET
    @Path("/compute-engines/{compute-engine}/check")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkComputeEngine(
            @PathParam("compute-engine")
            String computeEngine,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.checkComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngine
        );
    }

    @GET
    @Path("/file-systems/{file-system}/check")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkFileSystem(
            @PathParam("file-system")
            String fileSystem,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.checkFileSystem(
                getAuthenticationContext(securityContext),
                fileSystem
        );
    }

    /**
     * Checks one Iceberg catalog by name. The literal "check" segment keeps this route apart from
     * the namespace routes under /iceberg-catalogs/{iceberg-catalog}/namespaces.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}/check")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkIcebergCatalog(
            @PathParam("iceberg-catalog")
            String icebergCatalog,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.checkIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalog
        );
    }

    @GET
    @Path("/security-providers/{security-provider}/check")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkSecurityProvider(
            @PathParam("security-provider")
            String securityProvider,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.checkSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProvider
        );
    }

    /**
     * Creates an access token from a JSON body. createTemporaryAccessToken is a separate route
     * under /access-tokens-temporary and reads no body at all.
     */
    @POST
    @Path("/access-tokens")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createAccessToken(
            AccessTokenCreateRequest accessTokenCreateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.createAccessToken(
                getAuthenticationContext(securityContext),
                accessTokenCreateRequest
        );
    }

    /**
     * POST on the collection creates a compute engine, while POST on
     * /compute-engines/{compute-engine} updates one. Pointing a client at the wrong path sends a
     * create body to the update handler.
     */
    @POST
    @Path("/compute-engines")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createComputeEngine(
            ComputeEngineCreateRequest computeEngineCreateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.createComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngineCreateRequest
        );
    }

    /**
     * Creates a file system from a JSON FileSystemCreateRequest. No name is taken from the path
     * here, unlike the update and delete handlers for file systems.
     */
    @POST
    @Path("/file-systems")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createFileSystem(
            FileSystemCreateRequest fileSystemCreateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.createFileSystem(
                getAuthenticationContext(securityContext),
                fileSystemCreateRequest
        );
    }

    /**
     * Creates an Iceberg catalog. Like the other create handlers it has no path parameter, so the
     * body carries everything that is passed on.
     */
    @POST
    @Path("/iceberg-catalogs")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createIcebergCatalog(
            IcebergCatalogCreateRequest icebergCatalogCreateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.createIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalogCreateRequest
        );
    }

    /**
     * POST on the jobs collection creates a maintenance job. Jobs are addressed by name under
     * /maintenance/jobs, while operations are addressed by UUID under /maintenance/operations.
     */
    @POST
    @Path("/maintenance/jobs")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createMaintenanceJob(
            MaintenanceJobCreateRequest maintenanceJobCreateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.createMaintenanceJob(
                getAuthenticationContext(securityContext),
                maintenanceJobCreateRequest
        );
    }

    /**
     * Creates an object group. Items are added to a group separately, through addObjectGroupItem
     * on the group's items path.
     */
    @POST
    @Path("/object-groups")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createObjectGroup(
            ObjectGroupCreateRequest objectGroupCreateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.createObjectGroup(
                getAuthenticationContext(securityContext),
                objectGroupCreateRequest
        );
    }

    /**
     * Creates a principal from JSON. The list, read, update and delete handlers for principals
     * share the /principals prefix with this one.
     */
    @POST
    @Path("/principals")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPrincipal(
            PrincipalCreateRequest principalCreateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.createPrincipal(
                getAuthenticationContext(securityContext),
                principalCreateRequest
        );
    }

    /**
     * Creates a security provider. checkSecurityProvider and getSecurityProvider later address it
     * by the name in the path.
     */
    @POST
    @Path("/security-providers")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createSecurityProvider(
            SecurityProviderCreateRequest securityProviderCreateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.createSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProviderCreateRequest
        );
    }

    @POST
    @Path("/access-tokens-temporary/{principal}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTemporaryAccessToken(
            @PathParam("principal")
            String principal,
            @Context
            SecurityContext securityContext
    ) {
        // The caller's authentication context and the target principal are separate arguments and
        // may name different principals. That is the difference from
        // createTemporaryAccessTokenForSelf.
        return apiImpl.createTemporaryAccessToken(
                getAuthenticationContext(securityContext),
                principal
        );
    }

    /**
     * The same path without a principal segment goes here. Only the security context is passed on,
     * so no other principal can be named through this route.
     */
    @POST
    @Path("/access-tokens-temporary")
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTemporaryAccessTokenForSelf(
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.createTemporaryAccessTokenForSelf(
                getAuthenticationContext(securityContext)
        );
    }

    /**
     * Deletes an access token by id. Here the id is a plain String, unlike the UUID ids of
     * operations and group items, so no format conversion or 404-on-malformed behaviour happens at
     * this layer.
     */
    @DELETE
    @Path("/access-tokens/{access-token-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAccessToken(
            @PathParam("access-token-id")
            String accessTokenId,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.deleteAccessToken(
                getAuthenticationContext(securityContext),
                accessTokenId
        );
    }

    /**
     * DELETE on the compute engine's item path; GET on the same path reads the engine and POST
     * updates it.
     */
    @DELETE
    @Path("/compute-engines/{compute-engine}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteComputeEngine(
            @PathParam("compute-engine")
            String computeEngine,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.deleteComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngine
        );
    }

    /**
     * Deletes a file system by its percent-decoded name from the path.
     */
    @DELETE
    @Path("/file-systems/{file-system}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteFileSystem(
            @PathParam("file-system")
            String fileSystem,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.deleteFileSystem(
                getAuthenticationContext(securityContext),
                fileSystem
        );
    }

    /**
     * Deletes an Iceberg catalog by name. Namespaces and objects are addressed under this path
     * too, but this resource has no DELETE handler for them.
     */
    @DELETE
    @Path("/iceberg-catalogs/{iceberg-catalog}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteIcebergCatalog(
            @PathParam("iceberg-catalog")
            String icebergCatalog,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.deleteIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalog
        );
    }

    /**
     * Deletes a maintenance job by its name, which is a String, not a UUID.
     */
    @DELETE
    @Path("/maintenance/jobs/{job-name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteMaintenanceJob(
            @PathParam("job-name")
            String jobName,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.deleteMaintenanceJob(
                getAuthenticationContext(securityContext),
                jobName
        );
    }

    /**
     * Removes the whole object group. deleteObjectGroupItem removes a single item and leaves the
     * group in place.
     */
    @DELETE
    @Path("/object-groups/{object-group}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteObjectGroup(
            @PathParam("object-group")
            String objectGroup,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.deleteObjectGroup(
                getAuthenticationContext(securityContext),
                objectGroup
        );
    }

    /**
     * Binds two path parameters: the group name as text and the item id as a UUID. A malformed
     * item id therefore ends in 404 from the runtime, while any group name text is passed through.
     */
    @DELETE
    @Path("/object-groups/{object-group}/items/{object-group-item-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteObjectGroupItem(
            @PathParam("object-group")
            String objectGroup,
            @PathParam("object-group-item-id")
            UUID objectGroupItemId,
            @Context
            SecurityContext securityContext
    ) {
        // The group name comes before the item id, in the same order as in the path.
        return apiImpl.deleteObjectGroupItem(
                getAuthenticationContext(securityContext),
                objectGroup,
                objectGroupItemId
        );
    }

    /**
     * Deletes a principal by the name in the path.
     */
    @DELETE
    @Path("/principals/{principal}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deletePrincipal(
            @PathParam("principal")
            String principal,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.deletePrincipal(
                getAuthenticationContext(securityContext),
                principal
        );
    }

    /**
     * Deletes a security provider by the name in the path.
     */
    @DELETE
    @Path("/security-providers/{security-provider}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteSecurityProvider(
            @PathParam("security-provider")
            String securityProvider,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.deleteSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProvider
        );
    }

    /**
     * Reads one compute engine. The route takes precedence over nothing else because /check
     * requests match the longer template.
     */
    @GET
    @Path("/compute-engines/{compute-engine}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComputeEngine(
            @PathParam("compute-engine")
            String computeEngine,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.getComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngine
        );
    }

    /**
     * Although the name starts with "get", this is a POST because its input is a JSON
     * IcebergCteTableForReuseRequest body. The lookup is scoped to the catalog named in the path.
     */
    @POST
    @Path("/iceberg-catalogs/{iceberg-catalog}/cte-table-for-reuse")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCteTableForReuse(
            @PathParam("iceberg-catalog")
            String icebergCatalog,
            IcebergCteTableForReuseRequest icebergCteTableForReuseRequest,
            @Context
            SecurityContext securityContext
    ) {
        // The catalog from the path comes first and the body second.
        return apiImpl.getCteTableForReuse(
                getAuthenticationContext(securityContext),
                icebergCatalog,
                icebergCteTableForReuseRequest
        );
    }

    /**
     * Reads one file system by name.
     */
    @GET
    @Path("/file-systems/{file-system}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFileSystem(
            @PathParam("file-system")
            String fileSystem,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.getFileSystem(
                getAuthenticationContext(securityContext),
                fileSystem
        );
    }

    /**
     * Reads one Iceberg catalog by name.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIcebergCatalog(
            @PathParam("iceberg-catalog")
            String icebergCatalog,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.getIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalog
        );
    }

    /**
     * Reads a namespace inside a catalog. A template variable matches a single segment by default,
     * so a namespace value containing a literal "/" does not match this route.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}/namespaces/{iceberg-namespace}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIcebergNamespace(
            @PathParam("iceberg-catalog")
            String icebergCatalog,
            @PathParam("iceberg-namespace")
            String icebergNamespace,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.getIcebergNamespace(
                getAuthenticationContext(securityContext),
                icebergCatalog,
                icebergNamespace
        );
    }

    /**
     * Three nested path parameters address one object in a namespace in a catalog. The
     * single-segment rule applies to each of them.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}/namespaces/{iceberg-namespace}/objects/{iceberg-object}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIcebergObject(
            @PathParam("iceberg-catalog")
            String icebergCatalog,
            @PathParam("iceberg-namespace")
            String icebergNamespace,
            @PathParam("iceberg-object")
            String icebergObject,
            @Context
            SecurityContext securityContext
    ) {
        // The arguments keep path order: catalog, namespace, object. All three are Strings, so a
        // swapped pair would still compile; keep this order in step with the V1ApiImpl signature.
        return apiImpl.getIcebergObject(
                getAuthenticationContext(securityContext),
                icebergCatalog,
                icebergNamespace,
                icebergObject
        );
    }

    /**
     * Reads a maintenance job by name.
     */
    @GET
    @Path("/maintenance/jobs/{job-name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMaintenanceJob(
            @PathParam("job-name")
            String jobName,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.getMaintenanceJob(
                getAuthenticationContext(securityContext),
                jobName
        );
    }

    /**
     * GET on an operation's path reads it, while DELETE on the same path goes to
     * cancelMaintenanceOperation. A malformed UUID ends in 404 before delegation.
     */
    @GET
    @Path("/maintenance/operations/{operation-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMaintenanceOperation(
            @PathParam("operation-id")
            UUID operationId,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.getMaintenanceOperation(
                getAuthenticationContext(securityContext),
                operationId
        );
    }

    /**
     * Reads an object group by name. The items and objects sub-paths of a group route to their own
     * handlers.
     */
    @GET
    @Path("/object-groups/{object-group}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getObjectGroup(
            @PathParam("object-group")
            String objectGroup,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.getObjectGroup(
                getAuthenticationContext(securityContext),
                objectGroup
        );
    }

    /**
     * Reads a principal by name.
     */
    @GET
    @Path("/principals/{principal}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPrincipal(
            @PathParam("principal")
            String principal,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.getPrincipal(
                getAuthenticationContext(securityContext),
                principal
        );
    }

    /**
     * Reads a security provider by name.
     */
    @GET
    @Path("/security-providers/{security-provider}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSecurityProvider(
            @PathParam("security-provider")
            String securityProvider,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.getSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProvider
        );
    }

    /**
     * Transfers ownership as described in the JSON body. Every grant and revoke handler under
     * /security takes exactly one body and no path parameter.
     */
    @POST
    @Path("/security/grant-ownership")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response grantOwnership(
            GrantOwnershipRequest grantOwnershipRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.grantOwnership(
                getAuthenticationContext(securityContext),
                grantOwnershipRequest
        );
    }

    /**
     * Grants a privilege. revokePrivilege is the reverse operation and uses its own request type.
     */
    @POST
    @Path("/security/grant-privilege")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response grantPrivilege(
            GrantPrivilegeRequest grantPrivilegeRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.grantPrivilege(
                getAuthenticationContext(securityContext),
                grantPrivilegeRequest
        );
    }

    /**
     * Grants a role. revokeRole is the reverse operation.
     */
    @POST
    @Path("/security/grant-role")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response grantRole(
            GrantRoleRequest grantRoleRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.grantRole(
                getAuthenticationContext(securityContext),
                grantRoleRequest
        );
    }

    /**
     * Every query parameter is optional. A missing String arrives as null, and pageSize is a boxed
     * Integer, so a missing size is null rather than 0. A non-numeric size such as "ten" fails
     * Integer conversion, and JAX-RS answers 404 for a failed query parameter.
     */
    @GET
    @Path("/access-tokens")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAccessTokens(
            @QueryParam("principalName")
            String principalName,
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        // principalName goes ahead of the paging values. Every list handler here passes pageToken,
        // prevPageToken and pageSize in that same order, all unchanged.
        return apiImpl.listAccessTokens(
                getAuthenticationContext(securityContext),
                principalName,
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * Lists compute engines with only the three paging parameters, which may all be null.
     */
    @GET
    @Path("/compute-engines")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listComputeEngines(
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listComputeEngines(
                getAuthenticationContext(securityContext),
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * Lists file systems and takes the same optional paging parameters as the other collections.
     */
    @GET
    @Path("/file-systems")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listFileSystems(
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listFileSystems(
                getAuthenticationContext(securityContext),
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * Lists Iceberg catalogs and follows the shared paging convention.
     */
    @GET
    @Path("/iceberg-catalogs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listIcebergCatalogs(
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listIcebergCatalogs(
                getAuthenticationContext(securityContext),
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * The catalog is a query parameter here, not a path segment, so a request without ?catalog=
     * still reaches this handler with catalog set to null.
     */
    @GET
    @Path("/iceberg-namespaces")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listIcebergNamespaces(
            @QueryParam("catalog")
            String catalog,
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listIcebergNamespaces(
                getAuthenticationContext(securityContext),
                catalog,
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * Objects are filtered by catalog, namespace and objectType query parameters. objectType is
     * kept as raw text here, unlike pluginCategory elsewhere, which the runtime converts to an
     * enum.
     */
    @GET
    @Path("/iceberg-objects")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listIcebergObjects(
            @QueryParam("catalog")
            String catalog,
            @QueryParam("namespace")
            String namespace,
            @QueryParam("objectType")
            String objectType,
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        // Six positional arguments follow the context, five of them Strings in a row, so a
        // reordering mistake here would compile silently.
        return apiImpl.listIcebergObjects(
                getAuthenticationContext(securityContext),
                catalog,
                namespace,
                objectType,
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * Returns the labels for the locale given as a path segment. The locale text is passed on
     * without parsing.
     */
    @GET
    @Path("/i18n/labels/{locale}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listLabels(
            @PathParam("locale")
            String locale,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listLabels(
                getAuthenticationContext(securityContext),
                locale
        );
    }

    /**
     * Takes no input but the security context and lists the available locales.
     */
    @GET
    @Path("/i18n/locales")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listLocales(
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listLocales(
                getAuthenticationContext(securityContext)
        );
    }

    /**
     * filter is read as raw text. It comes after the paging values both in the signature and in
     * the delegated call.
     */
    @GET
    @Path("/maintenance/jobs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listMaintenanceJobs(
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @QueryParam("filter")
            String filter,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listMaintenanceJobs(
                getAuthenticationContext(securityContext),
                pageToken,
                prevPageToken,
                pageSize,
                filter
        );
    }

    /**
     * Same parameter shape as listMaintenanceJobs, applied to maintenance operations.
     */
    @GET
    @Path("/maintenance/operations")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listMaintenanceOperations(
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @QueryParam("filter")
            String filter,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listMaintenanceOperations(
                getAuthenticationContext(securityContext),
                pageToken,
                prevPageToken,
                pageSize,
                filter
        );
    }

    /**
     * This is a POST because its input is a JSON list request. Only the catalog comes from the
     * path.
     */
    @POST
    @Path("/iceberg-catalogs/{iceberg-catalog}/materialized-views-for-rewrite")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response listMaterializedViewsForRewrite(
            @PathParam("iceberg-catalog")
            String icebergCatalog,
            IcebergMaterializedViewForRewriteListRequest icebergMaterializedViewForRewriteListRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listMaterializedViewsForRewrite(
                getAuthenticationContext(securityContext),
                icebergCatalog,
                icebergMaterializedViewForRewriteListRequest
        );
    }

    /**
     * GET on a group's items path lists its items, while POST on the same path goes to
     * addObjectGroupItem.
     */
    @GET
    @Path("/object-groups/{object-group}/items")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listObjectGroupItems(
            @PathParam("object-group")
            String objectGroup,
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listObjectGroupItems(
                getAuthenticationContext(securityContext),
                objectGroup,
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * itemId is a UUID query parameter, so omitting it gives null, while a malformed value fails
     * conversion and ends in 404. objectType stays raw text.
     */
    @GET
    @Path("/object-groups/{object-group}/objects")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listObjectGroupObjects(
            @PathParam("object-group")
            String objectGroup,
            @QueryParam("itemId")
            UUID itemId,
            @QueryParam("objectType")
            String objectType,
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        // The group name from the path is passed first, then the item and type filters, then the
        // paging values.
        return apiImpl.listObjectGroupObjects(
                getAuthenticationContext(securityContext),
                objectGroup,
                itemId,
                objectType,
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * Lists object groups with the shared optional paging parameters.
     */
    @GET
    @Path("/object-groups")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listObjectGroups(
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listObjectGroups(
                getAuthenticationContext(securityContext),
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * JAX-RS converts the path segment into the PluginCategory enum. A segment that matches no
     * constant fails conversion, so the request ends in 404 before delegation.
     */
    @GET
    @Path("/plugin-metadata/{plugin-category}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listPluginsMetadata(
            @PathParam("plugin-category")
            PluginCategory pluginCategory,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listPluginsMetadata(
                getAuthenticationContext(securityContext),
                pluginCategory
        );
    }

    /**
     * principalActive is a boxed Boolean, so V1ApiImpl sees three states: true, false, or null
     * when the parameter is omitted. Conversion uses Boolean.valueOf, so any text other than a
     * case-insensitive "true", such as "yes", becomes false instead of an error.
     */
    @GET
    @Path("/principals")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listPrincipals(
            @QueryParam("principalType")
            String principalType,
            @QueryParam("principalActive")
            Boolean principalActive,
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        // The two filters are passed ahead of the paging values, in the order of the signature.
        return apiImpl.listPrincipals(
                getAuthenticationContext(securityContext),
                principalType,
                principalActive,
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    @GET
    @Path("/security-providers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listSecurityProviders(
            @QueryParam("pageToken")
            String pageToken,
            @QueryParam("prevPageToken")
            String prevPageToken,
            @QueryParam("pageSize")
            Integer pageSize,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.listSecurityProviders(
                getAuthenticationContext(securityContext),
                pageToken,
                prevPageToken,
                pageSize
        );
    }

    /**
     * Lists the privilege grants for the principal named in the path.
     */
    @GET
    @Path("/security/principal-privilege-grants/{principal}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response principalPrivilegeGrants(
            @PathParam("principal")
            String principal,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.principalPrivilegeGrants(
                getAuthenticationContext(securityContext),
                principal
        );
    }

    /**
     * Takes nothing but the security context and returns the privilege types from V1ApiImpl.
     */
    @GET
    @Path("/security/privilege-types")
    @Produces(MediaType.APPLICATION_JSON)
    public Response privilegeTypes(
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.privilegeTypes(
                getAuthenticationContext(securityContext)
        );
    }

    /**
     * Takes nothing but the security context and returns the privileged actions.
     */
    @GET
    @Path("/security/privileged-actions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response privilegedActions(
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.privilegedActions(
                getAuthenticationContext(securityContext)
        );
    }

    /**
     * Revokes a privilege described by a JSON RevokePrivilegeRequest.
     */
    @POST
    @Path("/security/revoke-privilege")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response revokePrivilege(
            RevokePrivilegeRequest revokePrivilegeRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.revokePrivilege(
                getAuthenticationContext(securityContext),
                revokePrivilegeRequest
        );
    }

    /**
     * Revokes a role described by a JSON RevokeRoleRequest.
     */
    @POST
    @Path("/security/revoke-role")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response revokeRole(
            RevokeRoleRequest revokeRoleRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.revokeRole(
                getAuthenticationContext(securityContext),
                revokeRoleRequest
        );
    }

    /**
     * Lists the members of the role named in the path.
     */
    @GET
    @Path("/security/role-members/{role}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response roleMembers(
            @PathParam("role")
            String role,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.roleMembers(
                getAuthenticationContext(securityContext),
                role
        );
    }

    /**
     * This is a POST because the securable is described by a JSON body instead of a path segment.
     */
    @POST
    @Path("/security/securable-privilege-grants")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response securablePrivilegeGrants(
            SecurablePrivilegeGrantsRequest securablePrivilegeGrantsRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.securablePrivilegeGrants(
                getAuthenticationContext(securityContext),
                securablePrivilegeGrantsRequest
        );
    }

    /**
     * Takes nothing but the security context and lists the securable types.
     */
    @GET
    @Path("/security/securable-types")
    @Produces(MediaType.APPLICATION_JSON)
    public Response securableTypes(
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.securableTypes(
                getAuthenticationContext(securityContext)
        );
    }

    /**
     * POST on the operations collection starts a maintenance operation, while GET on the same path
     * lists operations.
     */
    @POST
    @Path("/maintenance/operations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response startMaintenanceOperation(
            MaintenanceOperationStartRequest maintenanceOperationStartRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.startMaintenanceOperation(
                getAuthenticationContext(securityContext),
                maintenanceOperationStartRequest
        );
    }

    /**
     * An update uses POST on the item path, not PUT or PATCH. The name identifying the engine
     * comes from the URL and the changes come from the body.
     */
    @POST
    @Path("/compute-engines/{compute-engine}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateComputeEngine(
            @PathParam("compute-engine")
            String computeEngine,
            ComputeEngineUpdateRequest computeEngineUpdateRequest,
            @Context
            SecurityContext securityContext
    ) {
        // The path name comes before the update body, so the engine being changed is fixed by the
        // URL.
        return apiImpl.updateComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngine,
                computeEngineUpdateRequest
        );
    }

    /**
     * Updates a file system using the same path-plus-body pattern as the other update handlers.
     */
    @POST
    @Path("/file-systems/{file-system}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateFileSystem(
            @PathParam("file-system")
            String fileSystem,
            FileSystemUpdateRequest fileSystemUpdateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.updateFileSystem(
                getAuthenticationContext(securityContext),
                fileSystem,
                fileSystemUpdateRequest
        );
    }

    /**
     * Updates an Iceberg catalog. The POST on the bare /iceberg-catalogs collection creates one
     * instead.
     */
    @POST
    @Path("/iceberg-catalogs/{iceberg-catalog}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateIcebergCatalog(
            @PathParam("iceberg-catalog")
            String icebergCatalog,
            IcebergCatalogUpdateRequest icebergCatalogUpdateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.updateIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalog,
                icebergCatalogUpdateRequest
        );
    }

    /**
     * Updates a maintenance job identified by its name in the path.
     */
    @POST
    @Path("/maintenance/jobs/{job-name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateMaintenanceJob(
            @PathParam("job-name")
            String jobName,
            MaintenanceJobUpdateRequest maintenanceJobUpdateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.updateMaintenanceJob(
                getAuthenticationContext(securityContext),
                jobName,
                maintenanceJobUpdateRequest
        );
    }

    /**
     * Updates a group's own settings. Changes to its items go through the items sub-path.
     */
    @POST
    @Path("/object-groups/{object-group}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateObjectGroup(
            @PathParam("object-group")
            String objectGroup,
            ObjectGroupUpdateRequest objectGroupUpdateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.updateObjectGroup(
                getAuthenticationContext(securityContext),
                objectGroup,
                objectGroupUpdateRequest
        );
    }

    /**
     * Updates a principal by name with the changes from the JSON body.
     */
    @POST
    @Path("/principals/{principal}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatePrincipal(
            @PathParam("principal")
            String principal,
            PrincipalUpdateRequest principalUpdateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.updatePrincipal(
                getAuthenticationContext(securityContext),
                principal,
                principalUpdateRequest
        );
    }

    /**
     * Updates a security provider by name with the changes from the JSON body.
     */
    @POST
    @Path("/security-providers/{security-provider}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSecurityProvider(
            @PathParam("security-provider")
            String securityProvider,
            SecurityProviderUpdateRequest securityProviderUpdateRequest,
            @Context
            SecurityContext securityContext
    ) {
        return apiImpl.updateSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProvider,
                securityProviderUpdateRequest
        );
    }
}
