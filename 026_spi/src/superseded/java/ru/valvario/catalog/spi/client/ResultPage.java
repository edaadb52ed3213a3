/*
 * Pagination request holding an optional continuation token and an optional page size.
 * fromQueryParams parses raw parameter values, rejecting non-positive sizes and dropping blank
 * tokens. toQueryParams turns a page back into a pageToken/pageSize map, which is empty when
 * neither value is set.
 */
package ru.valvario.catalog.spi.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public class ResultPage {
    public static final String QUERY_PARAM_PAGE_TOKEN = "pageToken";
    public static final String QUERY_PARAM_PAGE_SIZE = "pageSize";

    public static final ResultPage ALL = new ResultPage(Optional.empty(), OptionalInt.empty());

    private final Optional<String> pageToken;
    private final OptionalInt pageSize;

    /**
     * Absence is expressed with empty Optionals; passing null fails at once with a
     * NullPointerException naming the field.
     */
    public ResultPage(Optional<String> pageToken, OptionalInt pageSize) {
        this.pageToken = Objects.requireNonNull(pageToken, "pageToken");
        this.pageSize = Objects.requireNonNull(pageSize, "pageSize");
    }

    public Optional<String> pageToken() {
        return this.pageToken;
    }

    public OptionalInt pageSize() {
        return this.pageSize;
    }

    public static ResultPage fromQueryParams(String pageToken, Integer pageSize) {
        final OptionalInt limit;
        if (pageSize != null) {
            // Zero and negative sizes are rejected. For example, pageSize=0 throws "Page size (0)
            // must be positive".
            if (pageSize <= 0) {
                throw new CatalogBadRequestException(String.format("Page size (%d) must be positive", pageSize));
            }
            limit = OptionalInt.of(pageSize);
        } else {
            limit = OptionalInt.empty();
        }
        // The token is trimmed: null, empty or blank input such as "  " becomes empty, while " abc
        // " becomes "abc".
        return new ResultPage((pageToken == null || pageToken.trim().isEmpty()) ? Optional.empty() :
            Optional.of(pageToken.trim()),
            limit
        );
    }

    public static Map<String, String> toQueryParams(ResultPage page) {
        // A null page or one with nothing set is replaced by ALL, so the reference check below
        // catches every such page and not only the constant itself.
        if (page == null || (page.pageToken().isEmpty() && page.pageSize().isEmpty())) {
            page = ALL;
        }
        if (page == ALL) {
            return Map.of();
        }
        final var res = HashMap.<String, String>newHashMap(2);
        if (page.pageToken().isPresent()) {
            res.put(QUERY_PARAM_PAGE_TOKEN, page.pageToken().get());
        }
        if (page.pageSize().isPresent()) {
            res.put(QUERY_PARAM_PAGE_SIZE, Integer.toString(page.pageSize().getAsInt()));
        }
        return res;
    }
}
