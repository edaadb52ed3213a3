/*
 * Checks through a real Guice injector that an "${ENV:...}" reference to an unset variable
 * resolves to an empty string inside a surrounding value, and that the result reaches a bound
 * configuration class.
 */
package io.airlift.bootstrap;

import com.google.inject.Injector;
import io.airlift.configuration.Config;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static io.airlift.configuration.ConfigBinder.configBinder;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class TestValvaRioBootstrap
{
    @Test
    public void testUnsetEnvironmentVariableResolvesToEmptyString()
    {
        // The test relies on VALVARIO_TEST_UNSET_VARIABLE being absent from the environment that
        // runs it.
        Injector injector = new ValvaRioBootstrap(binder -> configBinder(binder).bindConfig(TestConfig.class))
                .doNotInitializeLogging()
                .setRequiredConfigurationProperties(Map.of("test.value", "a${ENV:VALVARIO_TEST_UNSET_VARIABLE}b"))
                .quiet()
                .initialize();

        // The reference between "a" and "b" resolves to nothing, leaving "ab".
        assertEquals("ab", injector.getInstance(TestConfig.class).getValue());
    }

    public static class TestConfig
    {
        private String value;

        public String getValue()
        {
            return value;
        }

        @Config("test.value")
        public TestConfig setValue(String value)
        {
            this.value = value;
            return this;
        }
    }
}
