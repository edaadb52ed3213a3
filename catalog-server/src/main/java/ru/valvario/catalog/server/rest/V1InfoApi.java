/*
 * Serves GET /v1/info as JSON. It resolves the request's authentication context, which may be
 * anonymous, builds an internal catalog client for that context, and returns the client's
 * ServerInfo with status 200.
 */
package ru.valvario.catalog.server.rest;

import com.google.inject.Inject;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import ru.valvario.catalog.api.EmbeddedInternalCatalogClientFactory;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.model.ServerInfo;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.CatalogUtils.getAuthenticatedContextOrAnonymous;
import static ru.valvario.catalog.server.security.ResourceSecurity.Type.PUBLIC;

/**
 * Marked PUBLIC, so this handler also serves requests that carry no authenticated principal. It
 * must work with whatever context getAuthenticatedContextOrAnonymous produces.
 */
@ResourceType(ResourceType.Type.CATALOG)
@ResourceSecurity(PUBLIC)
@Path("/v1/info")
public class V1InfoApi {
    /**
     * The factory is injected once and used on each request to build a client bound to that
     * request's context.
     */
    private final EmbeddedInternalCatalogClientFactory clientFactory;

    @Inject
    public V1InfoApi(EmbeddedInternalCatalogClientFactory clientFactory) {
        // A null factory fails construction with a NullPointerException labelled clientFactory,
        // instead of failing on the first request.
        this.clientFactory = requireNonNull(clientFactory, "clientFactory");
    }

    @GET
    @Produces(APPLICATION_JSON)
    public Response info(SecurityContext securityContext) {
        AuthenticationContext context = getAuthenticatedContextOrAnonymous(securityContext);

        // A fresh client is built from this request's context for every call, and info() reports
        // whatever that client returns for it.
        ServerInfo info = clientFactory.createClient(context).info();

        // Response.ok sets status 200 with the ServerInfo as the entity, which is serialized as
        // application/json as declared by @Produces.
        return Response.ok(info).build();
    }
}
