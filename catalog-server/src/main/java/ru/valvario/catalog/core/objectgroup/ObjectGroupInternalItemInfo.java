package ru.valvario.catalog.core.objectgroup;

import java.util.UUID;

/**
 * A stored object group item by id. A null objectId marks a namespace-wide item; null for both ids
 * marks the whole-catalog item.
 */
public record ObjectGroupInternalItemInfo(
        UUID groupItemId,
        UUID namespaceId,
        UUID objectId)
{
}
