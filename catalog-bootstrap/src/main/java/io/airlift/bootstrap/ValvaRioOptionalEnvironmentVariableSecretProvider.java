/*
 * Resolves each secret key as the name of an environment variable of the running process.
 */
package io.airlift.bootstrap;

import io.airlift.spi.secrets.SecretProvider;

public class ValvaRioOptionalEnvironmentVariableSecretProvider
        implements SecretProvider
{
    @Override
    public String resolveSecretValue(String key)
    {
        // Unset variables resolve to an empty string
        String envValue = System.getenv().get(key);
        // Callers cannot tell an unset variable from one set to empty.
        return envValue != null ? envValue : "";
    }
}
