/*
 * Adds token operations for subclasses to implement, and a signature check for token requests that
 * reuses the credential lookup and isEmpty from BaseMsgAuthApi. validTokenSign requires an app
 * key, user id and sign, then loads the app's credentials. It rebuilds the signed string from the
 * request fields and verifies it by RSA, SHA-1 or MD5, the same way validMsg does.
 */
package com.aldelin.messagecenter.api.signature.base;

import com.aldelin.messagecenter.api.data.AppSecredVO;
import com.aldelin.messagecenter.api.data.TokenRequestVO;
import com.aldelin.messagecenter.api.encrypt.RSAHelper;
import com.aldelin.messagecenter.api.exception.SecredException;

import lombok.SneakyThrows;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class BaseMsgTokenApi extends BaseMsgAuthApi {

  /**
   * 生成加密Token
   */
  public abstract String createToken(String appkey, String userId);

  /**
   * 刷新加密Token
   */
  public abstract String refreshToken(String appkey, String userId);

  /**
   * 验证Token的有效性
   */
  public abstract boolean validToken(String usertoken);

  /**
   * 删除Token
   */
  public abstract void removeToken(String appkey, String userId);

  /**
   * 根据ID 获取用户对应的token
   */
  public abstract String getToken(String appkey, String userId);

  /**
   * 进行签名验证
   */
  @SneakyThrows
  public boolean validTokenSign(TokenRequestVO vo) {
    
    if (vo==null) {
      throw new SecredException("不能为空");
    }
    // The app id is never checked, and it is not compared with the stored credentials.
    String appid  = vo.getAppId();
    String appKey = vo.getAppKey();
    String userId = vo.getUserId();
    String sign   = vo.getSign();

    if (isEmpty(appKey)) {
      throw new SecredException("appkey不能为空");
    }
    if (isEmpty(userId)) {
      throw new SecredException("userId不能为空");
    }
    if (isEmpty(sign)) {
      throw new SecredException("签名信息不能为空");
    }
  
    AppSecredVO appSecredVO = getAppSecredVO(appKey);
    if (appSecredVO == null) {
      throw new SecredException("应用配置信息无法获取:" + appKey);
    }
    String secret = appSecredVO.getAppSecret();
    
    String method = vo.getSecretMethod();
    // A null app id is written as "null", so appId null, key K and user U give
    // "appId=null&appKey=K&userId=U".
    String ssign = "appId=" + appid + "&appKey=" + appKey + "&" +"userId" + "=" + userId;

    // This compares case-insensitively against the SHA-1 hex of the signed string, after
    // decrypting the sign with the stored secret as a public key.
    if ("SHA1WithRSA".equalsIgnoreCase(method)) {
      String rsaSign = RSAHelper.doDecryptByPublicKey(sign, secret);
      String sha1Pri = DigestUtils.sha1Hex(ssign);
      return rsaSign.equalsIgnoreCase(sha1Pri);
    }else if ("SHA1".equals(method)) {
    	String key = ssign + secret;
        String nsign = DigestUtils.sha1Hex(key);
        if (nsign.equals(sign))
          return true;
        else
          return false;
    }else{
    	// Any method other than the two above, including a null one, is verified with MD5 of the
    	// signed string followed by the secret.
    	String key = ssign + secret;
        String nsign = DigestUtils.md5Hex(key);
        if (nsign.equals(sign))
          return true;
        else
          return false;
    }

  
  }
}
