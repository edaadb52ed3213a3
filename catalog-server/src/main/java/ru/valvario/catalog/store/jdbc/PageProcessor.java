/*
 * Holds the state of one page fetch (builder, optional cursor token, row limit and direction),
 * turns it into a bound Jdbi Query, and derives cursor tokens from the rows returned. createQuery
 * uses the builder's offset form only when a token is present, then binds the caller conditions,
 * the token's offset values and the limit. The token methods use the same PageSort, so the tokens
 * they produce can be fed back into createQuery.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.common.base.Verify;

import java.util.List;
import java.util.Optional;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;

public class PageProcessor<T> {
    private final ListQueryBuilder<T> listQueryBuilder;
    private final Optional<String> pageToken;
    private final int limit;
    private final boolean backward;

    public PageProcessor(
            ListQueryBuilder<T> listQueryBuilder,
            Optional<String> pageToken,
            int limit,
            boolean backward) {
        this.listQueryBuilder = listQueryBuilder;
        this.pageToken = pageToken;
        this.limit = limit;
        this.backward = backward;
    }

    public Query createQuery(Handle handle) {
        return createQuery(handle, List.of());
    }

    public Query createQuery(Handle handle, QueryCondition condition) {
        return createQuery(handle, List.of(condition));
    }

    public Query createQuery(Handle handle, List<QueryCondition> conditions) {
        // Without a token no cursor comparison is emitted, so the first page starts at the top of
        // the sort order.
        String sql = (pageToken.isEmpty() ? listQueryBuilder.withoutOffset() : listQueryBuilder.withOffset())
                .build(backward, conditions);
        Query query = handle.createQuery(sql);
        for (QueryCondition condition : conditions) {
            condition.bind(query);
        }
        if (pageToken.isPresent()) {
            listQueryBuilder.sort().bindToken(query, pageToken.get());
        }
        query.bind(ListQueryBuilder.PARAM_LIMIT, limit);
        return query;
    }

    public String nextPageToken(List<T> results) {
        // A short page means the end was reached. With limit 10, a result of 7 rows gives null,
        // while 10 rows give a token built from the last row.
        if (results == null || limit > results.size()) {
            return null;
        }
        T last = results.getLast();
        Object value = listQueryBuilder.sort().createToken(last);
        Verify.verify(value != null);
        return value.toString();
    }

    /**
     * Built from the first row so that a backward request returns the rows preceding it. Null or
     * empty results give no token.
     */
    public String prevPageToken(List<T> results) {
        if (results == null || results.isEmpty()) {
            return null;
        }
        T first = results.getFirst();
        Object value = listQueryBuilder.sort().createToken(first);
        Verify.verify(value != null);
        return value.toString();
    }

    public int limit() {
        return limit;
    }
}
