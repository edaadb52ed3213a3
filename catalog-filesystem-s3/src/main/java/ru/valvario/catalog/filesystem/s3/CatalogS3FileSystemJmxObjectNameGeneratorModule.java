/*
 * Supplies the JMX ObjectNameGenerator for one named S3 file system, so MBeans such as the
 * exported S3 stats get names built by CatalogTrinoFileSystemJmxObjectNameGenerator. Everything
 * comes from the @Provides method, and configure binds nothing.
 */
package ru.valvario.catalog.filesystem.s3;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.Map;

import org.weakref.jmx.ObjectNameGenerator;

import ru.valvario.catalog.filesystem.common.CatalogTrinoFileSystemJmxObjectNameGenerator;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;

public class CatalogS3FileSystemJmxObjectNameGeneratorModule
    implements Module
{
    /**
     * Passed to the generator to map the io.trino.filesystem domain onto the catalog's own domain.
     */
    private static final Map<String, String> DOMAIN_REMAPPING = Map.of(
            "io.trino.filesystem",
            "valvario.catalog.plugin.filesystem"
    );

    private final String fileSystemName;

    public CatalogS3FileSystemJmxObjectNameGeneratorModule(String fileSystemName)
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
                CatalogFileSystemType.S3,
                fileSystemName,
                DOMAIN_REMAPPING,
                Map.of(),
                jmxNameCheck.isStrictNameCheck());
    }
}
