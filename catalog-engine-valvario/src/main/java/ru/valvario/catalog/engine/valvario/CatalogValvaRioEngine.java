/*
 * Entry point of the maintenance engine: it maps an operation name to a factory, reports server
 * details, and owns the pooled DataSource. It wraps that DataSource in one JDBI instance and
 * installs itself as a JDBI plugin, so customizeConnection sees every connection JDBI opens. The
 * probe for the result-returning session property runs lazily, on first use by
 * createOperationFactory or check, and the answer is cached in a volatile field. Once the answer
 * is true, each new connection runs SET SESSION to enable it, and every factory is told whether to
 * aggregate results.
 */
package ru.valvario.catalog.engine.valvario;

import com.google.inject.Inject;

import io.airlift.log.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.JdbiException;
import org.jdbi.v3.core.result.ResultProducers;
import org.jdbi.v3.core.spi.JdbiPlugin;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

import static java.lang.String.format;

public class CatalogValvaRioEngine
    implements CatalogComputeEngine, JdbiPlugin
{
    private static final Logger log = Logger.get(CatalogValvaRioEngine.class);
    private static final String RESULT_RETURN_PROPERTY = "valvario_table_execute_result_enabled";

    private final DataSource dataSource;
    private final Jdbi jdbi;
    /**
     * null means not probed yet; it also stays null after a failed probe, so the next call tries
     * again.
     */
    private volatile Boolean resultReturnSupported;

    @Inject
    public CatalogValvaRioEngine(DataSource dataSource)
    {
        this.dataSource = dataSource;
        this.jdbi = Jdbi.create(dataSource);
        // Makes customizeConnection run for every handle this JDBI opens, including the probe's
        // own.
        this.jdbi.installPlugin(this);
        // allowing queries not returning any result
        this.jdbi.configure(ResultProducers.class, config -> config.allowNoResults(true));
    }

    @Override
    public Connection customizeConnection(Connection conn)
            throws SQLException
    {
        // Read the volatile once; until a probe has returned true, no SET SESSION is sent, so the
        // probe's own connection is left untouched.
        Boolean resultReturnSupported = this.resultReturnSupported;
        if (resultReturnSupported != null && resultReturnSupported) {
            // Enable result returning for every new connection
            try (Statement statement = conn.createStatement()) {
                statement.execute(format("SET SESSION %s=true", RESULT_RETURN_PROPERTY));
            }
        }
        return conn;
    }

    @Override
    public CatalogComputeEngineOperationFactory createOperationFactory(
            String operationName,
            Map<String, String> operationParameters)
    {
        // Probed before the name is matched, so even an unsupported name can trigger the first
        // probe.
        boolean resultReturnSupported = resultReturnSupported(jdbi);
        // Names match ignoring case, e.g. "OPTIMIZE" gives the optimize factory; the
        // materialized-view refresh factory is the only one built without the result flag.
        if ("expire-snapshots".equalsIgnoreCase(operationName)) {
            return new CatalogValvaRioExpireSnapshotsOperationFactory(operationParameters, jdbi, resultReturnSupported);
        }
        if ("remove-orphan-files".equalsIgnoreCase(operationName)) {
            return new CatalogValvaRioRemoveOrphanFilesOperationFactory(operationParameters, jdbi, resultReturnSupported);
        }
        if ("optimize".equalsIgnoreCase(operationName)) {
            return new CatalogValvaRioOptimizeOperationFactory(operationParameters, jdbi, resultReturnSupported);
        }
        if ("optimize-manifests".equalsIgnoreCase(operationName)) {
            return new CatalogValvaRioOptimizeManifestsOperationFactory(operationParameters, jdbi, resultReturnSupported);
        }
        if ("drop-extended-stats".equalsIgnoreCase(operationName)) {
            return new CatalogValvaRioDropExtendedStatsOperationFactory(operationParameters, jdbi, resultReturnSupported);
        }
        if ("refresh-materialized-view".equalsIgnoreCase(operationName)) {
            return new CatalogValvaRioRefreshMaterializedViewOperationFactory(operationParameters, jdbi);
        }
        // Any other name, including null, is reported as a bad request naming the operation.
        throw new CatalogBadRequestException(format("Unsupported operation: \"%s\"", operationName));
    }

    @Override
    public Map<String, String> check()
    {
        // The probe inside the map opens a second handle while this one is still open, so a check
        // can hold two pooled connections at once.
        try (Handle handle = jdbi.open()) {
            return Map.of(
                    "server-version", handle.createQuery("SELECT version()").mapTo(String.class).one(),
                    "jdbc-driver-version", handle.getConnection().getMetaData().getDriverVersion(),
                    "maintenance-result-supported", Boolean.toString(resultReturnSupported(jdbi)));
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cancel(UUID operationId)
    {
        // Not supported
    }

    @Override
    public void close()
    {
        // Only closes the DataSource when it is AutoCloseable, such as the Hikari pool from the
        // module; any close error is swallowed.
        if (dataSource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) dataSource).close();
            }
            catch (Exception e) {
                // Ignore
            }
        }
    }

    private boolean resultReturnSupported(Jdbi jdbi)
    {
        Boolean resultReturnSupported = this.resultReturnSupported;
        // Double-checked locking: the volatile read skips the lock once a value is cached, and the
        // second read under the lock stops two threads from probing at once.
        if (resultReturnSupported == null) {
            synchronized (this) {
                resultReturnSupported = this.resultReturnSupported;
                if (resultReturnSupported == null) {
                    try (Handle handle = jdbi.open()) {
                        // The property counts as supported if SHOW SESSION LIKE returns any row;
                        // the row's value is not read.
                        resultReturnSupported = handle.createQuery(format("SHOW SESSION LIKE '%s'", RESULT_RETURN_PROPERTY)).mapToMap().findOne().isPresent();
                        this.resultReturnSupported = resultReturnSupported;
                    }
                    catch (JdbiException e) {
                        log.warn(e, "Failed to check whether result returning is supported");
                        // Nothing is cached here, so a failed probe answers false only for this
                        // call.
                        return false;
                    }
                }
            }
        }
        return resultReturnSupported;
    }
}
