/*
 * Holds string constants naming catalog object types and the property keys that describe a
 * materialized view's definition, owner, rewrite plan and referenced tables.
 */
package ru.valvario.catalog.iceberg;

public class ValvaRioIcebergConstants {
    private ValvaRioIcebergConstants() {}

    public static final String OBJECT_TYPE_TABLE = "table";
    public static final String OBJECT_TYPE_VIEW = "view";

    /**
     * The materialized-view type carries its own prefixed value, so it never collides with the
     * plain table or view type strings.
     */
    public static final String OBJECT_TYPE_MATERIALIZED_VIEW = "valvario-materialized-view";
    public static final String VALVARIO_MV_DEFINITION = "valvario-mv-definition";
    public static final String VALVARIO_MV_OWNER = "valvario-mv-owner";
    public static final String VALVARIO_MV_REWRITE_PLAN = "valvario-mv-rewrite-plan";
    public static final String VALVARIO_MV_REWRITE_REFERENCED_TABLES = "valvario-mv-rewrite-referenced-tables";
}
