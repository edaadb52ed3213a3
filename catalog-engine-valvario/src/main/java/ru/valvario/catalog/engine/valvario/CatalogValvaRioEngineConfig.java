/*
 * Holds the engine's two settings, the JDBC URL and the pool size, which airlift binds by their
 * @Config names. validateProperties checks a raw property map before binding and returns the first
 * problem as a message instead of throwing. It checks, in order, that jdbcUrl is non-empty, that
 * every key matches some @Config setter, and that connectionPoolSize, if present, parses to an
 * integer of at least 1. On success it rewrites jdbcUrl in the caller's map, replacing each
 * ${resource:...} reference with the resolved path, so the map must be mutable.
 */
package ru.valvario.catalog.engine.valvario;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.valvario.catalog.plugin.common.config.ConfigParameterMetadata;
import ru.valvario.catalog.spi.CatalogResourceResolver;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

import static java.lang.String.format;

public class CatalogValvaRioEngineConfig
{
    /**
     * Group 1 is the parameter name, which may be empty; group 2 is the resource name up to the
     * first closing brace, e.g. "SSLKeyStorePath=${resource:ks.jks}" gives SSLKeyStorePath and
     * ks.jks.
     */
    private static final Pattern RESOURCE_PARAMETER_PATTERN = Pattern.compile("([a-zA-Z0-9_-]*)=\\$\\{resource:([^}]+?)}");
    private static final int DEFAULT_CONNECTION_POOL_SIZE = 100;

    private String jdbcUrl;
    private int connectionPoolSize = DEFAULT_CONNECTION_POOL_SIZE;

    public String getJdbcUrl()
    {
        return jdbcUrl;
    }

    @Config("jdbcUrl")
    @ConfigParameterMetadata(required = true, order = 0)
    @ConfigDescription("JDBC connection URL. If connection parameter refers to a file from the catalog resource directory, then file name must be specified in the format ${resource:< file name>}")
    public void setJdbcUrl(String jdbcUrl)
    {
        this.jdbcUrl = jdbcUrl;
    }

    public int getConnectionPoolSize()
    {
        return connectionPoolSize;
    }

    @Config("connectionPoolSize")
    @ConfigDescription("Maximum size of the JDBC connection pool")
    @ConfigParameterMetadata(order = 10,
            hasDefaultValue = true)
    public void setConnectionPoolSize(int connectionPoolSize)
    {
        this.connectionPoolSize = connectionPoolSize;
    }

    public static Optional<String> validateProperties(Map<String, String> mutableConfig, CatalogResourceResolver resourceResolver)
    {
        // Check for required properties
        for (String requiredProperty : new String[] {"jdbcUrl"}) {
            String property = mutableConfig.get(requiredProperty);
            if (property == null || property.isEmpty()) {
                return Optional.of(format("\"%s\" cannot be empty", requiredProperty));
            }
        }

        // Check for unsupported parameters
        Map<String, String> unusedConfig = new HashMap<>(mutableConfig);
        // Allowed keys are read by reflection from the @Config annotations on this class's public
        // methods, so a new annotated setter is accepted here with no further change.
        for (Method method : CatalogValvaRioEngineConfig.class.getMethods()) {
            Config configAnnotation = method.getAnnotation(Config.class);
            if (configAnnotation != null) {
                unusedConfig.remove(configAnnotation.value());
            }
        }
        if (!unusedConfig.isEmpty()) {
            // Only one leftover key is named, and which one depends on HashMap iteration order.
            return Optional.of(format("Unsupported property: \"%s\"", unusedConfig.keySet().iterator().next()));
        }

        // Validate connection pool configuration if present
        if (mutableConfig.containsKey("connectionPoolSize")) {
            int connectionPoolSize;
            try {
                connectionPoolSize = Integer.parseInt(mutableConfig.get("connectionPoolSize"));
            }
            catch (NumberFormatException e) {
                return Optional.of(format("Cannot parse \"connectionPoolSize\" parameter: %s", mutableConfig.get("connectionPoolSize")));
            }
            // Zero and negative sizes are rejected here; numbers outside the int range have
            // already failed parsing.
            if (connectionPoolSize < 1) {
                return Optional.of("\"connectionPoolSize\" cannot be less than 1");
            }
        }

        // Replace resources with their actual paths
        try {
            mutableConfig.put("jdbcUrl", resolveResources(mutableConfig.get("jdbcUrl"), resourceResolver));
        }
        catch (CatalogBadRequestException e) {
            // Resolver failures are returned as messages, the same way the earlier checks report.
            return Optional.of(e.getOriginalMessage());
        }

        return Optional.empty();
    }

    private static String resolveResources(String jdbcUrl, CatalogResourceResolver resourceResolver)
    {
        StringBuilder replacedUrl = new StringBuilder();
        // A URL with no resource reference comes back unchanged.
        Matcher matcher = RESOURCE_PARAMETER_PATTERN.matcher(jdbcUrl);
        while (matcher.find()) {
            String parameterName = matcher.group(1);
            String resource = matcher.group(2);
            // quoteReplacement keeps any $ or \ in the resolved path literal; text between matches
            // is copied as is by appendReplacement and appendTail.
            matcher.appendReplacement(replacedUrl, Matcher.quoteReplacement(parameterName + "=" + resourceResolver.resolveResourcePath(resource, parameterName)));
        }
        matcher.appendTail(replacedUrl);
        return replacedUrl.toString();
    }
}
