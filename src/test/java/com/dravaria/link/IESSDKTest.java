/*
 * Robolectric tests of the SDK's static entry points with no native library and no licence, with
 * one content provider class registered under the two authorities the SDK reads. codeOf turns each
 * call into the error code it is refused with. The tests check that init and the licence calls
 * give 59, that every call needing init gives 51, and that nothing is registered along the way.
 * The last test feeds a proxy port through the provider and checks that it reaches, then leaves,
 * the JVM's http.proxyPort property.
 */
package com.dravaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import com.dravaria.link.io.IESSandboxUtils;
import com.dravaria.link.net.IESHttpClient;
import com.dravaria.link.net.IESHttpURLConnection;
import com.dravaria.link.net.IESTcpSocket;
import com.inode.provider.InodeProvider;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IESSDKTest {
	/**
	 * Base URI of the provider; tables are reached by appending a path such as sdkapp.
	 */
	private static final Uri SSLVPN = Uri.parse("content://com.inode.provider.SslvpnProvider");

	private final Context context = RuntimeEnvironment.getApplication();

	interface Call {
		void run() throws Exception;
	}

	/** The code of the IESException the call throws (getOnlineType throws it undeclared). */
	private static int codeOf(Call call) {
		try {
			// Any other exception fails the test with that exception as its cause; a normal return
			// fails with "no refusal".
			call.run();
		} catch (Exception e) {
			if (e instanceof IESException) {
				return ((IESException) e).getErrorCode();
			}
			throw new AssertionError("not an IESException", e);
		}
		fail("no refusal");
		// Not reached, since fail throws; a value is still needed for the int return type.
		return 0;
	}

	@Before
	public void registerTheAccessClient() {
		Robolectric.setupContentProvider(InodeProvider.class, "com.inode.provider.SslvpnProvider");
		// The same provider class answers both authorities.
		Robolectric.setupContentProvider(InodeProvider.class, "com.inode.provider.ProtectDataProvider");
	}

	@Test
	public void initRefusesWithoutTheNativeLibraryAndLicence() {
		assertEquals(59, codeOf(() -> IESSDK.init(context, null, IESSDK.LOG_LEVEL_INFO, false)));
		assertFalse(IESSDK.isIesInit());
		Cursor apps = context.getContentResolver().query(Uri.withAppendedPath(SSLVPN, "sdkapp"), null, null, null, null);
		// A refused init leaves the app table of the provider empty.
		assertEquals(0, apps.getCount());
	}

	@Test
	public void licenceCallsRefuseAndRegisterNothing() {
		assertEquals(59, codeOf(() -> IESSDK.registLicense(context, "not a licence")));
		assertEquals(59, codeOf(() -> IESSDK.checkLicenseValid(context)));
		assertEquals(59, codeOf(() -> IESSDK.getLicenseExprieDate(context)));
		// The licence kept by the SDK is still an empty string after the refusals.
		assertEquals("", IpAddressUtil.getLicence());
	}

	@Test
	public void everyCallThatNeedsInitRefusesWith51() {
		// Only created, not started or resumed.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Call[] calls = {
				IESSDK::getOnlineType,
				IESSDK::checkVpnOnline,
				IESSDK::requestInodeLogin,
				() -> IESSDK.requestInodeLogin(activity),
				() -> IESSDK.startVpnLogin("wangli", "wangli123", "grid"),
				() -> IESSDK.getProtectData("token"),
				() -> IESSDK.setProtectData("token", "t-1"),
				() -> IESSDK.deleteProtectData("token"),
				IESSDK::getUserInfo,
				() -> IESSandboxUtils.sandboxEncrypt("text"),
				() -> IESSandboxUtils.sandboxDecrypt(new byte[40]),
				IESHttpClient::new,
				IESTcpSocket::new,
				() -> new IESHttpURLConnection(new URL("http://127.0.0.1/")),
		};
		for (Call call : calls) {
			// Each call, constructors included, must be refused with 51 and not merely fail.
			assertEquals(51, codeOf(call));
		}
	}

	@Test
	public void webviewProxyTakesTheClientsProxyPort() {
		ContentValues port = new ContentValues();
		port.put("NAME", "param_proxy_port");
		port.put("VALUE", "8866");
		// Stores the proxy port as a NAME/VALUE row in the provider's parameter table.
		context.getContentResolver().insert(Uri.withAppendedPath(SSLVPN, "inodeparam"), port);
		// The refused init's code is not checked; only the proxy calls after it are.
		codeOf(() -> IESSDK.init(context, null, IESSDK.LOG_LEVEL_INFO, false));

		WebView webView = new WebView(context);
		assertTrue(IESSDK.webviewHttpTransForm(webView));
		// The port comes from the provider row, so the stored 8866 becomes http.proxyPort.
		assertEquals("8866", System.getProperty("http.proxyPort"));
		assertTrue(IESSDK.cancelWebviewHttpTransForm(webView));
		// Cancelling clears the JVM-wide property again, so it does not leak into later tests.
		assertEquals(null, System.getProperty("http.proxyPort"));
	}
}
