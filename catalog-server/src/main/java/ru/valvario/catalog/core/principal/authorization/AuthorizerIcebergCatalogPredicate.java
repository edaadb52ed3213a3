/*
 * A single-method test on an optional Iceberg catalog id, usable for filtering catalogs.
 */
package ru.valvario.catalog.core.principal.authorization;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface AuthorizerIcebergCatalogPredicate {

    boolean test(Optional<UUID> catalogId);

}
