/*
 * Record of an item's id, optional owner id and name; toString returns only the name.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import java.util.Optional;
import java.util.UUID;

public record SecurableItem(
        UUID id,
        Optional<UUID> ownerId,
        String name)
{
    @Override
    public String toString()
    {
        return name;
    }
}
