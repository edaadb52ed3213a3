-- Catalog store schema for SQLite. Ids are UUID strings, times are epoch milliseconds, flags are
-- 0/1 and property maps are JSON text. Foreign keys are enforced by the connection
-- (foreign_keys=true). owner_id columns carry no foreign key, except where a row needs its owner
-- (maintenance jobs and policies).

CREATE TABLE metastore_security_provider (
    provider_id TEXT NOT NULL PRIMARY KEY,
    provider_name TEXT NOT NULL UNIQUE,
    provider_type TEXT NOT NULL,
    description TEXT,
    properties TEXT,
    owner_id TEXT,
    sync_users_as_principal_id TEXT REFERENCES metastore_principal (principal_id)
);

CREATE TABLE metastore_principal (
    principal_id TEXT NOT NULL PRIMARY KEY,
    principal_name TEXT NOT NULL UNIQUE,
    principal_type SMALLINT NOT NULL,
    hashed_password TEXT,
    active SMALLINT NOT NULL,
    identified_with TEXT REFERENCES metastore_security_provider (provider_id),
    properties TEXT,
    owner_id TEXT
);

CREATE TABLE metastore_role_grant (
    principal_id TEXT NOT NULL REFERENCES metastore_principal (principal_id) ON DELETE CASCADE,
    role_id TEXT NOT NULL REFERENCES metastore_principal (principal_id) ON DELETE CASCADE,
    PRIMARY KEY (principal_id, role_id)
);

CREATE TABLE metastore_access_token (
    access_token_id TEXT NOT NULL PRIMARY KEY,
    hashed_access_token TEXT NOT NULL,
    principal_id TEXT NOT NULL REFERENCES metastore_principal (principal_id) ON DELETE CASCADE,
    description TEXT
);

CREATE TABLE metastore_file_system (
    file_system_id TEXT NOT NULL PRIMARY KEY,
    file_system_name TEXT NOT NULL UNIQUE,
    file_system_type TEXT NOT NULL,
    owner_id TEXT,
    description TEXT,
    properties TEXT
);

CREATE TABLE metastore_compute_engine (
    engine_id TEXT NOT NULL PRIMARY KEY,
    engine_name TEXT NOT NULL UNIQUE,
    engine_type INTEGER NOT NULL,
    description TEXT,
    properties TEXT,
    owner_id TEXT
);

CREATE TABLE metastore_event_listener (
    listener_id TEXT NOT NULL PRIMARY KEY,
    listener_name TEXT NOT NULL UNIQUE,
    listener_type TEXT NOT NULL,
    description TEXT,
    properties TEXT,
    owner_id TEXT
);

CREATE TABLE metastore_catalog (
    catalog_id TEXT NOT NULL PRIMARY KEY,
    catalog_name TEXT NOT NULL UNIQUE,
    owner_id TEXT,
    description TEXT,
    file_system_id TEXT NOT NULL REFERENCES metastore_file_system (file_system_id),
    file_system_location TEXT,
    properties TEXT
);

CREATE TABLE metastore_iceberg_namespace (
    namespace_id TEXT NOT NULL PRIMARY KEY,
    namespace_name TEXT NOT NULL,
    catalog_id TEXT NOT NULL REFERENCES metastore_catalog (catalog_id),
    owner_id TEXT,
    properties TEXT,
    UNIQUE (catalog_id, namespace_name)
);

-- Tables, views and materialized views (table_type TABLE with mv = 1). One name per namespace,
-- whatever the type. commit_count and bytes_added grow with every commit.
CREATE TABLE metastore_iceberg_table (
    table_id TEXT NOT NULL PRIMARY KEY,
    table_name TEXT NOT NULL,
    table_type INTEGER NOT NULL,
    owner_id TEXT,
    namespace_id TEXT NOT NULL REFERENCES metastore_iceberg_namespace (namespace_id),
    metadata_location TEXT NOT NULL,
    previous_metadata_location TEXT,
    updated_at BIGINT NOT NULL,
    mv SMALLINT NOT NULL DEFAULT 0,
    commit_count BIGINT NOT NULL DEFAULT 0,
    bytes_added BIGINT NOT NULL DEFAULT 0,
    UNIQUE (namespace_id, table_name)
);

CREATE TABLE metastore_iceberg_table_mv_snapshot (
    table_id TEXT NOT NULL REFERENCES metastore_iceberg_table (table_id) ON DELETE CASCADE,
    snapshot_id BIGINT NOT NULL,
    plan TEXT,
    PRIMARY KEY (table_id, snapshot_id)
);

CREATE TABLE metastore_iceberg_table_mv_snapshot_referenced_table (
    table_id TEXT NOT NULL,
    snapshot_id BIGINT NOT NULL,
    referenced_table_name TEXT NOT NULL,
    PRIMARY KEY (table_id, snapshot_id, referenced_table_name),
    FOREIGN KEY (table_id, snapshot_id) REFERENCES metastore_iceberg_table_mv_snapshot (table_id, snapshot_id) ON DELETE CASCADE
);

CREATE TABLE metastore_iceberg_table_cte (
    table_id TEXT NOT NULL PRIMARY KEY REFERENCES metastore_iceberg_table (table_id) ON DELETE CASCADE,
    canonical_plan TEXT,
    canonical_plan_hash TEXT,
    expires_at BIGINT NOT NULL
);

CREATE TABLE metastore_object_group (
    group_id TEXT NOT NULL PRIMARY KEY,
    group_name TEXT NOT NULL UNIQUE,
    catalog_id TEXT NOT NULL REFERENCES metastore_catalog (catalog_id),
    owner_id TEXT,
    description TEXT
);

-- An item names one table (object_id), one namespace (namespace_id) or, with both NULL, the
-- whole catalog of its group; a whole-catalog item has the group's id as its own.
CREATE TABLE metastore_object_group_item (
    group_item_id TEXT NOT NULL PRIMARY KEY,
    group_id TEXT NOT NULL REFERENCES metastore_object_group (group_id) ON DELETE CASCADE,
    namespace_id TEXT REFERENCES metastore_iceberg_namespace (namespace_id) ON DELETE CASCADE,
    object_id TEXT REFERENCES metastore_iceberg_table (table_id) ON DELETE CASCADE,
    UNIQUE (group_id, namespace_id),
    UNIQUE (group_id, object_id)
);

-- Deleting a compute engine deletes its jobs and leaves its policy rules without an engine.
CREATE TABLE metastore_maintenance_job (
    job_id TEXT NOT NULL PRIMARY KEY,
    job_name TEXT NOT NULL UNIQUE,
    schedule_expression TEXT NOT NULL,
    schedule_timezone_id TEXT,
    description TEXT,
    owner_id TEXT NOT NULL REFERENCES metastore_principal (principal_id),
    run_as_principal_id TEXT NOT NULL REFERENCES metastore_principal (principal_id),
    operation_name TEXT NOT NULL,
    operation_parameters TEXT,
    operation_engine_id TEXT NOT NULL REFERENCES metastore_compute_engine (engine_id) ON DELETE CASCADE,
    target_object_group_id TEXT NOT NULL REFERENCES metastore_object_group (group_id),
    engine_config TEXT
);

-- Soft delete sets deleted_at and clears the references; the name is unique among live policies.
CREATE TABLE metastore_maintenance_policy (
    policy_id TEXT NOT NULL PRIMARY KEY,
    policy_name TEXT NOT NULL,
    description TEXT,
    owner_id TEXT REFERENCES metastore_principal (principal_id),
    run_as_principal_id TEXT REFERENCES metastore_principal (principal_id),
    active SMALLINT NOT NULL,
    execution_window TEXT,
    object_group_id TEXT REFERENCES metastore_object_group (group_id),
    deleted_at BIGINT
);

CREATE UNIQUE INDEX metastore_maintenance_policy_name ON metastore_maintenance_policy (policy_name) WHERE deleted_at IS NULL;

CREATE TABLE metastore_maintenance_policy_rule (
    policy_rule_id TEXT NOT NULL PRIMARY KEY,
    policy_id TEXT NOT NULL REFERENCES metastore_maintenance_policy (policy_id),
    operation_name TEXT NOT NULL,
    operation_parameters TEXT,
    operation_engine_id TEXT REFERENCES metastore_compute_engine (engine_id) ON DELETE SET NULL,
    engine_config TEXT,
    guard_commits_added BIGINT,
    guard_bytes_added BIGINT,
    guard_time_elapsed BIGINT,
    condition TEXT,
    supported_object_types INTEGER NOT NULL,
    baseline_mode INTEGER NOT NULL,
    pending_state_action INTEGER NOT NULL DEFAULT 0,
    pending_clear_triggered SMALLINT NOT NULL DEFAULT 0,
    pending_state_update_id TEXT,
    deleted_at BIGINT
);

-- Operation history: the references are plain ids, so deleting what they name keeps the row.
CREATE TABLE metastore_maintenance_operation (
    operation_id TEXT NOT NULL PRIMARY KEY,
    engine_id TEXT NOT NULL,
    operation_name TEXT NOT NULL,
    operation_parameters TEXT,
    policy_id TEXT,
    policy_rule_id TEXT,
    policy_evaluation_id TEXT,
    job_id TEXT,
    target_object_group_id TEXT,
    target_object_id TEXT,
    engine_config TEXT,
    owner_id TEXT,
    started_at BIGINT NOT NULL,
    completed_at BIGINT,
    result TEXT,
    object_errors TEXT,
    error TEXT
);

CREATE TABLE metastore_auto_maintenance_rule_object_state (
    object_id TEXT NOT NULL REFERENCES metastore_iceberg_table (table_id) ON DELETE CASCADE,
    policy_rule_id TEXT NOT NULL REFERENCES metastore_maintenance_policy_rule (policy_rule_id),
    commit_count_at_last_run BIGINT,
    bytes_added_at_last_run BIGINT,
    triggered SMALLINT NOT NULL,
    last_evaluation_id TEXT,
    evaluated_at BIGINT NOT NULL,
    counters_updated_at BIGINT,
    executed_at BIGINT,
    execution_count BIGINT NOT NULL DEFAULT 0,
    evaluation_count BIGINT NOT NULL,
    PRIMARY KEY (object_id, policy_rule_id)
);

CREATE TABLE metastore_maintenance_policy_evaluation_log (
    evaluation_id TEXT NOT NULL PRIMARY KEY,
    object_id TEXT NOT NULL REFERENCES metastore_iceberg_table (table_id) ON DELETE CASCADE,
    policy_rule_id TEXT NOT NULL REFERENCES metastore_maintenance_policy_rule (policy_rule_id),
    policy_id TEXT NOT NULL REFERENCES metastore_maintenance_policy (policy_id),
    triggered SMALLINT NOT NULL,
    started_at BIGINT NOT NULL,
    completed_at BIGINT NOT NULL,
    condition TEXT,
    guard_commits_added BIGINT,
    guard_bytes_added BIGINT,
    guard_time_elapsed BIGINT,
    actual_commits_added BIGINT NOT NULL,
    actual_bytes_added BIGINT NOT NULL,
    actual_time_elapsed BIGINT NOT NULL,
    evaluation_error TEXT,
    evaluation_trace TEXT
);

CREATE TABLE metastore_privilege_type (
    privilege_type_id TEXT NOT NULL PRIMARY KEY,
    caption TEXT NOT NULL
);

-- A grant of one privilege type on one securable to one principal. The securable_*_id column of
-- the securable's kind is set too, so the grant goes away with its securable.
CREATE TABLE metastore_privilege (
    principal_id TEXT NOT NULL REFERENCES metastore_principal (principal_id) ON DELETE CASCADE,
    privilege_type_id TEXT NOT NULL,
    securable_id TEXT NOT NULL,
    owner_id TEXT,
    securable_principal_id TEXT REFERENCES metastore_principal (principal_id) ON DELETE CASCADE,
    securable_file_system_id TEXT REFERENCES metastore_file_system (file_system_id) ON DELETE CASCADE,
    securable_catalog_id TEXT REFERENCES metastore_catalog (catalog_id) ON DELETE CASCADE,
    securable_namespace_id TEXT REFERENCES metastore_iceberg_namespace (namespace_id) ON DELETE CASCADE,
    securable_object_id TEXT REFERENCES metastore_iceberg_table (table_id) ON DELETE CASCADE,
    securable_object_group_id TEXT REFERENCES metastore_object_group (group_id) ON DELETE CASCADE,
    securable_compute_engine_id TEXT REFERENCES metastore_compute_engine (engine_id) ON DELETE CASCADE,
    securable_job_id TEXT REFERENCES metastore_maintenance_job (job_id) ON DELETE CASCADE,
    securable_security_provider_id TEXT REFERENCES metastore_security_provider (provider_id) ON DELETE CASCADE,
    securable_event_listener_id TEXT REFERENCES metastore_event_listener (listener_id) ON DELETE CASCADE,
    securable_maintenance_policy_id TEXT REFERENCES metastore_maintenance_policy (policy_id) ON DELETE CASCADE,
    PRIMARY KEY (principal_id, privilege_type_id, securable_id)
);

-- Built-in rows the server expects: the roles (PrincipalRoleIdService), the internal security
-- provider (SecurityProviderService.INTERNAL_PROVIDER_ID), the local compute engine
-- (ComputeEngineService.INTERNAL_ENGINE_NAME, type LOCAL = -1) and the privilege types
-- (CatalogPrivilege). The built-in rows are owned by builtin.admin.

INSERT INTO metastore_principal (principal_id, principal_name, principal_type, active, owner_id) VALUES
    ('61247e76-d9e1-4037-906b-7db6427ee4ad', 'builtin.admin', 1, 1, '61247e76-d9e1-4037-906b-7db6427ee4ad'),
    ('c23e0d2d-e37a-4bb9-919f-08f41f80e180', 'builtin.iceberg.admin', 1, 1, '61247e76-d9e1-4037-906b-7db6427ee4ad'),
    ('89e96a6c-f182-4b12-b7e8-e145b2287e86', 'builtin.public', 1, 1, '61247e76-d9e1-4037-906b-7db6427ee4ad');

INSERT INTO metastore_security_provider (provider_id, provider_name, provider_type, owner_id) VALUES
    ('0d1a8124-c1d9-416c-a05e-1e56085e6e16', 'local', 'local', '61247e76-d9e1-4037-906b-7db6427ee4ad');

INSERT INTO metastore_compute_engine (engine_id, engine_name, engine_type, owner_id) VALUES
    ('1903c39f-324f-4559-8ddb-95ddf4220063', 'local', -1, '61247e76-d9e1-4037-906b-7db6427ee4ad');

INSERT INTO metastore_privilege_type (privilege_type_id, caption) VALUES
    ('dfa4ddd7-cc84-4257-811d-fc0631be6fc7', 'manage-grants'),
    ('e034a29a-f549-4033-9695-1a6041163793', 'management-read'),
    ('208f70bc-fe77-458a-8df8-32c479fa6eb9', 'principal.create'),
    ('d1a677db-08c0-40e7-b537-f27a6a98bc77', 'principal.usage'),
    ('c939b0e1-ea25-4d0b-9cab-43ea8f23d790', 'principal.alter'),
    ('ec8440de-fd1b-4d78-ad1e-2450ba3c8e84', 'principal.drop'),
    ('0d401df2-1f1c-4123-a1ed-59cd0945c7f9', 'principal.impersonate'),
    ('a1e4e3c5-d11c-44fc-836f-615f59543fa8', 'principal.manage-access-tokens'),
    ('22cdf370-73fb-4be6-86de-aa0e24cfc3dc', 'file-system.create'),
    ('1b50556b-4c8e-4fa6-9b7b-85a07b48bdbb', 'file-system.usage'),
    ('7e12a10f-cc79-4adf-8dea-44fa725ba479', 'file-system.alter'),
    ('a8300dc2-21c1-47de-9086-39a11b341a7c', 'file-system.drop'),
    ('684aad44-5961-437c-8145-0bf6401854b3', 'catalog.create'),
    ('55c36f3a-d2b4-4b42-9bf2-30de2b724630', 'catalog.usage'),
    ('21553838-5b19-481e-b8c3-089290f2b98a', 'catalog.alter'),
    ('4317509c-eeb7-4c11-9d23-6c44086a4de1', 'catalog.drop'),
    ('6f3cbb67-576f-45bb-8aca-dc94e83aa93d', 'namespace.create'),
    ('45c42b99-383d-4304-9f6b-c5580ff3fa39', 'namespace.usage'),
    ('d0291694-1756-4b62-b450-c60277334c21', 'namespace.alter'),
    ('cf3b404b-60de-44a6-a680-81722fbf273a', 'namespace.drop'),
    ('9879f63b-30d5-4c1b-875f-0154d1d8efd1', 'table.create'),
    ('3005ea71-e5f4-4fe6-8d0b-bf8b0e7c7548', 'table.usage'),
    ('d11df7d6-2667-477b-b697-b35011ec3169', 'table.alter'),
    ('917f1e0b-99ff-4a66-802b-9f1d799963bc', 'table.drop'),
    ('9b7873f3-e02d-419d-bca0-efaed1c715c7', 'table.modify'),
    ('40475128-992c-4356-9fb2-09b40e0dc203', 'view.create'),
    ('09698225-e978-4b0e-b921-b9250103de0c', 'view.usage'),
    ('dc751164-605f-4000-b8d3-f6813f0f5b87', 'view.alter'),
    ('472ca0f0-8b1d-465d-8d71-497f232d7a47', 'view.drop'),
    ('ce9f0032-2e62-47b6-aa00-21b0f84d3aa0', 'materialized-view.create'),
    ('caf7a5a6-0b5c-4afa-b6a2-10a14b050839', 'materialized-view.usage'),
    ('1504aad7-bbdc-4e6e-8b61-87b05e647281', 'materialized-view.alter'),
    ('c2551fc6-b0eb-4cd9-bb69-dffb2eed158d', 'materialized-view.drop'),
    ('55fe62da-ff22-4707-86d9-302652167626', 'materialized-view.modify'),
    ('a778072d-b08a-4170-82eb-200eac18a3eb', 'object-group.create'),
    ('7e690e1e-d11d-4b8b-b241-072bdb74bdd3', 'object-group.usage'),
    ('940abff8-fac5-41ee-9bc0-415857a47f69', 'object-group.alter'),
    ('0f0a76c9-a902-49d7-98e0-cc3c199451f0', 'object-group.drop'),
    ('38b7b73b-0e6f-4d65-b48a-e67a390f14e1', 'compute-engine.create'),
    ('66dd9963-3a36-4e39-a2be-3b4991d9b3fc', 'compute-engine.usage'),
    ('6129abf0-31df-4a98-8fde-de5dad01629d', 'compute-engine.alter'),
    ('e9de7236-f38b-45be-a254-607ff0a3f5a0', 'compute-engine.drop'),
    ('587b9995-79d7-4e54-8bad-4b56471c8cf4', 'job.create'),
    ('76199ed7-30a6-4eda-82e7-8ab01ab74b88', 'job.usage'),
    ('d77a3d45-6246-4837-8e61-a6f3ad22dd73', 'job.alter'),
    ('c30d3d76-42e1-4c1c-aa4b-ac8629768af2', 'job.drop'),
    ('e515bff3-843d-46fc-b35f-c45d91045a89', 'security-provider.create'),
    ('f2c79528-c4cd-4a9b-a9e5-1c306058a7a4', 'security-provider.usage'),
    ('741d2ba8-a4a9-44f1-bc0e-19a82f654810', 'security-provider.alter'),
    ('f86fc569-1421-4d20-9e5a-ebd6b0ea512a', 'security-provider.drop'),
    ('f0b060b7-d017-44a1-8812-97ebd4c88b35', 'event-listener.create'),
    ('d084d890-5c70-4ab6-98da-64fb9374ecde', 'event-listener.usage'),
    ('7bc6999e-fb72-4775-9673-94cdda459306', 'event-listener.alter'),
    ('f1536f34-2346-4e30-9e2d-d44f330f6a82', 'event-listener.drop'),
    ('f1102679-b084-40f7-8e29-77a118a19f24', 'maintenance-policy.create'),
    ('fb7099c2-57b5-4964-af5e-1b45fcdebba9', 'maintenance-policy.usage'),
    ('35fc1432-b003-4bdd-a142-e42e0ce0ac56', 'maintenance-policy.alter'),
    ('2b5b62bc-185c-493d-8526-c442b8dca5e5', 'maintenance-policy.drop');
