/*
 * A domain that issue types point to through IssueTypeBase, named by domainName, with BaseDomain
 * identity.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.BaseDomain;

public class IssueTypeDomain extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String domainName;

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
}
