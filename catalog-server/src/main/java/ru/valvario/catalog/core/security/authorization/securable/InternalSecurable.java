/*
 * Contract for a securable seen as a path of levels from the metastore down to its own type. The
 * default methods read the id from the item at the object's own level.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface InternalSecurable
{
    SecurableType type();

    SecurableItem resolve(SecurableType type);

    void collect(SecurableCollector collector);

    default UUID id() {
        return resolve(type()).id();
    }

    default Optional<UUID> idIfTypeMatches(SecurableType expectedType) {
        return type() == expectedType ? Optional.of(id()) : Optional.empty();
    }

    /**
     * At most one entry can equal type(), so the first match is the only one; an empty set returns
     * empty.
     */
    default Optional<UUID> idIfTypeMatches(Set<SecurableType> expectedTypes) {
        for (var expectedType : expectedTypes) {
            var result = idIfTypeMatches(expectedType);
            if (result.isPresent()) {
                return result;
            }
        }

        return Optional.empty();
    }
}
