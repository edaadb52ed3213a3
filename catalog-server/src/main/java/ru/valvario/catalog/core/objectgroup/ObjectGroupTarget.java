package ru.valvario.catalog.core.objectgroup;

import java.util.Optional;
import java.util.UUID;

import static java.util.Objects.requireNonNull;

/**
 * What an object group item binds: one object, all objects of one namespace, or, with neither id,
 * every namespace and object of the group's catalog.
 */
public record ObjectGroupTarget(
        Optional<UUID> namespaceId,
        Optional<UUID> objectId)
{
    public ObjectGroupTarget
    {
        requireNonNull(namespaceId, "namespaceId is null");
        requireNonNull(objectId, "objectId is null");
    }
}
