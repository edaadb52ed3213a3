/*
 * Holds the S3 catalog file system settings under short property names and converts them into
 * Trino's S3FileSystemConfig. Before injection, validateProperties checks a raw property map and
 * writes defaults into it. As a result, a map that passes validation has region,
 * path-style-access, exclusive-create and allow-override set before the @Config setters bind it.
 * Validation returns the first problem as a message rather than throwing, and it rejects any key
 * that no @Config setter declares.
 */
package ru.valvario.catalog.filesystem.s3;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigSecuritySensitive;
import io.trino.filesystem.s3.S3FileSystemConfig;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class CatalogS3FileSystemConfig
{
    public static final String ENDPOINT = "endpoint";
    public static final String REGION = "region";
    public static final String PATH_STYLE_ACCESS = "path-style-access";
    public static final String ACCESS_KEY = "access-key";
    public static final String SECRET_KEY = "secret-key";
    public static final String STS_ROLE_ARN = "sts-role-arn";
    public static final String STS_ROLE_SESSION_NAME = "sts-role-session-name";
    public static final String STS_EXTERNAL_ID = "sts-external-id";
    public static final String STS_ENDPOINT = "sts-endpoint";
    public static final String STS_REGION = "sts-region";
    public static final String EXCLUSIVE_CREATE = "exclusive-create";
    public static final String ALLOW_OVERRIDE = "allow-override";

    /**
     * Only these endpoint schemes pass validateEndpoint, and they are compared without regard to
     * case.
     */
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";

    /**
     * Written into the property map by validateProperties when no region is given.
     */
    private static final String DEFAULT_REGION = "us-east-1";

    public static final String MAX_CONNECTIONS = "max-connections";

    private String endpoint;
    private String region;
    private boolean pathStyleAccess;
    private String accessKey;
    private String secretKey;
    private String stsRoleArn;
    /**
     * These field defaults apply when the key is absent, because only present properties reach a
     * setter; maxConnections likewise starts at 500.
     */
    private String stsRoleSessionName = "valvario-catalog";
    private String stsExternalId;
    private String stsEndpoint;
    private String stsRegion;
    private Integer maxConnections = 500;
    private boolean exclusiveCreate;
    private boolean allowOverride;

    public String getEndpoint()
    {
        return endpoint;
    }

    @Config(ENDPOINT)
    public CatalogS3FileSystemConfig setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
        return this;
    }

    public String getRegion()
    {
        return region;
    }

    @Config(REGION)
    public CatalogS3FileSystemConfig setRegion(String region)
    {
        this.region = region;
        return this;
    }

    public boolean isPathStyleAccess()
    {
        return pathStyleAccess;
    }

    @Config(PATH_STYLE_ACCESS)
    public CatalogS3FileSystemConfig setPathStyleAccess(boolean pathStyleAccess)
    {
        this.pathStyleAccess = pathStyleAccess;
        return this;
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    /**
     * Marked security-sensitive, as are the secret key and the STS external id.
     */
    @Config(ACCESS_KEY)
    @ConfigSecuritySensitive
    public CatalogS3FileSystemConfig setAccessKey(String accessKey)
    {
        this.accessKey = accessKey;
        return this;
    }

    public String getSecretKey()
    {
        return secretKey;
    }

    @Config(SECRET_KEY)
    @ConfigSecuritySensitive
    public CatalogS3FileSystemConfig setSecretKey(String secretKey)
    {
        this.secretKey = secretKey;
        return this;
    }

    public String getStsRoleArn()
    {
        return stsRoleArn;
    }

    @Config(STS_ROLE_ARN)
    public CatalogS3FileSystemConfig setStsRoleArn(String stsRoleArn)
    {
        this.stsRoleArn = stsRoleArn;
        return this;
    }

    public String getStsRoleSessionName()
    {
        return stsRoleSessionName;
    }

    @Config(STS_ROLE_SESSION_NAME)
    public CatalogS3FileSystemConfig setStsRoleSessionName(String stsRoleSessionName)
    {
        this.stsRoleSessionName = stsRoleSessionName;
        return this;
    }

    public String getStsExternalId()
    {
        return stsExternalId;
    }

    @Config(STS_EXTERNAL_ID)
    @ConfigSecuritySensitive
    public CatalogS3FileSystemConfig setStsExternalId(String stsExternalId)
    {
        this.stsExternalId = stsExternalId;
        return this;
    }

    public String getStsEndpoint()
    {
        return stsEndpoint;
    }

    @Config(STS_ENDPOINT)
    public CatalogS3FileSystemConfig setStsEndpoint(String stsEndpoint)
    {
        this.stsEndpoint = stsEndpoint;
        return this;
    }

    public String getStsRegion()
    {
        return stsRegion;
    }

    @Config(STS_REGION)
    public CatalogS3FileSystemConfig setStsRegion(String stsRegion)
    {
        this.stsRegion = stsRegion;
        return this;
    }

    public boolean isExclusiveCreate()
    {
        return exclusiveCreate;
    }

    @Config(EXCLUSIVE_CREATE)
    public CatalogS3FileSystemConfig setExclusiveCreate(boolean exclusiveCreate)
    {
        this.exclusiveCreate = exclusiveCreate;
        return this;
    }

    public boolean isAllowOverride()
    {
        return allowOverride;
    }

    @Config(ALLOW_OVERRIDE)
    public CatalogS3FileSystemConfig setAllowOverride(boolean allowOverride)
    {
        this.allowOverride = allowOverride;
        return this;
    }

    public Integer getMaxConnections()
    {
        return maxConnections;
    }

    @Config(MAX_CONNECTIONS)
    public CatalogS3FileSystemConfig setMaxConnections(Integer maxConnections)
    {
        this.maxConnections = maxConnections;
        return this;
    }

    /**
     * Builds a fresh Trino config on each call, mapping field by field. stsRoleArn becomes the IAM
     * role, and unset fields are passed as null.
     */
    public S3FileSystemConfig toTrinoConfig()
    {
        return new S3FileSystemConfig()
                .setEndpoint(endpoint)
                .setRegion(region)
                .setPathStyleAccess(pathStyleAccess)
                .setAwsAccessKey(accessKey)
                .setAwsSecretKey(secretKey)
                .setIamRole(stsRoleArn)
                .setRoleSessionName(stsRoleSessionName)
                .setExternalId(stsExternalId)
                .setStsEndpoint(stsEndpoint)
                .setStsRegion(stsRegion)
                .setSupportsExclusiveCreate(exclusiveCreate)
                .setMaxConnections(maxConnections);
    }

    /**
     * The map is changed in place and checks run in a fixed order that stops at the first error,
     * so defaults from earlier steps may already be written when a later check fails.
     */
    public static Optional<String> validateProperties(Map<String, String> mutableConfig)
    {
        Optional<String> error = validateEndpoint(mutableConfig, ENDPOINT, null);
        if (error.isPresent()) {
            return error;
        }

        final String endpoint = mutableConfig.get(ENDPOINT);

        // Example: with no region given, region becomes "us-east-1", which later also seeds
        // sts-region.
        mutableConfig.putIfAbsent(REGION, DEFAULT_REGION);

        final String pathStyleAccess = mutableConfig.get(PATH_STYLE_ACCESS);
        // A missing flag defaults to "true". Given values must be true or false in any case, so
        // "TRUE" passes and "yes" fails.
        if (pathStyleAccess == null) {
            mutableConfig.put(PATH_STYLE_ACCESS, "true");
        }
        else if (!"true".equalsIgnoreCase(pathStyleAccess) && !"false".equalsIgnoreCase(pathStyleAccess)) {
            return Optional.of(String.format("Invalid \"%s\" (should be \"true\" or \"false\": \"%s\"", PATH_STYLE_ACCESS, pathStyleAccess));
        }

        final String accessKey = mutableConfig.get(ACCESS_KEY);
        final String secretKey = mutableConfig.get(SECRET_KEY);

        // The keys must come as a pair, either both present or both absent; empty strings are not
        // checked here.
        if (accessKey != null && secretKey == null) {
            return Optional.of(String.format("\"%s\" must be set when \"%s\" is present", SECRET_KEY, ACCESS_KEY));
        }
        if (secretKey != null && accessKey == null) {
            return Optional.of(String.format("\"%s\" must be set when \"%s\" is present", ACCESS_KEY, SECRET_KEY));
        }

        final String stsRoleArn = mutableConfig.get(STS_ROLE_ARN);
        if (stsRoleArn != null) {
            error = validateEndpoint(mutableConfig, STS_ENDPOINT, endpoint);
            if (error.isPresent()) {
                return error;
            }
            // Still null only when neither sts-endpoint nor endpoint was given.
            if (mutableConfig.get(STS_ENDPOINT) == null) {
                return Optional.of(String.format("\"%s\" or \"%s\"/\"%s\" are required", ENDPOINT, STS_ROLE_ARN, STS_ENDPOINT));
            }
            mutableConfig.putIfAbsent(STS_REGION, mutableConfig.get(REGION));
        }
        else if (endpoint == null) {
            return Optional.of(String.format("\"%s\" or \"%s\"/\"%s\" are required", ENDPOINT, STS_ROLE_ARN, STS_ENDPOINT));
        }

        final String exclusiveCreate = mutableConfig.get(EXCLUSIVE_CREATE);
        // Unlike allow-override below, exclusive-create defaults to true when absent.
        if (exclusiveCreate == null) {
            mutableConfig.put(EXCLUSIVE_CREATE, "true");
        }
        else if (!"true".equalsIgnoreCase(exclusiveCreate) && !"false".equalsIgnoreCase(exclusiveCreate)) {
            return Optional.of(String.format("Invalid \"%s\" (should be \"true\" or \"false\": \"%s\"", EXCLUSIVE_CREATE, exclusiveCreate));
        }

        final String allowOverride = mutableConfig.get(ALLOW_OVERRIDE);
        if (allowOverride == null) {
            mutableConfig.put(ALLOW_OVERRIDE, "false");
        }
        else if (!"true".equalsIgnoreCase(allowOverride) && !"false".equalsIgnoreCase(allowOverride)) {
            return Optional.of(String.format("Invalid \"%s\" (should be \"true\" or \"false\": \"%s\"", ALLOW_OVERRIDE, allowOverride));
        }

        // Checked only when present. For example, "0" or "-5" is rejected and "abc" fails parsing,
        // while an absent key leaves the field default of 500.
        if (mutableConfig.containsKey(MAX_CONNECTIONS)) {
            final int maxConnections;
            try {
                maxConnections = Integer.parseInt(mutableConfig.get(MAX_CONNECTIONS));
            }
            catch (NumberFormatException ex) {
                return Optional.of(String.format("Cannot parse \"%s\" parameter: %s", MAX_CONNECTIONS, mutableConfig.get(MAX_CONNECTIONS)));
            }
            if (maxConnections <= 0) {
                return Optional.of(String.format("%s: must be greater than or equal to 1", MAX_CONNECTIONS));
            }
        }

        // Any property not bound by a @Config setter is rejected
        final Map<String, String> unusedConfig = new HashMap<>(mutableConfig);
        // getMethods lists the public setters, and removing each @Config value leaves only keys
        // that no setter binds. Example: a map containing "foo" yields Unsupported property:
        // "foo".
        for (Method method : CatalogS3FileSystemConfig.class.getMethods()) {
            final Config annotation = method.getAnnotation(Config.class);
            if (annotation != null) {
                unusedConfig.remove(annotation.value());
            }
        }

        if (!unusedConfig.isEmpty()) {
            // When there are several unknown keys, the one reported depends on HashMap iteration
            // order.
            return Optional.of(String.format("Unsupported property: \"%s\"", unusedConfig.keySet().iterator().next()));
        }

        return Optional.empty();
    }

    private static Optional<String> validateEndpoint(
            Map<String, String> mutableConfig,
            String propertyName,
            String defaultValue)
    {
        String value = mutableConfig.get(propertyName);
        if (value == null) {
            // The default is written into the map unparsed; for sts-endpoint it is the S3
            // endpoint, which has already been checked.
            if (defaultValue != null) {
                value = defaultValue;
                mutableConfig.put(propertyName, value);
            }
            return Optional.empty();
        }

        final URI uri;
        try {
            uri = new URI(value);
        }
        catch (URISyntaxException ex) {
            return Optional.of(String.format("Invalid %s syntax: %s", propertyName, ex.getMessage()));
        }

        final String endpointScheme = uri.getScheme();
        if (!SCHEME_HTTPS.equalsIgnoreCase(endpointScheme) && !SCHEME_HTTP.equalsIgnoreCase(endpointScheme)) {
            return Optional.of(String.format("\"%s\" must start with \"%s://\" or \"%s://\"", propertyName, SCHEME_HTTPS, SCHEME_HTTP));
        }

        return Optional.empty();
    }
}
