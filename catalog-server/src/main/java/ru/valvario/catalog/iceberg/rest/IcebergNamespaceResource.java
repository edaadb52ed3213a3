/*
 * Exposes Iceberg REST namespace operations under /catalog/iceberg/v1/{prefix}/namespaces: create,
 * update properties, drop, existence check, load and list. Every handler follows the same order.
 * It decodes the {prefix} segment as a catalog name and decodes any namespace value into an
 * Iceberg Namespace. It then obtains a client for the caller through createClient and forwards the
 * decoded values and any request body. The handlers keep no state of their own between requests.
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Optional;

import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.rest.requests.CreateNamespaceRequest;
import org.apache.iceberg.rest.requests.UpdateNamespacePropertiesRequest;
import org.apache.iceberg.rest.responses.CreateNamespaceResponse;
import org.apache.iceberg.rest.responses.GetNamespaceResponse;
import org.apache.iceberg.rest.responses.ListNamespacesResponse;
import org.apache.iceberg.rest.responses.UpdateNamespacePropertiesResponse;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.api.EmbeddedInternalCatalogClientFactory;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.client.ResultPage;

@ResourceType(ResourceType.Type.ICEBERG)
@ResourceSecurity(ResourceSecurity.Type.AUTHENTICATED)
@Path("/catalog/iceberg/v1")
public class IcebergNamespaceResource
        extends AbstractIcebergResource
{
    @Inject
    public IcebergNamespaceResource(EmbeddedInternalCatalogClientFactory clientFactory) {
        super(clientFactory);
    }

    /**
     * The request body goes to the client unchanged; only the catalog name is decoded here,
     * because the new namespace's name is carried inside the body. Success returns 200 with the
     * CreateNamespaceResponse.
     */
    @POST
    @Path("/{prefix}/namespaces")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createNamespace(
            @PathParam("prefix") String catalogName,
            CreateNamespaceRequest request,
            @Context SecurityContext securityContext)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        CreateNamespaceResponse response = createClient(securityContext).restIcebergCreateNamespace(catalogName, request);
        return Response.ok(response).build();
    }

    /**
     * The namespace segment is turned into an Iceberg Namespace by decodeIcebergNamespace rather
     * than by the string rule used for the catalog. The body with the property changes goes to the
     * client as received, and its response comes back with 200.
     */
    @POST
    @Path("/{prefix}/namespaces/{namespace}/properties")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateProperties(
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            UpdateNamespacePropertiesRequest request,
            @Context SecurityContext securityContext)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        UpdateNamespacePropertiesResponse response = createClient(securityContext).restIcebergUpdateNamespaceProperties(catalogName, namespace, request);
        return Response.ok(response).build();
    }

    /**
     * Returns 204 with no body whenever the client call returns normally. Nothing here inspects a
     * result from that call, so a failed drop can only be reported by an exception from it.
     */
    @DELETE
    @Path("/{prefix}/namespaces/{namespace}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dropNamespace(
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            @Context SecurityContext securityContext)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        createClient(securityContext).restIcebergDropNamespace(catalogName, namespace);
        return Response.noContent().build();
    }

    /**
     * Same shape as dropNamespace: 204 means restIcebergNamespaceExists returned without throwing.
     * A missing namespace therefore has to be signalled by that call throwing, since no result is
     * checked here.
     */
    @HEAD
    @Path("/{prefix}/namespaces/{namespace}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response namespaceExists(
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            @Context SecurityContext securityContext)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        createClient(securityContext).restIcebergNamespaceExists(catalogName, namespace);
        return Response.noContent().build();
    }

    /**
     * Returns the namespace's metadata as a 200 JSON GetNamespaceResponse.
     */
    @GET
    @Path("/{prefix}/namespaces/{namespace}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadNamespaceMetadata(
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            @Context SecurityContext securityContext)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        GetNamespaceResponse response = createClient(securityContext).restIcebergLoadNamespaceMetadata(catalogName, namespace);
        return Response.ok(response).build();
    }

    /**
     * Lists the namespaces of one catalog a page at a time.
     */
    @GET
    @Path("/{prefix}/namespaces")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listNamespaces(
            @PathParam("prefix") String catalogName,
            @QueryParam("pageToken") String pageToken,
            @QueryParam("pageSize") Integer pageSize,
            @QueryParam("parent") String parent,
            @Context SecurityContext securityContext)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        // Unlike the path segments, parent is an optional query value. It is decoded into an
        // Optional<Namespace>, which the client receives as is.
        Optional<Namespace> parentNamespace = CatalogObjectNameValidation.decodeOptionalIcebergNamespace(parent);
        // pageToken and pageSize are optional query values, so either is null when the query omits
        // it; pageSize is a boxed Integer, which lets it hold that null.
        // ResultPage.fromQueryParams turns the pair into the paging request given to the client.
        ResultPage page = ResultPage.fromQueryParams(pageToken, pageSize);
        ListNamespacesResponse response = createClient(securityContext).restIcebergListNamespaces(catalogName, parentNamespace, page);
        return Response.ok(response).build();
    }
}
