package ru.valvario.catalog.spi.filesystem;

/**
 * File system kinds that plugins provide. The store keeps a type as its constant name, and the
 * API accepts the name in any case, so "s3" and "S3" resolve alike.
 */
public enum CatalogFileSystemType {
    LOCAL,
    S3,
    HDFS
}
