/*
 * Serves GET /catalog/iceberg/v1/{prefix}/namespaces/{namespace}/objects/{object} for
 * authenticated callers. It decodes the catalog, namespace and object segments. It then passes
 * them to a per-request client together with the raw snapshots query value, the access-delegation
 * header and options built from the request headers. The client's LoadObjectResponse is returned
 * as 200 JSON.
 */
package ru.valvario.catalog.iceberg.rest;

import com.google.inject.Inject;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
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

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.api.EmbeddedInternalCatalogClientFactory;
import ru.valvario.catalog.iceberg.LoadObjectResponse;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;

@ResourceType(ResourceType.Type.ICEBERG)
@ResourceSecurity(ResourceSecurity.Type.AUTHENTICATED)
@Path("/catalog/iceberg/v1")
public class IcebergValvaRioResource
        extends AbstractIcebergResource
{
    @Inject
    public IcebergValvaRioResource(EmbeddedInternalCatalogClientFactory clientFactory) {
        super(clientFactory);
    }

    @GET
    @Path("/{prefix}/namespaces/{namespace}/objects/{object}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadObject(
            @HeaderParam("X-Iceberg-Access-Delegation") String icebergAccessDelegation,
            @PathParam("prefix") String catalogName,
            @PathParam("namespace") String namespaceName,
            @PathParam("object") String objectName,
            @QueryParam("snapshots") String snapshots,
            @Context SecurityContext securityContext,
            @Context HttpHeaders headers)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        Namespace namespace = CatalogObjectNameValidation.decodeIcebergNamespace(namespaceName);
        // The object name is decoded with the object-name rule, not the catalog rule applied to
        // the prefix.
        objectName = CatalogObjectNameValidation.VALIDATION_OBJECT.decodeString(objectName);
        // snapshots is forwarded undecoded. IcebergOptions.createIcebergOptions receives the full
        // header set, separate from the delegation header passed alongside it.
        LoadObjectResponse response = createClient(securityContext).restIcebergLoadObject(
                catalogName,
                namespace,
                objectName,
                snapshots,
                icebergAccessDelegation,
                IcebergOptions.createIcebergOptions(headers));
        return Response.ok(response).build();
    }
}
