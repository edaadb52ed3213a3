/*
 * Authentication wiring for HDFS without Kerberos, chosen when no principal is configured. With
 * impersonation, HdfsAuthentication is the impersonating implementation over
 * SimpleHadoopAuthentication, and a default simple user-name provider is supplied. Without
 * impersonation, it is NoHdfsAuthentication.
 */
package ru.valvario.catalog.filesystem.hdfs;

import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.multibindings.OptionalBinder;

import io.trino.hdfs.authentication.ForHdfs;
import io.trino.hdfs.authentication.HadoopAuthentication;
import io.trino.hdfs.authentication.HdfsAuthentication;
import io.trino.hdfs.authentication.ImpersonatingHdfsAuthentication;
import io.trino.hdfs.authentication.NoHdfsAuthentication;
import io.trino.hdfs.authentication.SimpleHadoopAuthentication;
import io.trino.plugin.base.security.UserNameProvider;

public class CatalogHdfsFileSystemSimpleAuthenticationModule
        implements Module
{
    private final boolean impersonationEnabled;

    public CatalogHdfsFileSystemSimpleAuthenticationModule(boolean impersonationEnabled)
    {
        this.impersonationEnabled = impersonationEnabled;
    }

    @Override
    public void configure(Binder binder)
    {
        if (impersonationEnabled) {
            // This binding is left unscoped, unlike the HdfsAuthentication bindings, so Guice may
            // create a new SimpleHadoopAuthentication for each injection point.
            binder.bind(HadoopAuthentication.class).annotatedWith(ForHdfs.class).to(SimpleHadoopAuthentication.class);
            OptionalBinder.newOptionalBinder(binder, Key.get(UserNameProvider.class, ForHdfs.class))
                    .setDefault().toInstance(UserNameProvider.SIMPLE_USER_NAME_PROVIDER);
            binder.bind(HdfsAuthentication.class).to(ImpersonatingHdfsAuthentication.class).in(Scopes.SINGLETON);
        }
        else {
            // Without impersonation, no @ForHdfs HadoopAuthentication or UserNameProvider is bound
            // at all.
            binder.bind(HdfsAuthentication.class).to(NoHdfsAuthentication.class).in(Scopes.SINGLETON);
        }
    }
}
