/*
 * Checks three observability outputs of one server run: /metrics requires authentication and
 * exposes API statistics, a remote JMX connector on a chosen port shows the same MBean, and traces
 * reach an OTLP gRPC receiver run inside the test. The receiver starts first so its port can go
 * into the server's exporter endpoint. Spans arrive asynchronously, so the test polls for them for
 * up to 30 seconds, and the receiver is shut down in finally even when an assertion fails.
 */
package ru.valvario.catalog.jmx;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse;
import io.opentelemetry.proto.collector.trace.v1.TraceServiceGrpc;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestMetrics
{
    @Test
    public void testMetricsJmxAndTracing()
            throws Exception
    {
        // An OTLP gRPC receiver on localhost that keeps the names of the spans it gets
        List<String> spans = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port; receiver.getPort() reads it back once started.
        Server receiver = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 0))
                .addService(new TraceServiceGrpc.TraceServiceImplBase()
                {
                    @Override
                    public void export(ExportTraceServiceRequest request, StreamObserver<ExportTraceServiceResponse> response)
                    {
                        // Flattens resource, scope and span lists and keeps only span names. The
                        // list is copy-on-write because export runs on gRPC threads while the test
                        // thread reads it.
                        request.getResourceSpansList().forEach(resource -> resource.getScopeSpansList().forEach(scope -> scope.getSpansList().forEach(span -> spans.add(span.getName()))));
                        // The exporter's call finishes only once a response is sent and the stream
                        // completed.
                        response.onNext(ExportTraceServiceResponse.getDefaultInstance());
                        response.onCompleted();
                    }
                })
                .build()
                .start();
        // Binding a ServerSocket on port 0 and closing it yields a port that was free a moment
        // ago, handed to the server as its JMX remote port.
        int jmxPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            jmxPort = socket.getLocalPort();
        }
        try (TestingCatalogServer server = new TestingCatalogServer(Map.of(
                "jmx.remote-port", String.valueOf(jmxPort),
                "telemetry.enabled", "ALL",
                "telemetry.exporter-endpoint", "http://localhost:" + receiver.getPort()))) {
            // The four-argument form with null credentials sends no authentication and is refused;
            // the three-argument form below authenticates and gets 200.
            assertEquals(401, server.request("GET", "/metrics", null, null).statusCode());
            HttpResponse<String> metrics = server.request("GET", "/metrics", null);
            assertEquals(200, metrics.statusCode());
            // The exposition text must contain the API statistics metric, named after the same
            // MBean checked over JMX below.
            assertTrue(metrics.body().contains("valvario_catalog_api_name_ApiStats"), metrics.body());

            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi");
            // The HDFS test cluster's jar brings a jndi.properties with its own naming factory: name the RMI registry's here
            try (JMXConnector connector = JMXConnectorFactory.connect(url, Map.of(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory"))) {
                assertTrue(connector.getMBeanServerConnection().isRegistered(new ObjectName("valvario.catalog.api:name=ApiStats")));
            }

            // Polls every 200 ms until the request span shows up or 30 seconds pass; the assertion
            // after the loop reports the spans seen so far if it times out.
            long deadline = System.nanoTime() + SECONDS.toNanos(30);
            while (!spans.contains("GET /metrics") && System.nanoTime() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(spans.contains("GET /metrics"), spans.toString());
            // A span from the store layer is expected too, so tracing covers more than the HTTP
            // layer.
            assertTrue(spans.contains("store.getPrincipalDetailsByName"), spans.toString());
        }
        finally {
            receiver.shutdownNow();
        }
    }
}
