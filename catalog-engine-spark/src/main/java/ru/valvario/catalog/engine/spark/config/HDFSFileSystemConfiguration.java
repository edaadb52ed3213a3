/*
 * HDFS file system setup that carries no fields and reports only the HDFS type.
 */
package ru.valvario.catalog.engine.spark.config;

public record HDFSFileSystemConfiguration() implements FileSystemConfiguration{
    @Override
    public FileSystemType getType() {
        return FileSystemType.HDFS;
    }
}
