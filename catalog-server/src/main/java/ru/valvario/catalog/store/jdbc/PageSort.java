/*
 * Builds keyset pagination for the list queries from an ordered set of sort columns, each with a
 * data type and an extractor that reads the same value from a mapped element. createToken packs
 * the key values of an element into a base64 JSON token. bindToken unpacks such a token into typed
 * query parameters named offset0, offset1 and so on. conditions and orders produce the row
 * comparison and ORDER BY terms that use those parameters. forwardAscending fixes which way a
 * forward page moves, and the backward argument reverses it.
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

public class PageSort<T>
{
    private static final JsonCodec<List<String>> TOKEN_WITH_SORT_CODEC = JsonCodec.listJsonCodec(String.class);

    private final List<Item<T>> items;
    /**
     * False when built by sort(), true when built by sortAsc().
     */
    private final boolean forwardAscending;

    private PageSort(List<Item<T>> items, boolean forwardAscending)
    {
        this.items = items;
        this.forwardAscending = forwardAscending;
    }

    @SafeVarargs
    public static <T> PageSort<T> sort(Item<T>... items)
    {
        // Verify throws when no items are given, so every PageSort has at least one sort column.
        Verify.verify(items != null && items.length > 0,
                "Sort items cannot be empty");
        return new PageSort<>(Arrays.stream(items).toList(), false);
    }

    @SafeVarargs
    public static <T> PageSort<T> sortAsc(Item<T>... items)
    {
        Verify.verify(items != null && items.length > 0,
                "Sort items cannot be empty");
        return new PageSort<>(Arrays.stream(items).toList(), true);
    }

    public static <T> Item<T> bigintSort(String name, PageSort.Extractor<T> extractor)
    {
        return new Item<>(name, DataType.BIGINT, extractor);
    }

    public static <T> Item<T> uuidSort(String name, PageSort.Extractor<T> extractor)
    {
        return new Item<>(name, DataType.UUID, extractor);
    }

    public static <T> Item<T> varcharSort(String name, PageSort.Extractor<T> extractor)
    {
        return new Item<>(name, DataType.VARCHAR, extractor);
    }

    // The token is a base64-encoded JSON list holding the sort key values of the element
    String createToken(T element)
    {
        List<String> tokens = new ArrayList<>(items.size());
        for (Item<T> item : items) {
            // Each value is stored as its toString form and parsed back by data type in bindToken.
            String token = item.createToken(element);
            tokens.add(token);
        }

        String token = TOKEN_WITH_SORT_CODEC.toJson(tokens);
        // For example, a single UUID key gives the JSON list ["<uuid text>"], and the whole JSON
        // string is then base64-encoded.
        return encode(token);
    }

    void bindToken(Query query, String tokenString)
    {
        try {
            String decodedTokenString = decode(tokenString);
            List<String> tokens = TOKEN_WITH_SORT_CODEC.fromJson(decodedTokenString);
            // A token carrying a different number of values than there are sort columns is
            // rejected; the catch below wraps this.
            if (tokens.size() != items.size()) {
                throw new IllegalArgumentException("Expected " + items.size() + " elements in token");
            }

            for (int i = 0; i < tokens.size(); i++) {
                // Parameter i is named offset plus i, which is the same name that conditions
                // writes for column i.
                items.get(i).bindToken(query, PageSort.OFFSET_PARAM + i, tokens.get(i));
            }
        }
        catch (Exception e) {
            // Bad base64, bad JSON, a wrong count or an unparsable number or UUID all become a bad
            // request error that quotes the token.
            throw new CatalogBadRequestException("Bad token: " + tokenString, e);
        }
    }

    List<String> orders(boolean backward)
    {
        // Every column gets the same direction, flipped when reading backward.
        return items.stream()
                .map(item -> item.name() + (ascending(backward) ? " ASC" : " DESC"))
                .toList();
    }

    // Row-value comparison of the sort columns against the bound token values
    String conditions(boolean backward)
    {
        StringJoiner left = new StringJoiner(", ", "(", ")");
        StringJoiner right = new StringJoiner(", ", "(", ")");
        for (int i = 0; i < items.size(); i++) {
            left.add(items.get(i).name());
            right.add(":" + OFFSET_PARAM + i);
        }

        // Example: a descending listener_id sort read forward gives "(listener_id) < (:offset0)".
        // With two ascending columns a and b it gives "(a, b) > (:offset0, :offset1)", which the
        // database compares column by column, left to right.
        return left + (ascending(backward) ? " > " : " < ") + right;
    }

    private boolean ascending(boolean backward)
    {
        // Reading backward inverts the forward direction, so a descending sort is read in
        // ascending order to fetch the previous page.
        return backward ? !forwardAscending : forwardAscending;
    }

    private static String encode(String value)
    {
        return BaseEncoding.base64().encode(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value)
    {
        return new String(BaseEncoding.base64().decode(value), StandardCharsets.UTF_8);
    }

    private static final String OFFSET_PARAM = "offset";

    public static class Item<T>
    {
        private final String name;
        private final DataType dataType;
        private final Extractor<T> extractor;

        private Item(String name, DataType dataType, Extractor<T> extractor)
        {
            this.name = name;
            this.dataType = dataType;
            this.extractor = extractor;
        }

        private String createToken(T element)
        {
            // A null key could not be compared in the row condition, so it is treated as a server
            // error here instead of producing a token.
            Object value = extractor.extract(element);
            if (value == null) {
                throw new CatalogInternalServerErrorException("Values for sort token cannot be null");
            }
            return value.toString();
        }

        private void bindToken(Query query, String param, String token)
        {
            // Parsing by type binds a Long or UUID that matches the column's type, while VARCHAR
            // tokens are bound as plain text.
            Object value = switch (dataType) {
                case BIGINT -> Long.parseLong(token);
                case UUID -> java.util.UUID.fromString(token);
                case VARCHAR -> token;
            };
            query.bind(param, value);
        }

        private String name()
        {
            return name;
        }
    }

    @FunctionalInterface
    public interface Extractor<T>
    {
        Object extract(T element);
    }

    private enum DataType
    {
        BIGINT,
        UUID,
        VARCHAR
    }
}
