/*
 * Runs one Iceberg table maintenance procedure through Spark SQL, chosen by a picocli subcommand,
 * and writes its outcome to standard output as a JSON line. main parses the arguments into
 * CatalogCommand, whose inherited options (table, catalog, catalog URI, file system type and
 * optional S3 settings) each subcommand reads through its @ParentCommand field. A subcommand gets
 * a session builder set up for a REST catalog named ice, adds only the options the user supplied
 * to a CallBuilder, runs the rendered CALL ice.system statement and hands the result to
 * printResult. Success is wrapped in a Result with type "success". Exceptions that reach the
 * picocli handlers are printed as an Error with type "error", and both carry the same marker.
 */
package ru.valvario.catalog.engine.spark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

import picocli.CommandLine;

public class SparkIcebergProcedureJob {

    /**
     * Every member is static or a nested command type, so the private constructor only keeps the
     * class from being instantiated.
     */
    private SparkIcebergProcedureJob() {
    }

    /**
     * Shared by printResult(String) and printError to serialize Result and Error into one JSON
     * line each.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Read through getRequiredEnv each time setupSessionBuilder runs, for every file system type.
     * If the variable is unset, setup throws before any SQL is built.
     */
    private static final String CATALOG_TOKEN_ENV = "CATALOG_TOKEN";
    /**
     * The two AWS variables are read only on the S3 path: once for the Iceberg S3FileIO settings,
     * and again by remove-orphan-files for the Hadoop S3A settings.
     */
    private static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
    private static final String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";

    /**
     * Written into both Result and Error. This sets the outcome line apart from other stdout
     * lines, such as the "Spark SQL:" echo printed by CallBuilder.build.
     */
    private static final String RESULT_MARKER = "Spark Iceberg Procedure Result";

    public static class Result {
        @JsonProperty("marker")
        public final String marker = RESULT_MARKER;

        @JsonProperty("type")
        public final String type = "success";

        @JsonRawValue
        @JsonProperty("message")
        public final String message;

        public Result(String message) {
            this.message = message;
        }
    }

    public static class Error {
        @JsonProperty("marker")
        public final String marker = RESULT_MARKER;

        @JsonProperty("type")
        public final String type = "error";

        /**
         * Has no annotations, so Jackson picks up the public field by its own name and writes it
         * as an ordinary escaped JSON string. Any exception text is therefore allowed here.
         */
        public final String message;

        public Error(String message) {
            this.message = message;
        }
    }

    /**
     * Root command whose run does nothing. Its options use ScopeType.INHERIT, so they can be given
     * after the subcommand name too. Each subcommand reaches the values through its parent field.
     */
    @CommandLine.Command(subcommands = {
            ExpireSnapshotsCommand.class,
            RemoveOrphanFilesCommand.class,
            RewriteDataFilesCommand.class,
            RewritePositionDeleteFilesCommand.class,
            RewriteManifestsCommand.class,
    })
    public static class CatalogCommand implements Runnable {

        // A required option that is missing makes parsing fail, so the parameter exception handler
        // in main prints an Error and returns exit code 1 before any Spark work starts.
        @CommandLine.Option(names = "--table", required = true, scope = CommandLine.ScopeType.INHERIT)
        private String table;

        @CommandLine.Option(names = "--catalog", required = true, scope = CommandLine.ScopeType.INHERIT)
        private String catalog;

        @CommandLine.Option(names = "--catalog-uri", required = true, scope = CommandLine.ScopeType.INHERIT)
        private String catalogUri;

        // Compared with equals against "S3" and "HDFS" only, so matching is case-sensitive. Any
        // other value makes setupSessionBuilder throw once a subcommand runs.
        @CommandLine.Option(names = "--file-system-type", required = true, scope = CommandLine.ScopeType.INHERIT)
        private String fileSystemType;

        @CommandLine.Option(names = "--aws-endpoint-uri", scope = CommandLine.ScopeType.INHERIT)
        private String awsEndpointUri;

        @CommandLine.Option(names = "--aws-region", scope = CommandLine.ScopeType.INHERIT)
        private String awsRegion;

        // With arity "1" the Boolean options need an explicit true or false after them. When an
        // option is absent the field stays null and its setting is skipped entirely.
        @CommandLine.Option(names = "--aws-path-style-access", scope = CommandLine.ScopeType.INHERIT, arity = "1")
        private Boolean awsPathStyleAccess;

        // Under the RunAll strategy set in main, this runs before the chosen subcommand and
        // contributes nothing. Without a subcommand no procedure is run.
        @Override
        public void run() {
        }

        // Returns a builder rather than a session, so callers can add more config before
        // getOrCreate, as remove-orphan-files does. The catalog is registered under the name ice,
        // which must match the ice.system prefix that CallBuilder.build writes. The --catalog
        // value becomes the warehouse.
        public SparkSession.Builder setupSessionBuilder() {
            var builder = SparkSession.builder()
                    .appName("ValvaRio Catalog Iceberg Maintenance Procedure")
                    .config("spark.sql.extensions", "org.apache.iceberg.spark.extensions.IcebergSparkSessionExtensions")
                    .config("spark.sql.catalog.ice", "org.apache.iceberg.spark.SparkCatalog")
                    .config("spark.sql.catalog.ice.type", "rest")
                    .config("spark.sql.catalog.ice.uri", catalogUri)
                    .config("spark.sql.catalog.ice.warehouse", catalog)
                    .config("spark.sql.catalog.ice.token", getRequiredEnv(CATALOG_TOKEN_ENV));
            // On S3 the catalog uses S3FileIO with keys taken from the environment. Endpoint,
            // path-style access and region are set only when they were given on the command line.
            if (fileSystemType.equals("S3")) {
                builder = builder
                    .config("spark.sql.catalog.ice.io-impl", "org.apache.iceberg.aws.s3.S3FileIO")
                    .config("spark.sql.catalog.ice.s3.access-key-id", getRequiredEnv(AWS_ACCESS_KEY_ID))
                    .config("spark.sql.catalog.ice.s3.secret-access-key", getRequiredEnv(AWS_SECRET_ACCESS_KEY));
                if (awsEndpointUri != null) {
                    builder = builder.config("spark.sql.catalog.ice.s3.endpoint", awsEndpointUri);
                }
                if (awsPathStyleAccess != null) {
                    builder = builder.config("spark.sql.catalog.ice.s3.path-style-access", awsPathStyleAccess);
                }
                if (awsRegion != null) {
                    builder = builder.config("spark.sql.catalog.ice.client.region", awsRegion);
                }
                return builder;
            } else if (fileSystemType.equals("HDFS")) {
                return builder;
            } else {
                // Any other value ends up here, including a lowercase "s3". Because it is thrown
                // inside a subcommand's run, it reaches the execution exception handler, which
                // prints an Error line.
                throw new RuntimeException("Unexpected file system type: " + fileSystemType);
            }
        }

        // Collects named procedure arguments and string options, then renders one CALL statement.
        // Both maps are HashMaps, so entries are not emitted in insertion order. Every argument is
        // passed by name, so its position in the call carries no meaning.
        public static class CallBuilder {
            private final String command;
            private final String table;
            private final Map<String, Object> arguments = new HashMap<>();

            private final Map<String, Object> options = new HashMap<>();

            CallBuilder(String command, String table) {
                this.command = command;
                this.table = table;
            }

            /**
             * Returns this so calls can be chained. Putting the same name again replaces the
             * earlier value.
             */
            public CallBuilder withArgument(String name, Object value) {
                arguments.put(name, value);
                return this;
            }

            /**
             * Returns nothing, so callers add options in separate statements. A repeated name
             * replaces the earlier value.
             */
            public void withOption(String name, Object value) {
                options.put(name, value);
            }

            // Escapes text placed inside a single-quoted Spark SQL string literal
            private static String escape(String value) {
                // Backslashes are doubled first and quotes escaped second. In the reverse order,
                // the backslash added before a quote would itself be doubled. For example, a'b\c
                // becomes a'b\\c and then a\'b\\c.
                return value.replace("\\", "\\\\").replace("'", "\\'");
            }

            /**
             * Booleans and numbers are written unquoted, for example true or 7. A Timestamp
             * becomes a TIMESTAMP literal built from Timestamp.toString, in the form yyyy-mm-dd
             * hh:mm:ss.f. Everything else, such as strategy or where text, becomes an escaped
             * single-quoted string.
             */
            private String formatValue(Object value) {
                if (value instanceof Boolean || value instanceof Number) {
                    return value.toString();
                } else if (value instanceof Timestamp) {
                    return String.format("TIMESTAMP '%s'", value);
                } else {
                    return String.format("'%s'", escape(String.valueOf(value)));
                }
            }

            /**
             * Unlike formatValue, every key and value is quoted as a string whatever its Java
             * type. So rewrite-all true and min-input-files 5 render as map('rewrite-all', 'true',
             * 'min-input-files', '5'). Returns an empty string when there are no options, but
             * build only calls it when some exist.
             */
            private String buildOptionsMap() {
                if (options.isEmpty()) {
                    return "";
                }

                StringBuilder mapBuilder = new StringBuilder("map(");
                // The first flag puts ", " between entries but not before the first one.
                boolean first = true;
                for (Map.Entry<String, Object> entry : options.entrySet()) {
                    if (!first) {
                        mapBuilder.append(", ");
                    }
                    mapBuilder.append(String.format("'%s', '%s'",
                            escape(entry.getKey()), escape(entry.getValue().toString())));
                    first = false;
                }
                mapBuilder.append(")");

                return mapBuilder.toString();
            }

            /**
             * The table always comes first, followed by each argument and then an options map if
             * any options exist. For example, expire_snapshots on db.t with retain_last 3 renders
             * as CALL ice.system.expire_snapshots(table => 'db.t', stream_results => true,
             * retain_last => 3), with the two arguments possibly swapped.
             */
            public String build() {
                StringBuilder builder = new StringBuilder();

                builder.append(String.format("CALL ice.system.%s(table => '%s'", command, escape(table)));

                for (var entry : arguments.entrySet()) {
                    builder.append(String.format(", %s => %s", entry.getKey(), formatValue(entry.getValue())));
                }

                if (!options.isEmpty()) {
                    builder.append(String.format(", options => %s", buildOptionsMap()));
                }

                builder.append(")");
                var sql = builder.toString();

                // The statement is echoed to stdout before it is returned. The echo has no marker,
                // so it is not mistaken for the result line.
                System.out.println("Spark SQL: " + sql);
                return sql;
            }
        }
    }

    /**
     * stream_results is always passed as true. The other arguments are added only when their
     * options were given.
     */
    @CommandLine.Command(name = "expire-snapshots")
    public static class ExpireSnapshotsCommand implements Runnable {
        @CommandLine.ParentCommand
        private CatalogCommand parent;

        /**
         * Counted in whole days before now and converted to a Timestamp by olderThanToTimestamp.
         */
        @CommandLine.Option(names = "--older-than")
        private Integer olderThan;

        @CommandLine.Option(names = "--retain-last")
        private Integer retainLast;

        @CommandLine.Option(names = "--max-concurrent-deletes")
        private Integer maxConcurrentDeletes;

        @CommandLine.Option(names = "--clean-expired-metadata", arity = "1")
        private Boolean cleanExpiredMetadata;

        @Override
        public void run() {
            // The session is created before the statement is built, so a missing environment
            // variable or an unknown file system type fails here first.
            SparkSession spark = parent.setupSessionBuilder().getOrCreate();
            var builder = new CatalogCommand.CallBuilder("expire_snapshots", parent.table)
                    .withArgument("stream_results", true);

            if (olderThan != null) {
                // For example, --older-than 7 yields a timestamp 604,800,000 ms (7 × 86,400,000)
                // before the current time.
                builder.withArgument("older_than", olderThanToTimestamp(olderThan));
            }
            if (retainLast != null) {
                builder.withArgument("retain_last", retainLast);
            }
            if (maxConcurrentDeletes != null) {
                builder.withArgument("max_concurrent_deletes", maxConcurrentDeletes);
            }
            if (cleanExpiredMetadata != null) {
                builder.withArgument("clean_expired_metadata", cleanExpiredMetadata);
            }

            var sql = builder.build();

            Dataset<Row> result = spark.sql(sql);
            // printResult requires exactly one result row and throws for any other count.
            printResult(result);
        }
    }

    /**
     * strategy, sort_order and where become named arguments written as quoted strings. Every other
     * setting goes into the options map under its Iceberg option key, and those values are sent as
     * strings.
     */
    @CommandLine.Command(name = "rewrite-data-files")
    public static class RewriteDataFilesCommand implements Runnable {
        @CommandLine.ParentCommand
        private CatalogCommand parent;

        @CommandLine.Option(names = "--strategy")
        private String strategy;

        @CommandLine.Option(names = "--sort-order")
        private String sortOrder;

        /**
         * The predicate is passed as an escaped string literal, not spliced into the SQL as an
         * expression.
         */
        @CommandLine.Option(names = "--where")
        private String where;

        @CommandLine.Option(names = "--max-concurrent-file-group-rewrites")
        private Integer maxConcurrentFileGroupRewrites;

        @CommandLine.Option(names = "--partial-progress-enabled", arity = "1")
        private Boolean partialProgressEnabled;

        @CommandLine.Option(names = "--partial-progress-max-commits")
        private Integer partialProgressMaxCommits;

        @CommandLine.Option(names = "--partial-progress-max-failed-commits")
        private Integer partialProgressMaxFailedCommits;

        @CommandLine.Option(names = "--use-starting-sequence-number", arity = "1")
        private Boolean useStartingSequenceNumber;

        @CommandLine.Option(names = "--rewrite-job-order")
        private String rewriteJobOrder;

        @CommandLine.Option(names = "--target-file-size-bytes")
        private Long targetFileSizeBytes;

        @CommandLine.Option(names = "--min-file-size-bytes")
        private Long minFileSizeBytes;

        @CommandLine.Option(names = "--max-file-size-bytes")
        private Long maxFileSizeBytes;

        @CommandLine.Option(names = "--min-input-files")
        private Integer minInputFiles;

        @CommandLine.Option(names = "--rewrite-all", arity = "1")
        private Boolean rewriteAll;

        @CommandLine.Option(names = "--max-file-group-size-bytes")
        private Long maxFileGroupSizeBytes;

        @CommandLine.Option(names = "--delete-file-threshold")
        private Long deleteFileThreshold;

        @CommandLine.Option(names = "--delete-ratio-threshold")
        private Double deleteRatioThreshold;

        @CommandLine.Option(names = "--output-spec-id")
        private Integer outputSpecId;

        @CommandLine.Option(names = "--remove-dangling-deletes", arity = "1")
        private Boolean removeDanglingDeletes;

        @Override
        public void run() {
            SparkSession spark = parent.setupSessionBuilder().getOrCreate();
            var builder = new CatalogCommand.CallBuilder("rewrite_data_files", parent.table);

            if (strategy != null) {
                builder.withArgument("strategy", strategy);
            }
            if (sortOrder != null) {
                builder.withArgument("sort_order", sortOrder);
            }
            if (where != null) {
                builder.withArgument("where", where);
            }
            if (maxConcurrentFileGroupRewrites != null) {
                builder.withOption("max-concurrent-file-group-rewrites", maxConcurrentFileGroupRewrites);
            }
            if (partialProgressEnabled != null) {
                builder.withOption("partial-progress.enabled", partialProgressEnabled);
            }
            if (partialProgressMaxCommits != null) {
                builder.withOption("partial-progress.max-commits", partialProgressMaxCommits);
            }
            if (partialProgressMaxFailedCommits != null) {
                builder.withOption("partial-progress.max-failed-commits", partialProgressMaxFailedCommits);
            }
            if (useStartingSequenceNumber != null) {
                builder.withOption("use-starting-sequence-number", useStartingSequenceNumber);
            }
            if (rewriteJobOrder != null) {
                builder.withOption("rewrite-job-order", rewriteJobOrder);
            }
            if (targetFileSizeBytes != null) {
                builder.withOption("target-file-size-bytes", targetFileSizeBytes);
            }
            if (minFileSizeBytes != null) {
                builder.withOption("min-file-size-bytes", minFileSizeBytes);
            }
            if (maxFileSizeBytes != null) {
                builder.withOption("max-file-size-bytes", maxFileSizeBytes);
            }
            if (minInputFiles != null) {
                builder.withOption("min-input-files", minInputFiles);
            }
            if (rewriteAll != null) {
                builder.withOption("rewrite-all", rewriteAll);
            }
            if (maxFileGroupSizeBytes != null) {
                builder.withOption("max-file-group-size-bytes", maxFileGroupSizeBytes);
            }
            if (deleteFileThreshold != null) {
                builder.withOption("delete-file-threshold", deleteFileThreshold);
            }
            if (deleteRatioThreshold != null) {
                builder.withOption("delete-ratio-threshold", deleteRatioThreshold);
            }
            if (outputSpecId != null) {
                builder.withOption("output-spec-id", outputSpecId);
            }
            if (removeDanglingDeletes != null) {
                builder.withOption("remove-dangling-deletes", removeDanglingDeletes);
            }

            var sql = builder.build();

           // The procedure's single summary row has its column names changed to hyphens before it
           // is printed.
           Dataset<Row> result = spark.sql(sql);
           printResult(result);
        }
    }

    /**
     * The only optional argument is use_caching. Without it the call passes just the table.
     */
    @CommandLine.Command(name = "rewrite-manifests")
    public static class RewriteManifestsCommand implements Runnable {
        @CommandLine.ParentCommand
        private CatalogCommand parent;

        @CommandLine.Option(names = "--use-caching", arity = "1")
        private Boolean useCaching;

        @Override
        public void run() {
            SparkSession spark = parent.setupSessionBuilder().getOrCreate();
            var builder = new CatalogCommand.CallBuilder("rewrite_manifests", parent.table);

            if (useCaching != null) {
                builder.withArgument("use_caching", useCaching);
            }

            var sql = builder.build();

            Dataset<Row> result = spark.sql(sql);
            printResult(result);
        }
    }

    /**
     * where is the only named argument besides the table. All other settings go into the options
     * map, including max-files-to-rewrite, which rewrite-data-files does not offer.
     */
    @CommandLine.Command(name = "rewrite-position-delete-files")
    public static class RewritePositionDeleteFilesCommand implements Runnable {
        @CommandLine.ParentCommand
        private CatalogCommand parent;

        @CommandLine.Option(names = "--where")
        private String where;

        @CommandLine.Option(names = "--max-concurrent-file-group-rewrites")
        private Integer maxConcurrentFileGroupRewrites;

        @CommandLine.Option(names = "--partial-progress-enabled", arity = "1")
        private Boolean partialProgressEnabled;

        @CommandLine.Option(names = "--partial-progress-max-commits")
        private Integer partialProgressMaxCommits;


        @CommandLine.Option(names = "--rewrite-job-order")
        private String rewriteJobOrder;

        @CommandLine.Option(names = "--target-file-size-bytes")
        private Long targetFileSizeBytes;

        @CommandLine.Option(names = "--min-file-size-bytes")
        private Long minFileSizeBytes;

        @CommandLine.Option(names = "--max-file-size-bytes")
        private Long maxFileSizeBytes;

        @CommandLine.Option(names = "--min-input-files")
        private Integer minInputFiles;

        @CommandLine.Option(names = "--rewrite-all", arity = "1")
        private Boolean rewriteAll;

        @CommandLine.Option(names = "--max-file-group-size-bytes")
        private Long maxFileGroupSizeBytes;

        @CommandLine.Option(names = "--max-files-to-rewrite")
        private Integer maxFilesToRewrite;

        @Override
        public void run() {
            SparkSession spark = parent.setupSessionBuilder().getOrCreate();
            var builder = new CatalogCommand.CallBuilder("rewrite_position_delete_files", parent.table);

            if (where != null) {
                builder.withArgument("where", where);
            }
            if (maxConcurrentFileGroupRewrites != null) {
                builder.withOption("max-concurrent-file-group-rewrites", maxConcurrentFileGroupRewrites);
            }
            if (partialProgressEnabled != null) {
                builder.withOption("partial-progress.enabled", partialProgressEnabled);
            }
            if (partialProgressMaxCommits != null) {
                builder.withOption("partial-progress.max-commits", partialProgressMaxCommits);
            }
            if (rewriteJobOrder != null) {
                builder.withOption("rewrite-job-order", rewriteJobOrder);
            }
            if (targetFileSizeBytes != null) {
                builder.withOption("target-file-size-bytes", targetFileSizeBytes);
            }
            if (minFileSizeBytes != null) {
                builder.withOption("min-file-size-bytes", minFileSizeBytes);
            }
            if (maxFileSizeBytes != null) {
                builder.withOption("max-file-size-bytes", maxFileSizeBytes);
            }
            if (minInputFiles != null) {
                builder.withOption("min-input-files", minInputFiles);
            }
            if (rewriteAll != null) {
                builder.withOption("rewrite-all", rewriteAll);
            }
            if (maxFileGroupSizeBytes != null) {
                builder.withOption("max-file-group-size-bytes", maxFileGroupSizeBytes);
            }
            if (maxFilesToRewrite != null) {
                builder.withOption("max-files-to-rewrite", maxFilesToRewrite);
            }

            var sql = builder.build();
            Dataset<Row> result = spark.sql(sql);
            printResult(result);
        }
    }

    /**
     * Unlike the other subcommands, the result rows are counted and not printed. Hadoop S3A
     * settings are added so the procedure can list files on S3.
     */
    @CommandLine.Command(name = "remove-orphan-files")
    public static class RemoveOrphanFilesCommand implements Runnable {
        @CommandLine.ParentCommand
        private CatalogCommand parent;

        @CommandLine.Option(names = "--older-than")
        private Integer olderThan;

        @CommandLine.Option(names = "--dry-run", arity = "1")
        private Boolean dryRun;

        @CommandLine.Option(names = "--max-concurrent-deletes")
        private Integer maxConcurrentDeletes;

        @Override
        public void run() {
            var sessionBuilder = parent.setupSessionBuilder();

            // On S3 the Hadoop S3A file system is configured as well
            if (parent.fileSystemType.equals("S3")) {
                // The s3 and s3a URI schemes both map to S3AFileSystem, and the same environment
                // keys as the catalog IO are used. The enableV4 system property is passed to both
                // the driver and the executors.
                sessionBuilder = sessionBuilder
                    .config("spark.hadoop.fs.s3.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem")
                    .config("spark.hadoop.fs.s3a.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem")
                    .config("spark.hadoop.fs.s3a.access.key", getRequiredEnv(AWS_ACCESS_KEY_ID))
                    .config("spark.hadoop.fs.s3a.secret.key", getRequiredEnv(AWS_SECRET_ACCESS_KEY))
                    .config("spark.executor.extraJavaOptions", "-Dcom.amazonaws.services.s3.enableV4=true")
                    .config("spark.driver.extraJavaOptions", "-Dcom.amazonaws.services.s3.enableV4=true");
                if (parent.awsEndpointUri != null) {
                    sessionBuilder = sessionBuilder.config("spark.hadoop.fs.s3a.endpoint", parent.awsEndpointUri);
                }
                if (parent.awsRegion != null) {
                    sessionBuilder = sessionBuilder.config("spark.hadoop.fs.s3a.region", parent.awsRegion);
                }
                if (parent.awsPathStyleAccess != null) {
                    sessionBuilder = sessionBuilder.config("spark.hadoop.fs.s3a.path.style.access", parent.awsPathStyleAccess);
                }
            }

            // Created only after all extra settings are added, because config calls made on the
            // builder after getOrCreate do not reach this session.
            SparkSession spark = sessionBuilder.getOrCreate();

            var builder = new CatalogCommand.CallBuilder("remove_orphan_files", parent.table);

            if (dryRun != null) {
                builder.withArgument("dry_run", dryRun);
            }
            if (olderThan != null) {
                builder.withArgument("older_than", olderThanToTimestamp(olderThan));
            }
            if (maxConcurrentDeletes != null) {
                builder.withArgument("max_concurrent_deletes", maxConcurrentDeletes);
            }

            var sql = builder.build();

            // count runs the procedure and returns how many rows it produced, one per orphan file
            // location it reports.
            long result = spark.sql(sql).count();
            // Formatted as a JSON object by hand because Result embeds the message as raw JSON.
            printResult(String.format("{\"deleted-files-count\": %d}", result));
        }
    }

    /**
     * Replaces underscores with hyphens in column names, for example deleted_data_files_count
     * becomes deleted-data-files-count. Each row is then serialized to a JSON string. Zero rows or
     * more than one row throw, which main's handler turns into an Error line.
     */
    public static void printResult(Dataset<Row> result) {
        var columnMapping = Arrays.stream(result.columns()).collect(Collectors.toMap(Function.identity(), (str) -> str.replace("_", "-")));
        List<String> rows = result.withColumnsRenamed(columnMapping).toJSON().collectAsList();
        if (rows.size() != 1) {
            throw new RuntimeException(String.format("Unexpected row count for iceberg procedure result: %d", rows.size()));
        } else {
            printResult(rows.get(0));
        }
    }

    /**
     * Checked JsonProcessingException is rethrown unchecked so it reaches the picocli execution
     * exception handler.
     */
    public static void printResult(String result) {
        try {
            System.out.println(OBJECT_MAPPER.writeValueAsString(new Result(result)));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called only from main's two handlers, so it prints at most one Error line per run.
     */
    public static void printError(String error) {
        try {
            System.out.println(OBJECT_MAPPER.writeValueAsString(new Error(error)));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only an unset variable throws, with a message naming it. Any value that is set is returned
     * unchanged.
     */
    public static String getRequiredEnv(String envVarName) {
        String value = System.getenv(envVarName);

        return Optional.ofNullable(value)
                .orElseThrow(() -> new IllegalArgumentException(envVarName + " is not set in the environment"));
    }

    /**
     * Subtracts whole days from the current wall-clock time. TimeUnit.DAYS.toMillis returns a
     * long, so 30 days gives 2,592,000,000 ms with no int overflow.
     */
    public static Timestamp olderThanToTimestamp(int olderThan) {
        return new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(olderThan));
    }

    public static void main(String[] args) {
        // Handles exceptions thrown from a command's run. It writes the stack trace and raw
        // arguments to stderr, prints the Error line to stdout, and returns the command's
        // configured exit code for execution failures.
        CommandLine.IExecutionExceptionHandler errorHandler = (ex, commandLine, parseResult) -> {
            ex.printStackTrace();
            System.err.println(Arrays.toString(args));
            printError(ex.toString());
            return commandLine.getCommandSpec().exitCodeOnExecutionException();
        };

        // Handles parse failures, such as a missing required option, an unknown subcommand or a
        // non-numeric value for a number option. It reports them the same way and returns exit
        // code 1.
        CommandLine.IParameterExceptionHandler parameterExceptionHandler = (ex, commandLine) -> {
            ex.printStackTrace();
            System.err.println(Arrays.toString(args));
            printError(ex.toString());
            return 1;
        };

        CommandLine cmd = new CommandLine(new CatalogCommand());
        // RunAll runs the root command and then the chosen subcommand. The handlers must be
        // installed before execute is called.
        cmd.setExecutionStrategy(new CommandLine.RunAll());
        cmd.setExecutionExceptionHandler(errorHandler);
        cmd.setParameterExceptionHandler(parameterExceptionHandler);
        cmd.execute(args);
        // With no arguments, parsing already failed on the missing required options and printed an
        // Error line. Usage help is printed to stdout after it.
        if (args.length == 0) {
            cmd.usage(System.out);
        }
    }
}
