/*
 * Holds the HDFS file system settings that airlift binds from the five keys below. It also gives a
 * static check for the raw property map before any binding happens. validateProperties rewrites
 * resource paths in the map it is given and returns the first problem it finds as a message. The
 * provider calls it on a copied map and then passes the rewritten map to the bootstrap, which
 * fills this object through the @Config setters. The Kerberos getters for keytab and cache
 * location return Optional because validation lets at most one of them be set.
 */
package ru.valvario.catalog.filesystem.hdfs;

import com.google.common.collect.ImmutableList;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.CatalogResourceResolver;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

import static java.lang.String.format;

public class CatalogHdfsFileSystemConfig
{
    private static final String CONFIG_RESOURCES = "config-resources";
    private static final String IMPERSONATION_ENABLED = "impersonation-enabled";
    private static final String KERBEROS_PRINCIPAL = "kerberos-principal";
    private static final String KERBEROS_KEYTAB = "kerberos-keytab";
    private static final String KERBEROS_CREDENTIAL_CACHE_LOCATION = "kerberos-credential-cache-location";

    /**
     * The default is an empty list, which is why HdfsConfig gets an empty resource list when the
     * key is never bound.
     */
    private List<String> resourceConfigFiles = ImmutableList.of();
    private boolean impersonationEnabled;
    private String kerberosPrincipal;
    private String kerberosKeytab;
    private String kerberosCredentialCacheLocation;

    public List<String> getResourceConfigFiles()
    {
        return resourceConfigFiles;
    }

    @Config(CONFIG_RESOURCES)
    @ConfigDescription("Path to resources used for HDFS configuration")
    public CatalogHdfsFileSystemConfig setResourceConfigFiles(List<String> resourceConfigFiles)
    {
        this.resourceConfigFiles = resourceConfigFiles;
        return this;
    }

    public boolean isImpersonationEnabled()
    {
        return impersonationEnabled;
    }

    @Config(IMPERSONATION_ENABLED)
    @ConfigDescription("Whether to impersonate users when communicating with HDFS")
    public CatalogHdfsFileSystemConfig setImpersonationEnabled(boolean value)
    {
        this.impersonationEnabled = value;
        return this;
    }

    public String getKerberosPrincipal()
    {
        return kerberosPrincipal;
    }

    @Config(KERBEROS_PRINCIPAL)
    @ConfigDescription("Principal used to access HDFS")
    public CatalogHdfsFileSystemConfig setKerberosPrincipal(String kerberosPrincipal)
    {
        this.kerberosPrincipal = kerberosPrincipal;
        return this;
    }

    public Optional<String> getKerberosKeytab()
    {
        return Optional.ofNullable(kerberosKeytab);
    }

    @Config(KERBEROS_KEYTAB)
    @ConfigDescription("Keytab used to access HDFS")
    public CatalogHdfsFileSystemConfig setKerberosKeytab(String kerberosKeytab)
    {
        this.kerberosKeytab = kerberosKeytab;
        return this;
    }

    public Optional<String> getKerberosCredentialCacheLocation()
    {
        return Optional.ofNullable(kerberosCredentialCacheLocation);
    }

    @Config(KERBEROS_CREDENTIAL_CACHE_LOCATION)
    @ConfigDescription("Credential cache location used to access HDFS")
    public CatalogHdfsFileSystemConfig setKerberosCredentialCacheLocation(String kerberosCredentialCacheLocation)
    {
        this.kerberosCredentialCacheLocation = kerberosCredentialCacheLocation;
        return this;
    }

    /**
     * Checks are run in this order: config-resources, then the Kerberos keys, then unknown keys.
     * The first failure returns at once. Any rewrites made before that failure stay in the map. An
     * empty result means the map is valid and its paths are resolved.
     */
    public static Optional<String> validateProperties(Map<String, String> mutableConfig, CatalogResourceResolver resourceResolver)
    {
        String configResourcesString = mutableConfig.get(CONFIG_RESOURCES);

        if (configResourcesString == null) {
            return Optional.of(format("\"%s\" cannot be empty", CONFIG_RESOURCES));
        }

        // The value is split on bare commas and the pieces are not trimmed, so "a, b" passes " b"
        // to the resolver. Trailing empty pieces are dropped, so "a,b," yields two entries.
        String[] configResources = configResourcesString.split(",");

        for (int i = 0; i < configResources.length; i++) {
            try {
                // Each entry is replaced in place by the resolver's result. The quoted key name is
                // passed as the label that the resolver can use in its message.
                configResources[i] = resourceResolver.resolveResourcePath(configResources[i], '\"' + CONFIG_RESOURCES + '\"');
            }
            catch (CatalogBadRequestException e) {
                return Optional.of(e.getOriginalMessage());
            }
        }

        // The resolved paths are written back as a single comma-joined value, which the @Config
        // list setter later binds.
        mutableConfig.put(CONFIG_RESOURCES, String.join(",", configResources));

        String kerberosPrincipal = mutableConfig.get(KERBEROS_PRINCIPAL);
        String kerberosKeytab = mutableConfig.get(KERBEROS_KEYTAB);
        String kerberosCredentialCacheLocation = mutableConfig.get(KERBEROS_CREDENTIAL_CACHE_LOCATION);

        if (kerberosPrincipal != null) {
            // With a principal, exactly one of keytab and cache location must be set. For example,
            // principal plus keytab passes, while principal plus keytab plus cache location, or
            // principal alone, returns this message.
            if ((kerberosKeytab == null && kerberosCredentialCacheLocation == null) || (kerberosKeytab != null && kerberosCredentialCacheLocation != null)) {
                return Optional.of(format("\"%s\" or \"%s\" must be set when \"%s\" is present", KERBEROS_KEYTAB, KERBEROS_CREDENTIAL_CACHE_LOCATION, KERBEROS_PRINCIPAL));
            }

            try {
                if (kerberosKeytab != null) {
                    mutableConfig.put(KERBEROS_KEYTAB, resourceResolver.resolveResourcePath(kerberosKeytab, KERBEROS_KEYTAB));
                }

                if (kerberosCredentialCacheLocation != null) {
                    mutableConfig.put(KERBEROS_CREDENTIAL_CACHE_LOCATION, resourceResolver.resolveResourcePath(kerberosCredentialCacheLocation, KERBEROS_CREDENTIAL_CACHE_LOCATION));
                }
            }
            catch (CatalogBadRequestException e) {
                return Optional.of(e.getOriginalMessage());
            }
        }
        else {
            // Without a principal, the keytab is checked before the cache location, so when both
            // are set only the keytab message is returned.
            if (kerberosKeytab != null) {
                return Optional.of(format("\"%s\" should not be set without \"%s\"", KERBEROS_KEYTAB, KERBEROS_PRINCIPAL));
            }
            if (kerberosCredentialCacheLocation != null) {
                return Optional.of(format("\"%s\" should not be set without \"%s\"", KERBEROS_CREDENTIAL_CACHE_LOCATION, KERBEROS_PRINCIPAL));
            }
        }

        // Any key not claimed by a @Config setter is rejected
        Map<String, String> unusedConfig = new HashMap<>(mutableConfig);
        // getMethods lists public methods, including inherited ones. Only the five setters here
        // carry @Config, so exactly those five keys are removed.
        for (Method method : CatalogHdfsFileSystemConfig.class.getMethods()) {
            Config annotation = method.getAnnotation(Config.class);
            if (annotation != null) {
                unusedConfig.remove(annotation.value());
            }
        }
        if (!unusedConfig.isEmpty()) {
            // Only one leftover key is reported. Because the map is a HashMap, which key that is
            // depends on iteration order, not on the order of the input.
            return Optional.of(format("Unsupported property: \"%s\"", unusedConfig.keySet().iterator().next()));
        }

        return Optional.empty();
    }
}
