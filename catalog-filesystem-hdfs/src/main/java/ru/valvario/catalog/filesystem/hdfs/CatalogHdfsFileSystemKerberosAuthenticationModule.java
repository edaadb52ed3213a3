/*
 * Authentication wiring for Kerberos-secured HDFS, installed only when a principal is configured.
 * The @ForHdfs HadoopAuthentication is built from the principal and from either a keytab or a
 * credential cache, then wrapped in a caching layer. HdfsAuthentication uses it directly, or
 * through impersonation when impersonation is enabled. The impersonation flag is fixed when the
 * module is constructed, not read from the config at configure time.
 */
package ru.valvario.catalog.filesystem.hdfs;

import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.OptionalBinder;

import io.airlift.configuration.ConfigBinder;
import io.trino.hdfs.HdfsConfigurationInitializer;
import io.trino.hdfs.authentication.CachingKerberosHadoopAuthentication;
import io.trino.hdfs.authentication.DirectHdfsAuthentication;
import io.trino.hdfs.authentication.ForHdfs;
import io.trino.hdfs.authentication.HadoopAuthentication;
import io.trino.hdfs.authentication.HdfsAuthentication;
import io.trino.hdfs.authentication.ImpersonatingHdfsAuthentication;
import io.trino.hdfs.authentication.KerberosHadoopAuthentication;
import io.trino.plugin.base.authentication.KerberosAuthentication;
import io.trino.plugin.base.authentication.KerberosConfiguration;
import io.trino.plugin.base.security.UserNameProvider;

public class CatalogHdfsFileSystemKerberosAuthenticationModule
        implements Module
{
    private final boolean impersonationEnabled;

    public CatalogHdfsFileSystemKerberosAuthenticationModule(boolean isImpersonationEnabled)
    {
        this.impersonationEnabled = isImpersonationEnabled;
    }

    @Override
    public void configure(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(CatalogHdfsFileSystemConfig.class);

        // Without impersonation, access uses the Kerberos identity directly. With impersonation,
        // the impersonating implementation needs a @ForHdfs UserNameProvider, which the branch
        // below supplies.
        if (!impersonationEnabled) {
            binder.bind(HdfsAuthentication.class).to(DirectHdfsAuthentication.class).in(Scopes.SINGLETON);
        }
        else {
            // setDefault gives the simple provider but still lets another module replace it
            // through setBinding on the same key.
            OptionalBinder.newOptionalBinder(binder, Key.get(UserNameProvider.class, ForHdfs.class))
                    .setDefault().toInstance(UserNameProvider.SIMPLE_USER_NAME_PROVIDER);
            binder.bind(HdfsAuthentication.class).to(ImpersonatingHdfsAuthentication.class).in(Scopes.SINGLETON);
        }
    }

    /**
     * The principal is non-null here because the parent module installs this module only when one
     * is configured. Validation also ensures that exactly one of the two Optional values below is
     * present.
     */
    @Inject
    @Provides
    @Singleton
    @ForHdfs
    HadoopAuthentication createHadoopAuthentication(CatalogHdfsFileSystemConfig config, HdfsConfigurationInitializer updater)
    {
        String principal = config.getKerberosPrincipal();
        KerberosConfiguration.Builder builder = new KerberosConfiguration.Builder().withKerberosPrincipal(principal);
        config.getKerberosKeytab().ifPresent(builder::withKeytabLocation);
        config.getKerberosCredentialCacheLocation().ifPresent(builder::withCredentialCacheLocation);
        return createCachingKerberosHadoopAuthentication(builder.build(), updater);
    }

    /**
     * The plain Kerberos authentication is wrapped by the caching one, and only the caching
     * wrapper is returned to callers.
     */
    public static HadoopAuthentication createCachingKerberosHadoopAuthentication(KerberosConfiguration kerberosConfiguration, HdfsConfigurationInitializer updater)
    {
        KerberosAuthentication kerberosAuthentication = new KerberosAuthentication(kerberosConfiguration);
        KerberosHadoopAuthentication kerberosHadoopAuthentication = KerberosHadoopAuthentication.createKerberosHadoopAuthentication(kerberosAuthentication, updater);
        return new CachingKerberosHadoopAuthentication(kerberosHadoopAuthentication);
    }
}
