package ru.valvario.catalog.engine.spark.k8s;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.VersionInfo;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.PodResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class KubernetesHelper {
    /**
     * Bare shortcut for the cluster the process runs in, expanded below to the in-cluster API
     * address.
     */
    private static final String CURRENT_KUBERNETES_MASTER_SHORTCUT = "k8s";
    private static final String CURRENT_K8_SERVICE_API_URL = "k8s://https://kubernetes.default:443";
    private static final String KUBERNETES_MASTER_PREFIX = "k8s://";
    /**
     * Namespace file mounted into pods with a service account; its presence is the only in-cluster
     * test used here.
     */
    private static final String KUBERNETES_NAMESPACE_FILE_PATH = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";

    private KubernetesHelper() {}

    /**
     * Returns the trimmed file contents, so a trailing newline is dropped; outside a pod, where
     * the file is absent, it falls back to "default".
     */
    public static String resolveCurrentNamespace() {
        Path namespacePath = Paths.get(KUBERNETES_NAMESPACE_FILE_PATH);
        if (Files.exists(namespacePath)) {
            try {
                return Files.readString(namespacePath).trim();
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read current namespace", e);
            }
        }
        else {
            return "default";
        }
    }

    public static boolean isInsideKubernetes() {
        Path namespacePath = Paths.get(KUBERNETES_NAMESPACE_FILE_PATH);
        return Files.exists(namespacePath);
    }

    public static boolean isKubernetesMaster(String master) {
        return master.equals(CURRENT_KUBERNETES_MASTER_SHORTCUT)
                || master.startsWith(KUBERNETES_MASTER_PREFIX);
    }

    public static String getResolvedKubernetesMaster(String master) {
        if (!isKubernetesMaster(master)) {
            throw new RuntimeException("%s is not a valid kubernetes master URL".formatted(master));
        }

        if (master.equals(CURRENT_KUBERNETES_MASTER_SHORTCUT)) {
            return CURRENT_K8_SERVICE_API_URL;
        }

        return master;
    }

    public static String getApiServiceUrl(String master) {
        return getResolvedKubernetesMaster(master).replaceFirst(KUBERNETES_MASTER_PREFIX, "");
    }

    public static Config getClientConfig(String master) {
        return new ConfigBuilder()
                .withMasterUrl(getApiServiceUrl(master))
                .build();
    }

    public static String getKubernetesVersion(String master) {
        try(var client = new KubernetesClientBuilder().withConfig(getClientConfig(master)).build()) {
            VersionInfo versionInfo = client.getKubernetesVersion();
            // Joins major and minor with a dot, so a server reporting 1 and 28 yields "1.28".
            return "%s.%s".formatted(versionInfo.getMajor(), versionInfo.getMinor());
        }
    }

    public static String getCurrentPodServiceAccountName(String master) {
        var config = new ConfigBuilder().withMasterUrl(getApiServiceUrl(master)).build();
        try (var client = new KubernetesClientBuilder().withConfig(config).build()) {
            // Inside a pod HOSTNAME holds the pod name, which is used to look up this pod in the
            // namespace read from the mounted file.
            String podName = Optional.ofNullable(System.getenv("HOSTNAME"))
                    .orElseThrow(() -> new RuntimeException("Missing HOSTNAME environment variable. We are not inside K8s cluster?"));
            var pod = client.pods()
                    .inNamespace(KubernetesHelper.resolveCurrentNamespace())
                    .withName(podName)
                    .get();
            return pod.getSpec().getServiceAccountName();
        }
    }
}
