/*
 * Describes which page of a listing to request: an optional continuation token and an optional
 * positive page size. fromQueryParams turns raw query values into a ResultPage, rejecting sizes
 * below one and dropping blank tokens. toQueryParams does the reverse, emitting only the
 * parameters that are set. ALL stands for a request with neither value.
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
     * Both arguments must be non-null Optionals; use Optional.empty() or OptionalInt.empty() for
     * "not set", since passing null throws NullPointerException.
     */
    public ResultPage(Optional<String> pageToken, OptionalInt pageSize) {
        this.pageToken = Objects.requireNonNull(pageToken, "pageToken");
        this.pageSize = Objects.requireNonNull(pageSize, "pageSize");
    }

    /**
     * A null size means no limit. A size of 0 or -5 throws CatalogBadRequestException, while 20
     * becomes OptionalInt.of(20). The token is trimmed, so " abc " is stored as "abc", and a null
     * or whitespace-only token becomes empty.
     */
    public static ResultPage fromQueryParams(String pageToken, Integer pageSize) {
        OptionalInt limit;
        if (pageSize != null) {
            if (pageSize <= 0) {
                throw new CatalogBadRequestException(String.format("Page size (%d) must be positive", pageSize));
            }

            limit = OptionalInt.of(pageSize);
        } else {
            limit = OptionalInt.empty();
        }

        return new ResultPage(
                pageToken == null || pageToken.trim().isEmpty() ? Optional.empty() : Optional.of(pageToken.trim()),
                limit);
    }

    /**
     * A null page, or one with both fields empty, is swapped for ALL, so the identity check that
     * follows catches every page that has nothing set and returns an immutable empty map.
     * Otherwise a page with token "t1" and size 50 gives pageToken=t1 and pageSize=50, and a page
     * with only a size gives just pageSize.
     */
    public static Map<String, String> toQueryParams(ResultPage page) {
        if (page == null
                || (page.pageToken().isEmpty() && page.pageSize().isEmpty())) {
            page = ALL;
        }
        if (page == ALL) {
            return Map.of();
        }

        Map<String, String> res = HashMap.newHashMap(2);
        if (page.pageToken().isPresent()) {
            res.put(QUERY_PARAM_PAGE_TOKEN, page.pageToken().get());
        }
        if (page.pageSize().isPresent()) {
            res.put(QUERY_PARAM_PAGE_SIZE, Integer.toString(page.pageSize().getAsInt()));
        }
        return res;
    }

    public Optional<String> pageToken() {
        return pageToken;
    }

    public OptionalInt pageSize() {
        return pageSize;
    }

    /**
     * Keeps the current page size and replaces only the token; null becomes an empty token, which
     * asks for the first page again.
     */
    public ResultPage withPageToken(String pageToken) {
        return new ResultPage(Optional.ofNullable(pageToken), pageSize);
    }
}
