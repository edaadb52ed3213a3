/*
 * Runs one maintenance command as a Spark application with the driver in a local child process in
 * client mode, and parses the driver's stdout for the result. The driver's stdout goes to a
 * temporary file and its stderr to this process's console. startApplication returns at once, and a
 * latch handed to the listener blocks until the application finishes. Only then is the whole
 * output read, checked for success, and passed to the inherited result handling.
 */
package ru.valvario.catalog.engine.spark.launch;

import io.airlift.log.Logger;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;

import ru.valvario.catalog.engine.spark.config.FileSystemConfiguration;
import ru.valvario.catalog.engine.spark.config.RestCatalogConfiguration;
import ru.valvario.catalog.engine.spark.util.SparkUtils;

/**
 * A task launcher which runs the Spark job driver locally in client deploy mode.
 */
public class SparkLocalDriverTaskLauncher
        extends AbstractSparkLauncher
{
    private static final Logger log = Logger.get(SparkLocalDriverTaskLauncher.class);

    public SparkLocalDriverTaskLauncher(String sparkHome,
            String master,
            Map<String, String> sparkConf,
            RestCatalogConfiguration accessConfiguration,
            FileSystemConfiguration fileSystemConfiguration)
    {
        super(sparkHome, accessConfiguration, fileSystemConfiguration, master, sparkConf);
    }

    /**
     * In client mode the driver runs in the launched local process, so the driver environment is
     * supplied wherever the base class asks for the launcher environment.
     */
    @Override
    protected Map<String, String> getLauncherEnvironment()
    {
        return getDriverEnvironment();
    }

    @Override
    public Map<String, Number> launch(UUID operationId, String command, String catalog, String table, Map<String, String> options)
    {
        // Left null until the temp file exists, so the finally block deletes only a file that was
        // created.
        File appOutput = null;
        try {
            appOutput = File.createTempFile("spark-output", "");
            appOutput.deleteOnExit();
            SparkLauncher launcher = initCommonLauncherProperties(catalog, table, command, options)
                    .setMaster(master)
                    .setDeployMode("client")
                    .addSparkArg("--packages", SparkUtils.getRequiredSparkPackages(SparkUtils.getSparkVersion(sparkHome), command))
                    .setConf("spark.eventLog.enabled", "false")
                    .setAppResource(getAppResource())
                    .redirectError(ProcessBuilder.Redirect.INHERIT) // show progress of the job in the current console
                    .redirectOutput(ProcessBuilder.Redirect.to(appOutput)); // redirect stdout to a file to parse results later

            log.info("Launching Spark application...");

            // A single count, handed to the listener. await returns only once it reaches zero or
            // the thread is interrupted.
            var countDownLatch = new CountDownLatch(1);
            var sparkAppListener = new SparkAppListener(countDownLatch);
            SparkAppHandle handle = launcher.startApplication(sparkAppListener);

            try {
                countDownLatch.await();
            }
            catch (InterruptedException e) {
                // On interrupt the Spark application is killed and the thread's interrupt flag
                // restored before failing.
                handle.kill();
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            // The output is read only after completion; on failure the whole driver stdout is
            // logged before throwing.
            String driverLog = Files.readString(appOutput.toPath());
            if (!sparkAppListener.isSuccess()) {
                log.error(driverLog);
                throw new RuntimeException("Spark job execution completed with error, see logs for details");
            }

            return handleOperationResult(extractOperationResultFromDriverLog(driverLog));
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (appOutput != null) {
                appOutput.delete();
            }
        }
    }

    private String getAppResource()
    {
        // With a URLClassLoader the job jar is the first classpath URL whose path contains the job
        // artifact name. Otherwise the path must come from SPARK_APP_RESOURCE, and its absence is
        // an error.
        if (this.getClass().getClassLoader() instanceof URLClassLoader urlClassLoader) {
            return Arrays.stream(urlClassLoader.getURLs())
                    .map(URL::getPath)
                    .filter(p -> p.contains("valvario-catalog-engine-spark-job"))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("Failed to locate Spark job JAR in classpath"));
        }
        else {
            return Optional.ofNullable(System.getenv("SPARK_APP_RESOURCE"))
                    .orElseThrow(() -> new RuntimeException("Failed to locate Spark job defined by SPARK_APP_RESOURCE environment variable"));
        }
    }
}
