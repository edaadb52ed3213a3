/*
 * Holds one stored security provider row and turns it into the two views other code needs. One is
 * a client-facing info object whose properties a plugin classifier splits into visible values and
 * redacted key names. The other is an authorization securable built from the id, optional owner
 * and name.
 */
package ru.valvario.catalog.core.security.provider;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.core.security.authorization.securable.SecurityProviderInternalSecurable;
import ru.valvario.catalog.plugin.PluginPropertyClassifier;
import ru.valvario.catalog.spi.model.SecurityProviderInfo;

public record SecurityProviderDetails(
    UUID id,
    String name,
    String description,
    String type,
    Map<String, String> properties,
    Optional<UUID> ownerId,
    String ownerName)
{
    /**
     * Each property key lands in exactly one output: a key marked for redaction keeps only its
     * name, and any other key keeps its name and value. buildOrThrow would fail on a duplicate
     * key, but the source is a Map, so its keys are unique.
     */
    public SecurityProviderInfo toInfo(PluginPropertyClassifier propertyClassifier) {
        ImmutableMap.Builder<String, String> finalProperties = ImmutableMap.builder();
        ImmutableSet.Builder<String> finalRedactedProperties = ImmutableSet.builder();

        for (Map.Entry<String, String> entry : this.properties.entrySet()) {
            String key = entry.getKey();

            if (propertyClassifier.shouldRedact(this.type, key)) {
                finalRedactedProperties.add(key);
            }
            else {
                finalProperties.put(key, entry.getValue());
            }
        }

        return new SecurityProviderInfo(
            name,
            type,
            ownerName,
            description,
            finalProperties.buildOrThrow(),
            finalRedactedProperties.build()
        );
    }

    /**
     * The securable carries only id, owner and name, so authorization never sees the type or the
     * properties.
     */
    public SecurityProviderInternalSecurable toSecurable() {
        return new SecurityProviderInternalSecurable(
            new SecurableItem(
                id,
                ownerId,
                name
            )
        );
    }
}
