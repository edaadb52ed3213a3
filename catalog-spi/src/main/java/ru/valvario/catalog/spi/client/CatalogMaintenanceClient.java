/*
 * Maintenance API over the shared internal client, covering one-off operations, jobs, policies and
 * their rules, trigger checks, evaluation logs and per-object summaries. Apart from the listAll
 * helpers, each method forwards to one delegate call; overloads without a filter or rule id fill
 * in Optional.empty() first. listAllOperations, listAllJobs and listAllPolicies drain paged
 * listings by following next-page tokens until null, always unfiltered and without a page size.
 * Policy rules, evaluation logs and per-object operations are exposed only page by page.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.IcebergObjectMaintenanceSummary;
import ru.valvario.catalog.spi.model.MaintenanceJobCreateRequest;
import ru.valvario.catalog.spi.model.MaintenanceJobInfo;
import ru.valvario.catalog.spi.model.MaintenanceJobListResponse;
import ru.valvario.catalog.spi.model.MaintenanceJobUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationInfo;
import ru.valvario.catalog.spi.model.MaintenanceOperationListResponse;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyCreateRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyEvaluationLogItem;
import ru.valvario.catalog.spi.model.MaintenancePolicyEvaluationLogResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyInfo;
import ru.valvario.catalog.spi.model.MaintenancePolicyListResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleAddRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleInfo;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleListResponse;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerConditionValidationRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerConditionValidationResponse;
import ru.valvario.catalog.spi.model.MaintenanceTriggerTestRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerTestResponse;

public class CatalogMaintenanceClient {
    private final InternalCatalogClient delegate;

    public CatalogMaintenanceClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    public MaintenanceOperationStartResponse startOperation(MaintenanceOperationStartRequest request) {
        return delegate.startMaintenanceOperation(request);
    }

    /**
     * Cancel and get address an operation by its UUID, and both go straight to the delegate.
     */
    public void cancelOperation(UUID operationId) { delegate.cancelMaintenanceOperation(operationId); }

    public MaintenanceOperationInfo getOperation(UUID operationId) { return delegate.getMaintenanceOperation(operationId); }

    /**
     * listAllOperations calls this overload, so the full drain never applies a filter.
     */
    public MaintenanceOperationListResponse listOperations(ResultPage page) {
        return listOperations(page, Optional.empty());
    }

    /**
     * The filter is an untyped key-value map; this class neither checks nor alters its keys or
     * values before forwarding.
     */
    public MaintenanceOperationListResponse listOperations(ResultPage page,
                                                           Optional<Map<String, Object>> filter) {
        return delegate.listMaintenanceOperations(page, filter);
    }

    /**
     * Follows next-page tokens from a null start until a response has none. For example, pages of
     * 10, 10 and 4 operations give 24 items in page order after three calls.
     */
    public List<MaintenanceOperationInfo> listAllOperations() {
        var res = new ArrayList<MaintenanceOperationInfo>();

        String nextPageToken = null;

        do {
            // The one-argument overload is used, so every page is requested with an empty filter.
            var response = listOperations(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    public void createJob(MaintenanceJobCreateRequest request) {
        delegate.createMaintenanceJob(request);
    }

    public void updateJob(String jobName, MaintenanceJobUpdateRequest request) {
        delegate.updateMaintenanceJob(jobName, request);
    }

    public void deleteJob(String jobName) {
        delegate.deleteMaintenanceJob(jobName);
    }

    public MaintenanceJobInfo getJob(String jobName) {
        return delegate.getMaintenanceJob(jobName);
    }

    /**
     * This is the same unfiltered shortcut as for operations, and listAllJobs depends on it.
     */
    public MaintenanceJobListResponse listJobs(ResultPage page) {
        return listJobs(page, Optional.empty());
    }

    public MaintenanceJobListResponse listJobs(ResultPage page,
                                               Optional<Map<String, Object>> filter) {
        return delegate.listMaintenanceJobs(page, filter);
    }

    /**
     * Drains jobs the same way as listAllOperations: a null token first, then each response's
     * token, stopping on null.
     */
    public List<MaintenanceJobInfo> listAllJobs() {
        var res = new ArrayList<MaintenanceJobInfo>();

        String nextPageToken = null;

        do {
            var response = listJobs(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    public void createPolicy(MaintenancePolicyCreateRequest request) {
        delegate.createMaintenancePolicy(request);
    }

    public void updatePolicy(String policyName, MaintenancePolicyUpdateRequest request) {
        delegate.updateMaintenancePolicy(policyName, request);
    }

    public void deletePolicy(String policyName) {
        delegate.deleteMaintenancePolicy(policyName);
    }

    public MaintenancePolicyInfo getPolicy(String policyName) {
        return delegate.getMaintenancePolicy(policyName);
    }

    /**
     * Unlike operations and jobs, policy listing takes no filter argument, neither here nor in the
     * delegate call.
     */
    public MaintenancePolicyListResponse listPolicies(ResultPage page) {
        return delegate.listMaintenancePolicies(page);
    }

    /**
     * Collects every policy page in order, stopping once the response's next-page token is null.
     */
    public List<MaintenancePolicyInfo> listAllPolicies() {
        var res = new ArrayList<MaintenancePolicyInfo>();

        String nextPageToken = null;

        do {
            var response = listPolicies(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    /**
     * Validation and trigger tests pass the request through and return the delegate's response
     * without reading it.
     */
    public MaintenanceTriggerConditionValidationResponse validateTriggerCondition(MaintenanceTriggerConditionValidationRequest request) {
        return delegate.validateMaintenanceTriggerCondition(request);
    }

    public MaintenanceTriggerTestResponse testTriggerEvaluation(MaintenanceTriggerTestRequest request) {
        return delegate.testMaintenanceTriggerEvaluation(request);
    }

    /**
     * A rule is addressed by its owning policy name plus the rule UUID; adding one takes only the
     * policy name, and the rule content travels in the request.
     */
    public void addPolicyRule(String policyName, MaintenancePolicyRuleAddRequest request) {
        delegate.addMaintenancePolicyRule(policyName, request);
    }

    public void updatePolicyRule(String policyName, UUID policyRuleId, MaintenancePolicyRuleUpdateRequest request) {
        delegate.updateMaintenancePolicyRule(policyName, policyRuleId, request);
    }

    public void deletePolicyRule(String policyName, UUID policyRuleId) {
        delegate.deleteMaintenancePolicyRule(policyName, policyRuleId);
    }

    public MaintenancePolicyRuleInfo getPolicyRule(String policyName, UUID policyRuleId) {
        return delegate.getMaintenancePolicyRule(policyName, policyRuleId);
    }

    /**
     * Rules are available only as paged listings; this class has no drain helper for them.
     */
    public MaintenancePolicyRuleListResponse listPolicyRules(String policyName, ResultPage page) {
        return delegate.listMaintenancePolicyRules(policyName, page);
    }

    /**
     * Passes Optional.empty() as the rule id; the overload below forwards a caller-supplied rule
     * id to the same delegate call.
     */
    public MaintenancePolicyEvaluationLogResponse listPolicyEvaluationLog(String policyName, ResultPage page) {
        return listPolicyEvaluationLog(policyName, Optional.empty(), page);
    }

    public MaintenancePolicyEvaluationLogResponse listPolicyEvaluationLog(String policyName,
                                                                          Optional<UUID> ruleId,
                                                                          ResultPage page) {
        return delegate.listPolicyEvaluationLog(policyName, ruleId, page);
    }

    /**
     * The object is named by its catalog, namespace and object name, and this shortcut sends an
     * empty rule id.
     */
    public MaintenancePolicyEvaluationLogResponse listIcebergObjectEvaluationLog(String catalogName,
                                                                                 String namespaceName,
                                                                                 String objectName,
                                                                                 ResultPage page) {
        return listIcebergObjectEvaluationLog(catalogName, namespaceName, objectName, Optional.empty(), page);
    }

    public MaintenancePolicyEvaluationLogResponse listIcebergObjectEvaluationLog(String catalogName,
                                                                                 String namespaceName,
                                                                                 String objectName,
                                                                                 Optional<UUID> ruleId,
                                                                                 ResultPage page) {
        return delegate.listIcebergObjectEvaluationLog(catalogName, namespaceName, objectName, ruleId, page);
    }

    /**
     * Returns the same response type as listOperations, limited by the object triple; this
     * shortcut sends an empty rule id.
     */
    public MaintenanceOperationListResponse listIcebergObjectOperations(String catalogName,
                                                                        String namespaceName,
                                                                        String objectName,
                                                                        ResultPage page) {
        return listIcebergObjectOperations(catalogName, namespaceName, objectName, Optional.empty(), page);
    }

    /**
     * ruleId and page reach the delegate unchanged, together with the object triple.
     */
    public MaintenanceOperationListResponse listIcebergObjectOperations(String catalogName,
                                                                        String namespaceName,
                                                                        String objectName,
                                                                        Optional<UUID> ruleId,
                                                                        ResultPage page) {
        return delegate.listIcebergObjectOperations(catalogName, namespaceName, objectName, ruleId, page);
    }

    /**
     * Fetches one evaluation by its UUID alone, without a policy or object name.
     */
    public MaintenancePolicyEvaluationLogItem getEvaluationLogItem(UUID evaluationId) {
        return delegate.getMaintenancePolicyEvaluationLogItem(evaluationId);
    }

    /**
     * The summary is addressed by the same catalog, namespace and object triple as the per-object
     * log and operation listings.
     */
    public IcebergObjectMaintenanceSummary getObjectMaintenanceSummary(String catalogName,
                                                                       String namespaceName,
                                                                       String objectName) {
        return delegate.getIcebergObjectMaintenanceSummary(catalogName, namespaceName, objectName);
    }
}
