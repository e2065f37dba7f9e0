/*
 * Starts a loopback TLS echo server once per class, using a freshly generated self-signed
 * certificate. It checks that a socket from TrustAllSslSocketFactory.createSocket and one from
 * LayeredSslSocketFactory.connectSocket each complete the handshake and round-trip one line. The
 * server socket is shared by the tests and closed after them.
 */
package com.dravaria.link.net;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.http.params.BasicHttpParams;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrustAllSslSocketFactoryTest {
	private static SSLServerSocket server;

	/** A loopback TLS server with a self-signed certificate, answering each line with "echo LINE". */
	@BeforeClass
	public static void startServer() throws Exception {
		File store = File.createTempFile("gateway", ".p12");
		// keytool refuses an existing empty file as a keystore, so the temp file is removed and
		// only its path is passed on.
		store.delete();
		// Uses the keytool of the running JDK to make a 2048-bit RSA key pair for CN=gateway.test,
		// valid 2 days. A nonzero exit fails the setup.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=gateway.test", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "storepass")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(store), "storepass".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "storepass".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given; the server presents its certificate and asks nothing of
		// clients.
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port and backlog 5 bounds pending connections. The
		// socket binds to loopback, and the tests read the chosen port through getLocalPort.
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5,
				InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// Handles one line per connection. Once stopServer closes the socket, accept throws,
			// the exception is swallowed and the loop ends on isClosed.
			while (!server.isClosed()) {
				try (Socket peer = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
					OutputStream out = peer.getOutputStream();
					out.write(("echo " + line + "\n").getBytes());
					out.flush();
				} catch (Exception e) {
					// next peer
				}
			}
		});
		// Daemon, so the accept loop never keeps the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Sends one newline-terminated line and reads one reply line. The TLS handshake happens on
	 * that first write, and the socket is closed afterwards.
	 */
	private static String exchange(Socket socket, String line) throws Exception {
		socket.getOutputStream().write((line + "\n").getBytes());
		socket.getOutputStream().flush();
		String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		socket.close();
		return answer;
	}

	@Test
	public void bothFactoriesTalkToAGatewayWithAnUntrustedCertificate() throws Exception {
		Socket plain = new TrustAllSslSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
		assertEquals("echo TCP_RELAY", exchange(plain, "TCP_RELAY"));

		// No existing socket, no local address, local port 0 and default params: connectSocket
		// opens the connection itself.
		Socket layered = new LayeredSslSocketFactory(null).connectSocket(null, "127.0.0.1", server.getLocalPort(),
				null, 0, new BasicHttpParams());
		assertEquals("echo GET /", exchange(layered, "GET /"));
	}
}
