/*
 * Runs one maintenance statement against a single table over a JDBI handle, with the SQL itself
 * left to subclasses. The public execute opens a handle, tags its connection with the operation id
 * as client info, and builds the catalog and three-part table name. It then passes them to the
 * subclass's execute, which returns the result map. The handle is closed on every path, JDBI
 * result-set failures are rethrown as their JDBC cause where one exists, and client-info failures
 * become unchecked exceptions.
 */
package ru.valvario.catalog.engine.valvario;

import io.airlift.json.JsonCodec;

import java.sql.SQLClientInfoException;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.result.ResultSetException;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationContext;
import ru.valvario.catalog.spi.computeengine.CatalogTable;

import static io.airlift.json.JsonCodec.mapJsonCodec;
import static java.lang.String.format;

public abstract class AbstractCatalogValvaRioOperation
    implements CatalogComputeEngineOperation
{
    protected static final JsonCodec<Map<String, String>> RESULT_CODEC = mapJsonCodec(String.class, String.class);

    private final Jdbi jdbi;
    protected final CatalogTable table;

    public AbstractCatalogValvaRioOperation(Jdbi jdbi, CatalogTable table)
    {
        this.jdbi = jdbi;
        this.table = table;
    }

    /**
     * fullTableName is catalog.namespace.table exactly as formatted, with no quoting of its parts.
     */
    protected abstract Map<String, String> execute(Handle handle, String catalogName, String fullTableName);

    @Override
    public final Map<String, String> execute(CatalogComputeEngineOperationContext operationContext)
    {
        try {
            try (Handle handle = jdbi.open()) {
                handle.getConnection().setClientInfo("TraceToken", operationContext.operationId().toString());
                // A "catalog" entry in the engine config overrides the table's own catalog, e.g.
                // {catalog=lake} with table prod.sales.orders gives "lake.sales.orders".
                String catalogName = operationContext.engineConfig().getOrDefault("catalog", table.catalog());
                String fullTableName = format("%s.%s.%s", catalogName, table.namespace(), table.tableName());
                return execute(handle, catalogName, fullTableName);
            }
        }
        catch (ResultSetException e) {
            // JDBI wraps the actual Jdbc exception into ResultSetException which is not ideal
            if (e.getCause() != null) {
                throw new RuntimeException(e.getCause());
            }
            else {
                throw e;
            }
        }
        catch (SQLClientInfoException e) {
            throw new RuntimeException(e);
        }
    }

    protected static Map<String, String> jsonToMap(Optional<String> json)
    {
        // An absent result row yields an empty map, so callers never get null.
        return json.map(RESULT_CODEC::fromJson).orElse(Map.of());
    }
}
