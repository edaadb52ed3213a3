/*
 * Builds catalog clients that run inside the server process, one stack per caller. Each call binds
 * an authentication context to an embedded client that holds the injected services. That client is
 * wrapped in a JMX stats client, and then in a tracing client when a tracer is available. Services
 * and stats objects are injected once and handed to every client the factory creates; only the
 * authentication context differs between calls. The tracer is looked up once in the constructor,
 * so whether tracing is applied stays fixed for the life of the factory.
 */
package ru.valvario.catalog.api;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.opentelemetry.api.trace.Tracer;

import java.util.Optional;

import ru.valvario.catalog.core.computeengine.ComputeEngineService;
import ru.valvario.catalog.core.eventlistener.EventListenerService;
import ru.valvario.catalog.core.filesystem.FileSystemService;
import ru.valvario.catalog.core.i18n.InternationalizationService;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationService;
import ru.valvario.catalog.core.maintenance.MaintenancePolicyService;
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

/**
 * Holds only final references set at construction, so one instance can serve concurrent create
 * calls without any per-call state of its own.
 */
public class EmbeddedInternalCatalogClientFactory {

    private final ServerVersion serverVersion;
    private final ServerInitializationInfo serverInitializationInfo;
    private final PrincipalService principalService;
    private final PrivilegeService privilegeService;
    private final FileSystemService fileSystemService;
    private final IcebergCatalogService icebergCatalogService;
    private final IcebergNamespaceService icebergNamespaceService;
    private final IcebergTableService icebergTableService;
    private final MaintenancePolicyService maintenancePolicyService;
    private final MaintenanceOperationService maintenanceOperationsService;
    private final ComputeEngineService computeEngineService;
    private final ObjectGroupService objectGroupService;
    private final InternationalizationService internationalizationService;
    private final SecurityProviderService securityProviderService;
    private final EventListenerService eventListenerService;
    private final CatalogPluginRegistry pluginRegistry;
    private final ApiStats apiStats;
    private final IcebergApiStats icebergApiStats;
    /**
     * Empty means no tracing layer is added, and callers get the JMX client directly.
     */
    private final Optional<Tracer> tracer;

    /**
     * Every dependency is checked with requireNonNull, so a missing binding fails with a
     * NullPointerException when the factory is constructed rather than later on a client call.
     */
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
            MaintenancePolicyService maintenancePolicyService,
            ComputeEngineService computeEngineService,
            ObjectGroupService objectGroupService,
            InternationalizationService internationalizationService,
            SecurityProviderService securityProviderService,
            EventListenerService eventListenerService,
            CatalogPluginRegistry pluginRegistry,
            ApiStats apiStats,
            IcebergApiStats icebergApiStats,
            TracingProvider tracingProvider) {
        this.serverVersion = requireNonNull(serverVersion, "serverVersion");
        this.serverInitializationInfo = requireNonNull(serverInitializationInfo, "serverInitializationInfo");
        this.principalService = requireNonNull(principalService, "principalService");
        this.privilegeService = requireNonNull(privilegeService, "privilegeService");
        this.fileSystemService = requireNonNull(fileSystemService, "fileSystemService");
        this.icebergCatalogService = requireNonNull(icebergCatalogService, "icebergCatalogService");
        this.icebergNamespaceService = requireNonNull(icebergNamespaceService, "icebergNamespaceService");
        this.icebergTableService = requireNonNull(icebergTableService, "icebergTableService");
        this.maintenanceOperationsService = requireNonNull(maintenanceOperationsService, "maintenanceOperationsService");
        this.maintenancePolicyService = requireNonNull(maintenancePolicyService, "maintenancePolicyService");
        this.computeEngineService = requireNonNull(computeEngineService, "computeEngineService");
        this.objectGroupService = requireNonNull(objectGroupService, "objectGroupService");
        this.internationalizationService = requireNonNull(internationalizationService, "internationalizationService");
        this.securityProviderService = requireNonNull(securityProviderService, "securityPluginService");
        this.eventListenerService = requireNonNull(eventListenerService, "eventListenerService");
        this.pluginRegistry = requireNonNull(pluginRegistry, "pluginManager");
        this.apiStats = requireNonNull(apiStats, "apiStats");
        this.icebergApiStats = requireNonNull(icebergApiStats, "icebergApiStats");
        // The provider is checked here because it is not stored; only the tracer it returns is
        // kept, and tracerForApi is called exactly once per factory.
        requireNonNull(tracingProvider, "tracingProvider");
        this.tracer = tracingProvider.tracerForApi();
    }

    /**
     * Builds a fresh stack on each call: the embedded client, then the JMX wrapper, then tracing
     * as the outermost layer when a tracer is present.
     */
    public InternalCatalogClient createClient(AuthenticationContext authenticationContext) {
        JmxEmbeddedInternalCatalogClient jmxClient = createJmxClient(authenticationContext);

        // When the tracer is present, the caller receives the tracing wrapper rather than the JMX
        // client, so the declared interface type is all a caller should rely on.
        if (tracer.isPresent()) {
            return new TracingEmbeddedInternalCatalogClient(jmxClient, tracer.get());
        }

        return jmxClient;
    }

    /**
     * The body is identical to createClient; only the declared return type differs, exposing the
     * same stack through the Iceberg client interface.
     */
    public InternalIcebergCatalogClient createIcebergClient(AuthenticationContext authenticationContext) {
        JmxEmbeddedInternalCatalogClient jmxClient = createJmxClient(authenticationContext);

        if (tracer.isPresent()) {
            return new TracingEmbeddedInternalCatalogClient(jmxClient, tracer.get());
        }

        return jmxClient;
    }

    /**
     * Returns the stack without the tracing layer, whatever tracer was configured, so tests can
     * reach the stats wrapper directly.
     */
    @VisibleForTesting
    public JmxEmbeddedInternalCatalogClient createJmxClient(AuthenticationContext authenticationContext) {
        // The same apiStats and icebergApiStats instances go into every client this factory
        // builds, rather than a new set per client.
        return new JmxEmbeddedInternalCatalogClient(
                createEmbeddedClient(authenticationContext),
                apiStats,
                icebergApiStats
        );
    }

    /**
     * Returns the bare client with neither stats nor tracing, bound to the given authentication
     * context.
     */
    @VisibleForTesting
    public EmbeddedInternalCatalogClient createEmbeddedClient(AuthenticationContext authenticationContext) {
        // Arguments follow the EmbeddedInternalCatalogClient constructor's order, not this
        // factory's own. For example, the object group service comes before the maintenance
        // services here, and the policy service comes before the operation service, the reverse of
        // this factory's constructor parameters.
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
                maintenancePolicyService,
                maintenanceOperationsService,
                computeEngineService,
                internationalizationService,
                securityProviderService,
                eventListenerService,
                pluginRegistry
        );
    }
}
