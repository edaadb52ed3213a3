/*
 * Builds the full SQL for one list page. To a fixed base query it appends an optional WHERE made
 * of caller conditions plus, in offset mode, the cursor comparison from PageSort. It then adds
 * ORDER BY from the sort and LIMIT :limit. Instances are immutable: withOffset and withoutOffset
 * return a copy with the flag switched, or the same instance when the flag already matches. An
 * optional sqlModifier rewrites the finished string.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import org.intellij.lang.annotations.Language;

public class ListQueryBuilder<T> {
    public static final String PARAM_LIMIT = "limit";

    @Language("SQL")
    private final String baseQuery;
    private final PageSort<T> sort;
    private final boolean offset;
    private final UnaryOperator<String> sqlModifier;

    public static <T> ListQueryBuilder<T> createQueryBuilder( @Language("SQL") String baseQuery, PageSort<T> sort) {
        return createQueryBuilder(baseQuery, null, sort);
    }

    public static <T> ListQueryBuilder<T> createQueryBuilder(
            @Language("SQL") String baseQuery, UnaryOperator<String> sqlModifier, PageSort<T> sort) {
        return new ListQueryBuilder<>(baseQuery, sqlModifier, sort, false);
    }

    private ListQueryBuilder(
            @Language("SQL") String baseQuery, UnaryOperator<String> sqlModifier, PageSort<T> sort, boolean offset) {
        // Trimmed so that the appended "\nWHERE", "\nORDER BY" and "\nLIMIT" follow the query's
        // last clause directly.
        this.baseQuery = baseQuery.trim();
        this.sqlModifier = sqlModifier;
        this.sort = sort;
        this.offset = offset;
    }

    public PageSort<T> sort() {
        return sort;
    }

    public ListQueryBuilder<T> withOffset() {
        return offset ? this : new ListQueryBuilder<>(baseQuery, sqlModifier, sort, true);
    }

    public ListQueryBuilder<T> withoutOffset() {
        return !offset ? this : new ListQueryBuilder<>(baseQuery, sqlModifier, sort, false);
    }

    @Language("SQL")
    public String build(boolean backward) {
        return build(backward, List.of());
    }

    @Language("SQL")
    public String build(boolean backward, List<QueryCondition> conditions) {
        List<String> sqlConditions;
        // With no conditions and no cursor, no WHERE is emitted at all.
        if (conditions.isEmpty() && !offset) {
            sqlConditions = List.of();
        }
        else {
            sqlConditions = new ArrayList<>(conditions.size() + (offset ? 1 : 0));
            for (QueryCondition condition : conditions) {
                sqlConditions.add(condition.sql());
            }
            if (offset) {
                // The cursor comparison is added after the caller conditions and is joined to them
                // with AND.
                sqlConditions.add(sort.conditions(backward));
            }
        }
        return buildInternal(backward, sqlConditions);
    }

    /**
     * Example with SQL_LIST, one provider_id sort, offset mode and forward direction: base +
     * "\nWHERE (provider_id) < (:offset0)\nORDER BY provider_id DESC\nLIMIT :limit".
     */
    private String buildInternal(boolean backward, Collection<String> conditions) {
        StringBuilder res = new StringBuilder(baseQuery);
        if (!conditions.isEmpty()) {
            res.append("\nWHERE ");
            boolean first = true;
            for (String condition : conditions) {
                if (first) {
                    first = false;
                }
                else {
                    res.append(" AND ");
                }
                res.append(condition);
            }
        }
        res.append("\nORDER BY ");
        res.append(Joiner.on(", ").join(sort.orders(backward)));
        res.append("\nLIMIT :").append(PARAM_LIMIT);

        String sql = res.toString();
        // Applied to the complete statement, so the modifier also sees ORDER BY and LIMIT.
        if (sqlModifier != null) {
            sql = sqlModifier.apply(sql);
        }
        return sql;
    }
}
