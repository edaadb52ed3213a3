/*
 * Wires JMX and OpenMetrics into the Guice injector: it installs the MBean module, binds the
 * platform MBean server, exports the stack trace bean and makes the JMX agent a singleton. When
 * OpenMetrics is enabled, it registers one /metrics resource, either the public or the
 * authenticated variant, chosen by the insecure flag. Bean names come from the prefixing name
 * generator, whose strict mode is read from the provided CatalogJmxNameCheck object.
 */
package ru.valvario.catalog.jmx;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.jaxrs.JaxrsBinder;
import io.airlift.jmx.StackTraceMBean;
import io.airlift.openmetrics.MetricsConfig;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import org.weakref.jmx.ObjectNameGenerator;
import org.weakref.jmx.guice.ExportBinder;
import org.weakref.jmx.guice.MBeanModule;

import ru.valvario.catalog.config.CatalogConfig;
import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;

public class CatalogJmxModule extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        binder.disableCircularProxies();

        binder.install(new MBeanModule());

        CatalogConfig catalogConfig = buildConfigObject(CatalogConfig.class);

        registerJmxCore(binder, catalogConfig);

        // With OpenMetrics disabled no metrics resource is bound; both resource classes share the
        // /metrics path, and this branch binds just one of them.
        if (catalogConfig.isOpenmetricsEnabled()) {
            if (catalogConfig.isOpenmetricsInsecure()) {
                JaxrsBinder.jaxrsBinder(binder).bind(InsecureOpenMetricsResource.class);
            } else {
                JaxrsBinder.jaxrsBinder(binder).bind(SecureOpenMetricsResource.class);
            }
        }

        binder.bind(ObjectNameGenerator.class).to(CatalogJmxPrefixObjectNameGenerator.class);
    }

    @Provides
    @Singleton
    public CatalogJmxNameCheck getCatalogJmxRestrictedDomainBehavior(CatalogConfig config)
    {
        return new CatalogJmxNameCheck(config.isJmxStrictNameCheck());
    }

    @Provides
    @Singleton
    public MetricsConfig getMetricsConfig(CatalogConfig config)
    {
        return new MetricsConfig()
                .setJmxObjectNames(config.getOpenmetricsJmxObjectNames());
    }

    /**
     * The StackTraceMBean export uses a generated name, which comes from the ObjectNameGenerator
     * bound in setup.
     */
    protected void registerJmxCore(Binder binder, CatalogConfig catalogConfig)
    {
        binder.bind(MBeanServer.class).toInstance(ManagementFactory.getPlatformMBeanServer());
        ExportBinder.newExporter(binder).export(StackTraceMBean.class).withGeneratedName();

        binder.bind(StackTraceMBean.class).in(Scopes.SINGLETON);
        binder.bind(CatalogJmxAgent.class).in(Scopes.SINGLETON);
    }
}
