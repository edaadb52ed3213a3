/*
 * Builds JMX object names for the beans of one named file system instance. The domain is the bean
 * class's package, rewritten by the first matching prefix in domainRemapping. If the result still
 * starts with a restricted domain, it is either rejected or moved under a catalog prefix.
 * Properties always get name set to fileSystemName, and their type is remapped through
 * classNameRemapping.
 */
package ru.valvario.catalog.filesystem.common;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.weakref.jmx.ObjectNameBuilder;
import org.weakref.jmx.ObjectNameGenerator;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;

public class CatalogTrinoFileSystemJmxObjectNameGenerator implements ObjectNameGenerator
{
    private static final List<String> RESTRICTED_DOMAINS = List.of("io.trino");

    private static final String RESTRICTED_DOMAIN_PREFIX = "valvario.catalog.plugin.filesystem";

    private final CatalogFileSystemType fileSystemType;
    private final String                fileSystemName;

    /**
     * Matching is by plain string prefix, and the map's iteration order decides which entry wins
     * when several prefixes match.
     */
    private final Map<String, String> domainRemapping;
    private final Map<String, String> classNameRemapping;
    /**
     * When true, a bean landing in a restricted domain throws instead of being moved under
     * RESTRICTED_DOMAIN_PREFIX.
     */
    private final boolean             strictNameCheck;

    public CatalogTrinoFileSystemJmxObjectNameGenerator(
        final CatalogFileSystemType fileSystemType,
        final String                fileSystemName,
        final Map<String, String>   domainRemapping,
        final Map<String, String>   classNameRemapping,
        final boolean               strictNameCheck
    ) {
        this.fileSystemType   = fileSystemType;
        this.fileSystemName   = fileSystemName;
        this.domainRemapping  = domainRemapping;
        this.classNameRemapping = classNameRemapping;
        this.strictNameCheck  = strictNameCheck;
    }

    @Override
    public String generatedNameOf(final Class<?> type) {
        return this.generatedNameOf(type, Map.of());
    }

    @Override
    public String generatedNameOf(final Class<?> type, final Map<String, String> properties) {
        final var domain          = this.toDomain(type);
        final var finalProperties = this.generateProperties(type, properties);
        
        return new ObjectNameBuilder(domain).withProperties(finalProperties).build();
    }

    private Map<String, String> generateProperties(final Class<?> type, final Map<String, String> properties) {
        // Copying leaves the caller's map untouched; any name property it passed is overwritten.
        final Map<String, String> res = new HashMap<>(properties);

        res.put("name", this.fileSystemName);

        // Class name remapping
        final var typeName = res.getOrDefault("type", type.getSimpleName());
        // An explicit type property takes precedence over the class name. For example, a class
        // Stats with remapping Stats to FsStats gets type FsStats.
        res.put("type", this.classNameRemapping.getOrDefault(typeName, typeName));

        return res;
    }

    private String toDomain(final Class<?> type) {
        var domain = type.getPackage().getName();

        // Package name remapping
        for (final var entry : this.domainRemapping.entrySet()) {
            final var packagePrefix = entry.getKey();
            final var replacement = entry.getValue();
            if (domain.startsWith(packagePrefix)) {
                // For example, prefix io.trino.filesystem mapped to x turns io.trino.filesystem.s3
                // into x.s3.
                domain = replacement + domain.substring(packagePrefix.length());
                break;
            }
        }

        for (final var restrictedDomain: RESTRICTED_DOMAINS) {
            // This runs on the already remapped domain, so a remapping that leaves io.trino avoids
            // both the exception and the prefix.
            if (!domain.startsWith(restrictedDomain)) {
                continue;
            }

            if (this.strictNameCheck) {
                throw new IllegalStateException(String.format("Catalog JMX bean %s.%s is in restricted domain %s", domain, type.getName(), restrictedDomain));
            }

            // For example, domain io.trino.fs with a type constant named ABC becomes
            // valvario.catalog.plugin.filesystem.abc.io.trino.fs.
            domain = RESTRICTED_DOMAIN_PREFIX + "." + this.fileSystemType.name().toLowerCase(Locale.ROOT) + "." + domain;
            break;
        }

        return domain;
    }
}
