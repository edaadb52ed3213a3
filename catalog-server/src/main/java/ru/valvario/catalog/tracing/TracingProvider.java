/*
 * Hands out a shared OpenTelemetry instance and Tracer, gated by per-area switches taken from
 * configuration when the provider is constructed. Each public accessor passes a TracingModes
 * method reference to one of two private helpers. A helper returns the object only when that
 * switch is on, and an empty Optional otherwise. This lets HTTP, API, file-system and store code
 * enable instrumentation independently. defaultTracer ignores the switches.
 */
package ru.valvario.catalog.tracing;

import com.google.inject.Inject;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Tracer;

import java.util.Optional;
import java.util.function.Predicate;

import ru.valvario.catalog.config.CatalogConfig;

public class TracingProvider {

  private final OpenTelemetry openTelemetry;
  private final Tracer tracer;
  private final TracingModes modes;

  @Inject
  public TracingProvider(OpenTelemetry openTelemetry, Tracer tracer, CatalogConfig config) {
    this.openTelemetry = openTelemetry;
    this.tracer = tracer;
    // Every accessor tests this stored object rather than reading config again.
    this.modes = config.getTelemetryEnabled();
  }

  public Optional<OpenTelemetry> telemetryForHttp() {
    return telemetryFor(TracingModes::traceHttp);
  }

  public Optional<OpenTelemetry> telemetryForApi() {
    return telemetryFor(TracingModes::traceApi);
  }

  public Optional<OpenTelemetry> telemetryForFileSystem() {
    return telemetryFor(TracingModes::traceFileSystem);
  }

  public Optional<OpenTelemetry> telemetryForStore() {
    return telemetryFor(TracingModes::traceStore);
  }

  /**
   * With the HTTP switch off, telemetryForHttp yields Optional.empty(), so callers must handle
   * absence.
   */
  private Optional<OpenTelemetry> telemetryFor(Predicate<TracingModes> predicate) {
    return predicate.test(modes) ? Optional.of(openTelemetry) : Optional.empty();
  }

  public Optional<Tracer> tracerForHttp() {
    return tracerFor(TracingModes::traceHttp);
  }

  public Optional<Tracer> tracerForApi() {
    return tracerFor(TracingModes::traceApi);
  }

  public Optional<Tracer> tracerForFileSystem() {
    return tracerFor(TracingModes::traceFileSystem);
  }

  public Optional<Tracer> tracerForStore() {
    return tracerFor(TracingModes::traceStore);
  }

  private Optional<Tracer> tracerFor(Predicate<TracingModes> predicate) {
    return predicate.test(modes) ? Optional.of(defaultTracer()) : Optional.empty();
  }

  /**
   * Returned regardless of modes; tracerFor also goes through here, so gated and ungated callers
   * get the same Tracer.
   */
  public Tracer defaultTracer() {
    return this.tracer;
  }
}
