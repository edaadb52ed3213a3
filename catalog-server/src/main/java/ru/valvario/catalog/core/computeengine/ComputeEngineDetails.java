/*
 * Immutable view of a stored compute engine. It converts itself into the ComputeEngineInfo
 * returned to callers, with sensitive property values hidden, and into a securable used for
 * authorization checks.
 */
package ru.valvario.catalog.core.computeengine;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.ComputeEngineInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.plugin.ExtensionPropertyClassifier;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.model.ComputeEngineInfo;
import ru.valvario.catalog.spi.model.ComputeEngineOperationMetadata;

public record ComputeEngineDetails(
        UUID id,
        String name,
        String description,
        CatalogComputeEngineType type,
        Map<String, String> properties,
        Optional<UUID> ownerId,
        Optional<String> ownerName)
{
    public ComputeEngineInfo info(ExtensionPropertyClassifier<CatalogComputeEngineType> propertyClassifier, List<ComputeEngineOperationMetadata> operations)
    {
        ImmutableMap.Builder<String, String> finalProperties = ImmutableMap.builder();
        ImmutableSet.Builder<String> finalRedactedProperties = ImmutableSet.builder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            // The classifier decides per engine type. A redacted key keeps only its name: with
            // password redacted, {host=h, password=p} yields properties {host=h} and the redacted
            // set {password}.
            if (propertyClassifier.shouldRedact(type, key)) {
                finalRedactedProperties.add(key);
            }
            else {
                finalProperties.put(key, entry.getValue());
            }
        }
        // buildOrThrow cannot fail here because the keys come from a single Map. An absent owner
        // name is passed on as null.
        return new ComputeEngineInfo(name, type.name(), description, finalProperties.buildOrThrow(), finalRedactedProperties.build(), ownerName.orElse(null), operations);
    }

    public ComputeEngineInternalSecurable toSecurable()
    {
        // The securable carries the engine id, the optional owner id and the name, for privilege
        // checks.
        return new ComputeEngineInternalSecurable(new SecurableItem(id, ownerId, name));
    }
}
