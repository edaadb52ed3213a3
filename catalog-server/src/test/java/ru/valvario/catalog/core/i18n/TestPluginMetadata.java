/*
 * Checks, on a server of its own, which plugin types each category reports, that the offered
 * locales are exactly en and ru, and that every description label named in the metadata resolves
 * in each locale. Labels from three categories are gathered first into one list, and then every
 * label is looked up in each locale's label map. The file-system category is left out of the label
 * pass because it lists no items.
 */
package ru.valvario.catalog.core.i18n;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestPluginMetadata
{
    /**
     * Metadata of every plugin category, as the UI reads it, and the labels that its description
     * labels point at, in every offered locale.
     */
    @Test
    public void testPluginMetadataAndLabels()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            // File system providers do not implement metadata()
            assertEquals(0, server.json("GET", "/v1/plugin-metadata/file-system", null).get("items").size());
            // The types are compared as sets, so neither their order nor duplicates affect the
            // result.
            assertEquals(Set.of("valvario", "spark"), types(server.json("GET", "/v1/plugin-metadata/compute-engine", null)));
            assertEquals(Set.of("oidc"), types(server.json("GET", "/v1/plugin-metadata/security-provider", null)));
            assertEquals(Set.of("local"), types(server.json("GET", "/v1/plugin-metadata/event-listener", null)));
            // A category name the server does not know gives 404, not an empty list.
            assertEquals(404, server.request("GET", "/v1/plugin-metadata/unknown", null).statusCode());

            Set<String> locales = new HashSet<>();
            // Only the language of each locale is kept, so two locales with the same language
            // would count once.
            server.json("GET", "/v1/i18n/locales", null).get("locales").forEach(locale -> locales.add(locale.get("language").asText()));
            assertEquals(Set.of("en", "ru"), locales);

            List<String> descriptionLabels = new ArrayList<>();
            for (String category : List.of("compute-engine", "security-provider", "event-listener")) {
                for (JsonNode plugin : server.json("GET", "/v1/plugin-metadata/" + category, null).get("items")) {
                    assertEquals(category, plugin.get("category").asText());
                    descriptionLabels.add(plugin.get("description-label").asText());
                    plugin.get("parameters").forEach(parameter -> descriptionLabels.add(parameter.get("description-label").asText()));
                    // open-parameters is optional; hasNonNull skips both a missing field and an
                    // explicit JSON null.
                    if (plugin.hasNonNull("open-parameters")) {
                        descriptionLabels.add(plugin.get("open-parameters").get("description-label").asText());
                    }
                }
            }
            for (String locale : locales) {
                JsonNode labels = server.json("GET", "/v1/i18n/labels/" + locale, null).get("labels");
                for (String label : descriptionLabels) {
                    // The failure message names the locale and the label, so a missing translation
                    // is easy to find.
                    assertTrue(labels.hasNonNull(label), locale + " label missing: " + label);
                }
            }
            // One ru label is checked against its exact text, not only for its presence.
            assertEquals("Секрет клиента", server.json("GET", "/v1/i18n/labels/ru", null).get("labels")
                    .get("plugin.security-provider.oidc.parameter.client-secret.description").asText());
        }
    }

    /**
     * Gathers the type of every item into a set; an empty items array gives an empty set.
     */
    private static Set<String> types(JsonNode response)
    {
        Set<String> types = new HashSet<>();
        response.get("items").forEach(item -> types.add(item.get("type").asText()));
        return types;
    }
}
