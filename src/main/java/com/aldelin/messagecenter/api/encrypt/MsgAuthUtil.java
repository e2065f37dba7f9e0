/*
 * Pairs a message with a user token in a new MessageTokenInfo, the form used to send a message on
 * the strength of a token.
 */
package com.aldelin.messagecenter.api.encrypt;

import com.aldelin.messagecenter.api.MessageInfo;
import com.aldelin.messagecenter.api.MessageTokenInfo;

public class MsgAuthUtil {

    /**
     * 把消息和用户的 token 包装成凭 token 发送的消息
     */
    public static MessageTokenInfo wrapMsgTokenInfo(MessageInfo info, String token) {
        MessageTokenInfo tokenInfo = new MessageTokenInfo();
        tokenInfo.setInfo(info);
        tokenInfo.setToken(token);
        return tokenInfo;
    }
}
