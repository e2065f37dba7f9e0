package com.aldelin.sgcp.util.http;

/**
 * An EventRecorder whose results arrive as onSuccess and onFailure; either side may be overridden.
 */
public abstract class AbstractEventRecorder implements EventRecorder {

	@Override
	public void recordEvent(String result, int... resultIds) {
		onSuccess(result, resultIds);
	}

	@Override
	public void recordError(String result, int... resultIds) {
		onFailure(result, resultIds);
	}

	public void onSuccess(String event, int... what) {
	}

	public void onFailure(String event, int... what) {
	}
}
