/*
 * Checks BaseMsgTokenApi.validTokenSign for RSA and plain SHA-1 signatures, and its refusal of an
 * unknown app key. An anonymous subclass resolves only the one configured app by key and returns
 * null for any other. Its token methods return fixed values.
 */
package com.aldelin.messagecenter.api.signature.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aldelin.messagecenter.api.data.AppSecredVO;
import com.aldelin.messagecenter.api.data.TokenRequestVO;
import com.aldelin.messagecenter.api.exception.SecredException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class BaseMsgTokenApiTest {

	private static BaseMsgTokenApi api(AppSecredVO app) {
		return new BaseMsgTokenApi() {
			public AppSecredVO getAppSecredVO(String appKey) {
				// Returns null for any key other than the app's, which the unknown-key test relies
				// on.
				return app.getAppKey().equals(appKey) ? app : null;
			}

			public String createToken(String appkey, String userId) {
				return null;
			}

			public String refreshToken(String appkey, String userId) {
				return null;
			}

			public boolean validToken(String usertoken) {
				return false;
			}

			public void removeToken(String appkey, String userId) {
			}

			public String getToken(String appkey, String userId) {
				return null;
			}
		};
	}

	/**
	 * appId and appKey are always "sgcp" and "key-1"; only user, sign and method vary.
	 */
	private static TokenRequestVO request(String userId, String sign, String method) {
		TokenRequestVO request = new TokenRequestVO();
		request.setAppId("sgcp");
		request.setAppKey("key-1");
		request.setUserId(userId);
		request.setSign(sign);
		request.setSecretMethod(method);
		return request;
	}

	@Test
	public void anRsaSignatureIsCheckedWithTheAppsPublicKey() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		AppSecredVO app = new AppSecredVO();
		app.setAppKey("key-1");
		// The app secret is the Base64 of the X.509-encoded public key.
		app.setAppSecret(Base64.encodeBase64String(keys.getPublic().getEncoded()));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Encrypting with the private key under PKCS#1 padding yields the signature over the SHA-1
		// hex string of the query.
		cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
		String sign = Base64.encodeBase64String(cipher.doFinal(
				DigestUtils.sha1Hex("appId=sgcp&appKey=key-1&userId=zhang").getBytes(StandardCharsets.UTF_8)));

		assertTrue(api(app).validTokenSign(request("zhang", sign, "SHA1WithRSA")));
		// The digest covers userId, so the same sign checked against "wang" must fail.
		assertFalse(api(app).validTokenSign(request("wang", sign, "SHA1WithRSA")));
	}

	@Test
	public void aSha1SignatureAppendsTheSecretAndAnUnknownAppKeyIsRefused() {
		AppSecredVO app = new AppSecredVO();
		app.setAppKey("key-1");
		app.setAppSecret("secret-1");
		// SHA-1 hex of the query with the secret appended directly, no separator.
		String sign = DigestUtils.sha1Hex("appId=sgcp&appKey=key-1&userId=zhang" + "secret-1");
		assertTrue(api(app).validTokenSign(request("zhang", sign, "SHA1")));

		TokenRequestVO unknown = request("zhang", sign, "SHA1");
		unknown.setAppKey("key-2");
		try {
			api(app).validTokenSign(unknown);
			// fail() throws an AssertionError, an Error rather than an Exception, so the catch
			// below cannot swallow it.
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof SecredException);
			assertEquals("应用配置信息无法获取:key-2", e.getMessage());
		}
	}
}
