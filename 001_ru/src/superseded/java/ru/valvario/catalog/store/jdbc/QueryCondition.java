/*
 * Turns a map of filter fields into SQL fragments with named Jdbi parameters. Each QueryCondition
 * pairs the text from sql() with a bind() that supplies its values, so a caller puts every
 * fragment into the statement text and then calls bind on each condition against that same Query.
 * parseFilter looks up a Field for each filter key and lets its FieldHandler append conditions to
 * one shared list. The two handler constants normalize a string name before building an equality
 * test.
 */
package ru.valvario.catalog.store.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.statement.Query;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public interface QueryCondition {
    String sql();

    void bind(Query query);

    /**
     * Accepts only a String value; any other value, including null, is rejected as a bad request.
     * The name is normalized by the object-group validation before binding, and the parameter is
     * named fieldName plus "_eq", so field "object_group" yields "object_group =
     * :object_group_eq".
     */
    FieldHandler OBJECT_GROUP_NAME =
            (fieldName, value, conditions) -> {
                if (value instanceof String objectGroup) {
                    conditions.add(
                            QueryCondition.eq(
                                    fieldName,
                                    CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeObjectName(objectGroup),
                                    fieldName + "_eq"));
                } else {
                    throw new CatalogBadRequestException(
                            String.format("Invalid filter expression for field \"%s\"", fieldName));
                }
            };

    /**
     * Same shape as OBJECT_GROUP_NAME, but the name is normalized with the maintenance-job
     * validation rules.
     */
    FieldHandler MAINTENANCE_JOB_NAME =
            (fieldName, value, conditions) -> {
                if (value instanceof String jobName) {
                    conditions.add(
                            QueryCondition.eq(
                                    fieldName,
                                    CatalogObjectNameValidation.VALIDATION_MAINTENANCE_JOB.normalizeObjectName(jobName),
                                    fieldName + "_eq"));
                } else {
                    throw new CatalogBadRequestException(
                            String.format("Invalid filter expression for field \"%s\"", fieldName));
                }
            };

    /**
     * Wraps fixed SQL text that has no parameters, so bind adds nothing to the query.
     */
    static QueryCondition sql(String sql) {
        return new QueryCondition() {
            @Override
            public String sql() {
                return sql;
            }

            @Override
            public void bind(Query query) {
                // no-op
            }
        };
    }

    /**
     * The column name doubles as the parameter name, so column "id" yields "id = :id" and binds
     * value under "id". The three-argument form lets the caller choose a separate parameter name.
     */
    static QueryCondition eq(String column, Object value) {
        return new QueryCondition() {
            @Override
            public String sql() {
                return String.format("%s = :%s", column, column);
            }

            @Override
            public void bind(Query query) {
                query.bind(column, value);
            }
        };
    }

    static QueryCondition eq(String column, Object value, String parameterName) {
        return new QueryCondition() {
            @Override
            public String sql() {
                return String.format("%s = :%s", column, parameterName);
            }

            @Override
            public void bind(Query query) {
                query.bind(parameterName, value);
            }
        };
    }

    /**
     * Emits a Jdbi list placeholder "<name>" that bindList fills with the elements of values, one
     * bound parameter per element.
     */
    static QueryCondition in(String column, Iterable<?> values, String parameterName) {
        return new QueryCondition() {
            @Override
            public String sql() {
                return String.format("%s IN (<%s>)", column, parameterName);
            }

            @Override
            public void bind(Query query) {
                query.bindList(parameterName, values);
            }
        };
    }

    /**
     * Callback that turns one filter value into conditions by appending them to the list it is
     * given, and throws to reject the value.
     */
    interface FieldHandler {
        void createConditions(String fieldName, Object value, List<QueryCondition> conditions);
    }

    /**
     * The first filter key with no entry in supportedFieldHandlers aborts the whole filter with a
     * bad request. The handler receives the Field's sqlFieldName when present and the filter key
     * otherwise, so key "group" mapped to Optional.of("object_group") builds conditions on
     * "object_group". The size of the supported map is only an initial capacity, because a handler
     * may add any number of conditions.
     */
    static List<QueryCondition> parseFilter(
            Map<String, Object> filter, Map<String, Field> supportedFieldHandlers) {
        List<QueryCondition> conditions = new ArrayList<>(supportedFieldHandlers.size());

        for (Map.Entry<String, Object> e : filter.entrySet()) {
            String fieldName = e.getKey();
            Field field = supportedFieldHandlers.get(fieldName);
            if (field == null) {
                throw new CatalogBadRequestException(
                        String.format("Filter by field \"%s\" is not supported", fieldName));
            }

            field.fieldHandler()
                    .createConditions(
                            field.sqlFieldName().orElse(fieldName), e.getValue(), conditions);
        }

        return conditions;
    }

    /**
     * Pairs a handler with an optional SQL column name that overrides the filter key; the
     * one-argument constructor keeps the key as the column.
     */
    record Field(FieldHandler fieldHandler, Optional<String> sqlFieldName) {
        public Field(FieldHandler fieldHandler) {
            this(fieldHandler, Optional.empty());
        }
    }
}
