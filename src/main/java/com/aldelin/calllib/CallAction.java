package com.aldelin.calllib;

/**
 * Why a call page is opened; carried in the "callAction" extra as getName(), which valueOf reads
 * back.
 */
public enum CallAction {
    ACTION_OUTGOING_CALL,
    ACTION_INCOMING_CALL,
    ACTION_RESUME_CALL;

    public String getName() {
        return name();
    }
}
