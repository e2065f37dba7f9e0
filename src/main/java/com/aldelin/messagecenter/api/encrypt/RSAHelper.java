/*
 * Recovers text that was RSA-encrypted with a private key, using the matching public key; both the
 * key and the data arrive Base64-encoded.
 */
package com.aldelin.messagecenter.api.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class RSAHelper {

    /**
     * 用 Base64 编码的公钥解密 Base64 编码的数据（私钥加密的签名）
     */
    public static String doDecryptByPublicKey(String data, String publicKey) throws Exception {
        // The decoded key must be X.509 SubjectPublicKeyInfo bytes; a malformed key makes
        // generatePublic throw.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The decrypted bytes are read as UTF-8; a wrong key or bad padding makes doFinal throw.
        return new String(cipher.doFinal(Base64.decodeBase64(data)), StandardCharsets.UTF_8);
    }
}
