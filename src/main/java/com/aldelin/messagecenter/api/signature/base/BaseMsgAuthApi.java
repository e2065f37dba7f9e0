/*
 * Checks a signed message before it is used: first the required fields on the wrapper and its
 * body, then the signature against the app's stored credentials. Credentials are looked up by app
 * key through the subclass's getAppSecredVO. The body's client namespace must equal the stored app
 * id. The signature is verified by one of three methods, chosen by the message's secret method
 * name. Missing input throws SecredException, while a signature mismatch returns false.
 */
package com.aldelin.messagecenter.api.signature.base;

import com.aldelin.messagecenter.api.MessageInfo;
import com.aldelin.messagecenter.api.MessageSecredInfo;
import com.aldelin.messagecenter.api.data.AppSecredVO;
import com.aldelin.messagecenter.api.encrypt.RSAHelper;
import com.aldelin.messagecenter.api.exception.SecredException;

import lombok.SneakyThrows;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class BaseMsgAuthApi
  
{
 
  @SneakyThrows
  public boolean validMsg(MessageSecredInfo msg) 
  {
    if (msg == null) {
      throw new SecredException("消息不能为空");
    }
    MessageInfo info = msg.getInfo();
    if (info == null) {
      throw new SecredException("消息体不能为空");
    }
    if (isEmpty(msg.getAppKey())) {
      throw new SecredException("消息应用ID不能为空");
    }
    if (isEmpty(msg.getSign())) {
      throw new SecredException("消息签名信息不能为空");
    }
    if (isEmpty(info.getClientNamespace())) {
      throw new SecredException("应用ID不能为空");
    }
    if (isEmpty(info.getMgsId())) {
      throw new SecredException("消息Id不能为空");
    }
    // A missing type is defaulted on the caller's own body object, before toString is used to
    // build the signed string.
    if (isEmpty(info.getMsgType())) {
      info.setMsgType("message");
    }
    if (isEmpty(info.getNamespace())) {
      throw new SecredException("消息通道namespace不能为空");
    }
    if (isEmpty(info.getMsgContent())) {
      throw new SecredException("消息内容不能为空");
    }
    
    AppSecredVO appSecredVO = getAppSecredVO(msg.getAppKey());
    if (appSecredVO == null) {
      throw new SecredException("应用配置信息无法获取:"
          + msg.getAppKey());
    }
    // The earlier empty check on the client namespace makes this equals call null-safe.
    if (!info.getClientNamespace().equals(appSecredVO.getAppId())) {
      throw new SecredException("应用ID不匹配!");
    }
    
    String secret = appSecredVO.getAppSecret();
    String method = msg.getSecretMethod();
    String sign = msg.getSign();
    // This uses the stored app key rather than the one sent in the message; for key K and body
    // text T the result is "appKey=K&bizContent=T".
    String ssign = "appKey" + "=" + appSecredVO.getAppKey()
        + "&" + "bizContent" + "=" + info.toString();

    // The method name matches case-insensitively, and the stored secret is used as an RSA public
    // key.
    if ("SHA1WithRSA".equalsIgnoreCase(method)) {
      String rsaSign = RSAHelper.doDecryptByPublicKey(sign, secret);
      String sha1Pri = DigestUtils.sha1Hex(ssign);
      return rsaSign.equalsIgnoreCase(sha1Pri);
    }
    
    else if ("SHA1".equals( method)) {
      // The secret is appended to the signed string before hashing, and the hex result must match
      // the sign exactly, including letter case.
      String key = ssign + secret;
      String nsign = DigestUtils.sha1Hex(key);
      if (nsign.equals(sign))
        return true;
      else
        return false;
    }
    
    else{
    	// Any other method name, including null, falls back to MD5.
    	String key = ssign + secret;
        String nsign = DigestUtils.md5Hex(key);
        if (nsign.equals(sign))
          return true;
        else
          return false;
    }
    
    
  }
  
 
 
  /**
   * Only null or zero length counts as empty, so whitespace passes.
   */
  protected static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
  
  /**
   * 通过AppKey获取应用认证信息
   */
  public abstract AppSecredVO getAppSecredVO(String appid);

}
