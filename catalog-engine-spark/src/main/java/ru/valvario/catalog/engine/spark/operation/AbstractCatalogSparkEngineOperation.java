/*
 * Builds the Spark launcher that a table maintenance operation needs and hands it to a subclass.
 * The public execute resolves the catalog name and the namespace-qualified table name, and merges
 * the stored engine config with the per-call overrides. It then looks up catalog and file-system
 * info through the registry and mints a temporary access token for the REST catalog. Next it picks
 * a Kubernetes or local launcher from the master URL and calls the protected execute with that
 * launcher, the operation id and both names. Because the public execute is final, subclasses
 * customise only the protected step.
 */
package ru.valvario.catalog.engine.spark.operation;

import java.util.Map;
import java.util.UUID;

import ru.valvario.catalog.engine.spark.CatalogSparkEngineConfig;
import ru.valvario.catalog.engine.spark.config.FileSystemConfiguration;
import ru.valvario.catalog.engine.spark.config.RestCatalogConfiguration;
import ru.valvario.catalog.engine.spark.k8s.KubernetesHelper;
import ru.valvario.catalog.engine.spark.launch.AbstractSparkLauncher;
import ru.valvario.catalog.engine.spark.launch.SparkK8TaskLauncher;
import ru.valvario.catalog.engine.spark.launch.SparkLocalDriverTaskLauncher;
import ru.valvario.catalog.engine.spark.util.FileSystemConfigurationProvider;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationContext;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

// class that is responsible for calling SparkTaskLauncher and implementing basic operation logic for iceberg maintenance operations
public abstract class AbstractCatalogSparkEngineOperation implements CatalogComputeEngineOperation {

    /**
     * Target table; only its catalog, namespace and table name are read.
     */
    private final CatalogTable table;
    /**
     * Operation parameters, which subclasses pass unchanged to the launcher.
     */
    protected final Map<String, String> params;
    /**
     * Factory-level engine config; on every execute it is merged with per-call overrides and never
     * used on its own.
     */
    private final CatalogSparkEngineConfig engineConfig;
    /**
     * Source of the catalog-info, file-system-info and token services used on each execute.
     */
    private final CatalogPluginServiceRegistry registry;

    public AbstractCatalogSparkEngineOperation(
            CatalogTable table,
            Map<String, String> params,
            CatalogSparkEngineConfig engineConfig,
            CatalogPluginServiceRegistry registry
    ) {
        this.table = table;
        this.params = params;
        this.engineConfig = engineConfig;
        this.registry = registry;
    }

    /// Each concrete operation must implement this method to provide its logic which mostly consists of
    /// calling [AbstractSparkLauncher] with the corresponding
    /// command
    protected abstract Map<String, String> execute(
            UUID operationId,
            AbstractSparkLauncher launcher,
            String catalogName,
            String fullTableName
    );

    /**
     * Final, so every operation goes through the same config merge, token creation and launcher
     * choice before its own logic runs.
     */
    @Override
    public final Map<String, String> execute(CatalogComputeEngineOperationContext operationContext) {
        // The "catalog" entry is read from the raw per-call engine config, not the merged one, and
        // falls back to the table's own catalog. The resolved name drives the catalog-info lookup
        // and is passed to the subclass.
        String catalogName = operationContext.engineConfig().getOrDefault("catalog", table.catalog());
        // Example: namespace "sales" and table "orders" give "sales.orders"; the catalog name is
        // not part of this string.
        String tableName = String.format("%s.%s", table.namespace(), table.tableName());

        // Every setting read below (master, Spark home, extra properties, image, catalog URL,
        // token TTL) comes from this merged config.
        CatalogSparkEngineConfig finalEngineConfig = CatalogSparkEngineConfig.mergeConfig(engineConfig, operationContext.engineConfig());
        // The catalog info supplies the file-system name used to build the file-system
        // configuration below.
        IcebergCatalogInfo info = registry.getCatalogInfoService().getCatalogInfo(catalogName);

        FileSystemConfigurationProvider fileSystemConfigurationProvider = new FileSystemConfigurationProvider(registry.getFileSystemInfoService());

        String master = finalEngineConfig.getMaster();
        // A new token is minted on each call, so each launch gets its own credentials.
        RestCatalogConfiguration restCatalogConfiguration = getRestCatalogConfig(operationContext, finalEngineConfig);
        FileSystemConfiguration fileSystemConfiguration = fileSystemConfigurationProvider.getFileSystemConfiguration(info.getFileSystemName());

        // here we decide whether to use Kubernetes launcher or spawn a local process
        Map<String, String> sparkConfiguration = finalEngineConfig.getAdditionalSparkProperties();
        String sparkHome = finalEngineConfig.getSparkHome();
        // Both launchers get the same Spark home, master, properties, REST catalog and file-system
        // settings; only the Kubernetes launcher also gets the maintenance image.
        AbstractSparkLauncher launcher = KubernetesHelper.isKubernetesMaster(master) ?
                new SparkK8TaskLauncher(
                        sparkHome,
                        master,
                        sparkConfiguration,
                        finalEngineConfig.getSparkMaintenanceImage(),
                        restCatalogConfiguration,
                        fileSystemConfiguration
                )
                : new SparkLocalDriverTaskLauncher(
                sparkHome,
                master,
                sparkConfiguration,
                restCatalogConfiguration,
                fileSystemConfiguration
        );

        // The operation id from the context is passed through, so the launch can be matched to
        // this operation.
        return execute(operationContext.operationId(), launcher, catalogName, tableName);
    }

    /**
     * Pairs the catalog URL with a temporary access token issued for the operation's principal;
     * the token's lifetime is the merged config's catalog token TTL, converted to a java.time
     * value.
     */
    private RestCatalogConfiguration getRestCatalogConfig(
            CatalogComputeEngineOperationContext operationContext,
            CatalogSparkEngineConfig config) {
        return new RestCatalogConfiguration(
                config.getCatalogUrl(),
                registry.getTokenService()
                        .createTemporaryAccessToken(
                                operationContext.principalName(),
                                config.getCatalogTokenTtl().toJavaTime())
                        .getAccessToken()
        );
    }

}
