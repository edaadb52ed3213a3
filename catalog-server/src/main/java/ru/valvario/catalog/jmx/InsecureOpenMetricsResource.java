/*
 * Serves /metrics with public resource security, so scraping needs no authentication; all metric
 * collection is inherited from OpenMetricsResource, and the JMX module binds this class only when
 * OpenMetrics is enabled and the insecure flag is set.
 */
package ru.valvario.catalog.jmx;

import com.google.inject.Inject;

import io.airlift.node.NodeInfo;
import io.airlift.openmetrics.MetricsConfig;

import jakarta.ws.rs.Path;

import javax.management.MBeanServer;

import org.weakref.jmx.MBeanExporter;

import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;

@Path("/metrics")
@ResourceType(ResourceType.Type.CATALOG)
@ResourceSecurity(ResourceSecurity.Type.PUBLIC)
public class InsecureOpenMetricsResource
        extends OpenMetricsResource
{
    @Inject
    public InsecureOpenMetricsResource(
            MBeanServer mbeanServer,
            MBeanExporter mbeanExporter,
            MetricsConfig metricsConfig,
            NodeInfo nodeInfo)
    {
        super(mbeanServer, mbeanExporter, metricsConfig, nodeInfo);
    }
}
