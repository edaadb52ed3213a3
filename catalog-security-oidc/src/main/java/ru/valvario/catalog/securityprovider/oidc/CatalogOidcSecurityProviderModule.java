/*
 * Guice module for one provider instance. It binds the settings, the authenticator, the
 * CatalogSecurityProvider implementation and a NimbusClient as singletons, and it registers an
 * HTTP client named "oidc" under the ForOidc qualifier. The client's TLS key and trust store
 * defaults come from the already-validated settings, whose paths validateProperties has resolved.
 */
package ru.valvario.catalog.securityprovider.oidc;

import com.google.inject.Binder;
import com.google.inject.BindingAnnotation;
import com.google.inject.Scopes;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.airlift.http.client.HttpClientBinder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.valvario.catalog.spi.security.CatalogSecurityProvider;

public class CatalogOidcSecurityProviderModule extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(CatalogOidcSecurityProviderConfig.class);
        binder.bind(CatalogOidcAuthenticator.class).in(Scopes.SINGLETON);
        binder.bind(CatalogSecurityProvider.class).to(CatalogOidcSecurityProvider.class).in(Scopes.SINGLETON);

        // Built during setup, before any injector exists, so its store paths and passwords can
        // seed the HTTP client defaults below.
        CatalogOidcSecurityProviderConfig config = buildConfigObject(CatalogOidcSecurityProviderConfig.class);

        HttpClientBinder.httpClientBinder(binder).bindHttpClient("oidc", ForOidc.class)
                .withConfigDefaults(cfg -> cfg
                        .setTrustStorePath(config.getTrustStorePath())
                        .setTrustStorePassword(config.getTruststorePassword())
                        .setKeyStorePath(config.getKeystorePath())
                        .setKeyStorePassword(config.getKeystorePassword()));

        binder.bind(NimbusClient.class).in(Scopes.SINGLETON);
    }

    /**
     * Qualifier that selects the "oidc" HTTP client at injection points, so that client is not
     * confused with other HttpClient bindings.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @BindingAnnotation
    public @interface ForOidc {}
}
