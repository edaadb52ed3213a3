/*
 * Bridges Nimbus OAuth 2 calls onto one injected airlift HttpClient along two paths.
 * retrieveResource issues a GET and wraps a 200 body with its content type. execute copies a
 * Nimbus request's method, URI, redirect flag, headers and body into an airlift request, then
 * converts the airlift response back into a Nimbus HTTPResponse for a caller-supplied parser. Both
 * paths share the same client, and close closes it.
 */
package ru.valvario.catalog.securityprovider.oidc;

import com.google.common.collect.ImmutableMultimap;
import com.google.inject.Inject;
import com.nimbusds.jose.util.Resource;
import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

import io.airlift.http.client.HttpClient;
import io.airlift.http.client.Request;
import io.airlift.http.client.Response;
import io.airlift.http.client.ResponseHandler;
import io.airlift.http.client.ResponseHandlerUtils;
import io.airlift.http.client.StringResponseHandler.StringResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import static com.google.common.net.HttpHeaders.CONTENT_TYPE;
import static io.airlift.http.client.Request.Builder.prepareGet;
import static io.airlift.http.client.StaticBodyGenerator.createStaticBodyGenerator;
import static io.airlift.http.client.StringResponseHandler.createStringResponseHandler;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Objects.requireNonNull;

/**
 * Sends Nimbus OAuth 2 / OpenID Connect requests, and JWK set downloads, through the "oidc" HTTP
 * client, so they use the provider's own TLS settings.
 */
public class NimbusClient
        implements ResourceRetriever
{
    private final HttpClient httpClient;

    @Inject
    public NimbusClient(@CatalogOidcSecurityProviderModule.ForOidc HttpClient httpClient)
    {
        this.httpClient = requireNonNull(httpClient, "httpClient is null");
    }

    /**
     * Used by the JWK source to download the key set.
     */
    @Override
    public Resource retrieveResource(URL url)
            throws IOException
    {
        try {
            // The string handler reads the whole body. Any status other than 200 becomes an
            // IOException, so a 404 from the key-set URL reaches the JWK source as an I/O failure.
            StringResponse response = httpClient.execute(prepareGet().setUri(url.toURI()).build(), createStringResponseHandler());
            if (response.getStatusCode() != 200) {
                throw new IOException("Unexpected response status %s from %s".formatted(response.getStatusCode(), url));
            }
            return new Resource(response.getBody(), response.getHeader(CONTENT_TYPE));
        }
        catch (URISyntaxException e) {
            // URL.toURI rejects URLs that are not valid URIs. The failure is wrapped so callers
            // only see the IOException the interface declares.
            throw new IOException("Invalid URL: " + url, e);
        }
    }

    /**
     * Sends the request and hands the response, whatever its status, to the parser. Query
     * parameters travel in the request URI and form parameters in the body, as Nimbus built them.
     */
    public <T> T execute(com.nimbusds.oauth2.sdk.Request nimbusRequest, Parser<T> parser)
    {
        HTTPRequest httpRequest = nimbusRequest.toHTTPRequest();

        // The method name comes from the Nimbus enum, for example "POST", and Nimbus's redirect
        // setting is kept.
        Request.Builder request = new Request.Builder()
                .setMethod(httpRequest.getMethod().name())
                .setUri(httpRequest.getURI())
                .setFollowRedirects(httpRequest.getFollowRedirects());

        ImmutableMultimap.Builder<String, String> headers = ImmutableMultimap.builder();
        // Each header name maps to a list of values. putAll keeps every value of a repeated
        // header.
        httpRequest.getHeaderMap().forEach(headers::putAll);
        request.addHeaders(headers.build());

        String body = httpRequest.getBody();
        // With a null body, for example when all parameters are in the URI, no body generator is
        // set. Otherwise the body is sent encoded as UTF-8.
        if (body != null) {
            request.setBodyGenerator(createStaticBodyGenerator(body, UTF_8));
        }

        // Error statuses do not throw here. A 400 reaches the parser like a 200 does, and the
        // parser decides what to build from it.
        return httpClient.execute(request.build(), new ParsingResponseHandler<>(parser));
    }

    public void close()
    {
        httpClient.close();
    }

    /**
     * Turns the HTTP response into a Nimbus response object, for example
     * OIDCTokenResponse::parse.
     */
    public interface Parser<T>
    {
        T parse(HTTPResponse response)
                throws ParseException;
    }

    /**
     * Declares RuntimeException as its failure type, so execute needs no checked exception
     * handling.
     */
    private static class ParsingResponseHandler<T>
            implements ResponseHandler<T, RuntimeException>
    {
        private final Parser<T> parser;

        ParsingResponseHandler(Parser<T> parser)
        {
            this.parser = requireNonNull(parser, "parser is null");
        }

        @Override
        public T handleException(Request request, Exception exception)
        {
            // Transport failures, such as a refused connection, are rethrown as unchecked
            // exceptions.
            throw ResponseHandlerUtils.propagate(request, exception);
        }

        @Override
        public T handle(Request request, Response response)
        {
            StringResponse stringResponse = createStringResponseHandler().handle(request, response);
            HTTPResponse nimbusResponse = new HTTPResponse(stringResponse.getStatusCode());
            // Header names are turned into strings, and all values of each header are copied.
            stringResponse.getHeaders().asMap().forEach((name, values) -> nimbusResponse.setHeader(name.toString(), values.toArray(new String[0])));
            nimbusResponse.setBody(stringResponse.getBody());
            try {
                return parser.parse(nimbusResponse);
            }
            catch (ParseException e) {
                // A response the parser cannot read becomes an unchecked error naming the URI and
                // status, for example "status 500".
                throw new RuntimeException("Unable to parse response from %s: status %s".formatted(request.getUri(), stringResponse.getStatusCode()), e);
            }
        }
    }
}
