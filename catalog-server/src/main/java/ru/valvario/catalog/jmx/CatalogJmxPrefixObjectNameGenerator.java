package ru.valvario.catalog.jmx;

import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

import org.weakref.jmx.ObjectNameBuilder;
import org.weakref.jmx.ObjectNameGenerator;

import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;

/**
 * Builds JMX object names from the bean's package. It remaps the catalog's own packages and guards
 * restricted domains.
 */
public final class CatalogJmxPrefixObjectNameGenerator
        implements ObjectNameGenerator
{
    private static final List<String> RESTRICTED_DOMAINS = List.of(
            "io.trino");
    private static final String RESTRICTED_DOMAIN_PREFIX = "valvario.catalog";

    private static final Map<String, String> DOMAIN_REMAPPING = Map.of(
            "ru.valvario.catalog", RESTRICTED_DOMAIN_PREFIX);

    private final boolean strictNameCheck;

    @Inject
    public CatalogJmxPrefixObjectNameGenerator(CatalogJmxNameCheck nameCheckBehavior)
    {
        this.strictNameCheck = nameCheckBehavior.isStrictNameCheck();
    }

    @Override
    public String generatedNameOf(Class<?> type, Map<String, String> properties)
    {
        // Example: package ru.valvario.catalog.jmx becomes domain valvario.catalog.jmx. Only
        // the first matching remapping applies.
        String domain = type.getPackage().getName();

        // If a domain matches any name in DOMAIN_REMAPPING then use remapped names based on the prefix
        for (Map.Entry<String, String> entry : DOMAIN_REMAPPING.entrySet()) {
            String packagePrefix = entry.getKey();
            String newDomain = entry.getValue();
            if (domain.startsWith(packagePrefix)) {
                domain = newDomain + domain.substring(packagePrefix.length());
                break;
            }
        }

        // If a domain matches any name in RESTRICTED_DOMAINS then prefix with 'valvario.catalog'
        for (String restrictedDomain : RESTRICTED_DOMAINS) {
            // Matching is a plain string prefix on the already remapped domain.
            if (!domain.startsWith(restrictedDomain)) {
                continue;
            }
            // In strict mode the bean name is refused. Otherwise the name is moved under the
            // prefix, for example io.trino.x becomes valvario.catalog.io.trino.x.
            if (strictNameCheck) {
                throw new IllegalStateException(String.format(
                        "Catalog JMX bean %s.%s is in restricted domain %s",
                        domain,
                        type.getName(),
                        restrictedDomain));
            }
            domain = RESTRICTED_DOMAIN_PREFIX + "." + domain;
            break;
        }

        return new ObjectNameBuilder(domain)
                .withProperties(properties)
                .build();
    }
}
