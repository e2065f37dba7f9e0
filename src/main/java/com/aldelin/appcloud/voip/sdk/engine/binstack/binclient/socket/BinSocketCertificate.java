/*
 * socketFactory builds an SSLSocketFactory on the first call and returns the same one afterwards.
 * The trust store holds only the given server certificate, so the connection accepts that
 * certificate and none of the platform's default ones. When a client key store is given, it is
 * opened as PKCS#12 with the two passwords and offered to the server; otherwise no client
 * certificate is sent.
 */
package com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * What a TLS connection to the signalling server needs: the client's own PKCS#12 key store (may be
 * null) and the X.509 certificate the server must present.
 */
public class BinSocketCertificate {

    /**
     * Read at most once, on the first call to socketFactory; the factory is cached afterwards.
     */
    private final InputStream clientKeyStore;
    private final InputStream serverCertificate;
    private final String keyStorePassword;
    private final String keyPassword;
    /**
     * Null until the first successful build; synchronized access keeps it from being built twice
     * at once.
     */
    private SSLSocketFactory socketFactory;

    public BinSocketCertificate(InputStream clientKeyStore, InputStream serverCertificate, String keyStorePassword,
            String keyPassword) {
        this.clientKeyStore = clientKeyStore;
        this.serverCertificate = serverCertificate;
        this.keyStorePassword = keyStorePassword;
        this.keyPassword = keyPassword;
    }

    synchronized SSLSocketFactory socketFactory() throws Exception {
        if (socketFactory == null) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, which then holds only the server entry.
            trusted.load(null, null);
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(serverCertificate));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);

            KeyManagerFactory keys = null;
            // Both passwords must be non-null whenever a client key store is given, because
            // toCharArray is called on them.
            if (clientKeyStore != null) {
                KeyStore own = KeyStore.getInstance("PKCS12");
                own.load(clientKeyStore, keyStorePassword.toCharArray());
                keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(own, keyPassword.toCharArray());
            }
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate; the null SecureRandom selects the
            // platform default.
            context.init(keys == null ? null : keys.getKeyManagers(), trust.getTrustManagers(), null);
            socketFactory = context.getSocketFactory();
        }
        return socketFactory;
    }
}
