/*
 * Starts the test server with openmetrics.insecure set and checks that /metrics answers 200 to a
 * request sent with no credentials, which TestMetrics shows the default server refuses with 401.
 */
package ru.valvario.catalog.jmx;

import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class TestInsecureMetrics
{
    @Test
    public void testMetricsWithoutAuthentication()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer(Map.of("openmetrics.insecure", "true"))) {
            assertEquals(200, server.request("GET", "/metrics", null, null).statusCode());
        }
    }
}
