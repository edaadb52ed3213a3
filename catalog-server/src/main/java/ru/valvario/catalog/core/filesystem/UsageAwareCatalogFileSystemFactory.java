/*
 * Adds the owner id to the shared usage-tracking wrapper around a plugin file system factory,
 * which is registered under the file system's name. The service reads this owner id when it builds
 * securables. onStoppingException throws a CatalogFileSystemStoppingException carrying the file
 * system name.
 */
package ru.valvario.catalog.core.filesystem;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.AbstractUsageAwareResource;
import ru.valvario.catalog.spi.exception.CatalogFileSystemStoppingException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;

public class UsageAwareCatalogFileSystemFactory extends AbstractUsageAwareResource<CatalogFileSystemFactory> {

  private final Optional<UUID> ownerId;

  public UsageAwareCatalogFileSystemFactory(
      String fileSystemName,
      Optional<UUID> ownerId,
      CatalogFileSystemFactory factory) {
    super(factory, fileSystemName);
    this.ownerId = ownerId;
  }

  public Optional<UUID> getOwnerId() {
    return ownerId;
  }

  @Override
  protected RuntimeException onStoppingException() {
    throw new CatalogFileSystemStoppingException(name());
  }
}
