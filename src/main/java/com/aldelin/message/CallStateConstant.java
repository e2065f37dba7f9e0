/*
 * Adds call-state codes 2, 3 and 4, meaning calling, accepted and ended, to CallConstant.
 */
package com.aldelin.message;

import com.aldelin.messagecenter.api.CallConstant;

public class CallStateConstant extends CallConstant {
    /**
     * 正在呼叫中
     */
    public static final Integer STATE_CALLING = 2;
    /**
     * 已经接通
     */
    public static final Integer STATE_ACCEPTED = 3;
    /**
     * 已经结束
     */
    public static final Integer STATE_ENDED = 4;
}
