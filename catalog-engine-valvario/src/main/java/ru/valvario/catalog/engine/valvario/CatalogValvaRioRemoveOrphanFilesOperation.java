/*
 * Removes orphan files of one table through the given JDBI handle. The day count becomes a
 * duration string that is used both as the session minimum retention and as the retention
 * threshold. The session property is then reset, and the single string result is converted with
 * the inherited jsonToMap.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogTable;

import static java.lang.String.format;

public class CatalogValvaRioRemoveOrphanFilesOperation
        extends AbstractCatalogValvaRioOperation
{
    private final int olderThanDays;

    public CatalogValvaRioRemoveOrphanFilesOperation(Jdbi jdbi, CatalogTable table, int olderThanDays)
    {
        super(jdbi, table);
        this.olderThanDays = olderThanDays;
    }

    @Override
    protected Map<String, String> execute(Handle handle, String catalogName, String fullTableName)
    {
        // For example, olderThanDays 3 gives "3d" in both statements.
        String duration = olderThanDays + "d";
        // Lower the session minimum retention so the requested threshold is accepted
        handle.execute(format("SET SESSION %s.remove_orphan_files_min_retention = '%s'", catalogName, duration));

        Optional<String> result = handle.createQuery(
                        format("ALTER TABLE %s EXECUTE remove_orphan_files(retention_threshold => '%s')",
                                fullTableName,
                                duration))
                .mapTo(String.class)
                .findOne();

        // Restores the catalog default on the same handle, so later statements on it don't keep
        // the lowered minimum.
        handle.execute(format("RESET SESSION %s.remove_orphan_files_min_retention", catalogName));

        return jsonToMap(result);
    }
}
