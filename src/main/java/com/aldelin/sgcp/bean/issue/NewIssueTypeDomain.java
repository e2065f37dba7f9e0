/*
 * Like IssueTypeDomain, but read-only: a BaseDomain with a domain name getter.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.BaseDomain;

public class NewIssueTypeDomain extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String domainName;

	public String getDomainName() {
		return domainName;
	}
}
