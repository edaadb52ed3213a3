/*
 * A single-method test on an optional file-system id, usable as a lambda.
 */
package ru.valvario.catalog.core.principal.authorization;

import java.util.Optional;
import java.util.UUID;

@FunctionalInterface
public interface AuthorizerFileSystemPredicate {

    boolean test(Optional<UUID> fileSystemId);

}
