/*
 * Drops a table's extended statistics by running ALTER TABLE ... EXECUTE drop_extended_stats on
 * the resolved three-part name, then reads an optional single string result as a JSON map of
 * strings.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogTable;

import static java.lang.String.format;

public class CatalogValvaRioDropExtendedStatsOperation
    extends AbstractCatalogValvaRioOperation
{
    public CatalogValvaRioDropExtendedStatsOperation(Jdbi jdbi, CatalogTable table)
    {
        super(jdbi, table);
    }

    @Override
    protected Map<String, String> execute(Handle handle, String catalogName, String fullTableName)
    {
        return jsonToMap(handle.createQuery(format("ALTER TABLE %s EXECUTE drop_extended_stats", fullTableName)).mapTo(String.class).findOne());
    }
}
