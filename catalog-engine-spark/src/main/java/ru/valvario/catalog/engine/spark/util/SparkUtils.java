/*
 * Derives the Spark, Scala and Hadoop versions of an installation from the file names in
 * SPARK_HOME/jars. These versions then choose the Maven packages that spark-submit must pull in. A
 * separate path stops a cluster-mode driver by running spark-submit as a child process with a time
 * limit. SparkVersion can only be built by getSparkVersion, and its private getters are read only
 * here.
 */
package ru.valvario.catalog.engine.spark.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import ru.valvario.catalog.engine.spark.operation.CatalogSparkRemoveOrphanFilesOperation;

/**
 * Facts about the Spark installation under SPARK_HOME, and spark-submit calls that are not job
 * launches.
 */
public class SparkUtils {
    /**
     * One value serves both the Spark runtime and the AWS bundle, so the two packages always carry
     * the same Iceberg version.
     */
    private static final String ICEBERG_VERSION = "1.10.0";

    /**
     * For example "spark-core_2.12-3.5.6.jar": Scala 2.12, Spark 3.5.6.
     */
    private static final Pattern SPARK_CORE_JAR = Pattern.compile("spark-core_(\\d+\\.\\d+)-(\\d+)\\.(\\d+)\\.(\\d+.*)\\.jar");
    /**
     * For example "hadoop-client-api-3.3.4.jar" or "hadoop-common-3.3.4.jar".
     */
    private static final Pattern HADOOP_JAR = Pattern.compile("hadoop-(?:client-api|common)-(\\d+\\.\\d+\\.\\d+)\\.jar");

    /**
     * After this many seconds the kill process is destroyed and the call fails.
     */
    private static final int KILL_TIMEOUT_SECONDS = 60;

    private SparkUtils() {
    }

    /**
     * Reads the versions from the names of the jars in SPARK_HOME/jars.
     */
    public static SparkVersion getSparkVersion(String sparkHome) {
        // Only file names are read. Nothing is opened or loaded from the jars.
        Path jarsDirectory = Path.of(sparkHome, "jars");
        List<String> jarNames;
        // try-with-resources closes the directory stream that Files.list holds open.
        try (Stream<Path> jars = Files.list(jarsDirectory)) {
            jarNames = jars.map(jar -> jar.getFileName().toString()).toList();
        }
        catch (IOException e) {
            throw new UncheckedIOException("Failed to list Spark jars in " + jarsDirectory, e);
        }

        // Files.list gives no fixed order, so if several spark-core jars match, any one of them
        // may be picked. For "spark-core_2.12-3.5.6.jar" the groups are "2.12", "3", "5" and "6".
        Matcher sparkCore = jarNames.stream()
                .map(SPARK_CORE_JAR::matcher)
                .filter(Matcher::matches)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No spark-core jar found in " + jarsDirectory));
        // A missing Hadoop jar is not an error here. It only fails later, when remove-orphan-files
        // asks for the Hadoop version.
        Optional<String> hadoopVersion = jarNames.stream()
                .map(HADOOP_JAR::matcher)
                .filter(Matcher::matches)
                .map(matcher -> matcher.group(1))
                .findFirst();

        // Tracing the example above gives a version string of "3.5.6", a major.minor of "3.5" and
        // a Scala version of "2.12".
        return new SparkVersion(
                "%s.%s.%s".formatted(sparkCore.group(2), sparkCore.group(3), sparkCore.group(4)),
                "%s.%s".formatted(sparkCore.group(2), sparkCore.group(3)),
                sparkCore.group(1),
                hadoopVersion);
    }

    /**
     * Maven coordinates for spark-submit's "--packages": the Iceberg runtime that matches the
     * Spark and Scala versions, the AWS bundle for S3FileIO, and, for remove-orphan-files, the
     * Hadoop S3A file system that the job lists S3 locations with.
     */
    public static String getRequiredSparkPackages(SparkVersion sparkVersion, String command) {
        List<String> packages = new ArrayList<>();
        // For Spark 3.5 with Scala 2.12 this gives
        // "org.apache.iceberg:iceberg-spark-runtime-3.5_2.12:1.10.0".
        packages.add("org.apache.iceberg:iceberg-spark-runtime-%s_%s:%s".formatted(
                sparkVersion.getMajorMinorVersion(), sparkVersion.getScalaVersion(), ICEBERG_VERSION));
        packages.add("org.apache.iceberg:iceberg-aws-bundle:" + ICEBERG_VERSION);
        // The constant is on the left, so a null command just skips the Hadoop package.
        if (CatalogSparkRemoveOrphanFilesOperation.OPERATION_NAME.equals(command)) {
            String hadoopVersion = sparkVersion.getHadoopVersion()
                    .orElseThrow(() -> new RuntimeException("Hadoop version of the Spark installation is unknown"));
            packages.add("org.apache.hadoop:hadoop-aws:" + hadoopVersion);
        }
        // The result is a single comma-separated string, the form that "--packages" takes.
        return String.join(",", packages);
    }

    /**
     * Kills a driver that runs in cluster mode with "spark-submit --kill namespace:pod".
     */
    public static void killSparkJob(String sparkHome, String master, String namespace, String podName) {
        // Standard error is merged into standard output and both are discarded, so the child never
        // blocks on a full pipe. Its messages are lost, however, and failures show only as an exit
        // code.
        ProcessBuilder processBuilder = new ProcessBuilder(
                Path.of(sparkHome, "bin", "spark-submit").toString(),
                "--master", master,
                "--kill", "%s:%s".formatted(namespace, podName))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // The child's environment gets this SPARK_HOME even if the JVM's own environment differs.
        processBuilder.environment().put("SPARK_HOME", sparkHome);
        try {
            Process process = processBuilder.start();
            // waitFor returns false on timeout rather than throwing, so the timeout is handled
            // here.
            if (!process.waitFor(KILL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // The child is destroyed before the exception is thrown, so it does not keep
                // running unattended.
                process.destroyForcibly();
                throw new RuntimeException("spark-submit --kill did not finish within %s seconds".formatted(KILL_TIMEOUT_SECONDS));
            }
            // exitValue can be read here because waitFor has already confirmed that the process
            // ended.
            if (process.exitValue() != 0) {
                throw new RuntimeException("spark-submit --kill exited with code " + process.exitValue());
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException("Failed to run spark-submit --kill", e);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers up the stack can still
            // see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while killing Spark job", e);
        }
    }

    /**
     * Versions of one Spark installation.
     */
    public static final class SparkVersion {
        private final String versionString;
        private final String majorMinorVersion;
        private final String scalaVersion;
        private final Optional<String> hadoopVersion;

        /**
         * Only getSparkVersion calls this, so every instance comes from parsed jar names.
         */
        private SparkVersion(String versionString, String majorMinorVersion, String scalaVersion, Optional<String> hadoopVersion) {
            this.versionString = versionString;
            this.majorMinorVersion = majorMinorVersion;
            this.scalaVersion = scalaVersion;
            this.hadoopVersion = hadoopVersion;
        }

        /**
         * For example "3.5.6".
         */
        public String getVersionString() {
            return versionString;
        }

        /**
         * The private getters are still reachable from the enclosing SparkUtils, which uses them
         * to build the package list.
         */
        private String getMajorMinorVersion() {
            return majorMinorVersion;
        }

        private String getScalaVersion() {
            return scalaVersion;
        }

        private Optional<String> getHadoopVersion() {
            return hadoopVersion;
        }
    }
}
