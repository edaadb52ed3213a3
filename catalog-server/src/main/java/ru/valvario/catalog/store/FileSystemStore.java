/*
 * Declares the contract for file system records. A file system is created with a caller-supplied
 * id, owner, name, type and properties, while updates cover its name, description and properties.
 * The owner is changed through a separate method, deletion uses both id and name, and reads come
 * by name, as a full list, or in pages.
 */
package ru.valvario.catalog.store;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.core.filesystem.FileSystemDetails;
import ru.valvario.catalog.plugin.ExtensionPropertyClassifier;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.model.FileSystemListResponse;

public interface FileSystemStore {
    boolean createFileSystemIfNotExists(
            UUID id,
            UUID ownerId,
            String name,
            String description,
            CatalogFileSystemType type,
            Map<String, String> properties);

    boolean updateFileSystemIfExists(
            UUID id,
            String name,
            String description,
            Map<String, String> properties);

    boolean updateOwner(
            UUID id,
            UUID ownerId);

    /**
     * Unlike the compute engine store, deletion here takes the name in addition to the id.
     */
    boolean deleteFileSystemIfExists(UUID id, String name);

    Optional<FileSystemDetails> fileSystemDetails(String name);

    List<FileSystemDetails> fileSystemAllDetails();

    /**
     * Lists in pages with an ExtensionPropertyClassifier over file system types and a predicate;
     * unlike listEngines, it takes no operations callback.
     */
    FileSystemListResponse listFileSystems(
            ResultPage page,
            ExtensionPropertyClassifier<CatalogFileSystemType> classifier,
            Predicate<FileSystemDetails> filter);
}
