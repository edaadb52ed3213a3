/*
 * Immutable record of one listed file: its location, byte length and last-modified instant.
 */
package ru.valvario.catalog.spi.filesystem;

import java.time.Instant;

public record CatalogFileEntry(String location, long length, Instant lastModified) {}
