package com.aldelin.sgcp.util.http;

/**
 * An EventRecorder whose results arrive as onSuccess and onFailure; either side may be overridden.
 */
public abstract class AbstractEventRecorder implements EventRecorder {

	@Override
	public void recordEvent(String key, int... eventName) {
		onSuccess(key, eventName);
	}

	@Override
	public void recordError(String key, int... eventName) {
		onFailure(key, eventName);
	}

	public void onSuccess(String event, int... what) {
	}

	public void onFailure(String event, int... what) {
	}
}
