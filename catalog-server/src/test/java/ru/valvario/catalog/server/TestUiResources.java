/*
 * Checks that the server serves a non-empty favicon with the icon content type and an HTML index
 * page under /ui/, and that /ui/login returns the same page.
 */
package ru.valvario.catalog.server;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestUiResources
{
    @Test
    public void testFaviconAndUi()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            // These requests pass a null authorization and so send no Authorization header; the
            // assertions therefore show that both resources are served without signing in.
            HttpResponse<String> favicon = server.request("GET", "/favicon.ico", null, null);
            assertEquals(200, favicon.statusCode());
            assertEquals("image/x-icon", favicon.headers().firstValue("Content-Type").orElseThrow());
            assertTrue(!favicon.body().isEmpty());

            HttpResponse<String> index = server.request("GET", "/ui/", null, null);
            assertEquals(200, index.statusCode());
            assertTrue(index.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
            // The body is passed as the failure message, so a mismatch shows what was actually
            // served.
            assertTrue(index.body().contains("<title>Catalog</title>"), index.body());
            // the UI's own pages get the index page
            assertEquals(index.body(), server.request("GET", "/ui/login", null, null).body());
        }
    }
}
