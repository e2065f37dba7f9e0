package com.aldelin.sgcp.util.http;

public interface  EventRecorder {

    /**
     * 记录一项事件
     */
	public abstract void recordEvent(String key, int... eventName);

    /**
     * 记录一项错误事件
     */
	public abstract void recordError(String key, int... eventName);

}
