/*
 * Adds Jackson support for load-object responses by wrapping the hand-written parser in a
 * serializer and deserializer. Both are installed on a caller's ObjectMapper through a single
 * module.
 */
package ru.valvario.catalog.iceberg;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

public class ValvaRioRESTSerializers {
    private ValvaRioRESTSerializers() {}

    /**
     * This must run on a mapper before that mapper reads or writes a LoadObjectResponse; otherwise
     * Jackson uses its default bean handling.
     */
    public static void registerAll(ObjectMapper mapper) {
        SimpleModule module = new SimpleModule();
        module.addSerializer(LoadObjectResponse.class, new LoadObjectResponseSerializer<>());
        module.addDeserializer(LoadObjectResponse.class, new LoadObjectResponseDeserializer<>());

        mapper.registerModule(module);
    }

    static class LoadObjectResponseSerializer<T extends LoadObjectResponse> extends JsonSerializer<T> {
        @Override
        public void serialize(T request, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            LoadObjectResponseParser.toJson(request, gen);
        }
    }

    static class LoadObjectResponseDeserializer<T extends LoadObjectResponse>
            extends JsonDeserializer<T> {
        @Override
        @SuppressWarnings("unchecked")
        public T deserialize(JsonParser p, DeserializationContext context)
                throws IOException {
            // The whole JSON object is read into a tree first, because fromJson works on a
            // JsonNode rather than a streaming parser.
            JsonNode jsonNode = p.getCodec().readTree(p);
            // The cast is unchecked because fromJson always builds the base class, which matches
            // the only registration shown.
            return (T) LoadObjectResponseParser.fromJson(jsonNode);
        }
    }
}
