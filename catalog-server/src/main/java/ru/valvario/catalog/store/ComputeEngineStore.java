/*
 * Declares the contract for compute engine records. An engine is created with a caller-supplied
 * id, type, properties and owner, while updates cover its name, description and properties. The
 * owner is changed through a separate method, and an engine is deleted by id. Engines are read all
 * at once, by name, or in pages.
 */
package ru.valvario.catalog.store;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import ru.valvario.catalog.core.computeengine.ComputeEngineDetails;
import ru.valvario.catalog.plugin.ExtensionPropertyClassifier;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.model.ComputeEngineListResponse;
import ru.valvario.catalog.spi.model.ComputeEngineOperationMetadata;

public interface ComputeEngineStore {
    /**
     * type and ownerId are set only here: the update method has no parameter for either, and owner
     * changes go through updateOwner.
     */
    boolean createEngineIfNotExists(
            UUID id,
            String name,
            String description,
            CatalogComputeEngineType type,
            Map<String, String> properties,
            UUID ownerId);

    boolean updateEngineIfExists(
            UUID id,
            String name,
            String description,
            Map<String, String> properties);

    boolean updateOwner(UUID id, UUID ownerId);

    boolean deleteEngineIfExists(UUID id);

    /**
     * Returns the details as an unpaged list, unlike listEngines.
     */
    List<ComputeEngineDetails> engineAllDetails();

    Optional<ComputeEngineDetails> engineDetails(String name);

    /**
     * Besides the page and predicate, this takes an ExtensionPropertyClassifier keyed by engine
     * type and a function that supplies each engine's operation metadata, so the response combines
     * stored data with what these callbacks return.
     */
    ComputeEngineListResponse listEngines(
            ResultPage page,
            ExtensionPropertyClassifier<CatalogComputeEngineType> classifier,
            Predicate<ComputeEngineDetails> filter,
            Function<ComputeEngineDetails, List<ComputeEngineOperationMetadata>> operations);
}
