/*
 * Writes the starting per-rule state rows for every item of an object group.
 * ObjectGroupItemProcessor walks the group and calls back once per catalog, per namespace or per
 * batch of object ids. Each callback forwards to the matching baseline method of the state store,
 * passing the same rule, object types, timestamp and pending state update id.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.store.MaintenanceRuleStateStore;
import ru.valvario.catalog.store.ObjectGroupStore;

final class MaintenanceRuleBaselineStateInitializer {
    private final ObjectGroupItemProcessor objectGroupItemProcessor;
    private final MaintenanceRuleStateStore stateStore;
    private final CurrentTimeSupplier currentTimeSupplier;

    MaintenanceRuleBaselineStateInitializer(ObjectGroupStore objectGroupStore,
            MaintenanceRuleStateStore stateStore,
            CurrentTimeSupplier currentTimeSupplier) {
        this.objectGroupItemProcessor = new ObjectGroupItemProcessor(objectGroupStore);
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore is null");
        this.currentTimeSupplier = Objects.requireNonNull(currentTimeSupplier, "currentTimeSupplier is null");
    }

    void initializeBaseline(UUID ruleId,
            UUID objectGroupId,
            Set<ValvaRioIcebergObjectType> supportedObjectTypes,
            UUID pendingStateUpdateId) {
        // Read once before the walk, so every row written in one call gets the same timestamp even
        // if walking the group takes a long time.
        var currentTime = currentTimeSupplier.currentTimeMillis();
        objectGroupItemProcessor.processItems(objectGroupId, 100, new ObjectGroupItemProcessor.ItemCallback() {
            @Override
            public void onCatalog(UUID catalogId) {
                stateStore.initializeBaselineForCatalog(
                        ruleId,
                        catalogId,
                        supportedObjectTypes,
                        currentTime,
                        pendingStateUpdateId);
            }

            @Override
            public void onNamespace(UUID namespaceId) {
                stateStore.initializeBaselineForNamespace(
                        ruleId,
                        namespaceId,
                        supportedObjectTypes,
                        currentTime,
                        pendingStateUpdateId);
            }

            @Override
            public void onObjects(Set<UUID> objectIds) {
                // Only the object-batch path takes the update id as an Optional, built with
                // Optional.of, so a null pendingStateUpdateId throws a NullPointerException here
                // instead of reaching the store.
                stateStore.initializeBaselineForObjects(ruleId,
                        objectIds,
                        supportedObjectTypes,
                        currentTime,
                        Optional.of(pendingStateUpdateId));
            }
        });
    }
}
