package ru.valvario.catalog.jmx;

import io.airlift.node.NodeInfo;
import io.airlift.openmetrics.MetricsConfig;
import io.airlift.openmetrics.MetricsResource;
import org.weakref.jmx.MBeanExporter;

import javax.management.MBeanServer;

/**
 * Airlift's OpenMetrics exposition of the JMX beans; the subclasses give the path's security.
 */
public abstract class OpenMetricsResource
        extends MetricsResource
{
    protected OpenMetricsResource(MBeanServer mbeanServer, MBeanExporter mbeanExporter, MetricsConfig metricsConfig, NodeInfo nodeInfo)
    {
        super(mbeanServer, mbeanExporter, metricsConfig, nodeInfo);
    }
}
