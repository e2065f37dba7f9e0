/*
 * Wraps an HttpURLConnection whose target depends on the SDK's online state. With no connection it
 * requests a login and throws; in VPN mode it opens the URL rewritten by NetConfig.toProxyUrl;
 * otherwise it opens the URL as given. An https target gets a TLS socket factory built from the
 * shared static trust managers, and the static hostname verifier. Callers then use the
 * pass-through setters and getters as on a plain connection, and connect adds the NetConfig cookie
 * just before connecting.
 */
package com.dravaria.link.net;

import android.util.Log;

import com.dravaria.link.ErrorLog;
import com.dravaria.link.IESException;
import com.dravaria.link.IESSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class IESHttpURLConnection {
    private HttpURLConnection connection;
    private static X509HostnameVerifier hostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
    /**
     * Filled once in the static block below; if building TrustAllManager throws, the exception is
     * only logged and the array stays null for every later connection.
     */
    private static TrustManager[] trustManagers;
    static {
        try {
            trustManagers = new TrustManager[] {new TrustAllManager()};
        } catch(Exception e) {
            ErrorLog.logException(e);
        }
    }

    public IESHttpURLConnection(URL url) throws IESException, IOException {
        int type = IESSDK.getOnlineType();
        String strUrl = url.toString();
        
        if(type == IESSDK.ONLINE_TYPE_NONE) {
            IESSDK.requestInodeLogin();
            throw new IESException(9);
        }
        // In VPN mode the whole URL text is replaced by its proxy form, so the connection opened
        // below goes to that address rather than to url itself.
        if(type == IESSDK.ONLINE_TYPE_VPN) {
            strUrl = NetConfig.toProxyUrl(url.toString());
        }
        
        Log.d("iES_http", "dstUrl " + strUrl);
        connection = (HttpURLConnection) new URL(strUrl).openConnection();
        
        // Only a final URL starting with the lowercase text "https" gets the TLS setup, and the
        // cast relies on openConnection having returned an HttpsURLConnection for that scheme.
        if(strUrl.startsWith("https")) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A new SSLContext is made per connection, with an empty key-manager array so no
                // client certificate is offered; setup failures are only logged, leaving the
                // connection's default factory and verifier in place.
                sslContext.init(new KeyManager[0], trustManagers, new SecureRandom());
                ((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
                ((HttpsURLConnection)connection).setSSLSocketFactory(sslContext.getSocketFactory());
            } catch (NoSuchAlgorithmException e) {
                ErrorLog.logException(e);
            } catch (KeyManagementException e) {
                ErrorLog.logException(e);
            }
        }
    }

    public void disconnect() {
        connection.disconnect();
    }

    public void connect() throws IOException {
        // The cookie is read from NetConfig at connect time, not at construction, so it is the
        // value current when connect is called.
        connection.addRequestProperty("Cookie", NetConfig.getCookie());
        connection.connect();
    }

    public boolean getDoInput() {
        return connection.getDoInput();
    }

    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public int getContentLength() {
        return connection.getContentLength();
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public URL getURL() {
        return connection.getURL();
    }

    public void setDoInput(boolean doinput) {
        connection.setDoInput(doinput);
    }

    public void setDoOutput(boolean dooutput) {
        connection.setDoOutput(dooutput);
    }

    public void setConnectTimeout(int timeoutMillis) {
        connection.setConnectTimeout(timeoutMillis);
    }

    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    public void setReadTimeout(int timeoutMillis) {
        connection.setReadTimeout(timeoutMillis);
    }

    public int getReadTimeout() {
        return connection.getReadTimeout();
    }
}
