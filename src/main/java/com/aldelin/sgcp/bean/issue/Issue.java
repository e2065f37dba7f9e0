/*
 * An issue as listed: IssueBase plus a state code, a supervision state, the current step's id and
 * BaseDomain, the deal logs and a PetConfirmation.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.BaseDomain;

import java.util.List;

public class Issue extends IssueBase {

	private static final long serialVersionUID = 1L;
	/**
	 * A public field with no accessor, read and written directly; defaults to 0.
	 */
	public int stateCode;
	private Integer supervisionState;
	private String issueStepId;
	private BaseDomain issueStep;
	private List<IssueLogNew> issueDealLogs;
	private PetConfirmation petConfirmation;

	public Integer getSupervisionState() {
		return supervisionState;
	}

	public String getIssueStepId() {
		return issueStepId;
	}

	public BaseDomain getIssueStep() {
		return issueStep;
	}

	public List<IssueLogNew> getIssueDealLogs() {
		return issueDealLogs;
	}

	public PetConfirmation getPetConfirmation() {
		return petConfirmation;
	}
}
