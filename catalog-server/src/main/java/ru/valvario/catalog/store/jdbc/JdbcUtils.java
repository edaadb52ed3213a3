/*
 * Static helpers for the JDBC stores. Property maps are converted to and from a JSON text column,
 * with an empty map stored as NULL. A batch of items is run through one prepared statement.
 */
package ru.valvario.catalog.store.jdbc;

import io.airlift.json.JsonCodec;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.PreparedBatch;

public final class JdbcUtils {
    private static final JsonCodec<Map<String, String>> PROPERTIES_CODEC =
            JsonCodec.mapJsonCodec(String.class, String.class);

    private JdbcUtils() {
    }

    public static String propertiesToString(Map<String, String> properties) {
        // Both null and empty maps become NULL, so the column never holds an empty JSON object.
        if (properties == null || properties.isEmpty()) {
            return null;
        }
        return PROPERTIES_CODEC.toJson(properties);
    }

    public static Map<String, String> stringToProperties(String value) {
        if (value == null) {
            // A NULL column reads back as an empty immutable map, the counterpart of
            // propertiesToString.
            return Map.of();
        }
        return PROPERTIES_CODEC.fromJson(value);
    }

    /**
     * Unlike stringToProperties, this keeps NULL distinct from an empty map.
     */
    public static Map<String, String> stringToPropertiesOrNull(String value) {
        if (value == null) {
            return null;
        }
        return PROPERTIES_CODEC.fromJson(value);
    }

    public static <T> void executeBatch(
            Handle handle,
            String sql,
            Collection<T> items,
            BiConsumer<PreparedBatch, T> itemsOp) {
        // With no items nothing is prepared or executed.
        if (items == null || items.isEmpty()) {
            return;
        }
        // Each item is handed to itemsOp together with the shared batch, and the batch runs once
        // after every item has been passed.
        PreparedBatch batch = handle.prepareBatch(sql);
        for (T object : items) {
            itemsOp.accept(batch, object);
        }
        batch.execute();
    }
}
