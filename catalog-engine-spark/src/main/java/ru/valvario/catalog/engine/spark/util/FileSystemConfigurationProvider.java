/*
 * Looks up a named file system through the catalog's file-system info service and turns its type
 * and properties into the configuration object that the Spark side uses. The type is matched
 * without regard to case. S3 takes its endpoint, keys, region and path-style flag from the
 * properties. HDFS needs no settings, and any other type fails at once.
 */
package ru.valvario.catalog.engine.spark.util;

import java.util.Locale;
import java.util.Map;

import ru.valvario.catalog.engine.spark.config.FileSystemConfiguration;
import ru.valvario.catalog.engine.spark.config.HDFSFileSystemConfiguration;
import ru.valvario.catalog.engine.spark.config.S3FileSystemConfiguration;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.service.CatalogPluginFileSystemInfoService;

/**
 * Turns the catalog's file system into the settings that the Spark job needs. Only S3 and HDFS
 * file systems are supported.
 */
public class FileSystemConfigurationProvider {
    private static final String S3_ENDPOINT = "endpoint";
    private static final String S3_ACCESS_KEY = "access-key";
    private static final String S3_SECRET_KEY = "secret-key";
    private static final String S3_REGION = "region";
    private static final String S3_PATH_STYLE_ACCESS = "path-style-access";
    /**
     * Same defaults as the S3 file system plugin applies when the keys are absent.
     */
    private static final String S3_DEFAULT_REGION = "us-east-1";
    /**
     * This is kept as a string and passed on as it is. It is not parsed here.
     */
    private static final String S3_DEFAULT_PATH_STYLE_ACCESS = "false";

    private final CatalogPluginFileSystemInfoService fileSystemInfoService;

    public FileSystemConfigurationProvider(CatalogPluginFileSystemInfoService fileSystemInfoService) {
        this.fileSystemInfoService = fileSystemInfoService;
    }

    /**
     * A failure of the lookup itself, or a null type, is not caught here and reaches the caller.
     */
    public FileSystemConfiguration getFileSystemConfiguration(String fileSystemName) {
        FileSystemInfo fileSystemInfo = fileSystemInfoService.getFileSystemInfo(fileSystemName);
        // Null properties count as an empty map, so an S3 file system then gets null endpoint and
        // keys but still gets the default region and path style.
        Map<String, String> properties = fileSystemInfo.getProperties() != null ? fileSystemInfo.getProperties() : Map.of();

        // Locale.ROOT keeps the JVM's default locale from changing the upper-casing, so "s3" and
        // "S3" both match.
        return switch (fileSystemInfo.getType().toUpperCase(Locale.ROOT)) {
            // A missing endpoint, access key or secret key is passed on as null, while a missing
            // region or path-style flag falls back to the defaults.
            case "S3" -> new S3FileSystemConfiguration(
                    properties.get(S3_ENDPOINT),
                    properties.get(S3_ACCESS_KEY),
                    properties.get(S3_SECRET_KEY),
                    properties.getOrDefault(S3_REGION, S3_DEFAULT_REGION),
                    properties.getOrDefault(S3_PATH_STYLE_ACCESS, S3_DEFAULT_PATH_STYLE_ACCESS));
            case "HDFS" -> new HDFSFileSystemConfiguration();
            // The message gives the type exactly as stored, not upper-cased.
            default -> throw new IllegalArgumentException("File system \"%s\" of type %s is not supported by the Spark engine"
                    .formatted(fileSystemName, fileSystemInfo.getType()));
        };
    }
}
