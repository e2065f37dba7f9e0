/*
 * Three read-only flags for pending-issue action buttons; with no setters, each stays false unless
 * filled from outside.
 */
package com.aldelin.sgcp.android.activity.issue.bean;

public class PendingIssueBtn {

    private boolean jashRadio;
    private boolean doBackRadio;
    private boolean unitBackRadio;

    public boolean isJashRadio() {
        return jashRadio;
    }

    public boolean isDoBackRadio() {
        return doBackRadio;
    }

    public boolean isUnitBackRadio() {
        return unitBackRadio;
    }
}
