/*
 * Serves /metrics to authenticated callers under the catalog management read resource type; metric
 * collection is inherited from OpenMetricsResource, and the JMX module binds this class when
 * OpenMetrics is enabled and the insecure flag is off.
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
@ResourceType(ResourceType.Type.CATALOG_MANAGEMENT_READ)
@ResourceSecurity(ResourceSecurity.Type.AUTHENTICATED)
public class SecureOpenMetricsResource
        extends OpenMetricsResource
{
    @Inject
    public SecureOpenMetricsResource(
            MBeanServer mbeanServer,
            MBeanExporter mbeanExporter,
            MetricsConfig metricsConfig,
            NodeInfo nodeInfo)
    {
        super(mbeanServer, mbeanExporter, metricsConfig, nodeInfo);
    }
}
