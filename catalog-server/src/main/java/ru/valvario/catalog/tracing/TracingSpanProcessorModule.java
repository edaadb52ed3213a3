/*
 * Contributes one span processor to a Guice multibound set; configure binds nothing, so the
 * provider method is the module's whole contribution.
 */
package ru.valvario.catalog.tracing;

import com.google.inject.Binder;
import com.google.inject.multibindings.ProvidesIntoSet;

import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import ru.valvario.catalog.config.CatalogConfig;

public class TracingSpanProcessorModule implements com.google.inject.Module {

  @Override
  public void configure(Binder binder) {
  }

  /**
   * Wraps an OTLP gRPC exporter aimed at the configured endpoint in a batch processor, which
   * queues ended spans and exports them in groups.
   */
  @ProvidesIntoSet
  public static SpanProcessor createExporter(CatalogConfig config) {
    SpanExporter exporter = OtlpGrpcSpanExporter.builder()
        .setEndpoint(config.getTelemetryExporterEndpoint())
        .build();
    return BatchSpanProcessor.builder(exporter).build();
  }
}
