package ru.valvario.catalog.securityprovider.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import static com.google.common.base.Preconditions.checkState;
import static java.util.Objects.requireNonNull;

/**
 * Socket factory that JNDI uses for ldaps connections when the provider has its own key store or
 * trust store. JNDI takes only a class name and calls the static getDefault, so the provider's SSL
 * socket factory is handed over through a thread local while the provider talks to the directory.
 */
public class CatalogLdapSslSocketFactory
        extends SocketFactory
{
    private static final ThreadLocal<SSLSocketFactory> CURRENT = new ThreadLocal<>();

    private final SSLSocketFactory delegate;

    private CatalogLdapSslSocketFactory(SSLSocketFactory delegate)
    {
        this.delegate = requireNonNull(delegate, "delegate is null");
    }

    /**
     * Called by JNDI, through reflection, when it opens a connection.
     */
    public static SocketFactory getDefault()
    {
        SSLSocketFactory current = CURRENT.get();
        checkState(current != null, "No LDAP SSL socket factory is set for the current thread");
        return new CatalogLdapSslSocketFactory(current);
    }

    static void setCurrent(SSLSocketFactory socketFactory)
    {
        CURRENT.set(socketFactory);
    }

    static void clearCurrent()
    {
        CURRENT.remove();
    }

    @Override
    public Socket createSocket()
            throws IOException
    {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException
    {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException
    {
        return delegate.createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port)
            throws IOException
    {
        return delegate.createSocket(address, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException
    {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
