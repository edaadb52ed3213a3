/*
 * Serves table listing, create, register, load, existence check, update, drop and rename by
 * turning each HTTP request into one call on a client that createClient builds from the caller's
 * security context. Each method first decodes its path segments: the catalog with
 * VALIDATION_CATALOG, the namespace with decodeIcebergNamespace and the table with
 * VALIDATION_OBJECT, so the client only ever gets decoded names. Create, register, load, update
 * and drop also turn the request headers into IcebergOptions; list, exists and rename read no
 * headers. Calls that yield a response object reply 200 with it as the body, and the rest reply
 * 204 with no body.
 */
package ru.valvario.catalog.iceberg.rest;

import com.google.inject.Inject;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.rest.requests.CreateTableRequest;
import org.apache.iceberg.rest.requests.RegisterTableRequest;
import org.apache.iceberg.rest.requests.RenameTableRequest;
import org.apache.iceberg.rest.requests.UpdateTableRequest;
import org.apache.iceberg.rest.responses.ListTablesResponse;
import org.apache.iceberg.rest.responses.LoadTableResponse;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.api.EmbeddedInternalCatalogClientFactory;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.client.ResultPage;

/**
 * REST endpoints for Iceberg tables under /catalog/iceberg/v1, on the paths of the Iceberg REST
 * catalog specification. Each call builds a client from the caller's security context.
 */
@ResourceType(ResourceType.Type.ICEBERG)
@ResourceSecurity(ResourceSecurity.Type.AUTHENTICATED)
@Path("/catalog/iceberg/v1")
public class IcebergTableResource
        extends AbstractIcebergResource
{
    /**
     * Guice supplies the factory and the base class keeps it. Each endpoint below calls
     * createClient once, so each request gets its own client.
     */
    @Inject
    public IcebergTableResource(EmbeddedInternalCatalogClientFactory clientFactory) {
        super(clientFactory);
    }

    /**
     * pageToken and pageSize are both optional, and an absent one arrives as null. pageSize is an
     * Integer rather than an int so that absence stays null instead of becoming 0.
     * ResultPage.fromQueryParams turns the pair into the page that the client reads.
     */
    @GET
    @Path("/{prefix}/namespaces/{namespace}/tables")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listTables(
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            @QueryParam("pageToken") String pageToken,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        // Path segments arrive in their encoded form. They are decoded here, before any client
        // call, so the client receives the plain catalog name and namespace levels.
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        ResultPage page = ResultPage.fromQueryParams(pageToken, pageSize);
        ListTablesResponse response = createClient(securityContext).restIcebergListTables(catalogName, namespace, page);
        return Response.ok(response).build();
    }

    /**
     * Creates a table, or stages its creation when the request asks for it. The access
     * delegation header is passed on, and the client refuses any delegation mode.
     */
    @POST
    @Path("/{prefix}/namespaces/{namespace}/tables")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createTable(
            @HeaderParam("X-Iceberg-Access-Delegation") String icebergAccessDelegation,
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            CreateTableRequest request,
            @Context SecurityContext securityContext,
            @Context HttpHeaders headers)
    {
        // createClient runs before the call's arguments are evaluated. An invalid as-of header
        // therefore fails with a bad request after the client is built but before
        // restIcebergCreateTable runs, so no table is created.
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        LoadTableResponse response = createClient(securityContext).restIcebergCreateTable(
                catalogName,
                namespace,
                request,
                icebergAccessDelegation,
                IcebergOptions.createIcebergOptions(headers));
        return Response.ok(response).build();
    }

    /**
     * Unlike create and load, register takes no access delegation header. Only the catalog and
     * namespace come from the path; the table's name and metadata location come from the body.
     */
    @POST
    @Path("/{prefix}/namespaces/{namespace}/register")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response registerTable(
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            RegisterTableRequest request,
            @Context SecurityContext securityContext,
            @Context HttpHeaders headers)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        LoadTableResponse response = createClient(securityContext).restIcebergRegisterTable(
                catalogName,
                namespace,
                request,
                IcebergOptions.createIcebergOptions(headers));
        return Response.ok(response).build();
    }

    /**
     * snapshots is passed on as the raw query string and is null when the parameter is absent; how
     * it is read is left to the client.
     */
    @GET
    @Path("/{prefix}/namespaces/{namespace}/tables/{table}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadTable(
            @HeaderParam("X-Iceberg-Access-Delegation") String icebergAccessDelegation,
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            @PathParam("table") String tableName,
            @QueryParam("snapshots") String snapshots,
            @Context SecurityContext securityContext,
            @Context HttpHeaders headers)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        // Table names are decoded with VALIDATION_OBJECT rather than the catalog rules, the same
        // as in every single-table endpoint below.
        tableName = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(tableName);
        // Same argument order as the object load: snapshots before the delegation mode, which is
        // how the client implementations read them.
        LoadTableResponse response = createClient(securityContext).restIcebergLoadTable(
                catalogName,
                namespace,
                tableName,
                snapshots,
                icebergAccessDelegation,
                IcebergOptions.createIcebergOptions(headers));
        return Response.ok(response).build();
    }

    /**
     * Replies 204 when the call returns; a missing table reaches the caller as an exception.
     */
    @HEAD
    @Path("/{prefix}/namespaces/{namespace}/tables/{table}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response tableExists(
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            @PathParam("table") String tableName,
            @Context SecurityContext securityContext)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        tableName = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(tableName);
        // The return value is not used; reaching the next line is the only signal that the table
        // exists.
        createClient(securityContext).restIcebergTableExists(catalogName, namespace, tableName);
        return Response.noContent().build();
    }

    /**
     * Commits updates to a table. It shares its path with load and drop and is told apart by the
     * POST method.
     */
    @POST
    @Path("/{prefix}/namespaces/{namespace}/tables/{table}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateTable(
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            @PathParam("table") String tableName,
            UpdateTableRequest request,
            @Context SecurityContext securityContext,
            @Context HttpHeaders headers)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        tableName = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(tableName);
        // The body's requirements and updates reach the client unchanged. The transaction resource
        // uses this same client call for each table in a multi-table commit.
        LoadTableResponse response = createClient(securityContext).restIcebergUpdateTable(
                catalogName,
                namespace,
                tableName,
                request,
                IcebergOptions.createIcebergOptions(headers));
        return Response.ok(response).build();
    }

    /**
     * When purgeRequested is absent it defaults to false, so a plain DELETE drops the table
     * without asking for a purge.
     */
    @DELETE
    @Path("/{prefix}/namespaces/{namespace}/tables/{table}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dropTable(
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            @PathParam("table") String tableName,
            @QueryParam("purgeRequested") @DefaultValue("false") boolean purgeRequested,
            @Context SecurityContext securityContext,
            @Context HttpHeaders headers)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        tableName = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(tableName);
        createClient(securityContext).restIcebergDropTable(
                catalogName,
                namespace,
                tableName,
                purgeRequested,
                IcebergOptions.createIcebergOptions(headers));
        // Drop returns nothing to send back, so success is 204 with an empty body.
        return Response.noContent().build();
    }

    /**
     * Source and destination both come from the request body, so the path names only the catalog.
     */
    @POST
    @Path("/{prefix}/tables/rename")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response renameTable(
            @PathParam("prefix") String catalogName,
            RenameTableRequest request,
            @Context SecurityContext securityContext)
    {
        // Only the catalog is decoded here. The source and destination identifiers in the body
        // reach the client as sent, without the path decoding used by the other endpoints.
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        createClient(securityContext).restIcebergRenameTable(catalogName, request);
        return Response.noContent().build();
    }
}
