/*
 * Implements the Spark compute engine on top of an immutable CatalogSparkEngineConfig and the
 * catalog service registry, both given at construction and shared by every call.
 * createOperationFactory maps an operation name to a factory that receives the config, the
 * caller's parameters and the registry. check reports the Spark home, the Spark version and, for a
 * Kubernetes master, the cluster version. cancel stops the Kubernetes jobs tied to an operation
 * id.
 */
package ru.valvario.catalog.engine.spark;

import static ru.valvario.catalog.engine.spark.SparkMaintenanceConstants.REWRITE_DATA_FILES;
import static ru.valvario.catalog.engine.spark.SparkMaintenanceConstants.REWRITE_MANIFESTS;
import static ru.valvario.catalog.engine.spark.SparkMaintenanceConstants.REWRITE_POSITION_DELETE_FILES;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.valvario.catalog.engine.spark.k8s.KubernetesHelper;
import ru.valvario.catalog.engine.spark.launch.SparkK8TaskLauncher;
import ru.valvario.catalog.engine.spark.operation.CatalogSparkExpireSnapshotsOperationFactory;
import ru.valvario.catalog.engine.spark.operation.CatalogSparkRemoveOrphanFilesOperationFactory;
import ru.valvario.catalog.engine.spark.operation.CatalogSparkRewriteDataFilesOperationFactory;
import ru.valvario.catalog.engine.spark.operation.CatalogSparkRewriteManifestsOperationFactory;
import ru.valvario.catalog.engine.spark.operation.CatalogSparkRewritePositionDeleteFilesOperationFactory;
import ru.valvario.catalog.engine.spark.util.SparkUtils;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

public class CatalogSparkEngine implements CatalogComputeEngine {

    private final CatalogSparkEngineConfig engineConfig;
    private final CatalogPluginServiceRegistry registry;

    public CatalogSparkEngine(CatalogSparkEngineConfig engineConfig, CatalogPluginServiceRegistry registry) {
        this.engineConfig = engineConfig;
        this.registry = registry;
    }

    /**
     * Matching is case-insensitive, so "Expire-Snapshots" selects the expire-snapshots factory.
     * The names must stay in step with those listed by
     * CatalogSparkEngineProvider.supportedOperations. A null or unknown name matches no branch and
     * ends in CatalogBadRequestException, for example with the message Unsupported operation:
     * "null".
     */
    @Override
    public CatalogComputeEngineOperationFactory createOperationFactory(String operationName, Map<String, String> operationParameters) {
        if ("expire-snapshots".equalsIgnoreCase(operationName)) {
            return new CatalogSparkExpireSnapshotsOperationFactory(engineConfig, operationParameters, registry);
        }

        if (REWRITE_DATA_FILES.equalsIgnoreCase(operationName)) {
            return new CatalogSparkRewriteDataFilesOperationFactory(engineConfig, operationParameters, registry);
        }

        if (REWRITE_MANIFESTS.equalsIgnoreCase(operationName)) {
            return new CatalogSparkRewriteManifestsOperationFactory(engineConfig, operationParameters, registry);
        }

        if (REWRITE_POSITION_DELETE_FILES.equalsIgnoreCase(operationName)) {
            return new CatalogSparkRewritePositionDeleteFilesOperationFactory(engineConfig, operationParameters, registry);
        }

        if ("remove-orphan-files".equalsIgnoreCase(operationName)) {
            return new CatalogSparkRemoveOrphanFilesOperationFactory(engineConfig, operationParameters, registry);
        }

        throw new CatalogBadRequestException("Unsupported operation: \"%s\"".formatted(operationName));
    }

    /**
     * getSparkHome throws when neither or both of its sources are set, so check fails instead of
     * returning a partial map. The Kubernetes version is added only when the master is recognised
     * as a Kubernetes one.
     */
    @Override
    public Map<String, String> check() {
        Map<String, String> result = new HashMap<>();

        result.put("spark.home", engineConfig.getSparkHome());
        result.put("spark.version", SparkUtils.getSparkVersion(engineConfig.getSparkHome()).getVersionString());

        if (KubernetesHelper.isKubernetesMaster(engineConfig.getMaster())) {
            result.put("kubernetes.version", KubernetesHelper.getKubernetesVersion(engineConfig.getMaster()));
        }

        return result;
    }

    /**
     * Only Kubernetes masters are handled: the master is resolved first, and all spark.*
     * properties go to the launcher along with the operation id. For any other master the call
     * returns without doing anything.
     */
    @Override
    public void cancel(UUID operationId) {
        var master = engineConfig.getMaster();
        var sparkConfiguration = engineConfig.getAdditionalSparkProperties();

        if (KubernetesHelper.isKubernetesMaster(engineConfig.getMaster())) {
            SparkK8TaskLauncher.cancelAllJobsForOperation(
                    engineConfig.getSparkHome(),
                    KubernetesHelper.getResolvedKubernetesMaster(master),
                    sparkConfiguration,
                    operationId);
        }
    }

    /**
     * The engine holds only its config and the registry, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
