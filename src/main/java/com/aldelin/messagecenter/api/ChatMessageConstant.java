package com.aldelin.messagecenter.api;

/**
 * 聊天通道的操作类型
 */
public class ChatMessageConstant {
    /**
     * 建立通道
     */
    public static final int OPERATE_ADD = 1;
    /**
     * 销毁通道
     */
    public static final int OPERATE_DELETE = 2;
}
