/*
 * Carries one stored file system row and converts it into the API info model or into an
 * authorization securable. The toInfo overload that takes a classifier splits the properties: keys
 * the classifier marks as redacted for this type are listed by name only, and all other keys keep
 * their values. The toInfo overload without arguments copies every property and marks none as
 * redacted. In both overloads an absent owner name becomes null.
 */
package ru.valvario.catalog.core.filesystem;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.plugin.ExtensionPropertyClassifier;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.model.FileSystemInfo;

public record FileSystemDetails(UUID id,
                                String name,
                                Optional<UUID> ownerId,
                                Optional<String> ownerName,
                                String description,
                                CatalogFileSystemType type,
                                Map<String, String> properties) {

  public FileSystemInfo toInfo(ExtensionPropertyClassifier<CatalogFileSystemType> propertyClassifier) {
    ImmutableMap.Builder<String, String> finalProperties = ImmutableMap.builder();
    ImmutableSet.Builder<String> finalRedactedProperties = ImmutableSet.builder();

    for (Map.Entry<String, String> entry : properties.entrySet()) {
      String key = entry.getKey();
      if (propertyClassifier.shouldRedact(type, key)) {
        finalRedactedProperties.add(key);
      } else {
        finalProperties.put(key, entry.getValue());
      }
    }
    // buildOrThrow cannot hit a duplicate here, because every key comes from a single Map.
    return new FileSystemInfo(name, type.name(), ownerName.orElse(null), description, finalProperties.buildOrThrow(), finalRedactedProperties.build());
  }

  public FileSystemInfo toInfo() {
    return new FileSystemInfo(name, type.name(), ownerName.orElse(null), description, properties, ImmutableSet.of());
  }

  public FileSystemInternalSecurable toSecurable() {
    return new FileSystemInternalSecurable(new SecurableItem(id, ownerId, name));
  }
}
