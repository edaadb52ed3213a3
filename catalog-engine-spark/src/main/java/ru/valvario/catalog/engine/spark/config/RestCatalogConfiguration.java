/*
 * Connection settings for a REST catalog, holding its URI and an access token.
 */
package ru.valvario.catalog.engine.spark.config;

public record RestCatalogConfiguration(
        String catalogUri,
        String catalogToken
) {}
