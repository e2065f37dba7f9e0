/*
 * Supplies TLS sockets to the Apache HttpClient "https" scheme registered by IESHttpClient. A TLS
 * SSLContext whose only trust manager is TrustAllManager is built on first use and cached per
 * instance; createSocket makes sockets from it, and connectSocket binds if asked, connects with
 * the connection timeout from the HttpParams and then applies the socket timeout. equals and
 * hashCode treat every instance as equal.
 */
package com.dravaria.link.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Note: this class is implemented to ignore the invalid server certificate.
 */
class LayeredSslSocketFactory implements LayeredSocketFactory, SocketFactory {
    private SSLContext sslContext = null;

    LayeredSslSocketFactory(IESHttpClient httpClient) {
    }
    
    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {new TrustAllManager()}, null);
            
            return ctx;
        } catch(Exception e) {
            // Any setup failure surfaces as an IOException carrying only the original message.
            throw new IOException(e.getMessage());
        }
    }

    private SSLContext getSslContext() throws IOException {
        // Created on the first socket request and reused for every later one from this instance.
        if(sslContext == null) {
            sslContext = createSslContext();
        }
        
        return sslContext;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in is used as is and must already be an SSLSocket; otherwise a new
        // unconnected one comes from createSocket.
        SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

        if(localAddress != null || localPort > 0) {
            // we need to bind explicitly
            if(localPort < 0) localPort = 0; // indicates "any"

            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);

        return sslsock;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj != null) && (obj.getClass().equals(LayeredSslSocketFactory.class)));
    }

    @Override
    public int hashCode() {
        return LayeredSslSocketFactory.class.hashCode();
    }    

    @Override
    public boolean isSecure(Socket socket) {
        return true;
    }
}
