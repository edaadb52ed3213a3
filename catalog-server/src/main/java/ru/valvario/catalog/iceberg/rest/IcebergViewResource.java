/*
 * Serves the Iceberg REST catalog view endpoints under /catalog/iceberg/v1, with the {prefix} path
 * segment used as the catalog name. Each handler follows the same path: decode the catalog,
 * namespace and view names from the URL, build a catalog client for the caller's security context
 * through the inherited createClient, call one restIceberg* client method, and wrap its result in
 * an HTTP response. Handlers that share a path are told apart only by HTTP method, so GET, HEAD
 * and DELETE on a single view reach different handlers.
 */
package ru.valvario.catalog.iceberg.rest;

import com.google.inject.Inject;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.rest.requests.CreateViewRequest;
import org.apache.iceberg.rest.requests.RenameTableRequest;
import org.apache.iceberg.rest.requests.UpdateTableRequest;
import org.apache.iceberg.rest.responses.ListTablesResponse;
import org.apache.iceberg.rest.responses.LoadViewResponse;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.api.EmbeddedInternalCatalogClientFactory;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.client.ResultPage;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static ru.valvario.catalog.server.security.ResourceSecurity.Type.AUTHENTICATED;
import static ru.valvario.catalog.server.security.ResourceType.Type.ICEBERG;

/**
 * These class-level annotations apply to every endpoint here: each is an Iceberg resource that
 * needs an authenticated caller, and no method adds its own security annotation.
 */
@ResourceType(ICEBERG)
@ResourceSecurity(AUTHENTICATED)
@Path("/catalog/iceberg/v1")
public class IcebergViewResource extends AbstractIcebergResource {

    /**
     * Guice supplies the client factory and passes it to the base class; every handler below gets
     * its catalog client through the inherited createClient.
     */
    @Inject
    public IcebergViewResource(EmbeddedInternalCatalogClientFactory clientFactory) {
        super(clientFactory);
    }

    @POST
    @Path("/{prefix}/namespaces/{namespace}/views")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response createView(@PathParam("prefix") String catalogName,
                               @PathParam("namespace") String namespaceName,
                               CreateViewRequest request,
                               @Context SecurityContext securityContext,
                               @Context HttpHeaders headers) {
        // The catalog name uses the catalog validator, while view names use the object validator,
        // so each URL segment is checked against its own rule before the client sees it.
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);

        // The namespace segment has its own decoder that returns an Iceberg Namespace rather than
        // a string, since an Iceberg namespace may span several levels.
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);

        // Request headers become IcebergOptions and are passed along; create, replace, drop and
        // load do this, while rename, exists and list get no header options.
        LoadViewResponse result = createClient(securityContext).restIcebergCreateView(catalogName, namespace, request, IcebergOptions.createIcebergOptions(headers));

        // A created view is returned with status 200 and the LoadViewResponse body, not 201.
        return Response.ok(result).build();

    }

    /**
     * This uses the same POST verb as createView but matches the longer path that names the view,
     * so it applies an update to an existing view.
     */
    @POST
    @Path("/{prefix}/namespaces/{namespace}/views/{view}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response replaceView(@PathParam("prefix") String catalogName,
                                @PathParam("namespace") String namespaceName,
                                @PathParam("view") String viewName,
                                UpdateTableRequest request,
                                @Context SecurityContext securityContext,
                                @Context HttpHeaders headers) {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);

        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);

        viewName = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(viewName);

        // The decoded view name is passed as its own argument next to the update body, and the
        // reply uses the same LoadViewResponse shape as loadView.
        LoadViewResponse response = createClient(securityContext).restIcebergReplaceView(catalogName, namespace, viewName, request, IcebergOptions.createIcebergOptions(headers));

        return Response.ok(response).build();
    }

    /**
     * The URL holds no namespace or view, so only the catalog name is decoded; the source and
     * destination identifiers come solely from the RenameTableRequest body.
     */
    @POST
    @Path("/{prefix}/views/rename")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response renameView(@PathParam("prefix") String catalogName,
                               RenameTableRequest request,
                               @Context SecurityContext securityContext) {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);

        createClient(securityContext).restIcebergRenameView(catalogName, request);

        // A successful rename answers 204 with no body.
        return Response.noContent().build();
    }

    @DELETE
    @Path("/{prefix}/namespaces/{namespace}/views/{view}")
    @Produces(APPLICATION_JSON)
    public Response dropView(@PathParam("prefix") String catalogName,
                             @PathParam("namespace") String namespaceName,
                             @PathParam("view") String viewName,
                             @Context SecurityContext securityContext,
                             @Context HttpHeaders headers) {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);

        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);

        viewName = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(viewName);

        // No result from drop is used; 204 is sent whenever this call returns without throwing.
        createClient(securityContext).restIcebergDropView(catalogName, namespace, viewName, IcebergOptions.createIcebergOptions(headers));

        return Response.noContent().build();
    }

    @GET
    @Path("/{prefix}/namespaces/{namespace}/views/{view}")
    @Produces(APPLICATION_JSON)
    public Response loadView(@PathParam("prefix") String catalogName,
                             @PathParam("namespace") String namespaceName,
                             @PathParam("view") String viewName,
                             @Context SecurityContext securityContext,
                             @Context HttpHeaders headers) {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);

        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);

        viewName = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(viewName);

        LoadViewResponse response = createClient(securityContext).restIcebergLoadView(catalogName, namespace, viewName, IcebergOptions.createIcebergOptions(headers));

        return Response.ok(response).build();
    }

    /**
     * HEAD answers 204 whenever restIcebergViewExists returns normally. Any exception it throws
     * propagates to the JAX-RS runtime, so how a missing view is reported depends on that client
     * and the installed exception handling.
     */
    @HEAD
    @Path("/{prefix}/namespaces/{namespace}/views/{view}")
    @Produces(APPLICATION_JSON)
    public Response viewExists(@PathParam("prefix") String catalogName,
                               @PathParam("namespace") String namespaceName,
                               @PathParam("view") String viewName,
                               @Context SecurityContext securityContext) {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);

        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);

        viewName = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(viewName);

        createClient(securityContext).restIcebergViewExists(catalogName, namespace, viewName);

        return Response.noContent().build();
    }


    @GET
    @Path("/{prefix}/namespaces/{namespace}/views")
    @Produces(APPLICATION_JSON)
    public Response listViews(@PathParam("prefix") String catalogName,
                              @PathParam("namespace") String namespaceName,
                              @QueryParam("pageToken") String pageToken,
                              @QueryParam("pageSize") Integer pageSize,
                              @Context SecurityContext securityContext) {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);

        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);

        ResultPage page = ResultPage.fromQueryParams(pageToken, pageSize);

        // Views are listed with the ListTablesResponse type, the same identifier-list response
        // used for tables.
        ListTablesResponse response = createClient(securityContext).restIcebergListViews(catalogName, namespace, page);

        return Response.ok(response).build();
    }
}
