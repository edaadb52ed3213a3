/*
 * Immutable definition of one stored event listener, with two conversions. toInfo builds the API
 * view, leaving out the values of properties that the plugin classifier flags. toSecurable builds
 * the object that the authorizer checks for alter, drop, describe, list and ownership.
 */
package ru.valvario.catalog.core.eventlistener;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.EventListenerInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.plugin.PluginPropertyClassifier;
import ru.valvario.catalog.spi.model.EventListenerInfo;

public record EventListenerDetails(
        UUID id,
        String name,
        String type,
        String description,
        Map<String, String> properties,
        Optional<UUID> ownerId,
        Optional<String> ownerName)
{
    /**
     * Sorts each property by the classifier for this listener's type. A flagged key goes into the
     * redacted set and its value is dropped; every other entry is copied as it is. For example,
     * properties {a=1, b=2} with only b flagged give properties {a=1} and redacted {b}.
     */
    public EventListenerInfo toInfo(PluginPropertyClassifier propertyClassifier) {
        ImmutableMap.Builder<String, String> finalProperties = ImmutableMap.builder();
        ImmutableSet.Builder<String> finalRedactedProperties = ImmutableSet.builder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            if (propertyClassifier.shouldRedact(this.type, key)) {
                finalRedactedProperties.add(key);
            } else {
                finalProperties.put(key, entry.getValue());
            }
        }

        return new EventListenerInfo(this.name,
                this.type,
                this.ownerName.orElse(null),
                this.description,
                finalProperties.buildOrThrow(),
                finalRedactedProperties.build());
    }

    public EventListenerInternalSecurable toSecurable() {
        return new EventListenerInternalSecurable(new SecurableItem(id, ownerId, name));
    }
}
