/*
 * Feedback held by an Issue: who gave it, two opinions as PropertyDict entries and an evaluation
 * text, all read-only through getters.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.BaseDomain;
import com.aldelin.sgcp.bean.PropertyDict;

public class PetConfirmation extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String feedbackPerson;
	private PropertyDict serviceAttitudeOpinion;
	private PropertyDict managementOpinion;
	private String petitonEvaluate;

	public String getFeedbackPerson() {
		return feedbackPerson;
	}

	public PropertyDict getServiceAttitudeOpinion() {
		return serviceAttitudeOpinion;
	}

	public PropertyDict getManagementOpinion() {
		return managementOpinion;
	}

	public String getPetitonEvaluate() {
		return petitonEvaluate;
	}
}
