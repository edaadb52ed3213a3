/*
 * Holds shared string constants: lowercase hyphenated names that begin with valvario-, and header
 * names that begin with X-ValvaRio-. It has only static final fields, so nothing here holds state
 * or needs calls in any order.
 */
package ru.valvario.catalog.iceberg;

/**
 * Общие константы Iceberg-каталога ValvaRio.
 */
public class ValvaRioIcebergConstants {

    /**
     * Each value below this point up to the headers follows the same lowercase, hyphenated,
     * valvario- prefixed form.
     */
    public static final String VALVARIO_VIEW_DEFINITION = "valvario-view-definition";

    public static final String VALVARIO_MV_DEFINITION = "valvario-mv-definition";

    public static final String VALVARIO_MV_OWNER = "valvario-mv-owner";

    public static final String VALVARIO_MV_REWRITE_PLAN = "valvario-mv-rewrite-plan";

    public static final String VALVARIO_MV_REWRITE_REFERENCED_TABLES = "valvario-mv-rewrite-referenced-tables";

    public static final String VALVARIO_CTE_REUSABLE = "valvario-cte-reusable";

    public static final String VALVARIO_CTE_TTL = "valvario-cte-ttl";

    public static final String VALVARIO_CTE_QUERY_ID = "valvario-cte-query-id";

    public static final String VALVARIO_CTE_CANONICAL_PLAN = "valvario-cte-canonical-plan";

    public static final String VALVARIO_MAINTENANCE_PRINCIPAL = "valvario-maintenance-principal";

    // --- Заголовки ---

    public static final String HEADER_VALVARIO_SUBJECT = "X-ValvaRio-Subject";
    /**
     * The access-key and secret-key names form a pair.
     */
    public static final String HEADER_VALVARIO_S3_ACCESS_KEY_OVERRIDE = "X-ValvaRio-S3-Access-Key-Override";
    public static final String HEADER_VALVARIO_S3_SECRET_KEY_OVERRIDE = "X-ValvaRio-S3-Secret-Key-Override";

    public static final String HEADER_VALVARIO_AS_OF_TIMESTAMP = "X-ValvaRio-As-Of-Timestamp";

    /**
     * A private constructor means no instance can be made outside this class.
     */
    private ValvaRioIcebergConstants() {
    }
}
