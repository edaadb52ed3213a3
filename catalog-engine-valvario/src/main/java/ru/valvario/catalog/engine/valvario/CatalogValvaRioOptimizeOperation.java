/*
 * Compacts the data files of one table below a size threshold, optionally limited by a filter, and
 * converts the statement's single string result with the inherited jsonToMap.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogTable;

import static java.lang.String.format;

public class CatalogValvaRioOptimizeOperation
        extends AbstractCatalogValvaRioOperation
{
    private final long fileSizeThresholdBytes;
    private final String whereClause;

    public CatalogValvaRioOptimizeOperation(Jdbi jdbi, CatalogTable table, long fileSizeThresholdBytes, String whereClause)
    {
        super(jdbi, table);
        this.fileSizeThresholdBytes = fileSizeThresholdBytes;
        this.whereClause = whereClause;
    }

    @Override
    protected Map<String, String> execute(Handle handle, String catalogName, String fullTableName)
    {
        // The threshold is written as a byte count with a B suffix; for example, 104857600 gives
        // '104857600B'.
        String sql = format("ALTER TABLE %s EXECUTE optimize(file_size_threshold => '%sB')", fullTableName, fileSizeThresholdBytes);

        // A null clause leaves the statement unfiltered; a non-null clause is appended verbatim
        // after the EXECUTE call.
        if (whereClause != null) {
            sql += " WHERE " + whereClause;
        }

        return jsonToMap(handle.createQuery(sql)
                .mapTo(String.class)
                .findOne());
    }
}
