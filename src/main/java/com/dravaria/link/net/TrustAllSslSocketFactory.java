/*
 * An SSLSocketFactory that delegates every socket to a TLS context built with TrustAllManager and
 * an empty key-manager array, with a lazily created shared instance used by IESTcpSocket. The
 * layered overload, and the String overloads when the host is an IP literal per IpAddressUtil,
 * first write the given text into the resolved InetAddress's hostName field by reflection.
 * openTcpSocket reads the gateway TCP port from NetConfig and builds an IESTcpSocket either
 * through the gateway port constructor or to the server host.
 */
package com.dravaria.link.net;

import com.dravaria.link.ErrorLog;
import com.dravaria.link.IESException;
import com.dravaria.link.IESSDK;
import com.dravaria.link.IpAddressUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * 默认信任服务器证书，不做校验。
 */
public final class TrustAllSslSocketFactory extends SSLSocketFactory {
    private static TrustAllSslSocketFactory instance;
    private final SSLSocketFactory delegate;

    public TrustAllSslSocketFactory() {
        SSLContext sslContext = null;

        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(new KeyManager[0], new TrustManager[] {new TrustAllManager()}, null);
        } catch(Exception e) {
            ErrorLog.logException(e);
        }
        
        this.delegate = sslContext.getSocketFactory();
    }

    static TrustAllSslSocketFactory getInstance() {
        if(instance == null) {
            instance = new TrustAllSslSocketFactory();
        }
        
        return instance;
    }

    @Override
    public final Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public final Socket createSocket(Socket socket, String maybeHost, int port, boolean autoClose) throws IOException {
        InetAddress address = socket.getInetAddress();
        overrideHostName(address, maybeHost);

        return delegate.createSocket(socket, maybeHost, port, autoClose);
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        // Only IP-literal hosts have their text written into the address object; a named host is
        // left as getByName returned it.
        if(IpAddressUtil.isIpAddress(host)) {
            overrideHostName(address, host);
        }

        return delegate.createSocket(address, port);
    }

    @Override
    public final Socket createSocket(InetAddress address, int port) throws IOException {
        return delegate.createSocket(address, port);
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if(IpAddressUtil.isIpAddress(host)) {
            overrideHostName(address, host);
        }

        return delegate.createSocket(host, port, localAddress, localPort);
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * Any reflection failure, such as a missing field or denied access, is swallowed and the
     * address stays unchanged.
     */
    private static void overrideHostName(InetAddress address, String hostname) {
        try {
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(address, hostname);
        } catch(Exception e) {
        }
    }

    public static IESTcpSocket openTcpSocket() throws IESException, IOException {
        Integer port;
        try {
            // Integer.valueOf throws NumberFormatException for a null or non-numeric param, which
            // becomes IESException(9002).
            port = Integer.valueOf(NetConfig.getParam(IESSDK.getContext(), "param_emo_tcp_port"));
        } catch(NumberFormatException nfe) {
            throw new IESException(9002);
        }
        
        // With HTTPS enabled the port goes to the gateway constructor, which takes the target host
        // from the stored address param; otherwise the connection goes to NetConfig's server host,
        // through the gateway handshake in VPN mode or as a plain socket.
        return NetConfig.isHttpsEnabled() ? new IESTcpSocket(port) : new IESTcpSocket(NetConfig.getServerHost(), port);
    }
}
