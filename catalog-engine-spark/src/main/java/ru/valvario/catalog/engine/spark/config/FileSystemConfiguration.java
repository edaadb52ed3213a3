/*
 * Abstraction for a file system setup whose only shared query is its type.
 */
package ru.valvario.catalog.engine.spark.config;

public interface FileSystemConfiguration {
    FileSystemType getType();
}
