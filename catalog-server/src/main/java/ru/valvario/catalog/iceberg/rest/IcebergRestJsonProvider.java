/*
 * Reads and writes every RESTMessage subtype as JSON for the JAX-RS runtime. Both directions share
 * one static ObjectMapper, configured once when the class loads. Each read or write is handed
 * straight to that mapper.
 */
package ru.valvario.catalog.iceberg.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;
import org.apache.iceberg.rest.RESTMessage;
import org.apache.iceberg.rest.RESTSerializers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import ru.valvario.catalog.iceberg.ValvaRioRESTSerializers;

/**
 * JSON of the Iceberg REST requests and responses, in the form that Iceberg REST clients use:
 * Iceberg's own serializers and kebab-case field names, plus the catalog's object load response.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class IcebergRestJsonProvider
        implements MessageBodyReader<RESTMessage>, MessageBodyWriter<RESTMessage>
{
    /**
     * Field visibility ANY lets Jackson use private fields without getters. Unknown properties are
     * skipped instead of failing the read. Kebab-case maps a field such as metadataLocation to the
     * JSON name "metadata-location".
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setPropertyNamingStrategy(PropertyNamingStrategies.KEBAB_CASE);

    static {
        // Both modules are registered in the static block, which runs before any read or write can
        // use MAPPER, so every request sees Iceberg's serializers and the catalog's own.
        RESTSerializers.registerAll(MAPPER);
        ValvaRioRESTSerializers.registerAll(MAPPER);
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        // Only RESTMessage and its subtypes are claimed; every other type is left to other
        // providers.
        return RESTMessage.class.isAssignableFrom(type);
    }

    @Override
    public RESTMessage readFrom(Class<RESTMessage> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
            throws IOException
    {
        // The declared parameter type, such as CreateTableRequest, picks the deserializer
        // registered for it.
        return MAPPER.readValue(entityStream, type);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
    {
        return RESTMessage.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(RESTMessage message, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException
    {
        // The message is written without adding or reading any response headers.
        MAPPER.writeValue(entityStream, message);
    }
}
