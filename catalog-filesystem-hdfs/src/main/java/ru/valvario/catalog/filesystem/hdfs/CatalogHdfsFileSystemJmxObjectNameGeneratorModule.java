/*
 * Supplies the ObjectNameGenerator used by the JMX exports of one named HDFS file system.
 * configure binds nothing; the work is done by the singleton provider method. That method passes
 * the HDFS type, the file system name, the two remapping tables and the strict-name flag from the
 * injected CatalogJmxNameCheck to the shared catalog generator.
 */
package ru.valvario.catalog.filesystem.hdfs;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.Map;

import org.weakref.jmx.ObjectNameGenerator;

import ru.valvario.catalog.filesystem.common.CatalogTrinoFileSystemJmxObjectNameGenerator;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;

public class CatalogHdfsFileSystemJmxObjectNameGeneratorModule
        implements Module
{
    /**
     * The first table is keyed by the package domain of the exported stats classes. The second is
     * keyed by the simple names of the two stats classes that CatalogHdfsFileSystemModule exports.
     */
    private static final Map<String, String> DOMAIN_REMAPPING = Map.of("io.trino.hdfs", "valvario.catalog.plugin.filesystem.hdfs");
    private static final Map<String, String> CLASS_REMAPPING = Map.of(
            "TrinoHdfsFileSystemStats", "HdfsFileSystemStats",
            "TrinoFileSystemCacheStats", "HdfsFileSystemCacheStats");

    private final String fileSystemName;

    public CatalogHdfsFileSystemJmxObjectNameGeneratorModule(String fileSystemName)
    {
        this.fileSystemName = fileSystemName;
    }

    @Override
    public void configure(Binder binder)
    {
    }

    @Provides
    @Singleton
    public ObjectNameGenerator getObjectNameGenerator(CatalogJmxNameCheck jmxNameCheck)
    {
        return new CatalogTrinoFileSystemJmxObjectNameGenerator(
                CatalogFileSystemType.HDFS,
                fileSystemName,
                DOMAIN_REMAPPING,
                CLASS_REMAPPING,
                jmxNameCheck.isStrictNameCheck());
    }
}
