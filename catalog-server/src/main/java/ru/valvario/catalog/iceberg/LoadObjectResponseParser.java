/*
 * Converts a load-object response to and from a flat JSON object with an identifier string and
 * optional table and view metadata and location fields. Writing emits only the fields whose
 * optionals are present. Reading turns each missing key back into an empty optional, so the two
 * directions mirror each other. Nested metadata is delegated to the Iceberg table and view
 * metadata parsers.
 */
package ru.valvario.catalog.iceberg;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableMetadataParser;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.util.JsonUtil;
import org.apache.iceberg.view.ViewMetadata;
import org.apache.iceberg.view.ViewMetadataParser;

public class LoadObjectResponseParser {
    private LoadObjectResponseParser() {}

    /**
     * These keys name the JSON fields, and toJson and fromJson must use the same names for a
     * response to survive a round trip.
     */
    private static final String IDENTIFIER = "identifier";

    private static final String TABLE_METADATA = "table-metadata";
    private static final String TABLE_METADATA_LOCATION = "table-metadata-location";

    private static final String VIEW_METADATA = "view-metadata";
    private static final String VIEW_METADATA_LOCATION = "view-metadata-location";

    public static void toJson(LoadObjectResponse response, JsonGenerator gen) throws IOException {
        Objects.requireNonNull(response, "Invalid load object response: null");

        gen.writeStartObject();

        // The identifier is written with toString, which fromJson reads back with
        // TableIdentifier.parse; for example namespace db with name orders becomes "db.orders".
        gen.writeStringField(IDENTIFIER, response.identifier().toString());

        // Each optional is written only when present, so an absent object yields just the
        // identifier field.
        if (response.tableMetadata().isPresent()) {
            gen.writeFieldName(TABLE_METADATA);
            TableMetadataParser.toJson(response.tableMetadata().get(), gen);
        }

        if (response.tableMetadataLocation().isPresent()) {
            gen.writeStringField(TABLE_METADATA_LOCATION, response.tableMetadataLocation().get());
        }

        if (response.viewMetadata().isPresent()) {
            gen.writeFieldName(VIEW_METADATA);
            ViewMetadataParser.toJson(response.viewMetadata().get(), gen);
        }

        if (response.viewMetadataLocation().isPresent()) {
            gen.writeStringField(VIEW_METADATA_LOCATION, response.viewMetadataLocation().get());
        }

        gen.writeEndObject();
    }

    public static LoadObjectResponse fromJson(JsonNode json) {
        Objects.requireNonNull(json, "Cannot parse load object response from null object");

        // The identifier is the only required field; JsonUtil.getString rejects a missing or
        // non-string value with an exception.
        TableIdentifier identifier = TableIdentifier.parse(JsonUtil.getString(IDENTIFIER, json));

        // Key presence alone decides the optional; a present key is handed to the metadata parser,
        // which throws if its content is malformed.
        Optional<TableMetadata> tableMetadata = json.has(TABLE_METADATA) ? Optional.of(TableMetadataParser.fromJson(
                JsonUtil.get(TABLE_METADATA, json)
        )) : Optional.empty();
        Optional<String> tableMetadataLocation = json.has(TABLE_METADATA_LOCATION) ? Optional.of(JsonUtil.getString(TABLE_METADATA_LOCATION, json)) : Optional.empty();

        Optional<ViewMetadata> viewMetadata = json.has(VIEW_METADATA) ? Optional.of(ViewMetadataParser.fromJson(JsonUtil.get(VIEW_METADATA, json))) : Optional.empty();
        Optional<String> viewMetadataLocation = json.has(VIEW_METADATA_LOCATION) ? Optional.of(JsonUtil.getString(VIEW_METADATA_LOCATION, json)) : Optional.empty();

        // Nothing here requires a metadata field to come with its location, so a mismatched pair
        // only fails later in the conversion methods.
        return new LoadObjectResponse(identifier, tableMetadata, tableMetadataLocation, viewMetadata, viewMetadataLocation);
    }
}
