/*
 * Base for the Iceberg REST resources, holding the injected client factory.
 */
package ru.valvario.catalog.iceberg.rest;

import jakarta.ws.rs.core.SecurityContext;

import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.api.EmbeddedInternalCatalogClientFactory;
import ru.valvario.catalog.iceberg.InternalIcebergCatalogClient;

public abstract class AbstractIcebergResource
{
    private final EmbeddedInternalCatalogClientFactory clientFactory;

    protected AbstractIcebergResource(EmbeddedInternalCatalogClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /**
     * Asks the factory for a catalog client bound to the authentication context derived from this
     * request's SecurityContext. The subclasses call it once per request rather than caching a
     * client.
     */
    protected InternalIcebergCatalogClient createClient(SecurityContext securityContext) {
        return clientFactory.createIcebergClient(CatalogUtils.getAuthenticationContext(securityContext));
    }
}
