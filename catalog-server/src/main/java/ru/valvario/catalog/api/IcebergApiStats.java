/*
 * Groups one statistics object per Iceberg REST operation and publishes each to JMX through
 * jmxutils. @Managed marks a getter as exported, and @Nested makes the exporter descend into the
 * returned ApiMethodStats and expose its own managed attributes under that getter's name. The
 * fields are final and created eagerly, so the instance that request-handling code updates is the
 * same one the exporter reads for the object's whole lifetime. Operations fall into config,
 * namespace, table and view groups, plus a generic object load.
 */
package ru.valvario.catalog.api;

import org.weakref.jmx.Managed;
import org.weakref.jmx.Nested;

public class IcebergApiStats {
    /**
     * Created at construction and never replaced, so getters never return null and callers may
     * keep the reference.
     */
    private final ApiMethodStats getConfig = new ApiMethodStats();

    /**
     * Namespace operations; each has its own instance, so counts for one operation never mix with
     * another's.
     */
    private final ApiMethodStats createNamespace = new ApiMethodStats();
    private final ApiMethodStats updateNamespaceProperties = new ApiMethodStats();
    private final ApiMethodStats dropNamespace = new ApiMethodStats();
    private final ApiMethodStats namespaceExists = new ApiMethodStats();
    private final ApiMethodStats loadNamespaceMetadata = new ApiMethodStats();
    private final ApiMethodStats listNamespaces = new ApiMethodStats();

    /**
     * Table operations, where registering a table is tracked apart from creating one.
     */
    private final ApiMethodStats createTable = new ApiMethodStats();
    private final ApiMethodStats registerTable = new ApiMethodStats();
    private final ApiMethodStats updateTable = new ApiMethodStats();
    private final ApiMethodStats renameTable = new ApiMethodStats();
    private final ApiMethodStats dropTable = new ApiMethodStats();
    private final ApiMethodStats loadTable = new ApiMethodStats();
    private final ApiMethodStats tableExists = new ApiMethodStats();
    private final ApiMethodStats listTables = new ApiMethodStats();

    /**
     * View operations; replaceView is separate from createView, so each records its own figures.
     */
    private final ApiMethodStats createView = new ApiMethodStats();
    private final ApiMethodStats replaceView = new ApiMethodStats();
    private final ApiMethodStats renameView = new ApiMethodStats();
    private final ApiMethodStats dropView = new ApiMethodStats();
    private final ApiMethodStats loadView = new ApiMethodStats();
    private final ApiMethodStats viewExists = new ApiMethodStats();
    private final ApiMethodStats listViews = new ApiMethodStats();

    /**
     * Sits outside the namespace, table and view groups but is exported the same way.
     */
    private final ApiMethodStats loadObject = new ApiMethodStats();

    /**
     * A new operation needs both a field and a getter annotated like this one; a field without an
     * annotated getter is never exported.
     */
    @Managed
    @Nested
    public ApiMethodStats getGetConfig() {
        return getConfig;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateNamespace() {
        return createNamespace;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateNamespaceProperties() {
        return updateNamespaceProperties;
    }

    @Managed
    @Nested
    public ApiMethodStats getDropNamespace() {
        return dropNamespace;
    }

    @Managed
    @Nested
    public ApiMethodStats getNamespaceExists() {
        return namespaceExists;
    }

    @Managed
    @Nested
    public ApiMethodStats getLoadNamespaceMetadata() {
        return loadNamespaceMetadata;
    }

    @Managed
    @Nested
    public ApiMethodStats getListNamespaces() {
        return listNamespaces;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateTable() {
        return createTable;
    }

    @Managed
    @Nested
    public ApiMethodStats getRegisterTable() {
        return registerTable;
    }

    @Managed
    @Nested
    public ApiMethodStats getUpdateTable() {
        return updateTable;
    }

    @Managed
    @Nested
    public ApiMethodStats getRenameTable() {
        return renameTable;
    }

    @Managed
    @Nested
    public ApiMethodStats getDropTable() {
        return dropTable;
    }

    @Managed
    @Nested
    public ApiMethodStats getLoadTable() {
        return loadTable;
    }

    @Managed
    @Nested
    public ApiMethodStats getTableExists() {
        return tableExists;
    }

    @Managed
    @Nested
    public ApiMethodStats getListTables() {
        return listTables;
    }

    @Managed
    @Nested
    public ApiMethodStats getCreateView() {
        return createView;
    }

    @Managed
    @Nested
    public ApiMethodStats getReplaceView() {
        return replaceView;
    }

    @Managed
    @Nested
    public ApiMethodStats getRenameView() {
        return renameView;
    }

    @Managed
    @Nested
    public ApiMethodStats getDropView() {
        return dropView;
    }

    @Managed
    @Nested
    public ApiMethodStats getLoadView() {
        return loadView;
    }

    @Managed
    @Nested
    public ApiMethodStats getViewExists() {
        return viewExists;
    }

    @Managed
    @Nested
    public ApiMethodStats getListViews() {
        return listViews;
    }

    @Managed
    @Nested
    public ApiMethodStats getLoadObject() {
        return loadObject;
    }
}
