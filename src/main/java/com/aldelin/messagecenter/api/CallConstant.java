package com.aldelin.messagecenter.api;

/**
 * 呼叫状态
 */
public class CallConstant {
    /**
     * 呼叫成功
     */
    public static final Integer STATUS_OK = 0;
}
