/*
 * Shared base for launching a Spark job that runs an Iceberg maintenance command against a REST
 * catalog table and for turning the driver's output into metrics. The protected helpers chain
 * together: initCommonLauncherProperties builds the app arguments and Spark conf, and
 * getDriverEnvironment carries the token and S3 credentials. A driver log can be fed to
 * extractOperationResultFromDriverLog, whose Optional goes straight into handleOperationResult,
 * which returns metrics or throws.
 */
package ru.valvario.catalog.engine.spark.launch;

import com.google.common.collect.ImmutableMap;

import io.airlift.json.JsonCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.spark.launcher.SparkLauncher;

import ru.valvario.catalog.engine.spark.config.FileSystemConfiguration;
import ru.valvario.catalog.engine.spark.config.FileSystemType;
import ru.valvario.catalog.engine.spark.config.RestCatalogConfiguration;
import ru.valvario.catalog.engine.spark.config.S3FileSystemConfiguration;
import ru.valvario.catalog.engine.spark.launch.result.ErrorResult;
import ru.valvario.catalog.engine.spark.launch.result.ExecutionResult;
import ru.valvario.catalog.engine.spark.launch.result.SuccessResult;

public abstract class AbstractSparkLauncher {
    /**
     * Decodes one log line into a string-keyed map with untyped values.
     */
    private static final JsonCodec<Map<String, Object>> MAP_JSON_CODEC = JsonCodec.mapJsonCodec(String.class, Object.class);

    protected final String sparkHome;
    protected final Map<String, String> sparkConf;
    protected final RestCatalogConfiguration restCatalogConfiguration;
    protected final FileSystemConfiguration fileSystemConfiguration;
    protected final String master;

    protected AbstractSparkLauncher(
            String sparkHome,
            RestCatalogConfiguration restCatalogConfiguration,
            FileSystemConfiguration fileSystemConfiguration,
            String master,
            Map<String, String> sparkConf) {
        this.sparkHome = sparkHome;
        // Copied into a Guava ImmutableMap, so later changes to the caller's map don't leak in,
        // and null keys or values throw here.
        this.sparkConf = ImmutableMap.copyOf(sparkConf);
        this.restCatalogConfiguration = restCatalogConfiguration;
        this.fileSystemConfiguration = fileSystemConfiguration;
        this.master = master;
    }

    /**
     * Runs command on the named table with extra params and returns the numeric result map the job
     * reports.
     */
    public abstract Map<String, Number> launch(
            UUID operationId,
            String command,
            String catalogName,
            String tableName,
            Map<String, String> params
    );

    protected SparkLauncher initCommonLauncherProperties(String catalogName, String tableName, String command, Map<String, String> params) {
        // Arguments go in this order: catalog URI, file system type name, table and catalog, then
        // any S3 options, then the command itself, then each param as --key value. Spark conf
        // entries are applied last.
        final SparkLauncher launcher = new SparkLauncher(getLauncherEnvironment())
                .setAppName("ValvaRio Catalog Iceberg Maintenance Procedure")
                .setSparkHome(sparkHome)
                .addAppArgs(
                        "--catalog-uri", restCatalogConfiguration.catalogUri(),
                        "--file-system-type", fileSystemConfiguration.getType().getName(),
                        "--table", tableName,
                        "--catalog", catalogName
                )
                .setMainClass("ru.valvario.catalog.engine.spark.SparkIcebergProcedureJob");

        // The cast relies on an S3 type implying the S3 record, as it does for the shown
        // implementations.
        if (fileSystemConfiguration.getType() == FileSystemType.S3) {
            final S3FileSystemConfiguration s3FileSystemConfiguration = (S3FileSystemConfiguration) fileSystemConfiguration;
            // A file system without an endpoint, such as one set up by STS role, passes none.
            if (s3FileSystemConfiguration.endpoint() != null) {
                launcher.addAppArgs("--aws-endpoint-uri", s3FileSystemConfiguration.endpoint());
            }
            // Unlike the endpoint, region and path-style flag are passed for every S3 setup.
            launcher.addAppArgs(
                    "--aws-region", s3FileSystemConfiguration.region(),
                    "--aws-path-style-access", s3FileSystemConfiguration.pathStyleAccess()
            );
        }

        // The command is a positional argument after all named options, and params follow it, so
        // {"a": "b"} adds --a b.
        launcher.addAppArgs(command);
        params.forEach((key, value) -> launcher.addAppArgs(
                "--" + key, value
        ));

        // Each entry is set as Spark conf on the launcher; SparkLauncher accepts only keys
        // starting with "spark.".
        sparkConf.forEach(launcher::setConf);
        return launcher;
    }

    /**
     * Environment for the spark-submit child process; it is empty here, and subclasses may
     * override it.
     */
    protected Map<String, String> getLauncherEnvironment() {
        return ImmutableMap.of();
    }

    /**
     * Builds a fresh mutable map on each call, so callers can add entries; the catalog token and,
     * for S3, the access and secret keys travel as environment variables rather than as app
     * arguments.
     */
    protected Map<String, String> getDriverEnvironment() {
        final Map<String, String> env = new HashMap<>();
        env.put("CATALOG_TOKEN", restCatalogConfiguration.catalogToken());

        if (fileSystemConfiguration.getType() == FileSystemType.S3) {
            final S3FileSystemConfiguration s3FileSystemConfiguration = (S3FileSystemConfiguration) fileSystemConfiguration;
            env.put("AWS_ACCESS_KEY_ID", s3FileSystemConfiguration.accessKey());
            env.put("AWS_SECRET_ACCESS_KEY", s3FileSystemConfiguration.secretKey());
        }

        return env;
    }

    protected static Optional<ExecutionResult> extractOperationResultFromDriverLog(String log) {
        // Only the first line containing the marker is parsed, as a whole, as JSON, and with no
        // such line the result is empty. A "type" of "error" yields its "message" as text, while
        // any other type treats "message" as the metric map.
        return log.lines()
                .filter(str -> str.contains("Spark Iceberg Procedure Result"))
                .findFirst()
                .map(s -> {
                    final Map<String, Object> result = MAP_JSON_CODEC.fromJson(s);
                    if (result.get("type").equals("error")) {
                        return new ErrorResult((String) result.get("message"));
                    }

                    return new SuccessResult((Map<String, Number>) result.get("message"));
                });
    }

    /**
     * A success returns its data map, while an error or a missing result throws RuntimeException,
     * so callers get either metrics or an exception.
     */
    protected static Map<String, Number> handleOperationResult(Optional<ExecutionResult> result) {
        if (result.isPresent()) {
            switch (result.get()) {
                case SuccessResult s -> {
                    return s.data;
                }
                case ErrorResult e ->
                        throw new RuntimeException("Spark job execution completed with error: " + e.message);
            }
        }
        else {
            throw new RuntimeException("Failed to extract job execution result from driver log");
        }
    }
}
