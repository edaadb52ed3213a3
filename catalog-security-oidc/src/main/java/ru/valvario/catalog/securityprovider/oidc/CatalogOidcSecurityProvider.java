/*
 * Exposes the OIDC authenticator to the catalog security SPI and offers a check that the issuer's
 * discovery metadata can be fetched and parsed. It also closes its HTTP client on shutdown. The
 * check sends its own request, so it does not fill the authenticator's metadata cache.
 */
package ru.valvario.catalog.securityprovider.oidc;

import com.google.inject.Inject;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import io.airlift.log.Logger;

import ru.valvario.catalog.spi.security.CatalogOpenIDConnectAuthenticator;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;

public class CatalogOidcSecurityProvider
        implements CatalogSecurityProvider
{
    private static final Logger log = Logger.get(CatalogOidcSecurityProvider.class);

    private final CatalogOidcSecurityProviderConfig config;
    private final NimbusClient httpClient;
    private final CatalogOidcAuthenticator authenticator;

    @Inject
    CatalogOidcSecurityProvider(
            CatalogOidcSecurityProviderConfig config,
            NimbusClient httpClient,
            CatalogOidcAuthenticator authenticator)
    {
        this.config = config;
        this.httpClient = httpClient;
        this.authenticator = authenticator;
    }
    @Override
    public CatalogOpenIDConnectAuthenticator openIDConnectAuthenticator()
    {
        return authenticator;
    }

    /**
     * Any failure, whether in the network call or in parsing, is logged at error level and
     * rethrown as an unchecked exception that keeps the cause.
     */
    @Override
    public void check()
    {
        try {
            OIDCProviderConfigurationRequest request = new OIDCProviderConfigurationRequest(new Issuer(this.config.getIssuerUrl()));
            httpClient.execute(request, response -> OIDCProviderMetadata.parse(response.getBody()));
        }
        catch (Exception e) {
            log.error(e, "Failed to retrieve OIDC provider configuration");
            throw new RuntimeException("Failed to retrieve OIDC provider configuration", e);
        }
    }

    @Override
    public void close()
    {
        httpClient.close();
    }
}
