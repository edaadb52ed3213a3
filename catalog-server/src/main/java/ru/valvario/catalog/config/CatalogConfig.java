/*
 * Holds the catalog server's settings. Each setter marked @Config receives one named property, may
 * normalize it, and returns this so calls can be chained. The validation annotations on getters
 * and the @AssertTrue methods are checked against the bound values, and the @AssertTrue methods
 * cover rules that span more than one field. Some setters normalize their input: the admin
 * password is trimmed, empty keys become Optional.empty(), and '|'-separated text is parsed into
 * JMX names. Most getters return the stored value; the telemetry getter instead builds a merged
 * TracingModes from the raw list.
 */
package ru.valvario.catalog.config;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.ConfigHidden;
import io.airlift.configuration.ConfigSecuritySensitive;
import io.airlift.units.Duration;
import io.airlift.units.MinDuration;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.tracing.TracingMode;
import ru.valvario.catalog.tracing.TracingModes;

import static com.google.common.collect.ImmutableList.toImmutableList;

public class CatalogConfig {
    /**
     * '|' separates names because ObjectName itself uses ',' between key properties. Pieces are
     * trimmed and blanks are dropped, so "a:type=X | |b:type=Y" yields two names and an empty
     * string yields an empty list.
     */
    private static final Splitter NAME_SPLITTER = Splitter.on('|').trimResults().omitEmptyStrings();

    public static final String ADMIN_PRINCIPAL = "admin-principal";
    public static final String ADMIN_PASSWORD = "admin-password";

    /**
     * The default is the process working directory, captured as an absolute path when the config
     * object is created.
     */
    private String dataDir = Paths.get("").toAbsolutePath().toString();
    /**
     * Relative File defaults are resolved against the working directory when they are used.
     */
    private File resourceDir = new File("resource");
    private File pluginDir = new File("plugin");
    private String adminPrincipal = "root";
    /**
     * Null by default, which means no initial password; the setter also maps blank input to null.
     */
    private String adminPassword;
    private File adminAccessTokenFilePath = new File("catalog-admin-access-token");
    private Duration jwtTokenTtl = Duration.valueOf("1h");
    /**
     * Empty means no key was configured, in which case the key kept at jwtGeneratedStateKeyPath
     * applies.
     */
    private Optional<String> jwtStateKey = Optional.empty();
    private File jwtGeneratedStateKeyPath = new File("catalog-jwt-state-key");
    private Optional<String> oidcEncryptionKey = Optional.empty();
    private boolean oidcUseOnlyProviderForUnknownUsers = true;
    /**
     * These ports are boxed so that null can mean "not configured"; isJmxConfigValid depends on
     * that distinction.
     */
    private Integer jmxRemotePort;
    private Integer jmxRemoteRmiPort;
    private boolean jmxStrictNameCheck;
    private boolean openmetricsEnabled = true;
    /**
     * Starts as an empty immutable list, so with no setting, no JMX names are selected.
     */
    private List<ObjectName> openmetricsJmxObjectNames = ImmutableList.of();
    private boolean openmetricsInsecure;
    /**
     * Keeps the raw modes exactly as bound; getTelemetryEnabled merges them into a TracingModes
     * value each time it is called.
     */
    public List<TracingMode> telemetryEnabled = List.of();
    private double telemetrySamplingRatio = 1.0;
    private String telemetryExporterEndpoint = "http://localhost:4317";

    public String getDataDir() {
        return dataDir;
    }

    @Config("data-dir")
    @ConfigDescription("Path to a directory with operational data files")
    public CatalogConfig setDataDir(String dataDir) {
        this.dataDir = dataDir;
        return this;
    }

    @NotNull
    public File getResourceDir() {
        return resourceDir;
    }

    @Config("resource-dir")
    @ConfigDescription("Path to a directory with custom catalog resource files")
    public CatalogConfig setResourceDir(File dir) {
        this.resourceDir = dir;
        return this;
    }

    @NotNull
    public File getPluginDir() {
        return pluginDir;
    }

    @Config("plugin-dir")
    @ConfigDescription("Path to a directory with installed plugins")
    public CatalogConfig setPluginDir(File dir) {
        this.pluginDir = dir;
        return this;
    }

    @NotNull
    public String getAdminPrincipal() {
        return adminPrincipal;
    }

    @Config(ADMIN_PRINCIPAL)
    @ConfigDescription("Name of initial admin principal (created on a server startup or if no other admin exist)")
    public CatalogConfig setAdminPrincipal(String principal) {
        this.adminPrincipal = principal;
        return this;
    }

    /**
     * The name is checked by running the principal normalizer, which throws
     * CatalogBadRequestException when it rejects a name; that exception is mapped to false so it
     * becomes a validation failure.
     */
    @AssertTrue(message = "\"" + ADMIN_PRINCIPAL + "\" must contain only alphanumeric characters and underscores")
    public boolean isAdminPrincipalValid() {
        try {
            // The normalized result is discarded; the only thing that matters is whether this call
            // throws.
            CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(adminPrincipal);
            return true;
        } catch (CatalogBadRequestException e) {
            return false;
        }
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    @Config(ADMIN_PASSWORD)
    @ConfigDescription("Password of an initial admin user (created on a server startup or if no other admin users exist)")
    @ConfigSecuritySensitive
    public CatalogConfig setAdminPassword(String password) {
        // Surrounding whitespace is removed, and a blank value counts as "no password". For
        // example, "  s3cret " becomes "s3cret" and "   " becomes null.
        if (password != null) {
            password = password.trim();

            if (password.isEmpty()) {
                password = null;
            }
        }

        this.adminPassword = password;
        return this;
    }

    @AssertTrue(message = "\"" + ADMIN_PASSWORD + "\" length cannot be greater than 72")
    public boolean isAdminPasswordValid() {
        // A null password passes. Because the setter turns blank input into null, a value such as
        // "   " also passes this check.
        return adminPassword == null || adminPassword.length() <= CatalogUtils.BCRYPT_MAX_PASSWORD_LENGTH;
    }

    @NotNull
    public File getAdminAccessTokenFilePath() {
        return adminAccessTokenFilePath;
    }

    @Config("admin-access-token-file-path")
    @ConfigDescription("Path to a file where an initial admin access token will be written")
    public CatalogConfig setAdminAccessTokenFilePath(File filePath) {
        this.adminAccessTokenFilePath = filePath;
        return this;
    }

    /**
     * Values below one second fail validation; for example, "500ms" is rejected and "1s" is
     * accepted.
     */
    @MinDuration("1s")
    @NotNull
    public Duration getJwtTokenTtl() {
        return jwtTokenTtl;
    }

    @Config("jwt.token-ttl")
    @ConfigDescription("JWT token TTL")
    public CatalogConfig setJwtTokenTtl(Duration ttl) {
        this.jwtTokenTtl = ttl;
        return this;
    }

    public Optional<String> getJwtStateKey() {
        return jwtStateKey;
    }

    @Config("jwt.state-key")
    @ConfigDescription("A secret key used by the SHA-256 algorithm to sign JWT tokens. Default is a random string generated during server start")
    @ConfigSecuritySensitive
    public CatalogConfig setJwtStateKey(String jwtStateKey) {
        // An empty value counts as absent, which selects the generated key stored at
        // jwt.generated-state-key-path. Unlike admin-password, the value is not trimmed, so
        // whitespace-only text is kept as a key.
        if (jwtStateKey != null && jwtStateKey.isEmpty()) {
            jwtStateKey = null;
        }

        // Once the empty case has been folded to null, ofNullable turns both null and "" into
        // Optional.empty().
        this.jwtStateKey = Optional.ofNullable(jwtStateKey);
        return this;
    }

    @NotNull
    public File getJwtGeneratedStateKeyPath() {
        return jwtGeneratedStateKeyPath;
    }

    @Config("jwt.generated-state-key-path")
    @ConfigDescription("Path where an automatically generated JWT token will be persisted if \"jwt.state-key\" is not provided")
    public CatalogConfig setJwtGeneratedStateKeyPath(File generatedJwtStateKeyPath) {
        this.jwtGeneratedStateKeyPath = generatedJwtStateKeyPath;
        return this;
    }

    public Optional<String> getOidcEncryptionKey() {
        return oidcEncryptionKey;
    }

    @Config("oidc.encryption-key")
    @ConfigDescription("Secret key used to encrypt cookies used by OpenID Connect implementation")
    public CatalogConfig setOidcEncryptionKey(String oidcEncryptionKey) {
        // As with jwt.state-key, only null or "" become empty; whitespace is kept as a key.
        this.oidcEncryptionKey = Strings.isNullOrEmpty(oidcEncryptionKey) ? Optional.empty() : Optional.of(oidcEncryptionKey);
        return this;
    }

    public boolean isOidcLoginUseOnlyProviderForUnknownUsers() {
        return oidcUseOnlyProviderForUnknownUsers;
    }

    @Config("oidc.login.use-only-provider-for-unknown-users")
    @ConfigDescription("If only one OIDC provider is registered in the catalog, use it to authenticate unknown users in Web UI.")
    public CatalogConfig setOidcLoginUseOnlyProviderForUnknownUsers(boolean useOnlyProviderForUnknownUsers) {
        this.oidcUseOnlyProviderForUnknownUsers = useOnlyProviderForUnknownUsers;
        return this;
    }

    public Integer getJmxRemotePort() {
        return jmxRemotePort;
    }

    @Config("jmx.remote-port")
    @ConfigDescription("Enables the JMX remote agent and creates a remote JMX connector to listen through the specified port")
    public CatalogConfig setJmxRemotePort(Integer jmxRemotePort) {
        this.jmxRemotePort = jmxRemotePort;
        return this;
    }

    public Integer getJmxRemoteRmiPort() {
        return jmxRemoteRmiPort;
    }

    @Config("jmx.remote-rmi-port")
    @ConfigDescription("Specifies the port number to which the RMI connector will be bound")
    public CatalogConfig setJmxRemoteRmiPort(Integer jmxRemoteRmiPort) {
        this.jmxRemoteRmiPort = jmxRemoteRmiPort;
        return this;
    }

    @AssertTrue(message = "\"jmx.remote-port\" must be configured when \"jmx.remote-rmi-port\" is set")
    public boolean isJmxConfigValid() {
        // Three of the four combinations pass. Only an RMI port set while jmx.remote-port is unset
        // fails; a remote port alone, both ports set, or neither set are all valid.
        return jmxRemoteRmiPort == null || jmxRemotePort != null;
    }

    public boolean isJmxStrictNameCheck() {
        return jmxStrictNameCheck;
    }

    @Config("jmx.strict-name-check")
    @ConfigDescription("Enforces string JMX bean name check (for testing only)")
    @ConfigHidden
    public CatalogConfig setJmxStrictNameCheck(boolean jmxStrictNameCheck) {
        this.jmxStrictNameCheck = jmxStrictNameCheck;
        return this;
    }

    public boolean isOpenmetricsEnabled() {
        return openmetricsEnabled;
    }

    @Config("openmetrics.enabled")
    @ConfigDescription("Whether OpenMetrics exporter is enabled")
    public CatalogConfig setOpenmetricsEnabled(boolean openmetricsEnabled) {
        this.openmetricsEnabled = openmetricsEnabled;
        return this;
    }

    public List<ObjectName> getOpenmetricsJmxObjectNames() {
        return openmetricsJmxObjectNames;
    }

    @Config("openmetrics.jmx-object-names")
    @ConfigDescription("JMX object names to include for OpenMetrics exporter when retrieving all metrics, separated by '|'")
    public CatalogConfig setOpenmetricsJmxObjectNames(String names) {
        // A malformed name fails binding with an IllegalArgumentException from toObjectName.
        this.openmetricsJmxObjectNames = NAME_SPLITTER.splitToStream(names)
                .map(CatalogConfig::toObjectName)
                .collect(toImmutableList());

        return this;
    }

    public CatalogConfig setOpenmetricsJmxObjectNames(List<ObjectName> names) {
        this.openmetricsJmxObjectNames = ImmutableList.copyOf(names);
        return this;
    }

    public boolean isOpenmetricsInsecure() {
        return openmetricsInsecure;
    }

    @Config("openmetrics.insecure")
    @ConfigDescription("Allow anonymous access to OpenMetrics endpoint")
    public CatalogConfig setOpenmetricsInsecure(boolean openmetricsInsecure) {
        this.openmetricsInsecure = openmetricsInsecure;
        return this;
    }

    @NotNull
    public TracingModes getTelemetryEnabled() {
        // A new merged value is built from the stored list on each call, so changes to the list
        // are reflected in later calls.
        return TracingModes.merge(telemetryEnabled);
    }

    @Config("telemetry.enabled")
    @ConfigDescription("Whether OpenTelemetry is enabled system-wise or for individual components. Allowed values: "
            + "ALL, HTTP, API, FILE_SYSTEM, STORE")
    public CatalogConfig setTelemetryEnabled(List<TracingMode> modes) {
        // The list reference is stored as given, without being copied.
        this.telemetryEnabled = modes;
        return this;
    }

    /**
     * Inclusive range: 0 and 1 are both accepted.
     */
    @Max(1)
    @Min(0)
    public double getTelemetrySamplingRatio() {
        return telemetrySamplingRatio;
    }

    @Config("telemetry.sampling-ratio")
    @ConfigDescription("OpenTelemetry sampling ratio")
    public CatalogConfig setTelemetrySamplingRatio(Double telemetrySamplingRatio) {
        // The parameter is a boxed Double that is unboxed into the primitive field, so passing
        // null throws NullPointerException here.
        this.telemetrySamplingRatio = telemetrySamplingRatio;
        return this;
    }

    @Pattern(
            regexp = "^(http|https)://.*$",
            message = "tracing.exporter.endpoint must start with http:// or https://"
    )
    public String getTelemetryExporterEndpoint() {
        return telemetryExporterEndpoint;
    }

    @Config("telemetry.exporter-endpoint")
    @ConfigDescription("OpenTelemetry exporter endpoint")
    public CatalogConfig setTelemetryExporterEndpoint(String telemetryExporterEndpoint) {
        this.telemetryExporterEndpoint = telemetryExporterEndpoint;
        return this;
    }

    /**
     * Converts the checked exception so this can be used inside a stream map.
     */
    private static ObjectName toObjectName(String name) {
        try {
            // The ObjectName constructor parses the domain and key properties and throws
            // MalformedObjectNameException for text such as "no-colon".
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
