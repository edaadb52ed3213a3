/*
 * Writes catalog audit events as one-line JSON records to a local file that rolls by size and by
 * day. The constructor builds a private Logback context, logger, encoder, rolling policy and
 * appender. Each event method checks the shared stopped flag and the per-category config switch,
 * copies the event's fields into an ordered map, serializes it with the shared Jackson writer and
 * logs it at info level. shutdown flips the flag once and tears the logging stack down, after
 * which every event method does nothing.
 */
package ru.valvario.catalog.eventlistener.local;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.LogbackMDCAdapter;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.inject.Inject;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valvario.catalog.spi.eventlistener.CatalogAuthenticationEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogAuthorizationEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListener;
import ru.valvario.catalog.spi.eventlistener.CatalogFileSystemEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogOwnershipEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogPrincipalEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogPrivilegeEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogRoleEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogServerLifecycleEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogTemporaryTokenEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogTokenEvent;
import ru.valvario.catalog.spi.eventlistener.EventCategory;
import ru.valvario.catalog.spi.eventlistener.IcebergCatalogEvent;
import ru.valvario.catalog.spi.eventlistener.SecurityProviderEvent;

public class CatalogLocalEventListener
        implements CatalogEventListener
{
    /**
     * One writer serves every event method and thread, which is possible because a Jackson
     * ObjectWriter is immutable and thread-safe. With no indentation configured, each record
     * serializes to a single line.
     */
    private static final ObjectWriter WRITER = new ObjectMapper().writer();

    /**
     * Belongs to the private LoggerContext built in the constructor rather than to the host's
     * Logback configuration, so only the appender attached here receives its output.
     */
    private final Logger auditLogger;
    /**
     * Set to true exactly once by shutdown. Each event method reads it before writing, so events
     * raised after shutdown are dropped instead of reaching a stopped appender.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final CatalogLocalEventListenerConfig config;

    @Inject
    public CatalogLocalEventListener(CatalogLocalEventListenerConfig config)
    {
        this.config = config;

        // A separate context keeps this audit stack apart from any other Logback setup in the
        // process. It is started before any of its components are created and attached.
        LoggerContext loggerContext = new LoggerContext();
        loggerContext.start();
        // A context created with new does not get the MDC adapter that Logback's normal
        // initialization would install, so one is set by hand.
        loggerContext.setMDCAdapter(new LogbackMDCAdapter());

        // Derives the logger name, which is also reused as the appender name, from the target
        // path. For example, directory /var/log/catalog and file audit.log give
        // catalog-audit--var-log-catalog-audit.log.
        String loggerName = "catalog-audit-" + config.getLogDirectory().replace('/', '-') + '-' + config.getLogFile();
        auditLogger = loggerContext.getLogger(loggerName);
        // Non-additive, so records go only to the appender added below and are not passed up to
        // ancestor loggers in this context.
        auditLogger.setAdditive(false);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        // Only the message and a newline are written, with no timestamp or level prefix, so each
        // line of the file is exactly one JSON object.
        encoder.setPattern("%msg%n");
        encoder.start();

        String logPath = Path.of(config.getLogDirectory(), config.getLogFile()).toString();
        // %d{yyyy-MM-dd} makes archives roll daily, and %i numbers the size-triggered rolls within
        // one day. The .gz suffix makes Logback gzip each archive as it is rolled.
        String archivePattern = Path.of(config.getLogDirectory(), config.getLogFile() + ".%d{yyyy-MM-dd}.%i.gz").toString();

        SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setFileNamePattern(archivePattern);
        // Converts megabytes to bytes. For example, 100 becomes 100 * 1024 * 1024 = 104857600. The
        // long literal forces long arithmetic, so large values do not wrap around as an int would.
        rollingPolicy.setMaxFileSize(new FileSize(config.getMaxFileSizeMb() * 1024L * 1024L));
        // Logback treats maxHistory as the number of rollover periods to keep archives for, which
        // is days with this daily pattern.
        rollingPolicy.setMaxHistory(config.getMaxFiles());
        // Caps all archives together at per-file size times the configured count. For example, 100
        // MB and 10 give 1048576000 bytes. The cast to long comes before the first multiplication
        // so that the product of the two config values cannot overflow int.
        rollingPolicy.setTotalSizeCap(new FileSize((long) config.getMaxFileSizeMb() * config.getMaxFiles() * 1024L * 1024L));

        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(loggerContext);
        appender.setName(loggerName);
        appender.setFile(logPath);
        // The file is opened in append mode, so existing content survives a restart instead of
        // being truncated.
        appender.setAppend(true);
        appender.setEncoder(encoder);
        appender.setRollingPolicy(rollingPolicy);

        // The policy needs its parent appender to learn the active file name. It is started before
        // the appender because the appender uses the policy while starting.
        rollingPolicy.setParent(appender);
        rollingPolicy.start();
        appender.start();

        // After this line the logger writes; before it, info calls would have no appender to
        // reach.
        auditLogger.addAppender(appender);
    }

    /**
     * Records a login attempt with client details and outcome. It is skipped when stopped or when
     * this event's category is switched off.
     */
    @Override
    public void authenticationEvent(CatalogAuthenticationEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            // LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are
            // put here, and every record starts with "event".
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "AUTHENTICATION_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            // An absent username becomes "" rather than JSON null, so the key is always present as
            // a string. The same applies to error on the outcome line below, so a successful
            // attempt logs "error":"".
            record.put("username", event.getUsername().orElse(""));
            record.put("remoteAddress", event.getRemoteAddress());
            record.put("remoteHost", event.getRemoteHost());
            record.put("userAgent", event.getUserAgent());
            record.put("success", event.isSuccess());
            record.put("error", event.getError().orElse(""));
            try {
                // Writing is synchronous on the caller's thread. Level info passes because the new
                // context's root logger defaults to DEBUG.
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                // A serialization failure is wrapped unchecked and propagates to whoever raised
                // the event, and nothing is written for that event. Every event method below
                // handles failures the same way.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records an access check on a securable with its action, target and outcome. Missing username
     * and error become empty strings, as in authenticationEvent.
     */
    @Override
    public void authorizationEvent(CatalogAuthorizationEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "AUTHORIZATION_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("username", event.getUsername().orElse(""));
            record.put("action", event.getAction());
            record.put("securableType", event.getSecurableType());
            record.put("securableName", event.getSecurableName());
            record.put("success", event.isSuccess());
            record.put("error", event.getError().orElse(""));
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records a privilege change made by an actor for a subject on a securable.
     */
    @Override
    public void privilegeEvent(CatalogPrivilegeEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "PRIVILEGE_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            // The event type is stored as its toString text, so the JSON holds a plain string
            // whatever the type's own serialization would be. The other event kinds below do the
            // same.
            record.put("type", event.getEventType().toString());
            record.put("actorPrincipalName", event.getActorPrincipalName());
            record.put("subjectPrincipalName", event.getSubjectPrincipalName());
            record.put("subjectPrincipalType", event.getSubjectPrincipalType());
            record.put("securableType", event.getSecurableType());
            record.put("securableName", event.getSecurableName());
            // The privileges value is put in as-is and Jackson serializes it according to its
            // runtime type.
            record.put("privileges", event.getPrivileges());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records an ownership change of a securable, with acting and subject principals.
     */
    @Override
    public void ownershipEvent(CatalogOwnershipEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "OWNERSHIP_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("type", event.getEventType().toString());
            record.put("actorPrincipalName", event.getActorPrincipalName());
            record.put("subjectPrincipalName", event.getSubjectPrincipalName());
            record.put("securableType", event.getSecurableType());
            record.put("securableName", event.getSecurableName());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records role changes for a subject principal. The roles value is serialized by Jackson as
     * given.
     */
    @Override
    public void roleEvent(CatalogRoleEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "ROLE_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("type", event.getEventType().toString());
            record.put("actorPrincipalName", event.getActorPrincipalName());
            record.put("subjectPrincipalName", event.getSubjectPrincipalName());
            record.put("roles", event.getRoles());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records a token operation, with only type and the two principal names besides the common
     * fields.
     */
    @Override
    public void tokenEvent(CatalogTokenEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "TOKEN_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("type", event.getEventType().toString());
            record.put("actorPrincipalName", event.getActorPrincipalName());
            record.put("subjectPrincipalName", event.getSubjectPrincipalName());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records issuance of a temporary token. It has no type field, but it carries the ttl value as
     * Jackson serializes it.
     */
    @Override
    public void temporaryTokenEvent(CatalogTemporaryTokenEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "TEMPORARY_TOKEN_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("actorPrincipalName", event.getActorPrincipalName());
            record.put("subjectPrincipalName", event.getSubjectPrincipalName());
            record.put("ttl", event.getTtl());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records a change to a principal, including the subject principal's type.
     */
    @Override
    public void principalEvent(CatalogPrincipalEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "PRINCIPAL_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("type", event.getEventType().toString());
            record.put("actorPrincipalName", event.getActorPrincipalName());
            record.put("subjectPrincipalName", event.getSubjectPrincipalName());
            record.put("subjectPrincipalType", event.getSubjectPrincipalType());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records a change to a security provider configuration, including the principal name used for
     * syncing users.
     */
    @Override
    public void securityProviderEvent(SecurityProviderEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "SECURITY_PROVIDER_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("type", event.getEventType().toString());
            record.put("actorPrincipalName", event.getActorPrincipalName());
            record.put("providerName", event.getSecurityProviderName());
            record.put("providerType", event.getSecurityProviderType());
            record.put("providerDescription", event.getSecurityProviderDescription());
            record.put("syncUsersAsPrincipalName", event.getSyncUsersAsPrincipalName());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records a change to a registered file system, with its name, type and description.
     */
    @Override
    public void fileSystemEvent(CatalogFileSystemEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "FILE_SYSTEM_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("type", event.getEventType().toString());
            record.put("actorPrincipalName", event.getActorPrincipalName());
            record.put("fileSystemName", event.getFileSystemName());
            record.put("fileSystemType", event.getFileSystemType());
            record.put("fileSystemDescription", event.getFileSystemDescription());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records a change to an Iceberg catalog, along with the file system and location it is tied
     * to.
     */
    @Override
    public void icebergCatalogEvent(IcebergCatalogEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "ICEBERG_CATALOG_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("type", event.getEventType().toString());
            record.put("actorPrincipalName", event.getActorPrincipalName());
            record.put("catalogName", event.getCatalogName());
            record.put("fileSystemName", event.getFileSystemName());
            record.put("fileSystemLocation", event.getFileSystemLocation());
            record.put("catalogDescription", event.getCatalogDescription());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lifecycle records hold only the event name, timestamp and type. They pass the same stopped
     * and category checks as the other methods.
     */
    public void serverLifecycleEvent(CatalogServerLifecycleEvent event)
    {
        if (!stopped.get() && !isEventCategoryLoggingDisabled(event.getCategory())) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("event", "LIFECYCLE_EVENT");
            record.put("timestamp", event.getTimestamp().toString());
            record.put("type", event.getEventType().toString());
            try {
                auditLogger.info(WRITER.writeValueAsString(record));
            }
            catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the inverse of the config flag for the category, so true means the event is dropped.
     * The switch expression has no default, so it must name every EventCategory constant to
     * compile, and a null category throws NullPointerException. The category comes from each
     * event, so one config flag can gate several event kinds.
     */
    private boolean isEventCategoryLoggingDisabled(EventCategory category)
    {
        return switch (category) {
            case SERVER_LIFECYCLE -> !config.isLifecycleEventsLoggingEnabled();
            case AUTHENTICATION -> !config.isAuthenticationEventsLoggingEnabled();
            case AUTHORIZATION -> !config.isAuthorizationEventsLoggingEnabled();
            case CATALOG_OBJECT_MANAGEMENT -> !config.isObjectManagementEventsLoggingEnabled();
        };
    }

    public void shutdown()
    {
        // compareAndSet lets only the first call, even among concurrent ones, run the teardown.
        // Every later call returns without doing anything.
        if (stopped.compareAndSet(false, true)) {
            // Stopping the appender closes the log file, and stopping the context afterwards stops
            // the rest of the private Logback stack built in the constructor.
            auditLogger.detachAndStopAllAppenders();
            auditLogger.getLoggerContext().stop();
        }
    }
}
