/*
 * Functional interface for a yes-or-no test on a FileSystemInternalSecurable, implementable as a
 * lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;

@FunctionalInterface
public interface AuthorizerFileSystemPredicate
{
    boolean test(FileSystemInternalSecurable fileSystemSecurable);
}
