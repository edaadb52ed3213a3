/*
 * Factory, identified by a type string, that builds a security provider for one tenant from a
 * plugin context and a string-to-string config map.
 */
package ru.valvario.catalog.spi.security;

import java.util.Map;
import java.util.Set;

import ru.valvario.catalog.spi.CatalogPluginContext;

public interface CatalogSecurityProviderProvider {
    String getSecurityProviderType();

    CatalogSecurityProvider createSecurityProvider(CatalogPluginContext context, String tenantId, Map<String, String> config);

    /**
     * By default, it returns an empty immutable set.
     */
    default Set<String> redactedPropertyKeys() {
        return Set.of();
    }
}
