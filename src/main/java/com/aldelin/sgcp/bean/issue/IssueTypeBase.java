/*
 * An issue type on top of BaseDomain: its name and the IssueTypeDomain it belongs to. Both fields
 * have plain getters and setters and are null until set.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.BaseDomain;

public class IssueTypeBase extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String issueTypeName;
	private IssueTypeDomain issueTypeDomain;

	public String getIssueTypeName() {
		return issueTypeName;
	}

	public void setIssueTypeName(String issueTypeName) {
		this.issueTypeName = issueTypeName;
	}

	public IssueTypeDomain getIssueTypeDomain() {
		return issueTypeDomain;
	}

	public void setIssueTypeDomain(IssueTypeDomain issueTypeDomain) {
		this.issueTypeDomain = issueTypeDomain;
	}
}
