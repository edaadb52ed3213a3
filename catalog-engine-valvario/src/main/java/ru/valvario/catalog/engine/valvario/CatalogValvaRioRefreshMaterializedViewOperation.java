/*
 * Refreshes one materialized view with a REFRESH MATERIALIZED VIEW update and reports the row
 * count that execute() returns under the key updated-rows; for example, 42 rows becomes
 * {"updated-rows": "42"}.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogTable;

import static java.lang.String.format;

public class CatalogValvaRioRefreshMaterializedViewOperation
        extends AbstractCatalogValvaRioOperation
{
    public CatalogValvaRioRefreshMaterializedViewOperation(Jdbi jdbi, CatalogTable table)
    {
        super(jdbi, table);
    }

    @Override
    protected Map<String, String> execute(Handle handle, String catalogName, String fullTableName)
    {
        int updatedRows = handle.createUpdate(format("REFRESH MATERIALIZED VIEW %s", fullTableName)).execute();
        return Map.of("updated-rows", String.valueOf(updatedRows));
    }
}
