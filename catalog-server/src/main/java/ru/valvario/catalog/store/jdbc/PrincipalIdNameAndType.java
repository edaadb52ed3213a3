/*
 * Groups a principal's UUID, name and type into one immutable, package-private value.
 */
package ru.valvario.catalog.store.jdbc;

import java.util.UUID;

import ru.valvario.catalog.core.principal.PrincipalType;

record PrincipalIdNameAndType(UUID id, String name, PrincipalType type)
{
}
