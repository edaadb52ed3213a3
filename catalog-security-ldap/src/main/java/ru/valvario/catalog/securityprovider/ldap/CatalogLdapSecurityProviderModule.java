package ru.valvario.catalog.securityprovider.ldap;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;

import org.weakref.jmx.MBeanExporter;

import ru.valvario.catalog.spi.security.CatalogSecurityProvider;

import static java.util.Objects.requireNonNull;

/**
 * Guice wiring for one LDAP provider instance. Each provider gets its own injector, built by
 * CatalogLdapSecurityProviderProvider, which also installs the MBean exporter.
 */
public class CatalogLdapSecurityProviderModule
        extends AbstractConfigurationAwareModule
{
    private final String securityProviderName;

    public CatalogLdapSecurityProviderModule(String securityProviderName)
    {
        this.securityProviderName = requireNonNull(securityProviderName, "securityProviderName is null");
    }

    @Override
    protected void setup(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(CatalogLdapSecurityProviderConfig.class);
    }

    /**
     * The provider's name becomes the "name" of its JMX bean.
     */
    @Provides
    @Singleton
    public CatalogSecurityProvider securityProvider(CatalogLdapSecurityProviderConfig config, MBeanExporter exporter)
    {
        return new CatalogLdapSecurityProvider(securityProviderName, config, exporter);
    }
}
