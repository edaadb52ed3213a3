/*
 * Holds the server's bind address and HTTP/HTTPS settings, which Airlift binds from "server.*"
 * properties through the @Config setters and checks through the Bean Validation annotations on the
 * getters. Each setter returns this, so calls can be chained. The three toAirlift methods turn
 * these values into Airlift's NodeConfig, HttpServerConfig and HttpsConfig. The HTTPS values take
 * effect only when HTTPS is enabled: toAirliftHttpsConfig returns empty otherwise, and
 * isServerHttpsKeystoreSet fails validation when HTTPS is on but no keystore path is given.
 */
package ru.valvario.catalog.config;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.ConfigSecuritySensitive;
import io.airlift.configuration.validation.FileExists;
import io.airlift.http.server.HttpServerConfig;
import io.airlift.http.server.HttpsConfig;
import io.airlift.node.NodeConfig;
import io.airlift.units.Duration;
import io.airlift.units.MinDuration;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Min;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.ssl.SslContextFactory;

public class CatalogServerConfig
{
    /**
     * Environment name that toAirliftNodeConfig writes into every NodeConfig; no property can
     * change it.
     */
    public static final String ENVIRONMENT = "valvario_catalog";

    /**
     * Null means no bind IP was configured, and toAirliftNodeConfig then leaves NodeConfig's own
     * value alone.
     */
    private String serverBindIp;
    private boolean serverHttpEnabled = true;
    private int serverHttpPort = 9080;
    private boolean serverHttpProcessForwarded;

    private boolean serverHttpsEnabled;
    private int serverHttpsPort = 9443;
    private File serverHttpsKeystorePath;
    private String serverHttpsKeystorePassword;
    private String serverHttpsKeymanagerPassword;

    private File serverHttpsTruststorePath;
    private String serverHttpsTruststorePassword;

    /**
     * Empty by default, so the getter returns "" until the property is set.
     */
    private List<String> serverHttpsIncludedCipherSuites = ImmutableList.of();
    /**
     * Defaults to the exclusion list of a freshly built Jetty SslContextFactory.Server. Setting
     * the property replaces this list entirely rather than adding to it.
     */
    private List<String> serverHttpsExcludedCipherSuites = ImmutableList.copyOf(new SslContextFactory.Server().getExcludeCipherSuites());

    private Duration serverHttpsSessionTimeout = new Duration(4, TimeUnit.HOURS);
    private int serverHttpsSessionCacheSize = 10_000;
    private Duration serverHttpsContextRefreshTime = new Duration(1, TimeUnit.MINUTES);

    public String getServerBindIp()
    {
        return serverBindIp;
    }

    @Config("server.bind-ip")
    @ConfigDescription("The IP address the server should use when binding a server socket (defaults to any local address)")
    public CatalogServerConfig setServerBindIp(String serverBindIp)
    {
        this.serverBindIp = serverBindIp;
        return this;
    }

    public boolean isServerHttpEnabled()
    {
        return serverHttpEnabled;
    }

    @Config("server.http.enabled")
    @ConfigDescription("Whether HTTP endpoint is enabled")
    public CatalogServerConfig setServerHttpEnabled(boolean serverHttpEnabled)
    {
        this.serverHttpEnabled = serverHttpEnabled;
        return this;
    }

    /**
     * Validation accepts 0 and rejects negative ports.
     */
    @Min(0L)
    public int getServerHttpPort()
    {
        return serverHttpPort;
    }

    @Config("server.http.port")
    @ConfigDescription("Port for communication over insecure HTTP")
    public CatalogServerConfig setServerHttpPort(int serverHttpPort)
    {
        this.serverHttpPort = serverHttpPort;
        return this;
    }

    public boolean isServerHttpProcessForwarded()
    {
        return serverHttpProcessForwarded;
    }

    @Config("server.http.process-forwarded")
    @ConfigDescription("Whether to allow forwarded HTTPS requests over HTTP")
    public CatalogServerConfig setServerHttpProcessForwarded(boolean serverHttpProcessForwarded)
    {
        this.serverHttpProcessForwarded = serverHttpProcessForwarded;
        return this;
    }

    public boolean isServerHttpsEnabled()
    {
        return serverHttpsEnabled;
    }

    @Config("server.https.enabled")
    @ConfigDescription("Whether SSL endpoint is enabled")
    public CatalogServerConfig setServerHttpsEnabled(boolean serverHttpsEnabled)
    {
        this.serverHttpsEnabled = serverHttpsEnabled;
        return this;
    }

    @Min(0L)
    public int getServerHttpsPort()
    {
        return serverHttpsPort;
    }

    @Config("server.https.port")
    @ConfigDescription("Port for communication over HTTPS")
    public CatalogServerConfig setServerHttpsPort(int serverHttpsPort)
    {
        this.serverHttpsPort = serverHttpsPort;
        return this;
    }

    public Optional<@FileExists File> getServerHttpsKeystorePath()
    {
        return Optional.ofNullable(serverHttpsKeystorePath);
    }

    @Config("server.https.keystore-path")
    @ConfigDescription("Path to the PEM or Java keystore file. Mandatory when SSL is enabled")
    public CatalogServerConfig setServerHttpsKeystorePath(File serverHttpsKeystorePath)
    {
        this.serverHttpsKeystorePath = serverHttpsKeystorePath;
        return this;
    }

    /**
     * Cross-field check that passes when HTTPS is off or a keystore path is present. For example,
     * server.https.enabled=true with no keystore-path returns false, and startup validation fails
     * with this message.
     */
    @AssertTrue(message = "\"server.https.keystore-path\" must be provided when HTTPS is enabled")
    public boolean isServerHttpsKeystoreSet()
    {
        return !isServerHttpsEnabled() || getServerHttpsKeystorePath().isPresent();
    }

    /**
     * May be null. It is passed through unchanged to HttpsConfig.
     */
    public String getServerHttpsKeystorePassword()
    {
        return serverHttpsKeystorePassword;
    }

    @Config("server.https.keystore-password")
    @ConfigDescription("Optional keystore password")
    @ConfigSecuritySensitive
    public CatalogServerConfig setServerHttpsKeystorePassword(String serverHttpsKeystorePassword)
    {
        this.serverHttpsKeystorePassword = serverHttpsKeystorePassword;
        return this;
    }

    public String getServerHttpsKeymanagerPassword()
    {
        return serverHttpsKeymanagerPassword;
    }

    @Config("server.https.keymanager-password")
    @ConfigDescription("Password for a key within a keystore, when a different password is configured for the specific key")
    @ConfigSecuritySensitive
    public CatalogServerConfig setServerHttpsKeymanagerPassword(String serverHttpsKeymanagerPassword)
    {
        this.serverHttpsKeymanagerPassword = serverHttpsKeymanagerPassword;
        return this;
    }

    public Optional<@FileExists File> getServerHttpsTruststorePath()
    {
        return Optional.ofNullable(serverHttpsTruststorePath);
    }

    @Config("server.https.truststore-path")
    @ConfigDescription("Path to the optional PEM or Java truststore file")
    public CatalogServerConfig setServerHttpsTruststorePath(File serverHttpsTruststorePath)
    {
        this.serverHttpsTruststorePath = serverHttpsTruststorePath;
        return this;
    }

    public String getServerHttpsTruststorePassword()
    {
        return serverHttpsTruststorePassword;
    }

    @Config("server.https.truststore-password")
    @ConfigDescription("Optional truststore password")
    @ConfigSecuritySensitive
    public CatalogServerConfig setServerHttpsTruststorePassword(String serverHttpsTruststorePassword)
    {
        this.serverHttpsTruststorePassword = serverHttpsTruststorePassword;
        return this;
    }

    /**
     * Joins the stored list with commas, so the value read back is the normalized form. For
     * example, input " A, ,B" is stored as [A, B] and returned as "A,B".
     */
    public String getServerHttpsIncludedCipherSuites()
    {
        return String.join(",", serverHttpsIncludedCipherSuites);
    }

    @Config("server.https.included-cipher-suites")
    @ConfigDescription("Included cipher suites")
    public CatalogServerConfig setServerHttpsIncludedCipherSuites(String serverHttpsIncludedCipherSuites)
    {
        // Trims each entry and drops empty ones, so an empty string gives an empty list. A null
        // argument throws NullPointerException with the message below.
        this.serverHttpsIncludedCipherSuites = Splitter.on(',')
                .trimResults()
                .omitEmptyStrings()
                .splitToList(Objects.requireNonNull(serverHttpsIncludedCipherSuites, "sslIncludedCipherSuites is null"));
        return this;
    }

    public String getServerHttpsExcludedCipherSuites()
    {
        return String.join(",", serverHttpsExcludedCipherSuites);
    }

    @Config("server.https.excluded-cipher-suites")
    @ConfigDescription("Excluded cipher suites")
    public CatalogServerConfig setServerHttpsExcludedCipherSuites(String serverHttpsExcludedCipherSuites)
    {
        // Parses the value like the included list. An empty value clears the inherited Jetty
        // exclusions completely.
        this.serverHttpsExcludedCipherSuites = Splitter.on(',')
                .trimResults()
                .omitEmptyStrings()
                .splitToList(Objects.requireNonNull(serverHttpsExcludedCipherSuites, "sslExcludedCipherSuites is null"));
        return this;
    }

    /**
     * Validation rejects anything below one second. The default is 4 hours.
     */
    @MinDuration("1s")
    public Duration getServerHttpsSessionTimeout()
    {
        return serverHttpsSessionTimeout;
    }

    @Config("server.https.session-timeout")
    @ConfigDescription("Duration of a valid TLS client session")
    public CatalogServerConfig setServerHttpsSessionTimeout(Duration serverHttpsSessionTimeout)
    {
        this.serverHttpsSessionTimeout = serverHttpsSessionTimeout;
        return this;
    }

    /**
     * At least one entry is required. The default is 10,000.
     */
    @Min(1L)
    public int getServerHttpsSessionCacheSize()
    {
        return serverHttpsSessionCacheSize;
    }

    @Config("server.https.session-cache-size")
    @ConfigDescription("Maximum number of SSL session cache entries")
    public CatalogServerConfig setServerHttpsSessionCacheSize(int serverHttpsSessionCacheSize)
    {
        this.serverHttpsSessionCacheSize = serverHttpsSessionCacheSize;
        return this;
    }

    /**
     * Must be at least one second. The default is one minute.
     */
    @MinDuration("1s")
    public Duration getServerHttpsContextRefreshTime()
    {
        return serverHttpsContextRefreshTime;
    }

    @Config("server.https.context-refresh-time")
    @ConfigDescription("Time between reloading default certificates")
    public CatalogServerConfig setServerHttpsContextRefreshTime(Duration serverHttpsContextRefreshTime)
    {
        this.serverHttpsContextRefreshTime = serverHttpsContextRefreshTime;
        return this;
    }

    /**
     * Builds the node settings with the fixed environment and copies the bind IP only when one is
     * configured.
     */
    public NodeConfig toAirliftNodeConfig()
    {
        final NodeConfig config = new NodeConfig()
                .setEnvironment(ENVIRONMENT);

        // Skipping null keeps NodeConfig's default bind address instead of overwriting it with
        // null.
        if (getServerBindIp() != null) {
            config.setNodeBindIp(getServerBindIp());
        }
        return config;
    }


    /**
     * Builds the plain HTTP server settings. The HTTPS port is not set here, because it travels in
     * the separate HttpsConfig.
     */
    public HttpServerConfig toAirliftHttpConfig()
    {
        return new HttpServerConfig()
                .setHttpEnabled(isServerHttpEnabled())
                .setHttpsEnabled(isServerHttpsEnabled())
                .setHttpPort(getServerHttpPort())
                .setProcessForwarded(isServerHttpProcessForwarded() ?
                        HttpServerConfig.ProcessForwardedMode.ACCEPT : HttpServerConfig.ProcessForwardedMode.REJECT)
                .setLogPath("var/log/catalog-http-request.log");
    }

    /**
     * Returns empty when HTTPS is disabled, so callers apply HTTPS settings only when it is on.
     * Cipher suites are passed as the comma-joined strings from the getters.
     */
    public Optional<HttpsConfig> toAirliftHttpsConfig()
    {
        if (!isServerHttpsEnabled()) {
            return Optional.empty();
        }

        return Optional.of(new HttpsConfig()
                .setHttpsPort(getServerHttpsPort())
                .setKeystorePath(getServerHttpsKeystorePath()
                        .map(File::toString)
                        .orElse(null))
                .setKeystorePassword(getServerHttpsKeystorePassword())
                .setKeyManagerPassword(getServerHttpsKeymanagerPassword())
                .setTrustStorePath(getServerHttpsTruststorePath()
                        .map(File::toString)
                        .orElse(null))
                .setTrustStorePassword(getServerHttpsTruststorePassword())
                .setHttpsIncludedCipherSuites(getServerHttpsIncludedCipherSuites())
                .setHttpsExcludedCipherSuites(getServerHttpsExcludedCipherSuites())
                .setSslSessionTimeout(getServerHttpsSessionTimeout())
                .setSslSessionCacheSize(getServerHttpsSessionCacheSize())
                .setSslContextRefreshTime(getServerHttpsContextRefreshTime()));
    }
}
