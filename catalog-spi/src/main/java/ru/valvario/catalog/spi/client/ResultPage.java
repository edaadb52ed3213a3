/*
 * Immutable paging request holding an optional forward token, an optional backward token and an
 * optional size. fromQueryParams checks raw query values and builds an instance from them.
 * toQueryParams turns an instance back into a map keyed by the three public parameter names, and
 * ALL stands for no paging. The with-methods derive a new page that keeps the size and sets at
 * most one token.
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
    public static final String QUERY_PARAM_PREV_PAGE_TOKEN = "prevPageToken";
    public static final String QUERY_PARAM_PAGE_SIZE = "pageSize";

    /**
     * Shared instance with no tokens and no size. toQueryParams compares against it by reference
     * and maps any all-empty page onto it.
     */
    public static final ResultPage ALL = new ResultPage(Optional.empty(), OptionalInt.empty());

    private final Optional<String> pageToken;
    private final Optional<String> prevPageToken;
    private final OptionalInt pageSize;

    public ResultPage(Optional<String> pageToken, OptionalInt pageSize)
    {
        this(pageToken, Optional.empty(), pageSize);
    }

    /**
     * Rejects null Optionals only. It does not forbid setting both tokens or a non-positive size;
     * fromQueryParams is the only place that checks those rules.
     */
    public ResultPage(Optional<String> pageToken, Optional<String> prevPageToken, OptionalInt pageSize)
    {
        this.pageToken = Objects.requireNonNull(pageToken, "pageToken");
        this.prevPageToken = Objects.requireNonNull(prevPageToken, "prevPageToken");
        this.pageSize = Objects.requireNonNull(pageSize, "pageSize");
    }

    public static ResultPage fromQueryParams(String pageToken, Integer pageSize)
    {
        return fromQueryParams(pageToken, null, pageSize);
    }

    public static ResultPage fromQueryParams(String pageToken, String prevPageToken, Integer pageSize)
    {
        OptionalInt limit;
        if (pageSize != null)
        {
            // Zero or negative sizes are rejected: pageSize=0 fails with "Page size (0) must be
            // positive". A null size becomes an empty OptionalInt.
            if (pageSize <= 0)
            {
                throw new CatalogBadRequestException(String.format("Page size (%d) must be positive", pageSize));
            }
            limit = OptionalInt.of(pageSize);
        }
        else
        {
            limit = OptionalInt.empty();
        }

        Optional<String> pageTokenOptional = pageTokenFromQueryParam(pageToken);
        Optional<String> prevPageTokenOptional = pageTokenFromQueryParam(prevPageToken);
        // Forward and backward tokens are mutually exclusive. Blank values have already become
        // empty by this point, so pageToken="  " combined with a real prevPageToken is accepted.
        if (pageTokenOptional.isPresent() && prevPageTokenOptional.isPresent())
        {
            throw new CatalogBadRequestException("Only one of page token and previous page token can be specified");
        }

        return new ResultPage(pageTokenOptional, prevPageTokenOptional, limit);
    }

    private static Optional<String> pageTokenFromQueryParam(String pageToken)
    {
        if (pageToken == null)
        {
            return Optional.empty();
        }
        // Whitespace-only tokens count as absent: " abc " becomes "abc" and "   " becomes empty.
        pageToken = pageToken.trim();
        return pageToken.isEmpty() ? Optional.empty() : Optional.of(pageToken);
    }

    public static Map<String, String> toQueryParams(ResultPage page)
    {
        // A null page, or one with nothing set, is normalised to ALL. Both cases return the
        // immutable empty Map.of(), so no paging parameters are emitted.
        if (page == null || page.pageToken().isEmpty() && page.prevPageToken().isEmpty() && page.pageSize().isEmpty())
        {
            page = ALL;
        }
        if (page == ALL)
        {
            return Map.of();
        }
        // A page with token "t" and size 50 yields {pageToken=t, pageSize=50}. This map is
        // mutable, unlike the Map.of() returned for ALL.
        Map<String, String> res = HashMap.newHashMap(2);
        if (page.pageToken().isPresent())
        {
            res.put(QUERY_PARAM_PAGE_TOKEN, page.pageToken().get());
        }
        if (page.prevPageToken().isPresent())
        {
            res.put(QUERY_PARAM_PREV_PAGE_TOKEN, page.prevPageToken().get());
        }
        if (page.pageSize().isPresent())
        {
            res.put(QUERY_PARAM_PAGE_SIZE, Integer.toString(page.pageSize().getAsInt()));
        }
        return res;
    }

    public Optional<String> pageToken()
    {
        return pageToken;
    }

    public Optional<String> prevPageToken()
    {
        return prevPageToken;
    }

    public OptionalInt pageSize()
    {
        return pageSize;
    }

    public ResultPage withPageToken(String pageToken)
    {
        // Drops any previous-page token and keeps the size; a null argument yields a page with
        // neither token.
        return new ResultPage(Optional.ofNullable(pageToken), pageSize);
    }

    public ResultPage withPrevPageToken(String pageToken)
    {
        // Clears the forward token and sets only the backward one, keeping the size; a null
        // argument again leaves both tokens empty.
        return new ResultPage(Optional.empty(), Optional.ofNullable(pageToken), pageSize);
    }
}
