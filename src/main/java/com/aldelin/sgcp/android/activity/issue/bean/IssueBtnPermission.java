/*
 * Ten read-only flags, one for each issue action radio button. There are no setters and no
 * constructor arguments, so each flag reads false unless it is filled from outside the class, for
 * example by reflection-based JSON parsing.
 */
package com.aldelin.sgcp.android.activity.issue.bean;

public class IssueBtnPermission {

    private boolean dealRadio;
    private boolean xbDealRadio;
    private boolean backToRadio;
    private boolean reportRadio;
    private boolean reportXZRadio;
    private boolean zjhfRadio;
    private boolean jbRadio;
    private boolean yqsqRadio;
    private boolean psRadio;
    private boolean zbRadio;

    public boolean isDealRadio() {
        return dealRadio;
    }

    public boolean isXbDealRadio() {
        return xbDealRadio;
    }

    public boolean isBackToRadio() {
        return backToRadio;
    }

    public boolean isReportRadio() {
        return reportRadio;
    }

    public boolean isReportXZRadio() {
        return reportXZRadio;
    }

    public boolean isZjhfRadio() {
        return zjhfRadio;
    }

    public boolean isJbRadio() {
        return jbRadio;
    }

    public boolean isYqsqRadio() {
        return yqsqRadio;
    }

    public boolean isPsRadio() {
        return psRadio;
    }

    public boolean isZbRadio() {
        return zbRadio;
    }
}
