/*
 * Builds per-caller catalog clients that run directly on the server's in-process services, binding
 * each client to one AuthenticationContext. A client is assembled in layers: createEmbeddedClient
 * passes the context and the injected services to EmbeddedInternalCatalogClient, and
 * createJmxClient wraps that with the shared ApiStats and IcebergApiStats. createClient or
 * createIcebergClient then adds a TracingEmbeddedInternalCatalogClient on top, but only when the
 * tracing provider supplied a tracer. The services, stats and tracer are captured once at
 * injection and reused for every client, so the clients differ only in their context.
 */
package ru.valvario.catalog.api;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.opentelemetry.api.trace.Tracer;

import java.util.Optional;

import ru.valvario.catalog.core.computeengine.ComputeEngineService;
import ru.valvario.catalog.core.filesystem.FileSystemService;
import ru.valvario.catalog.core.i18n.InternationalizationService;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationService;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.authorization.PrivilegeService;
import ru.valvario.catalog.core.security.provider.SecurityProviderService;
import ru.valvario.catalog.iceberg.InternalIcebergCatalogClient;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceService;
import ru.valvario.catalog.iceberg.table.IcebergTableService;
import ru.valvario.catalog.plugin.CatalogPluginRegistry;
import ru.valvario.catalog.server.ServerInitializationInfo;
import ru.valvario.catalog.server.ServerVersion;
import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.tracing.TracingProvider;

import static java.util.Objects.requireNonNull;

public class EmbeddedInternalCatalogClientFactory
{
    private final ServerVersion serverVersion;
    private final ServerInitializationInfo serverInitializationInfo;
    private final PrincipalService principalService;
    private final PrivilegeService privilegeService;
    private final FileSystemService fileSystemService;
    private final IcebergCatalogService icebergCatalogService;
    private final IcebergNamespaceService icebergNamespaceService;
    private final IcebergTableService icebergTableService;
    private final MaintenanceOperationService maintenanceOperationsService;
    private final ComputeEngineService computeEngineService;
    private final ObjectGroupService objectGroupService;
    private final InternationalizationService internationalizationService;
    private final SecurityProviderService securityProviderService;
    private final CatalogPluginRegistry pluginRegistry;
    /**
     * Shared with every JMX wrapper this factory builds, so the counters add up across all clients
     * and authentication contexts.
     */
    private final ApiStats apiStats;
    private final IcebergApiStats icebergApiStats;
    /**
     * Resolved once in the constructor. An empty value means clients are returned without the
     * tracing layer.
     */
    private final Optional<Tracer> tracer;

    @Inject
    public EmbeddedInternalCatalogClientFactory(
            ServerVersion serverVersion,
            ServerInitializationInfo serverInitializationInfo,
            PrincipalService principalService,
            PrivilegeService privilegeService,
            FileSystemService fileSystemService,
            IcebergCatalogService icebergCatalogService,
            IcebergNamespaceService icebergNamespaceService,
            IcebergTableService icebergTableService,
            MaintenanceOperationService maintenanceOperationsService,
            ComputeEngineService computeEngineService,
            ObjectGroupService objectGroupService,
            InternationalizationService internationalizationService,
            SecurityProviderService securityProviderService,
            CatalogPluginRegistry pluginRegistry,
            ApiStats apiStats,
            IcebergApiStats icebergApiStats,
            TracingProvider tracingProvider)
    {
        // Each dependency is checked here, so a missing binding fails when the factory is built
        // rather than later inside a client call.
        this.serverVersion = requireNonNull(serverVersion, "serverVersion");
        this.serverInitializationInfo = requireNonNull(serverInitializationInfo, "serverInitializationInfo");
        this.principalService = requireNonNull(principalService, "principalService");
        this.privilegeService = requireNonNull(privilegeService, "privilegeService");
        this.fileSystemService = requireNonNull(fileSystemService, "fileSystemService");
        this.icebergCatalogService = requireNonNull(icebergCatalogService, "icebergCatalogService");
        this.icebergNamespaceService = requireNonNull(icebergNamespaceService, "icebergNamespaceService");
        this.icebergTableService = requireNonNull(icebergTableService, "icebergTableService");
        this.maintenanceOperationsService = requireNonNull(maintenanceOperationsService, "maintenanceOperationsService");
        this.computeEngineService = requireNonNull(computeEngineService, "computeEngineService");
        this.objectGroupService = requireNonNull(objectGroupService, "objectGroupService");
        this.internationalizationService = requireNonNull(internationalizationService, "internationalizationService");
        this.securityProviderService = requireNonNull(securityProviderService, "securityPluginService");
        this.pluginRegistry = requireNonNull(pluginRegistry, "pluginManager");
        this.apiStats = requireNonNull(apiStats, "apiStats");
        this.icebergApiStats = requireNonNull(icebergApiStats, "icebergApiStats");
        // Only the tracer is kept, not the provider, so whether tracing is on is fixed for the
        // lifetime of this factory.
        this.tracer = requireNonNull(tracingProvider, "tracingProvider").tracerForApi();
    }

    /**
     * Each call builds a new chain of three objects, or two without tracing. The tracing wrapper
     * receives the JMX client, so it is the outermost layer the caller talks to.
     */
    public InternalCatalogClient createClient(AuthenticationContext authenticationContext)
    {
        JmxEmbeddedInternalCatalogClient embeddedClient = createJmxClient(authenticationContext);
        return tracer.isPresent() ? new TracingEmbeddedInternalCatalogClient(embeddedClient, tracer.get()) : embeddedClient;
    }

    /**
     * Builds the same chain as createClient but returns it under the Iceberg client interface. The
     * JMX and tracing wrappers therefore implement both interfaces, and both kinds of client
     * record into the same shared stats.
     */
    public InternalIcebergCatalogClient createIcebergClient(AuthenticationContext authenticationContext)
    {
        JmxEmbeddedInternalCatalogClient embeddedClient = createJmxClient(authenticationContext);
        return tracer.isPresent() ? new TracingEmbeddedInternalCatalogClient(embeddedClient, tracer.get()) : embeddedClient;
    }

    /**
     * Public for tests that need the JMX layer without tracing. Test calls still record into the
     * shared stats objects, so they show up in the same counters.
     */
    @VisibleForTesting
    public JmxEmbeddedInternalCatalogClient createJmxClient(AuthenticationContext authenticationContext)
    {
        return new JmxEmbeddedInternalCatalogClient(createEmbeddedClient(authenticationContext), apiStats, icebergApiStats);
    }

    /**
     * Gives a bare client with no stats and no tracing.
     */
    @VisibleForTesting
    public EmbeddedInternalCatalogClient createEmbeddedClient(AuthenticationContext authenticationContext)
    {
        // The arguments are positional, and their order differs from the field order in this
        // class: object groups come before maintenance operations. This list must follow the
        // client constructor's parameter order, not this class's fields.
        return new EmbeddedInternalCatalogClient(
                authenticationContext,
                serverVersion,
                serverInitializationInfo,
                principalService,
                privilegeService,
                fileSystemService,
                icebergCatalogService,
                icebergNamespaceService,
                icebergTableService,
                objectGroupService,
                maintenanceOperationsService,
                computeEngineService,
                internationalizationService,
                securityProviderService,
                pluginRegistry);
    }
}
