/*
 * Holds the engine's key/value settings as an immutable map and derives typed values from it on
 * demand: master, catalog URL, token TTL, Spark home, maintenance image and the pass-through
 * spark.* properties. The static validateProperties runs on raw properties before construction and
 * returns the first problem as a message rather than throwing. mergeConfig builds a new instance
 * with operation-level overrides, accepting only a fixed list of sizing keys. parametersMetadata
 * describes the user-facing parameters for the plugin's metadata.
 */
package ru.valvario.catalog.engine.spark;

import com.google.common.base.Strings;

import io.airlift.units.Duration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import ru.valvario.catalog.engine.spark.k8s.KubernetesHelper;
import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginParameterMetadata;
import ru.valvario.catalog.spi.model.PluginParameterType;

public class CatalogSparkEngineConfig {

    private static final String PROP_MASTER = "catalog.spark.master";
    private static final String PROP_CATALOG_URL = "catalog.url";

    private static final String PROP_CATALOG_TOKEN_TTL = "catalog.token.ttl";
    private static final String CATALOG_TOKEN_TTL_DEFAULT = "6h";

    /**
     * Exact keys that validateProperties rejects anywhere in the engine properties; a match on any
     * one of them fails validation with Property "<key>" is not allowed.
     */
    private static final Set<String> FORBIDDEN_PROPERTIES = Set.of(
            "spark.master", //
            "spark.driver.extraClassPath", //
            "spark.driver.extraLibraryPath", //
            "spark.driver.userClassPathFirst", //
            "spark.executor.extraClassPath", //
            "spark.executor.extraLibraryPath", //
            "spark.executor.userClassPathFirst", //
            "spark.archives", //
            "spark.kubernetes.container.image", //
            "spark.kubernetes.driver.container.image", //
            "spark.kubernetes.executor.container.image", //
            "spark.kubernetes.driver.pod.name", //
            "spark.kubernetes.executor.podNamePrefix", //
            "spark.app.name", //
            "spark.submit.deployMode");

    /**
     * Matched with startsWith, so these reject whole families: "spark.jars", "spark.jars.packages"
     * and "spark.sql.catalog.my_cat.type" all fail validation.
     */
    private static final Set<String> FORBIDDEN_PROPERTY_PREFIXES = Set.of(
            "spark.jars", //
            "spark.sql.catalog");

    /**
     * The only keys mergeConfig accepts as per-operation overrides, all of them executor or driver
     * memory and core settings; a single unlisted key aborts the merge.
     */
    private static final Set<String> OPERATION_LEVEL_ALLOWED_PROPERTIES = Set.of(
            "spark.executor.memory", //
            "spark.executor.memoryOverhead", //
            "spark.executor.minMemoryOverhead", //
            "spark.executor.memoryOverheadFactor", //
            "spark.executor.cores", //
            "spark.executor.instances", //
            "spark.driver.cores", //
            "spark.driver.memory", //
            "spark.driver.memoryOverhead", //
            "spark.driver.minMemoryOverhead", //
            "spark.driver.memoryOverheadFactor", //
            "spark.kubernetes.driver.request.cores", //
            "spark.kubernetes.driver.limit.cores", //
            "spark.kubernetes.executor.request.cores", //
            "spark.kubernetes.executor.limit.cores", //
            "spark.kubernetes.memoryOverheadFactor"
    );

    /**
     * Map.copyOf makes an immutable snapshot, so later changes to the caller's map do not reach
     * this config, and a null key or value makes construction throw.
     */
    private final Map<String, String> properties;

    public CatalogSparkEngineConfig(Map<String, String> properties) {
        this.properties = Map.copyOf(properties);
    }

    public String getMaster() {
        return properties.get(PROP_MASTER);
    }

    public String getCatalogUrl() {
        return properties.get(PROP_CATALOG_URL);
    }

    /**
     * Falls back to "6h" when the key is absent. The string is parsed on every call, so a
     * malformed value only surfaces when a caller asks for the TTL.
     */
    public Duration getCatalogTokenTtl() {
        return Duration.valueOf(properties.getOrDefault(PROP_CATALOG_TOKEN_TTL, CATALOG_TOKEN_TTL_DEFAULT));
    }

    /**
     * Exactly one source may supply the home: the SPARK_HOME environment variable or the
     * maintenance.engine.spark.home property. Empty counts as unset, so SPARK_HOME="" with the
     * property "/opt/spark" returns "/opt/spark"; both non-empty or both unset throw. The
     * environment is read on each call.
     */
    public String getSparkHome() {
        String sparkHomeFromEnv = System.getenv("SPARK_HOME");
        String sparkHomeFromProperty = properties.get("maintenance.engine.spark.home");

        if (!Strings.isNullOrEmpty(sparkHomeFromEnv) && !Strings.isNullOrEmpty(sparkHomeFromProperty)) {
            throw new RuntimeException("Both SPARK_HOME environment variable and '%s' property are set"
                    .formatted("maintenance.engine.spark.home"));
        }

        if (!Strings.isNullOrEmpty(sparkHomeFromEnv)) {
            return sparkHomeFromEnv;
        }

        if (!Strings.isNullOrEmpty(sparkHomeFromProperty)) {
            return sparkHomeFromProperty;
        }

        throw new RuntimeException("Neither SPARK_HOME environment variable nor '%s' property are set"
                .formatted("maintenance.engine.spark.home"));
    }

    /**
     * Required only for Kubernetes masters; validateProperties checks for the key up front in that
     * mode, and this getter throws if it is absent.
     */
    public String getSparkMaintenanceImage() {
        return Optional.ofNullable(properties.get("maintenance.engine.spark.image"))
                .orElseThrow(() -> new RuntimeException(
                        "Missing catalog spark maintenance job image property '%s', mandatory for K8s mode"
                                .formatted("maintenance.engine.spark.image")));
    }

    /**
     * Returns a new mutable map on each call holding only keys that start with "spark.", so
     * "spark.executor.memory" is kept while "catalog.spark.master" and "catalog.url" are dropped.
     */
    public Map<String, String> getAdditionalSparkProperties() {
        Map<String, String> sparkConf = new HashMap<>();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("spark.")) {
                sparkConf.put(key, entry.getValue());
            }
        }

        return sparkConf;
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Master and catalog URL must be
     * non-blank, a Kubernetes master also needs the image key, and then every key is tested
     * against the forbidden names and prefixes. When several forbidden keys are present, which one
     * is reported depends on map iteration order.
     */
    public static Optional<String> validateProperties(Map<String, String> properties) {
        for (String propName : List.of(PROP_MASTER, PROP_CATALOG_URL)) {
            String propVal = properties.get(propName);
            if (propVal == null || propVal.isBlank()) {
                return Optional.of("\"%s\" cannot be empty".formatted(propName));
            }
        }

        if (KubernetesHelper.isKubernetesMaster(properties.get(PROP_MASTER))) {
            if (!properties.containsKey("maintenance.engine.spark.image")) {
                return Optional.of(
                        "Missing catalog spark maintenance job image property '%s', mandatory for K8s mode"
                                .formatted("maintenance.engine.spark.image"));
            }
        }

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            var key = entry.getKey();
            if (FORBIDDEN_PROPERTIES.contains(key) || FORBIDDEN_PROPERTY_PREFIXES.stream().anyMatch(key::startsWith)) {
                return Optional.of("Property \"%s\" is not allowed".formatted(key));
            }
        }

        return Optional.empty();
    }

    /**
     * Null or empty overrides return the existing instance itself. Every key is checked before
     * anything is merged, so one disallowed key throws and no partial config results. Overrides
     * win on conflict: an existing spark.executor.memory=2g plus a new 4g gives 4g.
     */
    public static CatalogSparkEngineConfig mergeConfig(
            CatalogSparkEngineConfig existingConfig,
            Map<String, String> newProperties) {
        if (newProperties == null || newProperties.isEmpty()) {
            return existingConfig;
        }

        for (String key : newProperties.keySet()) {
            if (!OPERATION_LEVEL_ALLOWED_PROPERTIES.contains(key)) {
                throw new IllegalArgumentException(
                        "Property \"%s\" cannot be changed after engine creation".formatted(key));
            }
        }

        Map<String, String> mergedProperties = new HashMap<>(existingConfig.properties);
        mergedProperties.putAll(newProperties);

        return new CatalogSparkEngineConfig(mergedProperties);
    }

    /**
     * Describes master, catalog URL and token TTL in that order. The first two pass true where the
     * TTL passes false, in line with validateProperties requiring only master and URL. The TTL
     * carries CATALOG_TOKEN_TTL_DEFAULT, so the advertised default matches the fallback in
     * getCatalogTokenTtl.
     */
    public static List<PluginParameterMetadata> parametersMetadata(
            ResourceBundle labelBundle,
            PluginCategory pluginCategory,
            String pluginType) {
        return List.of(
                CatalogPlugin.parameterMetadata(
                        labelBundle,
                        pluginCategory,
                        pluginType,
                        PROP_MASTER,
                        PluginParameterType.STRING,
                        null,
                        true,
                        false,
                        1),
                CatalogPlugin.parameterMetadata(
                        labelBundle,
                        pluginCategory,
                        pluginType,
                        PROP_CATALOG_URL,
                        PluginParameterType.STRING,
                        null,
                        true,
                        false,
                        2),
                CatalogPlugin.parameterMetadata(
                        labelBundle,
                        pluginCategory,
                        pluginType,
                        PROP_CATALOG_TOKEN_TTL,
                        PluginParameterType.STRING,
                        CATALOG_TOKEN_TTL_DEFAULT,
                        false,
                        false,
                        3));
    }
}
