package com.aldelin.messagecenter.api;

/**
 * 呼叫回复状态
 */
public class RespConstant {
    /**
     * 接听
     */
    public static final Integer STATUS_OK = 0;
    /**
     * 拒绝
     */
    public static final Integer STATUS_REJECT = 1;
}
