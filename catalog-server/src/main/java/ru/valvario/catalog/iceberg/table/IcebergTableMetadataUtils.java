/*
 * Reads an Iceberg metadata JSON file, optionally through the metadata cache, and hands the parsed
 * JSON to a parser supplied by the caller; it also decides which read failures are worth retrying.
 * With caching on, the raw file bytes, still gzip-compressed if the file is, are cached under a
 * key that includes the metadata location, so a new metadata file never matches an old entry.
 * Decompression and JSON parsing happen on every call, including cache hits. The key lock makes
 * concurrent readers of the same key read the file only once.
 */
package ru.valvario.catalog.iceberg.table;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiFunction;
import java.util.zip.GZIPInputStream;

import org.apache.iceberg.TableMetadataParser;
import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.exceptions.RuntimeIOException;
import org.apache.iceberg.exceptions.ValidationException;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.util.JsonUtil;
import org.apache.iceberg.util.Tasks;

import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceContext;

public class IcebergTableMetadataUtils {
    private IcebergTableMetadataUtils() {
    }

    public static <T> T readMetadata(
            IcebergTableMetadataCache tableMetadataCache,
            IcebergNamespaceContext namespaceContext,
            String name,
            IcebergTableType type,
            FileIO io,
            String metadataLocation,
            BiFunction<String, JsonNode, T> jsonParserFunction
    ) {
        try {
            InputFile file = io.newInputFile(metadataLocation);
            if (tableMetadataCache.enabled()) {
                // The codec is chosen from the file name, so compressed bytes taken from the cache
                // are still decompressed before parsing.
                TableMetadataParser.Codec codec = TableMetadataParser.Codec.fromFileName(file.location());
                String cacheKey = IcebergTableMetadataCache.createMetadataKey(namespaceContext.catalogContext().catalogId(), namespaceContext.namespaceId(), name, type, metadataLocation);
                // Check, read and put all happen under the key lock, so a thread waiting on the
                // lock finds the entry the first thread stored.
                byte[] metadataBytes = tableMetadataCache.withKeyLock(cacheKey, () -> {
                    byte[] cachedMetadataBytes = tableMetadataCache.getMetadata(cacheKey);
                    if (cachedMetadataBytes == null) {
                        try (InputStream stream = file.newStream()) {
                            cachedMetadataBytes = stream.readAllBytes();
                        }
                        tableMetadataCache.putMetadata(cacheKey, cachedMetadataBytes);
                    }
                    return cachedMetadataBytes;
                });

                ByteArrayInputStream baos = new ByteArrayInputStream(metadataBytes);
                try (InputStream is = codec == TableMetadataParser.Codec.GZIP ? new GZIPInputStream(baos) : baos) {
                    JsonNode json = JsonUtil.mapper().readValue(is, JsonNode.class);
                    // The parser receives the location reported by the input file, not the
                    // metadataLocation argument.
                    return jsonParserFunction.apply(file.location(), json);
                }
            } else {
                TableMetadataParser.Codec codec = TableMetadataParser.Codec.fromFileName(file.location());
                try (InputStream raw = file.newStream();
                     InputStream is = codec == TableMetadataParser.Codec.GZIP ? new GZIPInputStream(raw) : raw) {
                    JsonNode json = JsonUtil.mapper().readValue(is, JsonNode.class);
                    return jsonParserFunction.apply(file.location(), json);
                }
            }
        } catch (IOException e) {
            // A missing file becomes Iceberg's NotFoundException, and any other IOException,
            // including one from the locked loader, is wrapped in RuntimeIOException.
            if (e instanceof FileNotFoundException) {
                throw new NotFoundException("Metadata file %s doesn't exist", metadataLocation);
            }
            throw new RuntimeIOException(e, "Failed to read metadata file %s: %s", metadataLocation, e.getMessage());
        }
    }

    /**
     * Unrecoverable task errors, NotFoundException, ValidationException and FileNotFoundException,
     * whether thrown directly or as the immediate cause, are not retried; anything else is, such
     * as a RuntimeIOException wrapping a non-missing-file IOException.
     */
    public static boolean shouldRetryMetadataRead(Exception e) {
        if (e instanceof Tasks.UnrecoverableException) {
            return false;
        }
        if (e instanceof NotFoundException) {
            return false;
        }
        if (e instanceof FileNotFoundException || e.getCause() instanceof FileNotFoundException) {
            return false;
        }
        if (e instanceof ValidationException) {
            return false;
        }
        return true;
    }
}
