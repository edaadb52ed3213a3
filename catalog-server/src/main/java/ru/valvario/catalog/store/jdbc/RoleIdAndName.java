/*
 * Pairs a role's id with its name for one row of the role listing.
 */
package ru.valvario.catalog.store.jdbc;

import java.util.UUID;

record RoleIdAndName(UUID id, String name) {}
