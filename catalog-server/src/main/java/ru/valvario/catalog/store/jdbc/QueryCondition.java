/*
 * Builds WHERE-clause fragments in which each condition pairs SQL text carrying named placeholders
 * with a bind step that supplies those values to a Jdbi Query, so the text from sql() and a later
 * bind() must land on the same query. parseFilter turns a client filter map into conditions by
 * looking up each key in a table of supported fields and handing the value to that field's
 * handler, which appends to one shared list. Unknown keys, and values of the wrong type for the
 * name handlers, raise a bad-request exception. Placeholder names must stay distinct across every
 * condition combined into one query, because binding is by name.
 */
package ru.valvario.catalog.store.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.statement.Query;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

/**
 * SQL conditions, used to build WHERE clauses
 */
public interface QueryCondition {

    /**
     * Generate SQL condition
     */
    String sql();

    /**
     * Bind parameters
     */
    void bind(Query query);

    /**
     * Create condition for raw SQL expression
     */
    static QueryCondition sql(String sql) {
        // The text is used verbatim and binds nothing, so it must not contain named placeholders.
        return new QueryCondition() {
            @Override
            public String sql() {
                return sql;
            }

            @Override
            public void bind(Query query) {
                // do nothing
            }
        };
    }

    /**
     * Create "x = y" condition
     */
    static QueryCondition eq(String column, Object value) {
        return new QueryCondition() {
            @Override
            public String sql() {
                // The placeholder is named after the column, e.g. eq("name", x) gives "name =
                // :name", so two such conditions on one column in a single query would need the
                // overload below to keep their names apart.
                return String.format("%s = :%s", column, column);
            }

            @Override
            public void bind(Query query) {
                query.bind(column, value);
            }
        };
    }

    /**
     * Create "x = y" condition and specify custom parameter name
     */
    static QueryCondition eq(String column, Object value, String parameterName) {
        return new QueryCondition() {
            @Override
            public String sql() {
                // The placeholder name is independent of the column; the name handlers below pass
                // fieldName + "_eq".
                return String.format("%s = :%s", column, parameterName);
            }

            @Override
            public void bind(Query query) {
                query.bind(parameterName, value);
            }
        };
    }

    /**
     * Create "x LIKE y" condition
     */
    static QueryCondition like(String column, String searchString, String parameterName) {
        return new QueryCondition() {
            @Override
            public String sql() {
                // For column "name" and parameter "q" this gives "name LIKE :q ESCAPE '|'". Only
                // the bound pattern is lowercased, not the column, so mixed-case input matches
                // only if the column expression yields lowercase text.
                return String.format("%s LIKE :%s ESCAPE '%s'", column, parameterName, LIKE_ESCAPE_CHAR);
            }

            @Override
            public void bind(Query query) {
                query.bind(parameterName, prepareLikePattern(searchString));
            }
        };
    }

    /**
     * Create "x IN (y)" condition
     */
    static QueryCondition in(String column, Iterable<?> values, String parameterName) {
        return new QueryCondition() {
            @Override
            public String sql() {
                // "<q>" is the Jdbi list placeholder, which bindList expands into one parameter
                // per element of values.
                return String.format("%s IN (<%s>)", column, parameterName);
            }

            @Override
            public void bind(Query query) {
                query.bindList(parameterName, values);
            }
        };
    }

    /**
     * Parse filter into conditions
     */
    static List<QueryCondition> parseFilter(Map<String, Object> filter, Map<String, Field> supportedFieldHandlers) {
        // The capacity is only a size hint; the list grows if handlers add more conditions.
        List<QueryCondition> conditions = new ArrayList<>(supportedFieldHandlers.size());

        for (var e : filter.entrySet()) {
            String fieldName = e.getKey();
            // The lookup uses the exact, case-sensitive key.
            Field field = supportedFieldHandlers.get(fieldName);

            if (field == null) {
                throw new CatalogBadRequestException(String.format("Filter by field \"%s\" is not supported", fieldName));
            }

            // sqlFieldName replaces the filter key as the column name when present. Conditions are
            // appended in the filter map's iteration order.
            field.fieldHandler.createConditions(
                    field.sqlFieldName.orElse(fieldName),
                    e.getValue(),
                    conditions
            );
        }

        return conditions;
    }

    /**
     * Links a filter key to its handler and, optionally, to a column name that differs from the
     * key.
     */
    record Field(FieldHandler fieldHandler, Optional<String> sqlFieldName) {
        public Field(FieldHandler fieldHandler) {
            this(fieldHandler, Optional.empty());
        }
    }

    /**
     * Implementations append conditions for one filter entry to the given list and throw
     * CatalogBadRequestException for a value they cannot handle.
     */
    interface FieldHandler {
        void createConditions(String fieldName, Object fieldFilterValue, List<QueryCondition> conditions);
    }

    /**
     * Field handler for object group name. Should be used as {@link Field#fieldHandler}
     */
    FieldHandler OBJECT_GROUP_NAME = (fieldName, fieldFilterValue, conditions) -> {
        // Only String values pass; a number, list or null value fails the instanceof test and is
        // rejected.
        if (!(fieldFilterValue instanceof String stringValue)) {
            throw new CatalogBadRequestException(String.format("Invalid filter expression for field \"%s\"", fieldName));
        }

        // The value is normalized with the group validation before binding, so a filter on column
        // "name" becomes "name = :name_eq" bound to the normalized name.
        conditions.add(QueryCondition.eq(
                fieldName,
                CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeObjectName(stringValue),
                fieldName + "_eq"
        ));
    };

    /**
     * Field handler for maintenance job name. Should be used as {@link Field#fieldHandler}
     */
    FieldHandler MAINTENANCE_JOB_NAME = (fieldName, fieldFilterValue, conditions) -> {
        if (!(fieldFilterValue instanceof String stringValue)) {
            throw new CatalogBadRequestException(String.format("Invalid filter expression for field \"%s\"", fieldName));
        }

        // This is the same pattern as the group handler, but it normalizes with the maintenance
        // job validation.
        conditions.add(QueryCondition.eq(
                fieldName,
                CatalogObjectNameValidation.VALIDATION_MAINTENANCE_JOB.normalizeObjectName(stringValue),
                fieldName + "_eq"
        ));
    };

    /**
     * Field handler for maintenance policy name. Should be used as {@link Field#fieldHandler}
     */
    FieldHandler MAINTENANCE_POLICY_NAME = (fieldName, fieldFilterValue, conditions) -> {
        if (!(fieldFilterValue instanceof String stringValue)) {
            throw new CatalogBadRequestException(String.format("Invalid filter expression for field \"%s\"", fieldName));
        }

        // This is the same pattern again, but it uses the maintenance policy validation.
        conditions.add(QueryCondition.eq(
                fieldName,
                CatalogObjectNameValidation.VALIDATION_MAINTENANCE_POLICY.normalizeObjectName(stringValue),
                fieldName + "_eq"
        ));
    };

    /** character used for escaping special chars within "LIKE" expressions */
    char LIKE_ESCAPE_CHAR = '|';

    /**
     * The pattern is lowercased, has its wildcard and escape characters escaped, and is wrapped in
     * % for a substring match. For example, "50%_A|b" becomes "%50|%|_a||b%".
     */
    private static String prepareLikePattern(String searchString) {
        // Locale.ROOT keeps lowercasing independent of the default locale.
        String searchStringLowerCase = searchString.toLowerCase(Locale.ROOT);
        // The +2 leaves room for the two wildcards, and escaping can grow the builder past that.
        StringBuilder sb = new StringBuilder(searchStringLowerCase.length() + 2);

        sb.append('%');
        for (int i = 0; i < searchStringLowerCase.length(); i++) {
            char c = searchStringLowerCase.charAt(i);

            // The escape character itself is escaped too, otherwise a literal '|' would escape the
            // character that follows it.
            if (c == LIKE_ESCAPE_CHAR || c == '%' || c == '_') {
                sb.append(LIKE_ESCAPE_CHAR);
            }

            sb.append(c);
        }
        sb.append('%');

        return sb.toString();
    }
}
