/*
 * Groups what one issue check shows: a base issue, an IssueNew, the attached files, the deal logs
 * and the main parties.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.BaseDomain;

import java.util.List;

public class IssueCheck extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private IssueBase issue;
	/**
	 * Held apart from issue, which is typed only as IssueBase; each has its own setter, so the two
	 * may hold different objects.
	 */
	private IssueNew issueNew;
	private List<AttachFile> issueAttachFiles;
	/**
	 * Readable through getIssueDealLogs but not set anywhere in this class.
	 */
	private List<IssueLogNew> issueDealLogs;
	/**
	 * Set through setMainPartieList but has no getter here.
	 */
	private List<MainParties> mainPartieList;

	public IssueBase getIssue() {
		return issue;
	}

	public void setIssue(IssueBase issue) {
		this.issue = issue;
	}

	public IssueNew getIssueNew() {
		return issueNew;
	}

	public void setIssueNew(IssueNew issueNew) {
		this.issueNew = issueNew;
	}

	public List<AttachFile> getIssueAttachFiles() {
		return issueAttachFiles;
	}

	public void setIssueAttachFiles(List<AttachFile> issueAttachFiles) {
		this.issueAttachFiles = issueAttachFiles;
	}

	public List<IssueLogNew> getIssueDealLogs() {
		return issueDealLogs;
	}

	public void setMainPartieList(List<MainParties> mainPartieList) {
		this.mainPartieList = mainPartieList;
	}
}
