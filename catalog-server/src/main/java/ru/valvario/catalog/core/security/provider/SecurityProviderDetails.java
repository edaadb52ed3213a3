/*
 * Holds one security provider's stored fields and converts them into two other forms. The first is
 * a response model in which every property the classifier flags for this provider type loses its
 * value and keeps only its key. The second is a securable built from the id, owner and name, used
 * for authorization checks.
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
    String ownerName,
    Optional<UUID> syncUsersAsPrincipalId,
    String syncUsersAsPrincipalName
)
{
    public SecurityProviderInfo toInfo(PluginPropertyClassifier propertyClassifier)
    {
        ImmutableMap.Builder<String, String> finalProperties = ImmutableMap.builder();
        ImmutableSet.Builder<String> finalRedactedProperties = ImmutableSet.builder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            // Redaction is decided per provider type and key together; a flagged key goes only
            // into the redacted set, so its value never reaches the returned info.
            if (propertyClassifier.shouldRedact(type, key)) {
                finalRedactedProperties.add(key);
            }
            else {
                finalProperties.put(key, entry.getValue());
            }
        }
        // buildOrThrow cannot meet duplicate keys here because every key comes from one Map's
        // entry set; the id fields are not part of the info.
        return new SecurityProviderInfo(
            name,
            type,
            ownerName,
            description,
            finalProperties.buildOrThrow(),
            finalRedactedProperties.build(),
            syncUsersAsPrincipalName
        );
    }

    public SecurityProviderInternalSecurable toSecurable()
    {
        return new SecurityProviderInternalSecurable(new SecurableItem(
            id,
            ownerId,
            name
        ));
    }
}
