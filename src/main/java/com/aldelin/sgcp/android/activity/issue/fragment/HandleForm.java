/*
 * Contract for a handling form: validate the input, then build the request parameters.
 */
package com.aldelin.sgcp.android.activity.issue.fragment;

import java.util.HashMap;

public interface HandleForm {

    boolean validate();

    HashMap<String, String> buildParams();
}
