/*
 * Serves GET /catalog/iceberg/v1/config, marked AUTHENTICATED. It decodes the catalog named by the
 * warehouse query parameter, gets a client for the caller, and returns the client's ConfigResponse
 * as a 200 JSON body.
 */
package ru.valvario.catalog.iceberg.rest;

import com.google.inject.Inject;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import org.apache.iceberg.rest.responses.ConfigResponse;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.api.EmbeddedInternalCatalogClientFactory;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;

@ResourceType(ResourceType.Type.ICEBERG)
@ResourceSecurity(ResourceSecurity.Type.AUTHENTICATED)
@Path("/catalog/iceberg/v1")
public class IcebergConfigResource
        extends AbstractIcebergResource
{
    @Inject
    public IcebergConfigResource(EmbeddedInternalCatalogClientFactory clientFactory) {
        super(clientFactory);
    }

    @GET
    @Path("/config")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfig(@QueryParam("warehouse") String catalogName,
            @Context SecurityContext securityContext)
    {
        // The warehouse value is decoded with the catalog-name rule before the client is
        // requested. The client receives the decoded name, not the raw query value.
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        ConfigResponse response = createClient(securityContext).restIcebergGetConfig(catalogName);
        return Response.ok().entity(response).build();
    }
}
