/*
 * Records named events and error events, each with a result text and any number of integer ids.
 */
package com.aldelin.sgcp.util.http;

public interface  EventRecorder {

    /**
     * 记录一项事件
     */
	public abstract void recordEvent(String result, int... resultIds);

    /**
     * 记录一项错误事件
     */
	public abstract void recordError(String result, int... resultIds);

}
