/*
 * Runs a single ALTER TABLE ... EXECUTE optimize_manifests statement for one table on the given
 * handle, takes its one string column when a row comes back, and converts it with the inherited
 * jsonToMap.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogTable;

import static java.lang.String.format;

public class CatalogValvaRioOptimizeManifestsOperation
        extends AbstractCatalogValvaRioOperation
{
    public CatalogValvaRioOptimizeManifestsOperation(Jdbi jdbi, CatalogTable table)
    {
        super(jdbi, table);
    }

    @Override
    protected Map<String, String> execute(Handle handle, String catalogName, String fullTableName)
    {
        return jsonToMap(handle.createQuery(format("ALTER TABLE %s EXECUTE optimize_manifests", fullTableName))
                .mapTo(String.class)
                .findOne());
    }
}
