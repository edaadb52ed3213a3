/*
 * Wraps Airlift's Bootstrap and forwards the logging and quiet switches to it, but keeps the
 * configuration properties itself. Required and optional maps are collected through the setters,
 * and only initialize resolves them through SECRETS_RESOLVER before handing the results to the
 * wrapped Bootstrap. Properties must therefore be set before initialize, which runs the resolution
 * once.
 */
package io.airlift.bootstrap;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Injector;
import com.google.inject.Module;
import io.airlift.configuration.secrets.SecretsResolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import static io.airlift.configuration.ConfigurationLoader.loadPropertiesFrom;

/**
 * Airlift's Bootstrap with the same calls, except that "${ENV:NAME}" in a property value resolves
 * through ValvaRioOptionalEnvironmentVariableSecretProvider, so an unset variable gives an empty
 * string instead of failing the start.
 */
public class ValvaRioBootstrap
{
    /**
     * Shared by every instance; only the "env" prefix is registered, so other prefixes are not
     * resolved by this resolver.
     */
    private static final SecretsResolver SECRETS_RESOLVER = new SecretsResolver(ImmutableMap.of("env", new ValvaRioOptionalEnvironmentVariableSecretProvider()));

    private final Bootstrap bootstrap;
    /**
     * Stays null until a caller sets required properties, which tells initialize to fall back to
     * the config file; the optional map starts empty because it has no fallback.
     */
    private Map<String, String> requiredConfigurationProperties;
    private final Map<String, String> optionalConfigurationProperties = new HashMap<>();

    public ValvaRioBootstrap(Module... modules)
    {
        this(ImmutableList.copyOf(modules));
    }

    public ValvaRioBootstrap(Iterable<? extends Module> modules)
    {
        // Bootstrap's own environment interpolation is turned off so the values resolved in
        // initialize are not interpolated a second time.
        this.bootstrap = new Bootstrap(modules).disableEnvInterpolation();
    }

    public ValvaRioBootstrap setRequiredConfigurationProperties(Map<String, String> properties)
    {
        if (requiredConfigurationProperties == null) {
            requiredConfigurationProperties = new HashMap<>();
        }
        // Repeated calls merge, and a key set again takes the later value.
        requiredConfigurationProperties.putAll(properties);
        return this;
    }

    public ValvaRioBootstrap setOptionalConfigurationProperties(Map<String, String> properties)
    {
        optionalConfigurationProperties.putAll(properties);
        return this;
    }

    public ValvaRioBootstrap doNotInitializeLogging()
    {
        bootstrap.doNotInitializeLogging();
        return this;
    }

    public ValvaRioBootstrap quiet()
    {
        bootstrap.quiet();
        return this;
    }

    public Injector initialize()
    {
        Map<String, String> required = requiredConfigurationProperties;
        if (required == null) {
            // Like Bootstrap: without explicit properties, the file named by -Dconfig is read
            String configFile = System.getProperty("config");
            try {
                // Without -Dconfig the required properties are empty; an unreadable file fails
                // initialize with UncheckedIOException.
                required = configFile == null ? ImmutableMap.of() : loadPropertiesFrom(configFile);
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Both maps are resolved right before initialization, so the bound configuration classes
        // only ever see resolved values.
        bootstrap.setRequiredConfigurationProperties(SECRETS_RESOLVER.getResolvedConfiguration(required));
        bootstrap.setOptionalConfigurationProperties(SECRETS_RESOLVER.getResolvedConfiguration(optionalConfigurationProperties));
        return bootstrap.initialize();
    }
}
