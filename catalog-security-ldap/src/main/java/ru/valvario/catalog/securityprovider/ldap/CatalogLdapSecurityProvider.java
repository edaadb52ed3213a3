package ru.valvario.catalog.securityprovider.ldap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.airlift.log.Logger;
import io.airlift.security.pem.PemReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.weakref.jmx.MBeanExport;
import org.weakref.jmx.MBeanExporter;
import org.weakref.jmx.Managed;

import ru.valvario.catalog.spi.classloader.CatalogThreadContextClassLoader;
import ru.valvario.catalog.spi.security.CatalogPasswordAuthenticator;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;

import static ru.valvario.catalog.securityprovider.ldap.CatalogLdapSecurityProviderConfig.USER_PLACEHOLDER;

import static java.util.Objects.requireNonNull;

/**
 * Authenticates user names and passwords against an LDAP directory through JNDI. The user's
 * distinguished name comes either from the configured DN patterns or from a search that runs as
 * the bind user. Successful results are cached for cache-ttl milliseconds, up to cache-max-size
 * entries; a zero in either setting turns the cache off.
 */
public class CatalogLdapSecurityProvider
        implements CatalogSecurityProvider, CatalogPasswordAuthenticator
{
    private static final Logger log = Logger.get(CatalogLdapSecurityProvider.class);

    /**
     * User names with these characters are refused, so a name can never change the meaning of a
     * DN pattern or of the search filter it is put into.
     */
    private static final Pattern SPECIAL_CHARACTERS = Pattern.compile("[,=+<>#;*()\"\\\\\u0000]");

    private final String securityProviderName;
    private final CatalogLdapSecurityProviderConfig config;
    private final MBeanExporter exporter;
    private final Optional<SSLSocketFactory> sslSocketFactory;
    private final Optional<Cache<Credential, Boolean>> authenticationCache;
    private MBeanExport mbeanExport;

    public CatalogLdapSecurityProvider(String securityProviderName, CatalogLdapSecurityProviderConfig config, MBeanExporter exporter)
    {
        this.securityProviderName = requireNonNull(securityProviderName, "securityProviderName is null");
        this.config = requireNonNull(config, "config is null");
        this.exporter = requireNonNull(exporter, "exporter is null");
        this.sslSocketFactory = createSslSocketFactory(config);
        if (config.getCacheTtl() > 0 && config.getCacheMaxSize() > 0) {
            this.authenticationCache = Optional.of(CacheBuilder.newBuilder()
                    .expireAfterWrite(config.getCacheTtl(), TimeUnit.MILLISECONDS)
                    .maximumSize(config.getCacheMaxSize())
                    .build());
        }
        else {
            this.authenticationCache = Optional.empty();
        }
    }

    @Override
    public CatalogPasswordAuthenticator passwordAuthenticator()
    {
        return this;
    }

    /**
     * With a password, the user must be able to bind with it. Without one, the user only has to
     * exist in the directory. Wrong credentials and unknown users give false; a directory that
     * cannot be reached throws.
     */
    @Override
    public boolean authenticate(String user, Optional<String> password)
    {
        if (user == null || user.isEmpty() || SPECIAL_CHARACTERS.matcher(user).find()) {
            log.debug("User name rejected by LDAP security provider %s: %s", securityProviderName, user);
            return false;
        }
        // An empty password would make the server treat the bind as anonymous, which succeeds.
        if (password.isPresent() && password.get().isEmpty()) {
            return false;
        }

        Credential credential = new Credential(user, password);
        if (authenticationCache.isPresent() && authenticationCache.get().getIfPresent(credential) != null) {
            return true;
        }
        boolean authenticated = withClassLoaderAndSsl(() -> password.isPresent()
                ? authenticateWithPassword(user, password.get())
                : userExists(user));
        if (authenticated) {
            authenticationCache.ifPresent(cache -> cache.put(credential, true));
        }
        return authenticated;
    }

    /**
     * Binds as the bind user.
     */
    @Override
    public void check()
    {
        try {
            withClassLoaderAndSsl(() -> {
                bind(config.getBindUser(), config.getBindPassword()).close();
                return null;
            });
        }
        catch (Exception e) {
            log.error(e, "Failed to connect to LDAP server");
            throw new RuntimeException("Failed to connect to LDAP server: " + e.getMessage(), e);
        }
    }

    /**
     * Exports this provider as a JMX bean named after the security provider.
     */
    @Override
    public synchronized void jmxRegister()
    {
        if (mbeanExport == null) {
            mbeanExport = exporter.exportWithGeneratedName(this, CatalogLdapSecurityProvider.class, securityProviderName);
        }
    }

    @Managed
    public long getCacheSize()
    {
        return authenticationCache.map(Cache::size).orElse(0L);
    }

    @Managed
    public void flushCache()
    {
        authenticationCache.ifPresent(Cache::invalidateAll);
    }

    @Override
    public synchronized void close()
    {
        if (mbeanExport != null) {
            try {
                mbeanExport.unexport();
            }
            catch (RuntimeException e) {
                log.warn(e, "Failed to unexport JMX bean of LDAP security provider %s", securityProviderName);
            }
            mbeanExport = null;
        }
        flushCache();
    }

    private boolean authenticateWithPassword(String user, String password)
            throws NamingException
    {
        if (!config.getAuthUserDNPatterns().isEmpty()) {
            // The first pattern whose DN binds with the password wins.
            for (String pattern : config.getAuthUserDNPatterns()) {
                if (tryBind(pattern.replace(USER_PLACEHOLDER, user), password)) {
                    return true;
                }
            }
            return false;
        }
        Optional<String> userDN = searchUserDN(user);
        return userDN.isPresent() && tryBind(userDN.get(), password);
    }

    private boolean userExists(String user)
            throws NamingException
    {
        if (!config.getAuthUserDNPatterns().isEmpty()) {
            try (CloseableContext context = bind(config.getBindUser(), config.getBindPassword())) {
                for (String pattern : config.getAuthUserDNPatterns()) {
                    try {
                        context.context().getAttributes(pattern.replace(USER_PLACEHOLDER, user), new String[0]);
                        return true;
                    }
                    catch (NameNotFoundException e) {
                        // try the next pattern
                    }
                }
            }
            return false;
        }
        return searchUserDN(user).isPresent();
    }

    /**
     * Searches the subtree of user-search-base as the bind user. Exactly one entry must match.
     */
    private Optional<String> searchUserDN(String user)
            throws NamingException
    {
        try (CloseableContext context = bind(config.getBindUser(), config.getBindPassword())) {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[0]);
            String filter = config.getAuthUserSearchFilter().replace(USER_PLACEHOLDER, user);
            NamingEnumeration<SearchResult> results = context.context().search(config.getAuthUserSearchBase(), filter, controls);
            try {
                if (!results.hasMore()) {
                    log.debug("No LDAP entry found for user %s", user);
                    return Optional.empty();
                }
                String userDN = results.next().getNameInNamespace();
                if (results.hasMore()) {
                    log.debug("More than one LDAP entry found for user %s", user);
                    return Optional.empty();
                }
                return Optional.of(userDN);
            }
            finally {
                results.close();
            }
        }
    }

    private boolean tryBind(String userDN, String password)
            throws NamingException
    {
        try {
            bind(userDN, password).close();
            return true;
        }
        catch (AuthenticationException e) {
            log.debug("LDAP bind failed for %s: %s", userDN, e.getMessage());
            return false;
        }
    }

    private CloseableContext bind(String userDN, String password)
            throws NamingException
    {
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, config.getLdapUrl());
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, userDN);
        environment.put(Context.SECURITY_CREDENTIALS, password);
        environment.put(Context.REFERRAL, config.isIgnoreReferrals() ? "ignore" : "follow");
        // Zero leaves the JNDI default, which is to wait without limit.
        if (config.getLdapConnectionTimeout() > 0) {
            environment.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(config.getLdapConnectionTimeout()));
        }
        if (config.getLdapReadTimeout() > 0) {
            environment.put("com.sun.jndi.ldap.read.timeout", String.valueOf(config.getLdapReadTimeout()));
        }
        if (sslSocketFactory.isPresent()) {
            environment.put("java.naming.ldap.factory.socket", CatalogLdapSslSocketFactory.class.getName());
        }
        return new CloseableContext(new InitialDirContext(environment));
    }

    /**
     * JNDI loads the socket factory class through the thread context class loader, so the
     * plugin's class loader is set for the whole exchange with the directory, and so is this
     * provider's SSL socket factory.
     */
    private <T> T withClassLoaderAndSsl(LdapAction<T> action)
    {
        try (CatalogThreadContextClassLoader ignored = new CatalogThreadContextClassLoader(CatalogLdapSecurityProvider.class.getClassLoader())) {
            sslSocketFactory.ifPresent(CatalogLdapSslSocketFactory::setCurrent);
            return action.run();
        }
        catch (NamingException e) {
            throw new RuntimeException("LDAP request to %s failed: %s".formatted(config.getLdapUrl(), e.getMessage()), e);
        }
        finally {
            CatalogLdapSslSocketFactory.clearCurrent();
        }
    }

    /**
     * Empty when neither store is configured; JNDI then uses the JVM's default SSL settings for
     * ldaps URLs. A PEM key store holds the certificate chain and the private key in one file.
     */
    private static Optional<SSLSocketFactory> createSslSocketFactory(CatalogLdapSecurityProviderConfig config)
    {
        if (config.getKeystorePath() == null && config.getTrustStorePath() == null) {
            return Optional.empty();
        }
        try {
            KeyManager[] keyManagers = null;
            KeyStore keyStore = null;
            if (config.getKeystorePath() != null) {
                File keystoreFile = new File(config.getKeystorePath());
                char[] keyManagerPassword;
                if (PemReader.isPem(keystoreFile)) {
                    keyStore = PemReader.loadKeyStore(keystoreFile, keystoreFile, Optional.ofNullable(config.getKeystorePassword()));
                    keyManagerPassword = new char[0];
                }
                else {
                    keyManagerPassword = toCharArray(config.getKeystorePassword());
                    keyStore = loadKeyStore(keystoreFile, keyManagerPassword);
                }
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, keyManagerPassword);
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            // Without a trust store the key store's certificates are trusted.
            KeyStore trustStore = keyStore;
            if (config.getTrustStorePath() != null) {
                File truststoreFile = new File(config.getTrustStorePath());
                trustStore = PemReader.isPem(truststoreFile)
                        ? PemReader.loadTrustStore(truststoreFile)
                        : loadKeyStore(truststoreFile, toCharArray(config.getTruststorePassword()));
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
            return Optional.of(sslContext.getSocketFactory());
        }
        catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException("Failed to load LDAP key store or trust store: " + e.getMessage(), e);
        }
    }

    private static KeyStore loadKeyStore(File file, char[] password)
            throws IOException, GeneralSecurityException
    {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    private static char[] toCharArray(String password)
    {
        return password == null ? null : password.toCharArray();
    }

    private interface LdapAction<T>
    {
        T run()
                throws NamingException;
    }

    private record CloseableContext(DirContext context)
            implements AutoCloseable
    {
        @Override
        public void close()
                throws NamingException
        {
            context.close();
        }
    }

    /**
     * An empty password stands for the existence check, so it is cached apart from real logins.
     */
    private record Credential(String user, Optional<String> password)
    {
    }
}
