package ru.valvario.catalog.engine.spark.config;

/**
 * File system kinds the Spark job can work with. The name is passed to the job as
 * "--file-system-type" and must match what the job expects.
 */
public enum FileSystemType {
    S3("S3"),
    HDFS("HDFS");

    private final String name;

    FileSystemType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
