/*
 * Checks that CatalogPluginConfigUtil turns the @Config setters of a class into parameter
 * metadata. The tests cover names, types, order, default values, required and security-sensitive
 * flags, and descriptions from a resource bundle. They also check that an unsupported Java type is
 * refused with IllegalArgumentException.
 */
package ru.valvario.catalog.plugin.common.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigSecuritySensitive;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginParameterMetadata;
import ru.valvario.catalog.spi.model.PluginParameterType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestCatalogPluginConfigUtil
{
    private static final ResourceBundle LABELS = new ListResourceBundle()
    {
        @Override
        protected Object[][] getContents()
        {
            return new Object[][] {
                    {"plugin.file-system.test.parameter.test.url.description", "URL"},
                    {"plugin.file-system.test.parameter.test.port.description", "Port"},
                    {"plugin.file-system.test.parameter.test.secret.description", "Secret"},
            };
        }
    };

    @Test
    public void testParametersFromConfigClass()
    {
        // The category and plugin name passed here must agree with the bundle keys above, or the
        // descriptions will not be found.
        List<PluginParameterMetadata> parameters = CatalogPluginConfigUtil.parametersMetadataFromConfigClass(LABELS, PluginCategory.FILE_SYSTEM, "test", TestConfig.class);

        // Ordered parameters first, the unordered one last
        assertEquals(List.of("test.port", "test.url", "test.secret"), parameters.stream().map(PluginParameterMetadata::getName).toList());

        // Port has order 1 and url has order 2, so port comes before url even though url's setter
        // appears first in the class.
        PluginParameterMetadata port = parameters.get(0);
        assertEquals(PluginParameterType.INT, port.getType());
        // The default is expected to be 8080, the value the field starts with, because
        // hasDefaultValue is set on the port setter.
        assertEquals(8080, port.getDefaultValue());
        assertEquals("Port", port.getDescription());

        PluginParameterMetadata url = parameters.get(1);
        assertEquals(PluginParameterType.STRING, url.getType());
        assertTrue(url.getRequired());
        // Url is marked required but does not set hasDefaultValue, so it is expected to report no
        // default at all.
        assertNull(url.getDefaultValue());

        PluginParameterMetadata secret = parameters.get(2);
        assertEquals(PluginParameterType.BOOL, secret.getType());
        // The secret setter sets no order, which is why it comes last. Its security-sensitive flag
        // comes from @ConfigSecuritySensitive.
        assertTrue(secret.getSecuritySensitive());
    }

    @Test
    public void testUnsupportedParameterType()
    {
        // The only setter takes a double, and the test expects that to be refused rather than
        // mapped.
        assertThrows(IllegalArgumentException.class, () -> CatalogPluginConfigUtil.parametersMetadataFromConfigClass(LABELS, PluginCategory.FILE_SYSTEM, "test", UnsupportedConfig.class));
    }

    /**
     * Has one setter of each type the test expects: a String becomes STRING, an int becomes INT
     * and a boolean becomes BOOL.
     */
    public static class TestConfig
    {
        private String url;
        private int port = 8080;
        private boolean secret;

        public String getUrl()
        {
            return url;
        }

        @Config("test.url")
        @ConfigParameterMetadata(required = true, order = 2)
        public TestConfig setUrl(String url)
        {
            this.url = url;
            return this;
        }

        public int getPort()
        {
            return port;
        }

        /**
         * The order values are relative. Only their comparison matters, with 1 placed before 2.
         */
        @Config("test.port")
        @ConfigParameterMetadata(hasDefaultValue = true, order = 1)
        public TestConfig setPort(int port)
        {
            this.port = port;
            return this;
        }

        public boolean isSecret()
        {
            return secret;
        }

        @Config("test.secret")
        @ConfigSecuritySensitive
        public TestConfig setSecret(boolean secret)
        {
            this.secret = secret;
            return this;
        }
    }

    /**
     * Has a single setter, so the failure can only come from its double type.
     */
    public static class UnsupportedConfig
    {
        private double ratio;

        public double getRatio()
        {
            return ratio;
        }

        @Config("test.ratio")
        public UnsupportedConfig setRatio(double ratio)
        {
            this.ratio = ratio;
            return this;
        }
    }
}
