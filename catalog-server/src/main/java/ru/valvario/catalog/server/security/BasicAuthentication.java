/*
 * Carries a principal name and a password as an immutable record pair.
 */
package ru.valvario.catalog.server.security;

public record BasicAuthentication(String principal, String password) {
}
