/*
 * Holds the paging parameters, an optional page token and an optional page size, and converts them
 * to and from query parameters named pageToken and pageSize. fromQueryParams checks incoming
 * values, and toQueryParams builds the outgoing map. Instances are immutable; withPageToken
 * derives a copy with a new token and the same size.
 */
package ru.valvario.catalog.spi.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public class ResultPage
{
    public static final String QUERY_PARAM_PAGE_TOKEN = "pageToken";
    public static final String QUERY_PARAM_PAGE_SIZE = "pageSize";

    /**
     * Both parts are empty; toQueryParams turns this into an empty map.
     */
    public static final ResultPage ALL = new ResultPage(Optional.empty(), OptionalInt.empty());

    private final Optional<String> pageToken;
    private final OptionalInt pageSize;

    public ResultPage(Optional<String> pageToken, OptionalInt pageSize)
    {
        // Rejects null with a NullPointerException that names the field; absence must be given as
        // Optional.empty or OptionalInt.empty.
        this.pageToken = Objects.requireNonNull(pageToken, "pageToken");
        this.pageSize = Objects.requireNonNull(pageSize, "pageSize");
    }

    public Optional<String> pageToken()
    {
        return pageToken;
    }

    public OptionalInt pageSize()
    {
        return pageSize;
    }

    public ResultPage withPageToken(String pageToken)
    {
        return new ResultPage(Optional.ofNullable(pageToken), pageSize);
    }

    public static ResultPage fromQueryParams(String pageToken, Integer pageSize)
    {
        OptionalInt limit;
        if (pageSize != null) {
            // Zero or negative sizes fail; for example, -5 gives "Page size (-5) must be
            // positive". A null size means no limit.
            if (pageSize <= 0) {
                throw new CatalogBadRequestException(String.format("Page size (%d) must be positive", pageSize));
            }
            limit = OptionalInt.of(pageSize);
        }
        else {
            limit = OptionalInt.empty();
        }
        // Tokens are trimmed, so " abc " becomes abc; a null or blank token becomes empty.
        return new ResultPage(pageToken == null || pageToken.trim().isEmpty() ? Optional.empty() : Optional.of(pageToken.trim()), limit);
    }

    public static Map<String, String> toQueryParams(ResultPage page)
    {
        // A null or fully empty page is normalized to ALL, so the identity check below catches it.
        if (page == null || (page.pageToken().isEmpty() && page.pageSize().isEmpty())) {
            page = ALL;
        }
        if (page == ALL) {
            // Map.of() is immutable, so callers cannot add to the result in this case.
            return Map.of();
        }
        // Sized for the two possible entries. For example, token abc and size 50 give
        // {pageToken=abc, pageSize=50}.
        Map<String, String> res = HashMap.newHashMap(2);
        if (page.pageToken().isPresent()) {
            res.put(QUERY_PARAM_PAGE_TOKEN, page.pageToken().get());
        }
        if (page.pageSize().isPresent()) {
            res.put(QUERY_PARAM_PAGE_SIZE, Integer.toString(page.pageSize().getAsInt()));
        }
        return res;
    }
}
