/*
 * Runs one Iceberg maintenance command as a Spark job in Kubernetes cluster mode and returns the
 * result it reports. launch builds a Secret with the driver credentials and a labelled driver pod
 * name, starts spark-submit, then waits on the launcher's stderr and afterwards on the pod phase.
 * It streams the driver log, taking the first result line it finds, and always deletes the pod and
 * secret at the end. Every pod and secret carries the operation-id label, which is how
 * cancelAllJobsForOperation later finds them without any shared in-memory state.
 */
package ru.valvario.catalog.engine.spark.launch;

import com.google.common.collect.ImmutableMap;

import io.airlift.log.Logger;
import io.fabric8.kubernetes.api.model.ContainerStateWaiting;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.SecretFluent;
import io.fabric8.kubernetes.api.model.SecretList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.LogWatch;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.PodResource;
import io.fabric8.kubernetes.client.dsl.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.spark.launcher.SparkLauncher;

import ru.valvario.catalog.engine.spark.config.FileSystemConfiguration;
import ru.valvario.catalog.engine.spark.config.RestCatalogConfiguration;
import ru.valvario.catalog.engine.spark.k8s.KubernetesHelper;
import ru.valvario.catalog.engine.spark.launch.result.ExecutionResult;
import ru.valvario.catalog.engine.spark.launch.result.ExecutionResultType;
import ru.valvario.catalog.engine.spark.util.SparkUtils;

public class SparkK8TaskLauncher
        extends AbstractSparkLauncher
{
    private static final Logger staticLogger = Logger.get(SparkK8TaskLauncher.class);
    /**
     * Container waiting reasons treated as fatal while polling the driver pod, so a broken image
     * or config fails fast instead of running into the ten-minute timeout.
     */
    private static final Set<String> UNRECOVERABLE_WAITING_REASONS =
            Set.of("CrashLoopBackOff", "ErrImagePull", "ImagePullBackOff", "CreateContainerConfigError",
                "InvalidImageName", "CreateContainerError");

    private static final String DRIVER_SERVICE_ACCOUNT_CONF_NAME = "spark.kubernetes.authenticate.driver.serviceAccountName";
    private static final String SPARK_KUBERNETES_NAMESPACE = "spark.kubernetes.namespace";
    private static final int POD_READY_CHECK_INTERVAL_SECONDS = 1;
    private static final int POD_READY_TIMEOUT_SECONDS = 600; // 10 minutes

    /**
     * Label keys shared by the driver pod, the executor pods and the secret; cancellation and
     * cleanup select resources by the operation-id key.
     */
    private static final String OPERATION_ID_POD_LABEL = "valvario-maintenance-operation-id";
    private static final String TABLE_POD_LABEL = "valvario-maintenance-table";

    private final String maintenanceImage;
    private final String namespace;

    public SparkK8TaskLauncher(String sparkHome,
            String master,
            Map<String, String> sparkConf,
            String maintenanceImage,
            RestCatalogConfiguration accessConfiguration,
            FileSystemConfiguration fileSystemConfiguration)
    {
        // The master URL is normalised through KubernetesHelper before the base class stores it,
        // and the namespace falls back to the one this process runs in when
        // spark.kubernetes.namespace is absent.
        super(sparkHome, accessConfiguration, fileSystemConfiguration,
                KubernetesHelper.getResolvedKubernetesMaster(master), sparkConf);
        this.maintenanceImage = maintenanceImage;
        namespace = sparkConf.getOrDefault(SPARK_KUBERNETES_NAMESPACE, KubernetesHelper.resolveCurrentNamespace());
    }

    @Override
    public Map<String, Number> launch(UUID operationId, String command, String catalog, String table, Map<String, String> options)
    {
        // A fresh id per launch keeps the pod, executor prefix and secret names distinct even when
        // one operation launches several jobs.
        var sparkMaintenanceJobId = UUID.randomUUID();
        var labels = ImmutableMap.of(
                OPERATION_ID_POD_LABEL, operationId.toString(),
                TABLE_POD_LABEL, toLabelValue("%s.%s".formatted(catalog, table)));
        // The pod name is fixed here and forced via spark.kubernetes.driver.pod.name, so the pod
        // can be looked up by name without parsing spark-submit output.
        var podName = "valvario-spark-iceberg-driver-%s".formatted(sparkMaintenanceJobId);

        // build the secret holding the driver credentials
        var secret = createDriverSecret(sparkMaintenanceJobId, namespace, labels);

        var logger = new OperationLogger(operationId, catalog, table);
        try (var client = new KubernetesClientBuilder().withConfig(KubernetesHelper.getClientConfig(master)).build()) {
            try {
                var launcher = initCommonLauncherProperties(catalog, table, command, options)
                        .setDeployMode("cluster")
                        .setMaster(master)
                        .setAppResource("local:///opt/spark/jars/valvario-catalog-engine-spark-job.jar");

                // Configuration must refer to the secret by name before launch, because the driver
                // reads its environment from secretKeyRef entries.
                finalizeLauncherConfiguration(launcher, sparkMaintenanceJobId, podName, secret, labels);

                // The secret must exist before the driver pod starts, otherwise its secretKeyRef
                // environment cannot be resolved.
                client.secrets().inNamespace(namespace).resource(secret).create();
                var process = launcher.launch();

                // Blocks until spark-submit reports the driver container or fails, so the pod
                // lookup below does not start before the pod is requested.
                waitLauncherToIssueDriverPod(logger, process);

                var pod = getReadyDriverPod(logger, client, podName, namespace);
                Optional<ExecutionResult> result = Optional.empty();
                try (LogWatch logWatch = client.pods().inNamespace(namespace)
                        .withName(pod.getMetadata().getName())
                        .watchLog();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(logWatch.getOutput(),
                                StandardCharsets.UTF_8))) {

                    String line;
                    // Reading ends when the log stream closes. Every line is forwarded, but only
                    // the first line that parses as a result is kept, and later matches are
                    // ignored.
                    while ((line = reader.readLine()) != null) {
                        logger.info(line);
                        if (result.isEmpty()) {
                            result = extractOperationResultFromDriverLog(line);
                        }
                    }
                }

                // if the job has failed or reported no result, dump the logs of failed executors
                if (result.isEmpty() || result.get().type == ExecutionResultType.FAILURE) {
                    dumpFailedExecutorLogs(logger, client, podName);
                }

                // Cleanup in the finally block runs on success, on failure and on timeout. Each
                // deletion has its own try, so a failed pod deletion still lets the secret be
                // removed.
                return handleOperationResult(result);
            }
            finally {
                try {
                    // delete the driver pod
                    client.pods().inNamespace(namespace)
                            .withName(podName)
                            .delete();
                }
                catch (Exception e) {
                    logger.error("Failed to delete Spark driver pod %s: %s".formatted(podName, e.getMessage()));
                }
                try {
                    // delete the secret if it exists
                    client.secrets().inNamespace(namespace)
                            .resource(secret)
                            .delete();
                }
                catch (Exception e) {
                    logger.error("Failed to delete Spark kubernetes secret %s: %s".formatted(secret.getMetadata().getName(), e.getMessage()));
                }
            }
        }
        catch (Exception e) {
            // Any failure, including the RuntimeExceptions from the wait helpers, is logged and
            // rethrown wrapped, so callers always receive a RuntimeException.
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Static so it can run without a launcher instance. It needs only the same Spark home, master
     * and conf to reach the namespace used at launch.
     */
    public static void cancelAllJobsForOperation(String sparkHome, String master, Map<String, String> sparkConf, UUID operationId)
    {
        // kill the Spark jobs of the operation's driver pods, then remove their secrets
        var namespace = sparkConf.getOrDefault(SPARK_KUBERNETES_NAMESPACE, KubernetesHelper.resolveCurrentNamespace());
        try (var client = new KubernetesClientBuilder().withConfig(KubernetesHelper.getClientConfig(master)).build()) {
            // Selects every pod labelled with the operation id. finalizeLauncherConfiguration puts
            // the labels on both drivers and executors.
            var driverPods = client.pods().inNamespace(namespace)
                    .withLabel(OPERATION_ID_POD_LABEL, operationId.toString())
                    .list().getItems();

            for (var pod : driverPods) {
                var podName = pod.getMetadata().getName();
                staticLogger.info("Killing Spark job for driver pod: %s".formatted(podName));
                // Failures are logged per pod so one failed kill does not stop the remaining pods
                // or the secret removal.
                try {
                    SparkUtils.killSparkJob(sparkHome, master, namespace, podName);
                    staticLogger.info("Successfully killed Spark job for driver pod: %s".formatted(podName));
                }
                catch (Exception e) {
                    staticLogger.error("Failed to kill Spark job for driver pod %s: %s".formatted(podName, e.getMessage()));
                }
            }

            // Secrets carry the same labels as the pods (see createDriverSecret), so they are
            // found the same way; names are collected first and deleted one by one.
            var secrets = client.secrets().inNamespace(namespace)
                    .withLabel(OPERATION_ID_POD_LABEL, operationId.toString())
                    .list().getItems().stream()
                    .map(existingSecret -> existingSecret.getMetadata().getName())
                    .toList();
            for (var secret : secrets) {
                try {
                    client.secrets().inNamespace(namespace).withName(secret).delete();
                    staticLogger.info("Removed secret: %s".formatted(secret));
                }
                catch (Exception e) {
                    staticLogger.error("Failed to delete secret %s: %s".formatted(secret, e.getMessage()));
                }
            }
        }
        catch (Exception e) {
            // Errors are logged and swallowed; cancellation is best effort and never throws to the
            // caller.
            staticLogger.error(e);
        }
    }

    private void finalizeLauncherConfiguration(SparkLauncher launcher, UUID sparkJobId, String podName, Secret secret, Map<String, String> labels)
    {
        // Executor pods are kept after termination so that dumpFailedExecutorLogs can still read
        // the logs of failed executors.
        launcher
                .setConf("spark.kubernetes.container.image", maintenanceImage)
                .setConf(SPARK_KUBERNETES_NAMESPACE, namespace)
                .setConf("spark.eventLog.enabled", "false")
                .setConf("spark.kubernetes.executor.podNamePrefix",
                        "valvario-spark-iceberg-executor-%s".formatted(sparkJobId))
                .setConf("spark.kubernetes.driver.pod.name", podName)
                .setConf("spark.kubernetes.executor.deleteOnTermination", "false")
                .setConf("spark.driver.extraJavaOptions", "-Divy.cache.dir=/tmp -Divy.home=/tmp");

        // set environment variables as values from secrets
        getDriverEnvironment().keySet().forEach(key ->
                launcher.setConf("spark.kubernetes.driver.secretKeyRef.%s".formatted(key),
                        "%s:%s".formatted(
                                secret.getMetadata().getName(),
                                key)));

        // Labels go on driver and executor pods alike, so operation-wide lookups also match
        // executors.
        labels.forEach((key, value) -> {
            launcher.setConf("spark.kubernetes.driver.label.%s".formatted(key), value);
            launcher.setConf("spark.kubernetes.executor.label.%s".formatted(key), value);
        });

        // Only when running in-cluster, targeting this pod's own namespace and with no explicit
        // setting, the driver reuses the current pod's service account, which exists in that
        // namespace.
        if (KubernetesHelper.isInsideKubernetes() &&
                namespace.equals(KubernetesHelper.resolveCurrentNamespace()) &&
                !sparkConf.containsKey(DRIVER_SERVICE_ACCOUNT_CONF_NAME)) {
            launcher.setConf(DRIVER_SERVICE_ACCOUNT_CONF_NAME,
                    KubernetesHelper.getCurrentPodServiceAccountName(master));
        }
    }

    private static String toLabelValue(String value)
    {
        // Kubernetes limits label values to 63 characters, ending with an alphanumeric character.
        if (value.length() <= 63) {
            return value;
        }
        // Cuts to 63 characters, then strips trailing non-alphanumerics; e.g. a 70-character value
        // whose 62nd and 63rd characters are "._" becomes its first 61 characters. Shorter values
        // are returned unchanged, even if they end in a symbol.
        return value.substring(0, 63).replaceAll("[^A-Za-z0-9]+$", "");
    }

    private Secret createDriverSecret(UUID jobId, String namespace, Map<String, String> labels)
    {
        // An Opaque secret named after the job id, labelled like the pods so cancellation can find
        // it, holding each driver environment entry as stringData.
        var secret = new SecretBuilder()
                .withNewMetadata()
                .withName("valvario-spark-iceberg-secret-%s".formatted(jobId))
                .withLabels(labels)
                .withNamespace(namespace)
                .endMetadata()
                .withType("Opaque");
        getDriverEnvironment().forEach(secret::addToStringData);
        return secret.build();
    }

    private void dumpFailedExecutorLogs(OperationLogger logger, KubernetesClient client, String driverPodName)
    {
        Pod driverPod =
                client
                        .pods()
                        .inNamespace(namespace)
                        .withName(driverPodName)
                        .get();
        // Spark sets spark-app-selector on all pods of one application; reading it from the driver
        // ties the executor query to this job only.
        String appSelector = driverPod.getMetadata().getLabels().get("spark-app-selector");

        // The three filters combine, so only executor pods of this application in phase Failed are
        // listed; with none, nothing is logged.
        PodList failedExecutorPods =
                client
                        .pods()
                        .inNamespace(namespace)
                        .withLabel("spark-app-selector", appSelector)
                        .withLabel("spark-role", "executor")
                        .withField("status.phase", "Failed")
                        .list();

        for (Pod executorPod : failedExecutorPods.getItems()) {
            String name = executorPod.getMetadata().getName();
            String log =
                    client
                            .pods()
                            .inNamespace(namespace)
                            .withName(name)
                            .getLog();
            logger.error("Executor Log Dump %s :".formatted(name));
            logger.error(log);
        }
    }

    private Pod getReadyDriverPod(
            OperationLogger logger,
            KubernetesClient client,
            String podName,
            String namespace)
            throws InterruptedException
    {
        // Wall-clock start for the 600-second limit. The limit is checked after each poll, so the
        // real wait can exceed it by up to one interval plus request time.
        long startTime = System.currentTimeMillis();
        long timeoutMillis = TimeUnit.SECONDS.toMillis(POD_READY_TIMEOUT_SECONDS);

        Pod pod =
                client
                        .pods()
                        .inNamespace(namespace)
                        .withName(podName)
                        .get();

        while (true) {
            // return once the pod exists and has left the 'Pending' phase
            if (pod != null && pod.getStatus() != null) {
                if (!"Pending".equals(pod.getStatus().getPhase())) {
                    return pod;
                }
            }

            TimeUnit.SECONDS.sleep(POD_READY_CHECK_INTERVAL_SECONDS);
            pod = client.pods().inNamespace(namespace).withName(podName).get();

            // Only the first container's waiting state is checked, and only after a re-fetch. A
            // fatal reason there throws at once with the reason and message.
            if (pod != null && pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null
                    && !pod.getStatus().getContainerStatuses().isEmpty()) {
                ContainerStateWaiting waiting = pod.getStatus().getContainerStatuses().getFirst().getState().getWaiting();
                if (waiting != null && UNRECOVERABLE_WAITING_REASONS.contains(waiting.getReason())) {
                    throw new RuntimeException("Spark driver pod failed to initialize properly: %s %s".formatted(
                            waiting.getReason(), waiting.getMessage()));
                }
            }

            logger.info("Waiting for Spark driver pod %s to be ready...".formatted(podName));

            if (System.currentTimeMillis() - startTime > timeoutMillis) {
                throw new RuntimeException(
                        "Timed out waiting for Spark driver pod %s to be ready after %d seconds"
                                .formatted(
                                        podName,
                                        POD_READY_TIMEOUT_SECONDS));
            }

        }
    }

    /**
     * Reads spark-submit's stderr line by line, logging each, and returns as soon as a line
     * mentions "container name". A line naming KubernetesClientException aborts the launch.
     */
    private void waitLauncherToIssueDriverPod(OperationLogger logger, Process process)
    {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info(line);
                if (line.contains("container name")) {
                    return;
                }
                else if (line.contains(KubernetesClientException.class.getName())) {
                    throw new RuntimeException("Failed to launch Spark job on Kubernetes: " + line);
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("Launcher output handling failed with error: ", e);
        }

        // Reached only when stderr ends without either marker. A non-zero exit of the launcher
        // process is reported, otherwise control returns normally.
        if (!process.isAlive() && process.exitValue() != 0) {
            throw new RuntimeException("Spark launcher process terminated with exit code: " + process.exitValue());
        }
    }

    /**
     * Prefixes every line so that interleaved logs from concurrent operations can be told apart.
     */
    private static class OperationLogger
    {
        private final String prefix;

        OperationLogger(UUID operation, String catalog, String tableName)
        {
            // Dots in the table name become dashes; e.g. catalog "cat" and table "db.tbl" give the
            // prefix OPID-cat-db-tbl.
            prefix = "%s-%s-%s".formatted(operation, catalog, tableName.replace(".", "-"));
        }

        public void info(String message)
        {
            // Multi-line messages, such as executor log dumps, are split so each line carries the
            // prefix.
            message.lines().forEach(l -> staticLogger.info("%s %s".formatted(prefix, l)));
        }

        public void error(String message)
        {
            message.lines().forEach(l -> staticLogger.error("%s %s".formatted(prefix, l)));
        }

        public void error(Throwable t)
        {
            // Logs only the throwable's message, without the prefix or stack trace.
            staticLogger.error(t.getMessage());
        }
    }
}
