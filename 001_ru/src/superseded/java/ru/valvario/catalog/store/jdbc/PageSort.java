/*
 * Turns an ordered list of sort columns into the pieces of keyset pagination: the ORDER BY terms,
 * a row-value comparison against bound offset parameters, and an opaque cursor token. A token is
 * made from one element by extracting each item's value as a string, writing the list as a JSON
 * array and Base64-encoding it. bindToken reverses this and binds each value as offset0, offset1
 * and so on, typed per item. Item order must stay the same across token creation, binding,
 * conditions and orders.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.common.base.Verify;
import com.google.common.io.BaseEncoding;

import io.airlift.json.JsonCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.jdbi.v3.core.statement.Query;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

public class PageSort<T> {
    private static final JsonCodec<List<String>> TOKEN_WITH_SORT_CODEC = JsonCodec.listJsonCodec(String.class);
    private static final String OFFSET_PARAM = "offset";

    private final List<Item<T>> items;

    private PageSort(List<Item<T>> items) {
        this.items = items;
    }

    /**
     * Rejects a null or empty items array; the stream's toList yields an unmodifiable list.
     */
    @SafeVarargs
    public static <T> PageSort<T> sort(Item<T>... items) {
        Verify.verify(items != null && items.length > 0, "Sort items cannot be empty");
        return new PageSort<>(Arrays.stream(items).toList());
    }

    public static <T> Item<T> bigintSort(String name, Extractor<T> extractor) {
        return new Item<>(name, DataType.BIGINT, extractor);
    }

    public static <T> Item<T> uuidSort(String name, Extractor<T> extractor) {
        return new Item<>(name, DataType.UUID, extractor);
    }

    public static <T> Item<T> varcharSort(String name, Extractor<T> extractor) {
        return new Item<>(name, DataType.VARCHAR, extractor);
    }

    /**
     * Example: with one uuid item on id, an element whose id is u gives the JSON ["u"], which is
     * then Base64-encoded.
     */
    String createToken(T element) {
        List<String> tokens = new ArrayList<>(items.size());
        for (Item<T> item : items) {
            String token = item.createToken(element);
            tokens.add(token);
        }
        String token = TOKEN_WITH_SORT_CODEC.toJson(tokens);
        return encode(token);
    }

    /**
     * Any failure here becomes CatalogBadRequestException: bad Base64, bad JSON, the wrong element
     * count, or an unparsable number or UUID. A malformed client token is therefore a bad request,
     * not a server error.
     */
    void bindToken(Query query, String tokenString) {
        try {
            String decodedTokenString = decode(tokenString);
            List<String> tokens = TOKEN_WITH_SORT_CODEC.fromJson(decodedTokenString);
            if (tokens.size() != items.size()) {
                throw new IllegalArgumentException("Expected " + items.size() + " elements in token");
            }
            for (int i = 0; i < tokens.size(); i++) {
                items.get(i).bindToken(query, OFFSET_PARAM + i, tokens.get(i));
            }
        }
        catch (Exception e) {
            throw new CatalogBadRequestException("Bad token: " + tokenString, e);
        }
    }

    /**
     * Forward pages walk the columns descending and backward pages ascending. PageProcessorFactory
     * reverses backward results afterwards.
     */
    List<String> orders(boolean backward) {
        return items.stream()
                .map((item) -> item.name() + (backward ? " ASC" : " DESC"))
                .toList();
    }

    /**
     * With two items going forward this yields "(a, b) < (:offset0, :offset1)", the rows strictly
     * after the cursor in DESC order. Backward uses > to fetch the rows before it.
     */
    String conditions(boolean backward) {
        StringJoiner left = new StringJoiner(", ", "(", ")");
        StringJoiner right = new StringJoiner(", ", "(", ")");
        for (int i = 0; i < items.size(); i++) {
            left.add(items.get(i).name());
            right.add(":" + OFFSET_PARAM + i);
        }
        return left + (backward ? " > " : " < ") + right;
    }

    private static String encode(String value) {
        return BaseEncoding.base64().encode(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value) {
        return new String(BaseEncoding.base64().decode(value), StandardCharsets.UTF_8);
    }

    public static class Item<T> {
        private final String name;
        private final DataType dataType;
        private final Extractor<T> extractor;

        private Item(String name, DataType dataType, Extractor<T> extractor) {
            this.name = name;
            this.dataType = dataType;
            this.extractor = extractor;
        }

        /**
         * Null sort values are rejected because a null cannot be written into the token and
         * restored later.
         */
        private String createToken(T element) {
            Object value = extractor.extract(element);
            if (value == null) {
                throw new CatalogInternalServerErrorException("Values for sort token cannot be null");
            }
            return value.toString();
        }

        /**
         * Converts the string back to the column's Java type, so the bound parameter compares
         * correctly against the column.
         */
        private void bindToken(Query query, String param, String token) {
            Object value =
                    switch (dataType) {
                        case BIGINT -> Long.parseLong(token);
                        case UUID -> java.util.UUID.fromString(token);
                        case VARCHAR -> token;
                    };
            query.bind(param, value);
        }

        private String name() {
            return name;
        }
    }

    private enum DataType {
        BIGINT,
        UUID,
        VARCHAR
    }

    @FunctionalInterface
    public interface Extractor<T> {
        Object extract(T element);
    }
}
