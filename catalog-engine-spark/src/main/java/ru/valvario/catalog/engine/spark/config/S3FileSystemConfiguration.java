/*
 * S3 file system setup with endpoint, credentials, region and path-style flag, all as strings,
 * which reports the S3 type.
 */
package ru.valvario.catalog.engine.spark.config;

public record S3FileSystemConfiguration(
        String endpoint,
        String accessKey,
        String secretKey,
        String region,
        String pathStyleAccess
) implements FileSystemConfiguration{
    @Override
    public FileSystemType getType() {
        return FileSystemType.S3;
    }
}
