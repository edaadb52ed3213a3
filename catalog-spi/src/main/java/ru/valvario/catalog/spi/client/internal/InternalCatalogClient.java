package ru.valvario.catalog.spi.client.internal;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.AccessTokenCreateRequest;
import ru.valvario.catalog.spi.model.AccessTokenCreateResponse;
import ru.valvario.catalog.spi.model.AccessTokenCreateTemporaryResponse;
import ru.valvario.catalog.spi.model.AccessTokenListResponse;
import ru.valvario.catalog.spi.model.CheckAccessRequest;
import ru.valvario.catalog.spi.model.CheckAccessResponse;
import ru.valvario.catalog.spi.model.ComputeEngineCheckResponse;
import ru.valvario.catalog.spi.model.ComputeEngineCreateRequest;
import ru.valvario.catalog.spi.model.ComputeEngineInfo;
import ru.valvario.catalog.spi.model.ComputeEngineListResponse;
import ru.valvario.catalog.spi.model.ComputeEngineUpdateRequest;
import ru.valvario.catalog.spi.model.EventListenerCreateRequest;
import ru.valvario.catalog.spi.model.EventListenerInfo;
import ru.valvario.catalog.spi.model.EventListenerListResponse;
import ru.valvario.catalog.spi.model.EventListenerUpdateRequest;
import ru.valvario.catalog.spi.model.FileSystemCheckResponse;
import ru.valvario.catalog.spi.model.FileSystemCreateRequest;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.model.FileSystemListResponse;
import ru.valvario.catalog.spi.model.FileSystemUpdateRequest;
import ru.valvario.catalog.spi.model.GrantOwnershipRequest;
import ru.valvario.catalog.spi.model.GrantPrivilegeRequest;
import ru.valvario.catalog.spi.model.GrantRoleRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogCheckResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogCreateRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogUpdateRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseResponse;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListRequest;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListResponse;
import ru.valvario.catalog.spi.model.IcebergNamespaceInfo;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectInfo;
import ru.valvario.catalog.spi.model.IcebergObjectListResponse;
import ru.valvario.catalog.spi.model.IcebergObjectMaintenanceSummary;
import ru.valvario.catalog.spi.model.LabelListResponse;
import ru.valvario.catalog.spi.model.LocaleListResponse;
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
import ru.valvario.catalog.spi.model.ObjectGroupCreateRequest;
import ru.valvario.catalog.spi.model.ObjectGroupInfo;
import ru.valvario.catalog.spi.model.ObjectGroupItemAddRequest;
import ru.valvario.catalog.spi.model.ObjectGroupItemListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupObjectListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupUpdateRequest;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadataListResponse;
import ru.valvario.catalog.spi.model.PrincipalCreateRequest;
import ru.valvario.catalog.spi.model.PrincipalInfo;
import ru.valvario.catalog.spi.model.PrincipalListResponse;
import ru.valvario.catalog.spi.model.PrincipalUpdateRequest;
import ru.valvario.catalog.spi.model.PrivilegeGrantsResponse;
import ru.valvario.catalog.spi.model.PrivilegeTypesResponse;
import ru.valvario.catalog.spi.model.PrivilegedActionsResponse;
import ru.valvario.catalog.spi.model.RevokePrivilegeRequest;
import ru.valvario.catalog.spi.model.RevokeRoleRequest;
import ru.valvario.catalog.spi.model.RoleMembersResponse;
import ru.valvario.catalog.spi.model.SecurablePrivilegeGrantsRequest;
import ru.valvario.catalog.spi.model.SecurableTypesResponse;
import ru.valvario.catalog.spi.model.SecurityProviderCheckResponse;
import ru.valvario.catalog.spi.model.SecurityProviderCreateRequest;
import ru.valvario.catalog.spi.model.SecurityProviderInfo;
import ru.valvario.catalog.spi.model.SecurityProviderListResponse;
import ru.valvario.catalog.spi.model.SecurityProviderUpdateRequest;
import ru.valvario.catalog.spi.model.ServerInfo;
import ru.valvario.catalog.spi.model.UpdateResponse;

/**
 * Клиент для взаимодействия с Каталогом.
 */
public interface InternalCatalogClient {
    /**
     * Выполнить запрос от имени principal.
     */
    InternalCatalogClient runAs(String principal);

    /**
     * Выполнить запрос под указанным токеном доступа.
     */
    InternalCatalogClient runAsBearerToken(String bearerToken);

    /**
     * Возвращает информацию о сервере.
     */
    ServerInfo info();


    /* Принципалы */

    /**
     * Создаёт принципала.
     */
    void createPrincipal(PrincipalCreateRequest request);

    /**
     * Обновляет принципала.
     */
    void updatePrincipal(String principalName, PrincipalUpdateRequest request);

    /**
     * Удаляет принципала.
     */
    void deletePrincipal(String principalName);

    /**
     * Возвращает описание принципала.
     */
    PrincipalInfo getPrincipal(String principalName);

    /**
     * Возвращает список принципалов.
     */
    PrincipalListResponse listPrincipals(Optional<String> principalType,
                                         Optional<Boolean> active,
                                         ResultPage page);


    /* Токены доступа */

    /**
     * Создаёт временный токен доступа для текущего принципала.
     */
    AccessTokenCreateTemporaryResponse createTemporaryAccessToken();

    /**
     * Создаёт временный токен доступа для указанного принципала.
     */
    AccessTokenCreateTemporaryResponse createTemporaryAccessToken(String principal);

    /**
     * Создаёт постоянный токен доступа.
     */
    AccessTokenCreateResponse createAccessToken(AccessTokenCreateRequest request);

    /**
     * Удаляет токен доступа.
     */
    void deleteAccessToken(String tokenId);

    /**
     * Возвращает список токенов доступа.
     */
    AccessTokenListResponse listAccessTokens(Optional<String> principal, ResultPage page);


    /* Роли */

    /**
     * Выдаёт роль принципалу.
     */
    UpdateResponse grantRole(GrantRoleRequest request);

    /**
     * Отбирает роль у принципала.
     */
    UpdateResponse revokeRole(RevokeRoleRequest request);

    /**
     * Возвращает список принципалов, которым выдана роль.
     */
    RoleMembersResponse roleMembers(String role);


    /* Привилегии */

    /**
     * Выдаёт принципалу привилегию.
     */
    UpdateResponse grantPrivilege(GrantPrivilegeRequest request);

    /**
     * Отбирает привилегию у принципала.
     */
    UpdateResponse revokePrivilege(RevokePrivilegeRequest request);

    /**
     * Возвращает привилегии принципала.
     */
    PrivilegeGrantsResponse principalPrivilegeGrants(String principal);

    /**
     * Возвращает привилегии для securable.
     */
    PrivilegeGrantsResponse securablePrivilegeGrants(SecurablePrivilegeGrantsRequest request);

    /**
     * Передаёт право владения.
     */
    UpdateResponse grantOwnership(GrantOwnershipRequest request);


    /* Доступ */

    /**
     * Возвращает список видов securable.
     */
    SecurableTypesResponse securableTypes();

    /**
     * Возвращает список видов привилегий.
     */
    PrivilegeTypesResponse privilegeTypes();

    /**
     * Возвращает список действий.
     */
    PrivilegedActionsResponse privilegedActions();

    /**
     * Проверяет доступ к указанным связанным с объектом ресурсам.
     */
    CheckAccessResponse checkAccess(CheckAccessRequest request);


    /**
     * Создаёт FILE_SYSTEM.
     */
    void createFileSystem(FileSystemCreateRequest request);

    /**
     * Обновляет FILE_SYSTEM.
     */
    void updateFileSystem(String fileSystemName, FileSystemUpdateRequest request);

    /**
     * Удаляет FILE_SYSTEM.
     */
    void deleteFileSystem(String fileSystemName);

    /**
     * Возвращает информацию о FILE_SYSTEM.
     */
    FileSystemInfo getFileSystem(String fileSystemName);

    /**
     * Возвращает список FILE_SYSTEM.
     */
    FileSystemListResponse listFileSystems(ResultPage page);

    /**
     * Проверяет доступ к FILE_SYSTEM.
     */
    FileSystemCheckResponse checkFileSystem(String fileSystemName);


    /**
     * Создаёт ICEBERG_CATALOG.
     */
    void createIcebergCatalog(IcebergCatalogCreateRequest request);

    /**
     * Обновляет ICEBERG_CATALOG.
     */
    void updateIcebergCatalog(String catalogName, IcebergCatalogUpdateRequest request);

    /**
     * Удаляет ICEBERG_CATALOG.
     */
    void deleteIcebergCatalog(String catalogName);

    /**
     * Возвращает информацию о ICEBERG_CATALOG.
     */
    IcebergCatalogInfo getIcebergCatalog(String catalogName);

    /**
     * Возвращает список ICEBERG_CATALOG.
     */
    IcebergCatalogListResponse listIcebergCatalogs(ResultPage page);

    /**
     * Проверяет доступ к ICEBERG_CATALOG.
     */
    IcebergCatalogCheckResponse checkIcebergCatalog(String catalogName);


    /**
     * Возвращает пространство имён.
     */
    IcebergNamespaceInfo getIcebergNamespace(String catalogName, String namespace);

    /**
     * Возвращает список пространств имён.
     */
    IcebergNamespaceListResponse listIcebergNamespaces(Optional<String> catalogName, ResultPage page);


    /**
     * Возвращает информацию об ICEBERG_TABLE или ICEBERG_VIEW.
     */
    IcebergObjectInfo getIcebergObject(String catalogName, String namespace, String objectName);

    /**
     * Возвращает сводку по статусу сопровождения ICEBERG_TABLE или ICEBERG_VIEW.
     */
    IcebergObjectMaintenanceSummary getIcebergObjectMaintenanceSummary(String catalogName, String namespace, String objectName);

    /**
     * Возвращает список ICEBERG_TABLE или ICEBERG_VIEW.
     */
    IcebergObjectListResponse listIcebergObjects(
            Optional<String> catalogName,
            Optional<String> namespace,
            Optional<String> objectType,
            ResultPage page);

    /**
     * Поиск ICEBERG_TABLE или ICEBERG_VIEW в каталоге.
     */
    IcebergObjectListResponse searchIcebergObjects(String search, Optional<String> objectType, ResultPage page);

    /**
     * Поиск MATERIALIZED_VIEW для переиспользования при перезаписи запросов.
     */
    IcebergMaterializedViewForRewriteListResponse listMaterializedViewsForRewrite(String catalogName, IcebergMaterializedViewForRewriteListRequest request);

    /**
     * Возвращает таблицу для переиспользования общих табличных выражений.
     */
    IcebergCteTableForReuseResponse getCteTableForReuse(String catalogName, IcebergCteTableForReuseRequest request);


    /**
     * Запускает сопровождение ICEBERG_TABLE.
     */
    MaintenanceOperationStartResponse startMaintenanceOperation(MaintenanceOperationStartRequest request);

    /**
     * Возвращает информацию о сопровождении ICEBERG_TABLE.
     */
    MaintenanceOperationInfo getMaintenanceOperation(UUID operationId);

    /**
     * Возвращает список операций сопровождения.
     */
    MaintenanceOperationListResponse listMaintenanceOperations(ResultPage page, Optional<Map<String, Object>> filter);

    /**
     * Возвращает список операций сопровождения для ICEBERG_TABLE.
     */
    MaintenanceOperationListResponse listIcebergObjectOperations(String catalogName, String namespace, String objectName, Optional<UUID> ruleId, ResultPage page);

    /**
     * Отменяет выполнение операции сопровождения.
     */
    void cancelMaintenanceOperation(UUID operationId);


    /**
     * Создаёт COMPUTE_ENGINE.
     */
    void createComputeEngine(ComputeEngineCreateRequest request);

    /**
     * Обновляет COMPUTE_ENGINE.
     */
    void updateComputeEngine(String computeEngineName, ComputeEngineUpdateRequest request);

    /**
     * Удаляет COMPUTE_ENGINE.
     */
    void deleteComputeEngine(String computeEngineName);

    /**
     * Проверяет доступ к COMPUTE_ENGINE.
     */
    ComputeEngineCheckResponse checkComputeEngine(String computeEngineName);

    /**
     * Возвращает COMPUTE_ENGINE.
     */
    ComputeEngineInfo getComputeEngine(String computeEngineName);

    /**
     * Возвращает список COMPUTE_ENGINE.
     */
    ComputeEngineListResponse listComputeEngines(ResultPage page);


    /**
     * Создаёт OBJECT_GROUP.
     */
    void createObjectGroup(ObjectGroupCreateRequest request);

    /**
     * Обновляет OBJECT_GROUP.
     */
    void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request);

    /**
     * Удаляет OBJECT_GROUP.
     */
    void deleteObjectGroup(String objectGroupName);

    /**
     * Возвращает информацию об OBJECT_GROUP.
     */
    ObjectGroupInfo getObjectGroup(String objectGroupName);

    /**
     * Возвращает список OBJECT_GROUP.
     */
    ObjectGroupListResponse listObjectGroups(ResultPage page);

    /**
     * Returns a single page of a group's objects. The group is identified by name; itemId is an
     * optional item UUID and objectType an optional type string. An empty Optional means the
     * argument is not set. The response carries a next-page token. CatalogObjectGroupClient feeds
     * that token back through ResultPage and stops when the token is null, so the token must
     * become null once the last page is reached.
     */
    ObjectGroupObjectListResponse listObjectGroupObjects(
            String objectGroupName,
            Optional<UUID> itemId,
            Optional<String> objectType,
            ResultPage page);

    /**
     * Поиск объектов группы.
     */
    ObjectGroupObjectListResponse searchObjectGroupObjects(
            String objectGroupName,
            String search,
            Optional<String> objectType,
            ResultPage page);

    /**
     * Добавляет элемент в OBJECT_GROUP.
     */
    void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request);

    /**
     * Удаляет элемент из OBJECT_GROUP.
     */
    void deleteObjectGroupItem(String objectGroupName, UUID itemId);

    /**
     * Возвращает список элементов OBJECT_GROUP.
     */
    ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page);


    /**
     * Создаёт MAINTENANCE_JOB.
     */
    void createMaintenanceJob(MaintenanceJobCreateRequest request);

    /**
     * Обновляет MAINTENANCE_JOB.
     */
    void updateMaintenanceJob(String jobName, MaintenanceJobUpdateRequest request);

    /**
     * Удаляет MAINTENANCE_JOB.
     */
    void deleteMaintenanceJob(String jobName);

    /**
     * Возвращает информацию об MAINTENANCE_JOB.
     */
    MaintenanceJobInfo getMaintenanceJob(String jobName);

    /**
     * Возвращает список MAINTENANCE_JOB.
     */
    MaintenanceJobListResponse listMaintenanceJobs(ResultPage page, Optional<Map<String, Object>> filter);


    /**
     * Создаёт MAINTENANCE_POLICY.
     */
    void createMaintenancePolicy(MaintenancePolicyCreateRequest request);

    /**
     * Обновляет MAINTENANCE_POLICY.
     */
    void updateMaintenancePolicy(String policyName, MaintenancePolicyUpdateRequest request);

    /**
     * Удаляет MAINTENANCE_POLICY.
     */
    void deleteMaintenancePolicy(String policyName);

    /**
     * Возвращает MAINTENANCE_POLICY.
     */
    MaintenancePolicyInfo getMaintenancePolicy(String policyName);

    /**
     * Возвращает список MAINTENANCE_POLICY.
     */
    MaintenancePolicyListResponse listMaintenancePolicies(ResultPage page);


    /**
     * Проверка правила триггера.
     */
    MaintenanceTriggerConditionValidationResponse validateMaintenanceTriggerCondition(MaintenanceTriggerConditionValidationRequest request);

    /**
     * Тест вычисления правила триггера.
     */
    MaintenanceTriggerTestResponse testMaintenanceTriggerEvaluation(MaintenanceTriggerTestRequest request);


    /**
     * Добавляет MAINTENANCE_POLICY_RULE.
     *
     * @param policyName Имя политики.
     * @param request    Команда на добавление правила.
     */
    void addMaintenancePolicyRule(String policyName, MaintenancePolicyRuleAddRequest request);

    /**
     * Обновляет MAINTENANCE_POLICY_RULE.
     *
     * @param policyName Имя политики.
     * @param ruleId     Идентификатор правила.
     * @param request    Команда на обновление правила.
     */
    void updateMaintenancePolicyRule(String policyName, UUID ruleId, MaintenancePolicyRuleUpdateRequest request);

    /**
     * Удаляет MAINTENANCE_POLICY_RULE.
     *
     * @param policyName Имя политики.
     * @param ruleId     Идентификатор правила.
     */
    void deleteMaintenancePolicyRule(String policyName, UUID ruleId);

    /**
     * Возвращает MAINTENANCE_POLICY_RULE.
     *
     * @param policyName Имя политики.
     * @param ruleId     Идентификатор правила.
     * @return Описание правила.
     */
    MaintenancePolicyRuleInfo getMaintenancePolicyRule(String policyName, UUID ruleId);

    /**
     * Возвращает список MAINTENANCE_POLICY_RULE.
     *
     * @param policyName Имя политики.
     * @param page       Страница результата.
     */
    MaintenancePolicyRuleListResponse listMaintenancePolicyRules(String policyName, ResultPage page);


    /**
     * Возвращает запись журнала вычислений политик.
     *
     * @param logItemId Идентификатор записи журнала.
     */
    MaintenancePolicyEvaluationLogItem getMaintenancePolicyEvaluationLogItem(UUID logItemId);

    /**
     * Возвращает журнал вычислений политики.
     *
     * @param policyName Имя политики.
     * @param ruleId     Идентификатор правила.
     * @param page       Страница результата.
     */
    MaintenancePolicyEvaluationLogResponse listPolicyEvaluationLog(String policyName, Optional<UUID> ruleId, ResultPage page);

    /**
     * Возвращает журнал вычислений политик для ICEBERG_TABLE или ICEBERG_VIEW.
     *
     * @param catalogName Имя каталога.
     * @param namespace Пространство имён.
     * @param objectName Имя ICEBERG_TABLE или ICEBERG_VIEW.
     * @param ruleId Идентификатор правила политики.
     * @param page       Страница результата.
     */
    MaintenancePolicyEvaluationLogResponse listIcebergObjectEvaluationLog(
            String catalogName,
            String namespace,
            String objectName,
            Optional<UUID> ruleId,
            ResultPage page);


    /**
     * Unlike most list methods in this interface, this one takes no ResultPage. The caller cannot
     * request further pages, so the single response is all that is returned.
     */
    LocaleListResponse listLocales();

    /**
     * Labels are requested for one java.util.Locale per call. As with listLocales, there is no
     * ResultPage parameter, so each call returns one unpaged response.
     */
    LabelListResponse listLabels(Locale locale);


    /**
     * Создаёт SECURITY_PROVIDER.
     */
    void createSecurityProvider(SecurityProviderCreateRequest request);

    /**
     * Обновляет SECURITY_PROVIDER.
     */
    UpdateResponse updateSecurityProvider(String providerName, SecurityProviderUpdateRequest request);

    /**
     * Удаляет SECURITY_PROVIDER.
     */
    void deleteSecurityProvider(String providerName);

    /**
     * Проверяет доступ к SECURITY_PROVIDER.
     */
    SecurityProviderCheckResponse checkSecurityProvider(String providerName);

    /**
     * Возвращает SECURITY_PROVIDER.
     */
    SecurityProviderInfo getSecurityProvider(String providerName);

    /**
     * Возвращает список SECURITY_PROVIDER.
     */
    SecurityProviderListResponse listSecurityProviders(ResultPage page);


    /**
     * Возвращает список доступных плагинов.
     */
    PluginMetadataListResponse listPluginsMetadata(PluginCategory category);


    /**
     * Создаёт EVENT_LISTENER.
     */
    void createEventListener(EventListenerCreateRequest request);

    /**
     * Обновляет EVENT_LISTENER.
     */
    UpdateResponse updateEventListener(String eventListenerName, EventListenerUpdateRequest request);

    /**
     * Удаляет EVENT_LISTENER.
     */
    void deleteEventListener(String eventListenerName);

    /**
     * Возвращает EVENT_LISTENER.
     */
    EventListenerInfo getEventListener(String eventListenerName);

    /**
     * Возвращает список EVENT_LISTENER.
     */
    EventListenerListResponse listEventListeners(ResultPage page);
}
