/*
 * Declares the contract for Iceberg namespaces within catalogs. The methods prefixed rest work
 * with catalog and namespace ids and return a rest-specific list result. list and info instead
 * address namespaces by an optional catalog name, or by catalog id plus namespace name.
 */
package ru.valvario.catalog.store;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceDetails;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceInfoEx;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceRestListResult;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;

public interface IcebergNamespaceStore {
    /**
     * The new namespace id comes back as an Optional UUID, and the catalog is passed as both an id
     * and a name.
     */
    Optional<UUID> restCreateIfNotExists(
            String namespaceName,
            UUID catalogId,
            String catalogName,
            UUID ownerId,
            Map<String, String> properties);

    /**
     * Only properties change here; ownership goes through updateOwnerIfExists.
     */
    boolean restUpdateProperties(UUID namespaceId, Map<String, String> properties);

    boolean restDeleteIfExists(UUID namespaceId, String namespaceName, String catalogName);

    IcebergNamespaceRestListResult restList(UUID catalogId, ResultPage page, Predicate<IcebergNamespaceRestListResult.Entry> filter);

    List<IcebergNamespaceDetails> listDetails();

    /**
     * The catalog is given as an optional name rather than an id, unlike restList.
     */
    IcebergNamespaceListResponse list(Optional<String> catalog, ResultPage page, Predicate<IcebergNamespaceInfoEx> filter);

    Optional<IcebergNamespaceInfoEx> info(UUID catalogId, String namespaceName);

    boolean updateOwnerIfExists(UUID id, UUID ownerId);
}
