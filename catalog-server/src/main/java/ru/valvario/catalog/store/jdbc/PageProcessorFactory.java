package ru.valvario.catalog.store.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;

import ru.valvario.catalog.spi.client.ResultPage;

/**
 * Cursor-based paginated flow:
 * 1. The first request carries no tokens. It returns the first N items and, when the page is full, a next page token.
 * 2. A request with the next page token returns the following N items, a token for the next page and a token for
 * the previous page.
 * 3. A request with the previous page token returns the preceding page.
 *
 * <p>List queries with a cursor token are built like this:
 *
 * <pre>
 *     FROM mytable
 * WHERE
 *     (c1, c2, c3) &lt; / &gt; (:offset0, :offset1, :offset2) // next / previous page
 * ORDER BY c1 DESC / ASC, c2 DESC / ASC, c3 DESC / ASC // different sort for next / previous page request
 * LIMIT :limit
 * </pre>
 *
 * <p>PageProcessorFactory creates instances of PageProcessor. PageProcessor:
 *
 * <ul>
 *   <li>helps to create list queries using sort and cursor tokens
 *   <li>helps to generate cursor tokens for next/prev page requests based on last/first items of results
 * </ul>
 */
public class PageProcessorFactory<T> {
    private final ListQueryBuilder<T> listQueryBuilder;
    private final int maxPageSize;

    public PageProcessorFactory(ListQueryBuilder<T> listQueryBuilder, int maxPageSize) {
        this.listQueryBuilder = listQueryBuilder;
        this.maxPageSize = maxPageSize;
    }

    /**
     * When both tokens are present, the previous-page token wins and the query runs backward.
     */
    public PageProcessor<T> create(ResultPage page) {
        int limit = limit(page);
        boolean backward = page.prevPageToken().isPresent();
        return new PageProcessor<T>(
                listQueryBuilder,
                backward ? page.prevPageToken() : page.pageToken(),
                limit,
                backward);
    }

    public <R> R list(
            JdbcAccessor accessor,
            ResultPage page,
            ResultSetConverter<T> itemConverter,
            Predicate<T> itemPredicate,
            ResultConverter<T, R> resultConverter) {
        return list(
                accessor,
                page,
                PageProcessor::createQuery,
                itemConverter,
                itemPredicate,
                resultConverter);
    }

    public <R> R list(
            JdbcAccessor accessor,
            ResultPage page,
            BiFunction<PageProcessor<T>, Handle, Query> queryFactory,
            ResultSetConverter<T> itemConverter,
            Predicate<T> itemPredicate,
            BiFunction<List<T>, String, R> resultConverter) {
        return list(
                accessor,
                page,
                queryFactory,
                itemConverter,
                itemPredicate,
                (list, pageToken, prevPageToken) -> resultConverter.apply(list, pageToken));
    }

    public <R> R list(
            JdbcAccessor accessor,
            ResultPage page,
            BiFunction<PageProcessor<T>, Handle, Query> queryFactory,
            ResultSetConverter<T> itemConverter,
            Predicate<T> itemPredicate,
            ResultConverter<T, R> resultConverter) {
        PageProcessor<T> pageProcessor;
        // Only a request with neither token counts as first, and only then is the previous-page
        // token suppressed.
        boolean firstRequest = page.pageToken().isEmpty() && page.prevPageToken().isEmpty();
        boolean backward = page.prevPageToken().isPresent();
        // as we do application-side filtering and cannot know how many items to scan in database
        // to get desired limit in result we scan more and more until desired limit is reached
        List<T> res = new ArrayList<>(4);
        // The limit is min(maxPageSize, requested size); with maxPageSize 100, a request for 500
        // or for no size gives 100.
        int limit = limit(page);
        for (; ; ) {
            // Each pass rebuilds the processor from the token of the last scanned row. Scanning
            // therefore continues after rows the predicate rejected, not after the last kept row.
            PageProcessor<T> currentPageProcessor = create(page);
            pageProcessor = currentPageProcessor;
            List<T> pageItems = accessor.execute((handle) -> {
                Query query = queryFactory.apply(currentPageProcessor, handle);
                return query
                        .map((rs, ctx) -> itemConverter.convert(rs))
                        .list();
            });
            // At most limit - res.size() matches are kept. Extra matches in this scan are dropped
            // but are read again next time, because the returned token comes from the last kept
            // item.
            pageItems.stream().filter(itemPredicate).limit(limit - res.size()).forEach(res::add);
            String scanPageToken = pageProcessor.nextPageToken(pageItems);
            page = backward ? page.withPrevPageToken(scanPageToken) : page.withPageToken(scanPageToken);
            // Stops when the page is full or the scan came back short. A predicate that rejects
            // everything scans the whole table.
            if (res.size() >= limit || scanPageToken == null) {
                break;
            }
        }

        // Taken from the last kept item; null when fewer than limit items matched.
        String nextPageToken = res.size() < limit ? null : pageProcessor.nextPageToken(res);
        String prevPageToken;
        // Backward rows arrive in ascending order. The token from the last row continues further
        // back, so it becomes prevPageToken, while the first row yields the forward token.
        // Reversing restores descending order.
        if (backward) {
            prevPageToken = nextPageToken;
            nextPageToken = pageProcessor.prevPageToken(res);
            res = res.reversed();
        }
        else {
            prevPageToken = firstRequest ? null : pageProcessor.prevPageToken(res);
        }
        return resultConverter.convert(res, nextPageToken, prevPageToken);
    }

    private int limit(ResultPage page) {
        // An absent pageSize counts as Integer.MAX_VALUE, so the cap applies.
        return Math.min(maxPageSize, page.pageSize().isPresent() ? page.pageSize().getAsInt() : Integer.MAX_VALUE);
    }

    @FunctionalInterface
    public interface ResultSetConverter<T> {
        T convert(ResultSet rs) throws SQLException;
    }

    public interface ResultConverter<T, R> {
        R convert(List<T> results, String nextPageToken, String prevPageToken);
    }
}
