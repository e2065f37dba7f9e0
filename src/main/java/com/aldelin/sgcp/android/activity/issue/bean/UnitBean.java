/*
 * Serializable label and value pair for a unit choice; both fields have only getters and stay null
 * unless filled from outside.
 */
package com.aldelin.sgcp.android.activity.issue.bean;

import java.io.Serializable;

public class UnitBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
