/*
 * An X509TrustManager whose two check methods return without throwing for any chain and which
 * reports no accepted issuers. The constructor builds an X509 TrustManagerFactory over a "BKS" key
 * store and scans its managers but keeps nothing from them, so its only outcome for callers is the
 * KeyStore or algorithm exception it may throw, which they catch and log.
 */
package com.dravaria.link.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Tells JSSE not to enforce authentication of SSL certificates.
 */
final class TrustAllManager implements X509TrustManager {
    
    public TrustAllManager() throws KeyStoreException, NoSuchAlgorithmException {
        KeyStore trustStore = KeyStore.getInstance("BKS");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(trustStore);

        TrustManager tms[] = tmf.getTrustManagers();
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                return;
            }
        }
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] aX509Certificates, String string) {
    }
    
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
