/*
 * Single-method contract that reports, as a boolean, whether a user name with an optional password
 * authenticates.
 */
package ru.valvario.catalog.spi.security;

import java.util.Optional;

public interface CatalogPasswordAuthenticator {
    boolean authenticate(String user, Optional<String> passwordChars);
}
