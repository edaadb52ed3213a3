/*
 * Creates an airlift JmxAgent with the configured RMI registry and server ports, but only when a
 * remote registry port is set; initialize is marked @PostConstruct and the JMX module binds this
 * class as a singleton.
 */
package ru.valvario.catalog.jmx;

import com.google.inject.Inject;

import io.airlift.jmx.JmxAgent;
import io.airlift.jmx.JmxConfig;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valvario.catalog.config.CatalogConfig;

public class CatalogJmxAgent
{
    private final CatalogConfig config;
    private final AtomicBoolean initialized = new AtomicBoolean();

    @Inject
    public CatalogJmxAgent(CatalogConfig config)
    {
        this.config = config;
    }

    @PostConstruct
    public void initialize()
            throws IOException
    {
        // The flag makes any repeated initialize call return at once, so no second agent is
        // created.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        if (this.config.getJmxRemotePort() == null) {
            return;
        }

        JmxConfig jmxConfig = new JmxConfig()
                .setRmiRegistryPort(this.config.getJmxRemotePort())
                .setRmiServerPort(this.config.getJmxRemoteRmiPort());
        new JmxAgent(jmxConfig);
    }
}
