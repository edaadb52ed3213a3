/*
 * Declares the contract for Iceberg catalog records. Each catalog is tied to a file system by id
 * and name and carries an optional location and properties. Catalogs are updated and reassigned by
 * id, deleted by id and name, and read as a full list, by name, or in pages.
 */
package ru.valvario.catalog.store;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.iceberg.catalog.IcebergCatalogDetails;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogInfoEx;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;

public interface IcebergCatalogStore {
    /**
     * Returns an Optional UUID instead of a boolean. The store generates the catalog id, and
     * fileSystemLocation may be empty.
     */
    Optional<UUID> createIfNotExists(
            String catalogName,
            String description,
            UUID ownerId,
            UUID fileSystemId,
            String fileSystemName,
            Optional<String> fileSystemLocation,
            Map<String, String> properties);

    /**
     * location is Optional on update as well, and the file system is not among the update
     * parameters.
     */
    boolean updateIfExists(
            UUID id,
            String name,
            String description,
            Optional<String> location,
            Map<String, String> properties);

    boolean updateOwnerIfExists(UUID id, UUID ownerId);

    /**
     * Deletion takes id and name together, as the file system store does.
     */
    boolean deleteIfExists(UUID id, String name);

    List<IcebergCatalogDetails> listDetails();

    Optional<IcebergCatalogInfoEx> getInfo(String name);

    /**
     * Lists in pages filtered by a predicate over IcebergCatalogInfoEx, whereas listDetails
     * returns unpaged details.
     */
    IcebergCatalogListResponse listInfo(
            ResultPage page,
            Predicate<IcebergCatalogInfoEx> filter);
}
