/*
 * Pairs a principal's id with its name when building a role chain.
 */
package ru.valvario.catalog.store.jdbc;

import java.util.UUID;

record RoleWithName(UUID id, String name) {}
