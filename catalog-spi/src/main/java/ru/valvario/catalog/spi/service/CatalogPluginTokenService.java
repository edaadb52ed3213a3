/*
 * Lets a plugin create a temporary access token for a named principal that lasts the given
 * Duration.
 */
package ru.valvario.catalog.spi.service;

import java.time.Duration;

import ru.valvario.catalog.spi.model.AccessTokenCreateTemporaryResponse;

public interface CatalogPluginTokenService {
    AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String principalName, Duration expiresIn);
}
