package ru.valvario.catalog.iceberg.table;

import java.util.Map;
import java.util.Optional;

import org.apache.iceberg.HistoryEntry;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableMetadataUtils;
import org.apache.iceberg.rest.responses.ImmutableLoadViewResponse;
import org.apache.iceberg.rest.responses.LoadTableResponse;
import org.apache.iceberg.rest.responses.LoadViewResponse;
import org.apache.iceberg.view.ViewHistoryEntry;
import org.apache.iceberg.view.ViewMetadata;
import org.apache.iceberg.view.ViewMetadataUtils;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

import static ru.valvario.catalog.iceberg.ValvaRioIcebergConstants.VALVARIO_CTE_TTL;
import static ru.valvario.catalog.iceberg.ValvaRioIcebergConstants.VALVARIO_MV_DEFINITION;

/**
 * Helpers that read the catalog's own table properties and rewind loaded metadata to an as-of
 * timestamp.
 */
public final class IcebergTableUtils
{
    private IcebergTableUtils() {}

    /**
     * A materialized view is stored as a table that carries the materialized view definition
     * property.
     */
    public static boolean isMaterializedView(Map<String, String> properties)
    {
        return properties.containsKey(VALVARIO_MV_DEFINITION);
    }

    /**
     * The CTE table TTL in milliseconds, or empty when the table is not a CTE table.
     */
    public static Optional<Long> cteTableTtl(Map<String, String> properties)
    {
        String ttl = properties.get(VALVARIO_CTE_TTL);
        if (ttl == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.parseLong(ttl.trim()));
        }
        catch (NumberFormatException e) {
            throw new CatalogBadRequestException(String.format("Invalid \"%s\" table property value (milliseconds expected): %s", VALVARIO_CTE_TTL, ttl), e);
        }
    }

    /**
     * Rewinds the table to the snapshot that was current at the given time (epoch milliseconds),
     * following the snapshot log. Empty when no snapshot was current at that time.
     */
    public static Optional<LoadTableResponse> applyAsOfToTableResponse(LoadTableResponse response, long asOfTimestamp)
    {
        TableMetadata metadata = response.tableMetadata();
        Optional<Long> snapshotId = Optional.empty();
        // The log is in commit order, so the last entry not after the timestamp wins.
        for (HistoryEntry entry : metadata.snapshotLog()) {
            if (entry.timestampMillis() <= asOfTimestamp) {
                snapshotId = Optional.of(entry.snapshotId());
            }
        }
        if (snapshotId.isEmpty()) {
            return Optional.empty();
        }

        TableMetadata adjustedMetadata = TableMetadataUtils.adjustToSnapshot(metadata, snapshotId.get());
        return Optional.of(LoadTableResponse.builder()
                .withTableMetadata(adjustedMetadata)
                .addAllConfig(response.config())
                .addAllCredentials(response.credentials())
                .build());
    }

    /**
     * Rewinds the view to the version that was current at the given time (epoch milliseconds),
     * following the view history. Empty when no version was current at that time.
     */
    public static Optional<LoadViewResponse> applyAsOfToViewResponse(LoadViewResponse response, long asOfTimestamp)
    {
        ViewMetadata metadata = response.metadata();
        Optional<Integer> versionId = Optional.empty();
        for (ViewHistoryEntry entry : metadata.history()) {
            if (entry.timestampMillis() <= asOfTimestamp) {
                versionId = Optional.of(entry.versionId());
            }
        }
        if (versionId.isEmpty()) {
            return Optional.empty();
        }

        ViewMetadata adjustedMetadata = ViewMetadataUtils.adjustToVersion(metadata, versionId.get());
        return Optional.of(ImmutableLoadViewResponse.builder()
                .from(response)
                .metadata(adjustedMetadata)
                .build());
    }
}
