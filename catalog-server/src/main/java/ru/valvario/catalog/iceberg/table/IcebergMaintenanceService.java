/*
 * Runs a background job that drops expired CTE tables in every catalog that names a maintenance
 * principal in its "valvario-maintenance-principal" property. The constructor schedules the
 * no-argument cleanup on one daemon thread with a fixed delay taken from config. Each run lists
 * catalog details, prunes the bad-principal map, then calls the per-catalog cleanup with one
 * shared timestamp. The bad-principal map is read and written only from that scheduler thread. The
 * scheduler is stopped in shutdown when the container tears the service down.
 */
package ru.valvario.catalog.iceberg.table;

import com.google.inject.Inject;

import io.airlift.concurrent.Threads;
import io.airlift.log.Logger;

import jakarta.annotation.PreDestroy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.config.CatalogIcebergConfig;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogDetails;
import ru.valvario.catalog.store.IcebergCatalogStore;

public class IcebergMaintenanceService {
    private static final Logger log = Logger.get(IcebergMaintenanceService.class);

    private final IcebergCatalogStore catalogStore;
    private final PrincipalService principalService;
    private final IcebergTableService tableService;
    private final CurrentTimeSupplier currentTimeSupplier;
    /**
     * A single thread means runs never overlap, and with a fixed delay the next run starts one
     * interval after the previous run finishes.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(Threads.daemonThreadsNamed("iceberg-cte-cleanup"));
    /**
     * Maps a catalog id to the last principal name that failed to authenticate, so the warning is
     * logged once per distinct bad name instead of on every run.
     */
    private final Map<UUID, String> catalogsWithBadMaintenancePrincipals = new HashMap<>();

    @Inject
    public IcebergMaintenanceService(
            IcebergCatalogStore catalogStore,
            PrincipalService principalService,
            IcebergTableService tableService,
            CurrentTimeSupplier currentTimeSupplier,
            CatalogIcebergConfig config
    ) {
        this.catalogStore = catalogStore;
        this.principalService = principalService;
        this.tableService = tableService;
        this.currentTimeSupplier = currentTimeSupplier;

        // The first run also waits one full interval, so with a 5 minute interval nothing is
        // cleaned until 5 minutes after startup; an interval of zero or less makes
        // scheduleWithFixedDelay throw, so construction fails.
        long cleanupInterval = config.getMaintenanceCteMaterializationCleanupInterval().toMillis();
        executor.scheduleWithFixedDelay(this::cleanup, cleanupInterval, cleanupInterval, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts a cleanup that is running and cancels the runs still pending.
        executor.shutdownNow();
    }

    private void cleanup() {
        // Any exception escaping a scheduled task would stop all later runs, so every
        // RuntimeException is caught and logged here.
        try {
            List<IcebergCatalogDetails> catalogs = catalogStore.listDetails();
            cleanupOrphanedBadCleanupPrincipals(catalogs);

            // One timestamp for the whole run gives every catalog the same expiry cutoff.
            long currentTime = currentTimeSupplier.currentTimeMillis();
            for (IcebergCatalogDetails catalog : catalogs) {
                // A failure in one catalog is logged and does not skip the catalogs after it.
                try {
                    cleanup(catalog, currentTime);
                }
                catch (RuntimeException e) {
                    log.error(e, "Maintenance of catalog \"%s\" failed", catalog.catalogName());
                }
            }
        }
        catch (RuntimeException e) {
            log.error(e, "Catalog maintenance run failed");
        }
    }

    private void cleanup(IcebergCatalogDetails catalog, long currentTime) {
        String maintenancePrincipalName = catalog.properties().get("valvario-maintenance-principal");
        // Catalogs without the property get no maintenance and no warning.
        if (maintenancePrincipalName == null) {
            return;
        }

        Optional<AuthenticatedPrincipal> principal = principalService.authenticate(maintenancePrincipalName);
        if (principal.isEmpty()) {
            // put returns the previous name, so a warning is logged on the first failure and again
            // only when the name changes; "svc" failing twice warns once, and switching to "svc2"
            // warns again.
            String oldMaintenancePrincipalName = catalogsWithBadMaintenancePrincipals.put(catalog.catalogId(), maintenancePrincipalName);
            if (!maintenancePrincipalName.equals(oldMaintenancePrincipalName)) {
                log.warn(
                        "Cannot perform catalog \"%s\" maintenance because authentication failed for the maintenance principal \"%s\" (please update the \"%s\" catalog property)",
                        catalog.catalogName(),
                        maintenancePrincipalName,
                        "valvario-maintenance-principal"
                );
            }
            return;
        }
        // A successful login clears the entry, so if the same name fails later it is warned about
        // again.
        catalogsWithBadMaintenancePrincipals.remove(catalog.catalogId());

        tableService.dropExpiredCteTables(principal.get(), catalog, currentTime);
    }

    private void cleanupOrphanedBadCleanupPrincipals(List<IcebergCatalogDetails> catalogs) {
        // Entries for catalogs that no longer exist are dropped, so the map cannot keep growing
        // with deleted catalogs.
        Set<UUID> existingCatalogIds = catalogs.stream().map(IcebergCatalogDetails::catalogId).collect(Collectors.toSet());
        // The keys are copied first because removing from the map while iterating its own key set
        // would throw ConcurrentModificationException.
        Set<UUID> badCatalogIds = new HashSet<>(catalogsWithBadMaintenancePrincipals.keySet());
        for (UUID catalogId : badCatalogIds) {
            if (!existingCatalogIds.contains(catalogId)) {
                catalogsWithBadMaintenancePrincipals.remove(catalogId);
            }
        }
    }
}
