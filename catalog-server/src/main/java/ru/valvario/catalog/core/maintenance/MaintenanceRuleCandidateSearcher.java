/*
 * Finds the objects in a policy's object group that may need maintenance, rule by rule, and hands
 * them to the caller as paged iterators. The group is looked up first, and the policy's principal
 * must be allowed to list its objects. Then each catalog, namespace or object batch the group
 * yields is searched in the rule state store once per rule, with candidates tested against the
 * principal's object-list predicate. The consumer gets one iterator per rule per group item and
 * decides how far to read it.
 */
package ru.valvario.catalog.core.maintenance;

import io.airlift.log.Logger;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.ResultPageIterator;
import ru.valvario.catalog.core.objectgroup.ObjectGroupDetails;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerObjectPredicate;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogAuthorizationException;
import ru.valvario.catalog.spi.model.MaintenanceTriggerGuard;
import ru.valvario.catalog.store.MaintenanceRuleStateStore;
import ru.valvario.catalog.store.ObjectGroupStore;

final class MaintenanceRuleCandidateSearcher {
    private static final Logger log = Logger.get(MaintenancePolicyService.class);
    private static final int CANDIDATE_QUERY_PAGE_SIZE = 100;
    private final ObjectGroupStore objectGroupStore;
    private final ObjectGroupItemProcessor objectGroupItemProcessor;
    private final MaintenanceRuleStateStore stateStore;
    private final Authorizer authorizer;
    private final CurrentTimeSupplier currentTimeSupplier;

    MaintenanceRuleCandidateSearcher(ObjectGroupStore objectGroupStore,
            MaintenanceRuleStateStore stateStore,
            Authorizer authorizer,
            CurrentTimeSupplier currentTimeSupplier) {
        this.objectGroupStore = Objects.requireNonNull(objectGroupStore, "objectGroupStore is null");
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore is null");
        this.authorizer = Objects.requireNonNull(authorizer, "authorizer is null");
        this.currentTimeSupplier = Objects.requireNonNull(currentTimeSupplier, "currentTimeSupplier is null");
        this.objectGroupItemProcessor = new ObjectGroupItemProcessor(objectGroupStore);
    }

    void forEachCandidateIterator(String policyName,
            UUID objectGroupId,
            Collection<RuleSearchInfo> rules,
            AuthenticatedPrincipal policyPrincipal,
            Consumer<ResultPageIterator<MaintenanceRuleCandidateObject>> iteratorConsumer) {
        ObjectGroupDetails objectGroupDetails = objectGroupStore.details(objectGroupId).orElse(null);
        // A missing group or a denied listing ends the search quietly with a debug log, so the
        // consumer is never called and no error reaches the caller.
        if (objectGroupDetails == null) {
            log.debug("Object group %s not found for policy \"%s\"", objectGroupId, policyName);
            return;
        }
        try {
            authorizer.authorizeObjectGroupListObjects(policyPrincipal, objectGroupDetails.toSecurable());
        } catch (CatalogAuthorizationException ex) {
            log.debug("Failed to authorize principal \"%s\" to list object group objects for policy \"%s\"",
                    policyPrincipal.name(),
                    policyName);
            return;
        }
        // Built once and shared by all rules and items, so every candidate is checked against the
        // same principal.
        var authorizerPredicate = authorizer.authorizeObjectList(policyPrincipal);
        objectGroupItemProcessor.processItems(objectGroupDetails, 100, new ObjectGroupItemProcessor.ItemCallback() {
            @Override
            public void onCatalog(UUID catalogId) {
                // Each callback only fixes the scope of the store query by capturing the catalog,
                // namespace or object ids; the rule loop and the paging are shared in
                // forEachRuleCandidates.
                forEachRuleCandidates(authorizerPredicate, rules, (searchParams, page) -> stateStore.findCandidatesForCatalog(searchParams, catalogId, page),
                        iteratorConsumer);
            }

            @Override
            public void onNamespace(UUID namespaceId) {
                forEachRuleCandidates(authorizerPredicate, rules,
                        (searchParams, page) -> stateStore.findCandidatesForNamespace(searchParams, namespaceId, page),
                        iteratorConsumer);
            }

            @Override
            public void onObjects(Set<UUID> objectIds) {
                forEachRuleCandidates(authorizerPredicate, rules,
                        (searchParams, page) -> stateStore.findCandidatesForObjects(searchParams, objectIds, page),
                        iteratorConsumer);
            }
        });
    }

    /**
     * Rules run in the collection's iteration order, and each rule's iterator is handed over
     * before the next rule's search params are built.
     */
    private void forEachRuleCandidates(AuthorizerObjectPredicate authorizerPredicate,
            Collection<RuleSearchInfo> rules,
            BiFunction<MaintenanceRuleStateStore.CandidatesSearchParams, ResultPage, PageData<MaintenanceRuleCandidateObject>> pageSupplier,
            Consumer<ResultPageIterator<MaintenanceRuleCandidateObject>> iteratorConsumer) {
        for (var rule : rules) {
            // The time stored in these params is read once per rule and reused for every page that
            // rule's iterator fetches. The filter passed to the store rebuilds each candidate's
            // securable and tests it against the principal's predicate.
            var searchParams = new MaintenanceRuleStateStore.CandidatesSearchParams(
                    rule.policyId(),
                    rule.ruleId,
                    rule.guard,
                    rule.supportedObjectTypes,
                    currentTimeSupplier.currentTimeMillis(),
                    candidate -> authorizerPredicate.test(candidate.toSecurable()));

            // Each page request calls pageSupplier with this rule's fixed search params and the
            // page handed in by the iterator, with CANDIDATE_QUERY_PAGE_SIZE as the size given to
            // the iterator.
            var iterator = new ResultPageIterator<MaintenanceRuleCandidateObject>(page -> pageSupplier.apply(searchParams, page),
                    CANDIDATE_QUERY_PAGE_SIZE);

            iteratorConsumer.accept(iterator);
        }
    }

    /**
     * Holds what a search needs from one rule: its ids, its trigger guard and the object types to
     * consider.
     */
    record RuleSearchInfo(UUID policyId, UUID ruleId,
                          MaintenanceTriggerGuard guard,
                          Set<ValvaRioIcebergObjectType> supportedObjectTypes) {}
}
