/*
 * Declares the string-typed attribute keys the catalog attaches to spans, each named under the
 * "catalog." prefix. The private constructor prevents instances, so the keys are used only as
 * constants.
 */
package ru.valvario.catalog.tracing;

import io.opentelemetry.api.common.AttributeKey;

public class TracingAttributes {
    public static final AttributeKey<String> CORRELATION_ID =
            AttributeKey.stringKey("catalog.correlation-id");
    public static final AttributeKey<String> ACTOR = AttributeKey.stringKey("catalog.actor");

    public static final AttributeKey<String> SUBJECT = AttributeKey.stringKey("catalog.subject");
    public static final AttributeKey<String> RESULT_PAGE_LIMIT =
            AttributeKey.stringKey("catalog.page_limit");
    public static final AttributeKey<String> ICEBERG_TABLE_PURGE_REQUESTED =
            AttributeKey.stringKey("catalog.iceberg.purge-requested");

    private TracingAttributes() {}
}
