/*
 * Checks and binds the S3 settings of one catalog file system and turns them into Trino's
 * S3FileSystemConfig. validateProperties runs on the raw property map before binding. It writes
 * defaults into that map, checks endpoint URIs and credential combinations, rejects keys that no
 * @Config setter accepts, and returns the first problem as a message, or empty when the map is
 * valid. The airlift @Config setters then bind the completed map into an instance, and
 * toTrinoConfig copies every field into a new Trino config.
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
    private static final String ENDPOINT = "endpoint";
    private static final String REGION = "region";
    private static final String PATH_STYLE_ACCESS = "path-style-access";
    private static final String ACCESS_KEY = "access-key";
    private static final String SECRET_KEY = "secret-key";
    private static final String STS_ROLE_ARN = "sts-role-arn";
    private static final String STS_ROLE_SESSION_NAME = "sts-role-session-name";
    private static final String STS_EXTERNAL_ID = "sts-external-id";
    private static final String STS_ENDPOINT = "sts-endpoint";
    private static final String STS_REGION = "sts-region";

    private static final String EXCLUSIVE_CREATE = "exclusive-create";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";

    /**
     * Written into the map when no region is given; with a role ARN it also becomes the default
     * STS region.
     */
    private static final String DEFAULT_REGION = "us-east-1";

    private String endpoint;
    private String region;
    private boolean pathStyleAccess;
    private String accessKey;
    private String secretKey;
    private String stsRoleArn;
    /**
     * Stays in effect when the property is absent, because validateProperties writes no default
     * for the session name.
     */
    private String stsRoleSessionName = "valvario-catalog";
    private String stsExternalId;
    private String stsEndpoint;
    private String stsRegion;
    /**
     * Both booleans default to false in the object, but validateProperties puts "true" for
     * path-style access and exclusive create when they are absent, so maps that pass through it
     * bind them as true.
     */
    private boolean exclusiveCreate;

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
     * Airlift treats values of properties marked security-sensitive as secrets and masks them when
     * it prints configuration.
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

    /**
     * Builds a new Trino config on every call, so a caller may change the result without affecting
     * others; the STS role ARN maps to the IAM role and null fields are passed on as they are.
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
                .setSupportsExclusiveCreate(exclusiveCreate);
    }

    public static Optional<String> validateProperties(Map<String, String> mutableConfig)
    {
        // Passes no default, so a missing endpoint passes here; whether it is required is decided
        // later by the role-ARN branch.
        Optional<String> error = validateEndpoint(mutableConfig, ENDPOINT, null);
        if (error.isPresent()) {
            return error;
        }

        String endpoint = mutableConfig.get(ENDPOINT);

        mutableConfig.putIfAbsent(REGION, DEFAULT_REGION);

        // Absent means true; any other value must be "true" or "false" in any letter case.
        String pathStyleAccess = mutableConfig.get(PATH_STYLE_ACCESS);
        if (pathStyleAccess == null) {
            mutableConfig.put(PATH_STYLE_ACCESS, "true");
        }
        else if (!"true".equalsIgnoreCase(pathStyleAccess) && !"false".equalsIgnoreCase(pathStyleAccess)) {
            return Optional.of(String.format("Invalid \"%s\" (should be \"true\" or \"false\": \"%s\"", PATH_STYLE_ACCESS, pathStyleAccess));
        }

        String accessKey = mutableConfig.get(ACCESS_KEY);
        String secretKey = mutableConfig.get(SECRET_KEY);

        // Static keys must come as a pair; either one alone is an error, whether or not a role ARN
        // is set.
        if (accessKey != null && secretKey == null) {
            return Optional.of(String.format("\"%s\" must be set when \"%s\" is present", SECRET_KEY, ACCESS_KEY));
        }
        if (secretKey != null && accessKey == null) {
            return Optional.of(String.format("\"%s\" must be set when \"%s\" is present", ACCESS_KEY, SECRET_KEY));
        }

        // With a role ARN, a missing STS endpoint takes the already validated S3 endpoint, and an
        // error is raised only when both are missing. The STS region falls back to the region,
        // which is never null here because a default was written above.
        String stsRoleArn = mutableConfig.get(STS_ROLE_ARN);
        if (stsRoleArn != null) {
            error = validateEndpoint(mutableConfig, STS_ENDPOINT, endpoint);
            if (error.isPresent()) {
                return error;
            }
            if (mutableConfig.get(STS_ENDPOINT) == null) {
                return Optional.of(String.format("\"%s\" or \"%s\"/\"%s\" are required", ENDPOINT, STS_ROLE_ARN, STS_ENDPOINT));
            }

            mutableConfig.putIfAbsent(STS_REGION, mutableConfig.get(REGION));
        }
        else {
            // Without a role ARN, static keys are mandatory; checking only the access key is
            // enough because the pair check above already ran.
            if (endpoint == null) {
                return Optional.of(String.format("\"%s\" or \"%s\"/\"%s\" are required", ENDPOINT, STS_ROLE_ARN, STS_ENDPOINT));
            }
            if (accessKey == null) {
                return Optional.of(String.format("\"%s\"/\"%s\" or \"%s\" are required", ACCESS_KEY, SECRET_KEY, STS_ROLE_ARN));
            }
        }

        // Reject properties that do not map to any @Config setter
        Map<String, String> unusedConfig = new HashMap<>(mutableConfig);
        // The defaults written above all use setter keys, so they never trigger this. Example: a
        // typo "endpont" yields Unsupported property: "endpont"; with several unknown keys,
        // HashMap iteration order decides which one is reported.
        for (Method method : CatalogS3FileSystemConfig.class.getMethods()) {
            Config config = method.getAnnotation(Config.class);
            if (config != null) {
                unusedConfig.remove(config.value());
            }
        }

        if (!unusedConfig.isEmpty()) {
            return Optional.of(String.format("Unsupported property: \"%s\"", unusedConfig.keySet().iterator().next()));
        }

        // The key is a setter key, so validating it after the unsupported scan changes no result.
        String exclusiveCreate = mutableConfig.get(EXCLUSIVE_CREATE);
        if (exclusiveCreate == null) {
            mutableConfig.put(EXCLUSIVE_CREATE, "true");
        }
        else if (!"true".equalsIgnoreCase(exclusiveCreate) && !"false".equalsIgnoreCase(exclusiveCreate)) {
            return Optional.of(String.format("Invalid \"%s\" (should be \"true\" or \"false\": \"%s\"", EXCLUSIVE_CREATE, exclusiveCreate));
        }

        return Optional.empty();
    }

    /**
     * A missing value is replaced by defaultValue, if one is given, and returns success without a
     * check; the only caller that passes a default passes the S3 endpoint, which was already
     * checked.
     */
    private static Optional<String> validateEndpoint(Map<String, String> mutableConfig, String propertyName, String defaultValue)
    {
        String value = mutableConfig.get(propertyName);
        if (value == null) {
            if (defaultValue != null) {
                value = defaultValue;
                mutableConfig.put(propertyName, value);
            }
            return Optional.empty();
        }

        URI uri;
        try {
            uri = new URI(value);
        }
        catch (URISyntaxException e) {
            return Optional.of(String.format("Invalid %s syntax: %s", propertyName, e.getMessage()));
        }

        // A value without a scheme, such as "s3.local", gives a null scheme, and "localhost:9000"
        // parses with the scheme "localhost"; both fail this check.
        String endpointScheme = uri.getScheme();
        if (!SCHEME_HTTPS.equalsIgnoreCase(endpointScheme) && !SCHEME_HTTP.equalsIgnoreCase(endpointScheme)) {
            return Optional.of(String.format("\"%s\" must start with \"%s://\" or \"%s://\"", propertyName, SCHEME_HTTPS, SCHEME_HTTP));
        }

        return Optional.empty();
    }
}
